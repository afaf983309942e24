/*
 * Builds a sync rules XML document in memory and writes it to a file. The document starts from
 * defaultRules. Each addRule call appends a RULE node holding the subject, the owner, a device
 * list and the options map, and save writes the whole document to the file given at construction.
 * Nothing is read from that file.
 */
package com.eldanex.base.service;

import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SyncService 
{
	
	private XMLObject rulesXml;
	private File file;
	/**
	 * Starting document, holding a POLLTIME of 1 and no rules.
	 */
	private String defaultRules="<RULES note=\"BE CAREFUL MAKING CHANGES TO THIS FILE!!! READ THE DOCUMENTATION BEFORE YOU DO SO.\"><POLLTIME><![CDATA[1]]></POLLTIME></RULES>";
	//Rule: Subject, Owner, Devices=UserID+DeviceID, Options (including UID)
	
	public SyncService(File syncFile) throws Exception
	{
		this.file=syncFile;
		rulesXml=new XMLObject(defaultRules);
		

	}
	
	public void addRule(String owner,String subject,Collection<Map<String,String>> devices,Map<String,String> options) throws Exception
	{
		
		Node newNode;
		Node devicesNode;
		Node optionsNode;

		
		// The rule UID is a name-based UUID of the source folder option, so rules for the same
		// folder get the same UID. This changes the caller's options map. If that option is
		// missing, a NullPointerException is thrown here before any node is created.
		options.put("UID",UUID.nameUUIDFromBytes(options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).getBytes()).toString());
		
		
		newNode=rulesXml.createNode("","RULE");		
		
		rulesXml.addValue(newNode.getPath(),ISpace.SUBJECT,subject.trim());
		rulesXml.addValue(newNode.getPath(),ISpace.OWNER,owner.trim());
		
		
		devicesNode=rulesXml.createNode(newNode.getPath(),ISpace.SPACE_OPTION_SYNC_DEVICES);
		
		
		for(Map<String,String> deviceInfo:devices)
		{
		
			String userID;
			String deviceID;
			
			
			userID=deviceInfo.get(IUser.USERID);
			deviceID=deviceInfo.get(IUser.DEVICEID);
			
			
			// A device with a null or empty user ID or device ID is skipped without error.
			if(userID!=null&&userID.length()>0&&deviceID!=null&&deviceID.length()>0)
			{
				Node deviceNode;
				String xpath;
				
				
				// The XPath selects a DEVICE under this rule whose user ID and device ID both
				// match. When the lookup finds one, that node is reused and its values are updated
				// instead of a new node being created.
				xpath=newNode.getPath()+"/"+"DEVICES/DEVICE["+IUser.USERID+"='"+userID+"']["+IUser.DEVICEID+"='"+deviceID+"']";
				
				
				deviceNode=rulesXml.getNode(xpath);
				
				if(deviceNode==null)
				{					
					deviceNode=rulesXml.createNode(devicesNode.getPath(), ISpace.SPACE_OPTION_SYNC_DEVICE);
				}
				
				
				rulesXml.updateValue(deviceNode.getPath(), IUser.USERID, userID);
				rulesXml.updateValue(deviceNode.getPath(), IUser.DEVICEID, deviceID);
			    
	
				
			}
			
		}
		
		optionsNode=rulesXml.createNode(newNode.getPath(),ISpace.SPACE_OPTION_SYNC_OPTIONS);
		
		Set<String> keys=options.keySet();	
		
		// Every option, including the UID set above, becomes a child value of the options node, in
		// the map's iteration order.
		for(String key:keys)
		{
			rulesXml.addValue(optionsNode.getPath(), key,options.get(key));

		}
		
	}
	
	
	public void save() throws Exception
	{
		
		FileOutputStream fileOutputStream;
		
		
		// Opening the stream creates the file or truncates it before the XML is written through
		// IOService.
		fileOutputStream=new FileOutputStream(file);
		
		IOService.writeStringToFile(rulesXml.toString(), file);
		
		fileOutputStream.close();
		
	}
	

}

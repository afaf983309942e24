/*
 * Writes a domain's private cloud options and members to pc-impex.xml in the conf dir, and reads
 * that same file back into a domain. Export stores non-empty option values under an options node
 * and each member's non-empty fields under its own member node. Import adds the members by user
 * id, then sets the options, then creates access files.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.DownloadService;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.core.service.IService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * imports and exports private cloud options and members
 */
public final class PrivateCloudImpex
{
	private IService service;
	
	/**
	 * constructor
	 * @param service
	 */
	public PrivateCloudImpex(IService service)
	{
		this.service = service;
	}
	
	/**
	 * @throws Exception 
	 */
	@Deprecated
	public final void exportPrivateCloud(String domain) throws Exception
	{
		XMLObject x = new XMLObject();
		Map<String, String> m = this.service.getPrivateCloudService().getOptions(domain);
		Node n = x.createPath("options");
		Set<String> s = m.keySet();
		String p;
		Node subn, root;
		String path;
		
		for(String opt : s)
		{
			try
			{
				// Null or empty values are skipped, and a failure on one option does not stop the
				// rest.
				if((p = m.get(opt)) != null && !p.isEmpty()) x.addValue(n.getPath(), opt, p);
			}
			catch (Exception ex)
			{
			}
		}

		n = x.createPath("members");
		root = n;
		
		for(Map<String, String> mem : this.service.getPrivateCloudService().getMembers(domain))
		{
			try
			{
				// Each member gets its own member node; if building it fails, only that member is
				// left out.
				subn = x.createNode(root.getPath(), "member");
				path = subn.getPath();
				
				s = mem.keySet();
			
				for(String mk : s)
				{
					if((p = mem.get(mk)) != null && !p.isEmpty()) x.addValue(path, mk, p);
				}
			}
			catch (Exception ex)
			{
				continue;
			}
		}
		
		x.save(PrivateCloudImpex.getImpexFile());
	}

	/**
	 * @throws Exception 
	 */
	@Deprecated
	public final void importPrivateCloud(String domain) throws Exception
	{
		File fi = PrivateCloudImpex.getImpexFile();
		
		// With no impex file, import changes nothing.
		if(fi.exists())
		{
			XMLObject x = new XMLObject(fi);
			List<Node> mem = x.getNodes("/members/member");
			StringBuilder b = new StringBuilder();
			Map<String, String> m;
			// Member ids are joined with the platform's line separator into one string for
			// addMembers.
			String s = System.getProperty("line.separator");
			
			for(Node n : mem)
			{
				m = n.getProperties();
				// Only the user id is read from each member node; any other saved member fields
				// are ignored.
				b.append(m.get(IUser.USERID)).append(s);
			}
			
			//add members
			this.service.getPrivateCloudService().addMembers(domain, b.toString());
			
			//set props
			try
			{
				// If the options fail to load or apply, the error is logged, and the members
				// already added stay in place.
				m = x.getProperties("/options");
				this.service.getPrivateCloudService().setOptions(domain, m);
			}
			catch (Exception ex)
			{
				LogService.log("Error importing PC options. Error: " + ex.getMessage(), Level.SEVERE);
			}
			
			//create access files
			this.service.getPrivateCloudService().createAccessFiles();
		}
	}
	
	/**
	 * @return the import/export file in the conf dir
	 */
	private static File getImpexFile()
	{
		return new File(DownloadService.getConfDir(), "pc-impex.xml");
	}
}

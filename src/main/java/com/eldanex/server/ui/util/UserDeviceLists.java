/*
 * Assembles the user and device lists for the session's account, reading users, devices and
 * permissions through the EldanexServerService singleton. getAllowedDeviceBeans turns the device
 * ids permitted to the session user into device beans. The other methods filter those beans, or
 * their property maps, by current device, root user, online flag or client version. Every device
 * list goes through removeDuplicateBeans or removeDuplicateMaps, which keep the first entry for
 * each user id plus device id. A failure on one entry skips only that entry, while failures of the
 * service calls made before a loop propagate.
 */
package com.eldanex.server.ui.util;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.NetworkService;
import com.eldanex.common.util.ItemBean;
import com.eldanex.vaadin.IWebApp;
import com.eldanex.web.shared.service.EldanexServerService;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserDeviceLists {
	
	/**
	 * Checks that the name has no whitespace and is a valid Windows file name.
	 */
	public static boolean isValidFileName(String name)
	{
		if ( name == null || name.isEmpty() )
			return false;
		
		// The first pass rejects whitespace anywhere in the name: "my file.txt" fails here.
		Pattern p= Pattern.compile("^\\S*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
		Matcher m=p.matcher(name);
		boolean b=m.matches();
		
		if ( !b )
			return false;
		
		String reg = "# Match a valid Windows filename (unspecified file system).          \n" +
                "^                                # Anchor to start of string.        \n" +
                "(?!                              # Assert filename is not: CON, PRN, \n" +
                "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n" +
                "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n" +
                "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n" +
                "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n" +
                "  (?:\\.[^.]*)?                  # followed by optional extension    \n" +
                "  $                              # and end of string                 \n" +
                ")                                # End negative lookahead assertion. \n" +
                "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n" +
                "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n" +
                "$                                # Anchor to end of string.            ";
		
		// The second pass uses COMMENTS, so the spacing and # notes in reg are ignored, and
		// CASE_INSENSITIVE, so "con.txt" is rejected like "CON.txt". "report.txt" passes, while
		// "report." fails because the last character may not be a dot.
		Pattern pattern = Pattern.compile(reg, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
		b = pattern.matcher(name).matches();
		
		return ( b );
	}
	
	/**
	 * Returns every user of the session account except the session user, without deduplication. A
	 * user map without USERID throws on equals, and that user is printed and skipped.
	 */
	public static List<Map<String, String>> getOtherUsers(IWebApp webApp)
	{
		List<Map<String, String>> users = new LinkedList<>();
		
		List<Map<String, String>> allUsers = EldanexServerService.getInstance().getAccountService().getUsers(EldanexServerService.getInstance()
        		.getSessionAccountId(webApp));
        
        for ( Map<String, String> user : allUsers )
        {
        	try
        	{
        		if ( !user.get(IUser.USERID).equals(EldanexServerService.getInstance().getSessionUserId(webApp)))
        			users.add(user);
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }
        
        return users;
	}

	/**
	 * Mutates the given maps. On a server install each user's map gets its device properties
	 * merged in, overwriting keys with the same name; on other installs the map is kept unchanged.
	 * A user whose device lookup fails is dropped, and the result is deduplicated by user and
	 * device id.
	 */
	public static List<Map<String, String>> withDeviceProperties(long accountId, Collection<Map<String, String>> users)
	{
		List<Map<String, String>> allDevices = new LinkedList<>();
				
		for ( Map<String, String> user : users )
		{
			try
			{
				if ( EldanexServerService.isServer() )
				{
					Map<String, String> deviceProps = EldanexServerService.getInstance().getAccountService().getDevice(accountId, user.get(IUser.USERID))
							                                                   .getPropertiesAsString();
					user.putAll(deviceProps);
					allDevices.add(user);
				}
				else
					allDevices.add(user);
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
		return removeDuplicateMaps(allDevices);
	}
	
	
	/**
	 * Devices are the phones of the current user
	 * @param webApp
	 * @return properties of the allowed devices other than the current one
	 */
	public static List<Map<String, String>> getOtherDevices(IWebApp webApp)
	{
		List<Map<String, String>> devices = new LinkedList<>();
		
		List<ItemBean> allDevices = getAllowedDeviceBeans(webApp);
        
        for ( ItemBean deviceBean : allDevices )
        {
        	try
        	{
        		// The comparison against the session's current device ignores case, so that device
        		// is left out.
        		if ( !deviceBean.getName().equalsIgnoreCase(EldanexServerService.getInstance().getCurrentDevice(webApp)))
        			devices.add(deviceBean.getPropertiesAsString());
        	}
        	catch (Exception e)
        	{
        		// skip
        	}
        }
        
        return removeDuplicateMaps(devices);
	}
	
	/**
     * users & devices in the same List
     * @param webApp
     * @return properties of the allowed devices, each with an online flag
     */
    public static List<Map<String, String>> getUsersWithOnlineStatus(IWebApp webApp)
    {
    	List<Map<String, String>> usersAndDevices = new LinkedList<>();
    	List<ItemBean> allDevices = UserDeviceLists.getAllowedDeviceBeans(webApp);
        for (ItemBean deviceBean : allDevices)
        {
			try {
				if ( !deviceBean.getName().equalsIgnoreCase(EldanexServerService.getInstance().getRootUserId())) // don't show root
				{
					Map<String, String> props = deviceBean.getPropertiesAsString();
					// A device without an online flag is reported as offline, so every returned
					// map carries ISONLINE.
					if ( !props.containsKey(INetwork.ISONLINE))
						props.put(INetwork.ISONLINE, "false");
					usersAndDevices.add(props);
				}
			} catch (Exception e) {}

        }
        
        return removeDuplicateMaps(usersAndDevices);
    }
    
    /**
	 * This is properties of all user's phones in the account
	 * ItemBean contains Properties Map<String,String>
	 * 
	 * @param webApp
	 * @return properties of all devices of the session account
	 */
	public static List<Map<String, String>> getAccountDevices(IWebApp webApp)
	{
		List<Map<String, String>> allDevices = new LinkedList<>();
		
		// Lists every device of the account without consulting the permissions service, passing
		// "*" for the three remaining arguments.
		List<ItemBean> devices = EldanexServerService.getInstance().getAccountService().getDevices(EldanexServerService.getInstance().getSessionAccountId(webApp), "*", "*", "*");
		
		for ( ItemBean device : devices )
		{
			try
			{
				allDevices.add(device.getPropertiesAsString());
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
		return removeDuplicateMaps(allDevices);
	}
	
	public static List<ItemBean> getOnlineDevices(IWebApp webApp)
	{
		List<ItemBean> allDevices = new LinkedList<>();
		List<ItemBean> allAllowedDevices = getAllowedDeviceBeans(webApp);
		
		for ( ItemBean deviceBean : allAllowedDevices )
		{
			try
			{
				// Keeps devices flagged online whose BIN_VER is not below 6.0; a missing or
				// unparseable BIN_VER counts as current.
				if ( isOnline(deviceBean.getProperties()) && !isOldVersion(deviceBean))
					allDevices.add(deviceBean);
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
		/**
    	 * In case we are serving the root, we need to show the root which is the Server
    	 * 
    	 * There is no need to check if the server is currently on.
    	 */
		if ( NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER )
        	allDevices.add(EldanexServerService.getInstance().getAccountService().getDevice(
        			EldanexServerService.getInstance().getRootAccountId(), EldanexServerService.getInstance().getRootUserId()));
		
		// On a server install the root device is appended without any online check. Because
		// deduplication keeps the first entry, a root device already in the list stays in its
		// earlier position. A failure fetching the root device propagates.
		return removeDuplicateBeans(allDevices);
	}
	
	public static List<ItemBean> getOnlineOtherDevices(IWebApp webApp)
	{
		List<ItemBean> allDevices = new LinkedList<>();
		List<ItemBean> allAllowedDevices = getAllowedDeviceBeans(webApp);
		
		for ( ItemBean deviceBean : allAllowedDevices )
		{
			try
			{
				// Excludes the session's current device and offline devices, but unlike
				// getOnlineDevices it applies no version filter.
				if ( !deviceBean.getName().equalsIgnoreCase(EldanexServerService.getInstance().getCurrentDevice(webApp)) &&
						 isOnline(deviceBean.getProperties()) )
					allDevices.add(deviceBean);
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
		/**
    	 * In case we are serving the root, we need to show the root which is the Server
    	 * 
    	 * There is no need to check if the server is currently on.
    	 */
		if ( NetworkService.getInstallType() == IEldanex.INSTALL_TYPE.SERVER )
        	allDevices.add(EldanexServerService.getInstance().getAccountService().getDevice(
        			EldanexServerService.getInstance().getRootAccountId(), EldanexServerService.getInstance().getRootUserId()));
		
		return removeDuplicateBeans(allDevices);
	}
	
	public static List<ItemBean> getAllowedDeviceBeans(IWebApp webApp)
	{
		long accountId = EldanexServerService.getInstance().getSessionAccountId(webApp);
		// Permissions yield device ids for the session user. Each id is resolved to a bean with
		// the account service, and ids that fail to resolve are skipped.
		Collection<String> devices = EldanexServerService.getInstance().getPermissionsService().getAllowedDevices(accountId, EldanexServerService.getInstance().getSessionUserId(webApp));
		
		// convert to ItemBean which contains properties
		List<ItemBean> deviceItems = new LinkedList<>();
		
		for ( String device : devices )
		{
			try
			{
				deviceItems.add(EldanexServerService.getInstance().getAccountService().getDevice(accountId, device));
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
        return removeDuplicateBeans(deviceItems);
	}
	
	/**
	 * This returns all properties of all devices of the user
	 * 
	 * @param webApp
	 * @param userId
	 * @return properties of the devices the user is allowed to see
	 */
	public static List<Map<String, String>> getAllowedDeviceProperties(IWebApp webApp, String userId)
	{
		long accountId = EldanexServerService.getInstance().getSessionAccountId(webApp);
		
		// Same resolution as getAllowedDeviceBeans, but for any given user id, returning property
		// maps instead of beans.
		Collection<String> devices = EldanexServerService.getInstance().getPermissionsService().getAllowedDevices(accountId, userId);
		
		// convert to the properties of each device
		List<Map<String, String>> deviceItems = new LinkedList<>();
		
		for ( String device : devices )
		{
			try
			{
				deviceItems.add(EldanexServerService.getInstance().getAccountService().getDevice(accountId, device)
						                          .getPropertiesAsString());
			}
			catch (Exception e)
			{
				// skip
			}
		}
		
        return removeDuplicateMaps(deviceItems);
	}
	
	
	/**
     * remove duplicates
     * 
     * @param props
     * @return the beans without duplicate user and device
     */
    private static List<ItemBean> removeDuplicateBeans(List<ItemBean> props)
    {
    	List<ItemBean> noDups = new LinkedList<>();
    	Set<String> dups = new HashSet<>();
    	
    	for ( ItemBean bean : props )
        {
    		// user + device
    		try
    		{
    			// A bean missing USERID or DEVICEID throws here and is dropped entirely. Example:
    			// two beans with USERID u1 and DEVICEID d1 both give the key u1d1, and only the
    			// first is kept.
    			String key = bean.getProperty(IUser.USERID).toString() + bean.getProperty(IUser.DEVICEID).toString();
    			
    			if ( !dups.contains(key) )
    			{
    				noDups.add(bean);
    				dups.add(key);
    			}
    		}
    		catch (Exception e) {}
        }
    	
    	props = noDups;
    	
    	return props;
    }
	
	
	/**
     * remove duplicates
     * 
     * @param props
     * @return the maps without duplicate user and device
     */
    private static List<Map<String, String>> removeDuplicateMaps(List<Map<String, String>> props)
    {
    	List<Map<String, String>> noDups = new LinkedList<>();
    	Set<String> dups = new HashSet<>();
    	
    	for ( Map<String, String> map : props )
        {
    		try
    		{
    			// user + device
    			String key = map.get(IUser.USERID) + map.get(IUser.DEVICEID);
    			
    			if ( !dups.contains(key) )
    			{
    				noDups.add(map);
    				dups.add(key);
    			}
    		}
    		catch (Exception e) {}
        }
    	
    	props = noDups;
    	
    	return props;
    }
	
	public static boolean isOnline(Map details)
	{
		boolean isOnline = false;
		try
		{
			// Accepts a Boolean or a string in the map. parseBoolean ignores case, so "TRUE"
			// counts as online, and a missing key or null map gives false.
			isOnline = Boolean.parseBoolean(details.get(INetwork.ISONLINE).toString());
		}
		catch (Exception e) {}
		
		return isOnline;
	}
	
	private static boolean isOldVersion(ItemBean deviceBean)
	{
		boolean isOld = false;
		try
		{
			// BIN_VER is read as a decimal, so "5.9" is old and "6.0" is not; missing or
			// non-numeric values leave isOld false.
			double binVersion = Double.parseDouble(deviceBean.getProperty("BIN_VER").toString());
			
			if ( binVersion < 6.0 )
				isOld = true;
		}
		catch (Exception e) {}
		
		return isOld;
	}
	
	public static String suffixWithSessionUserId(IWebApp webApp, String field)
	{
		try
		{
			// Example: field "col" with session user "u1" gives "colu1". If the session user
			// lookup throws, field is returned unchanged.
			return field + EldanexServerService.getInstance().getSessionUserId(webApp);
		}
		catch (Exception e)
		{
		}
		
		return field;
	}
	
	public static Collection<ItemBean> toItemBeans(Collection maps)
	{
		Collection<ItemBean> beans = new LinkedList<>();
		
		for ( Object object : maps )
		{
			try
			{
				// Unchecked cast: an element that is not a map throws at the cast and is skipped.
				// Maps carrying USERID also get it set as the NAME property.
				Map<String, String> props = (Map<String, String>) object;
				ItemBean bean = new ItemBean(props);
				if ( props.containsKey(IUser.USERID) )
					bean.setProperty(ItemBean.PROPS.NAME.name(), props.get(IUser.USERID));
				
				beans.add(bean);
			}
			catch (Exception e) {}
		}
		
		return beans;
	}
	
}

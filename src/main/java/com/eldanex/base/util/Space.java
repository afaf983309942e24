/*
 * Holds one space's metadata, options, member maps and file maps, and converts it between a flat
 * property map, an XML document and Java objects. The map constructor reads each field on its own,
 * so a bad or missing entry leaves that field at its default. The XML constructor passes the
 * spaceprops section through the map constructor, then adds options, members, files and the
 * account id. getSpace and toXML produce the flat map and the XML form; toXML's section paths
 * match what the XML constructor reads. Identity in equals and hashCode rests on the space id
 * alone.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.base.xml.XMLUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Space implements Serializable {
	/**
	 * -1 is kept when no account id is given or it cannot be parsed.
	 */
	protected long accountId = -1;

	protected String spaceid;

	protected String parentid;

	protected String owner;

	protected String subject;

	protected String description;

	protected byte type;

	protected long created;

	protected long modified;

	protected String userId;

	protected String deviceId;

	protected int fileCount = 0;

	/**
	 * Each copy made by clone shares this map.
	 */
	protected Map<String, String> options;

	protected List<Map<String, String>> files;

	protected Collection<Map<String, String>> members;

	protected IEldanex.INSTALL_TYPE installType = IEldanex.INSTALL_TYPE.SERVER;

	/**
	 * Set only by clone in this class; clone copies it along with checkedfullysent.
	 */
	protected boolean isFullySent = false;

	protected boolean checkedfullysent = false;

	@SuppressWarnings("unchecked")
	public Space(Map<String, ? extends Object> properties) {
		try {
			this.spaceid = properties.get(ISpace.SPACEID).toString();
		} catch (Exception e) {
		}
		try {
			this.parentid = properties.get(ISpace.PARENTSPACEID).toString();
		} catch (Exception e2) {
		}
		try {
			this.owner = properties.get(ISpace.OWNER).toString();
		} catch (Exception e) {
		}
		try {
			this.subject = properties.get(ISpace.SUBJECT).toString();
		} catch (Exception e) {
		}
		try {
			this.description = properties.get(ISpace.DESCRIPTION).toString();
		} catch (Exception e) {
		}
		try {
			this.type = Byte.parseByte(properties.get(ISpace.TYPE).toString());
		} catch (Exception e) {
		}
		try {
			this.created = Long.parseLong(properties.get(ISpace.CREATED).toString());
		} catch (Exception e3) {
		}
		try {
			this.modified = Long.parseLong(properties.get(ISpace.MODIFIED).toString());
		} catch (Exception e3) {
			// A missing or unparsable modified time falls back to created, which is itself 0 if
			// that was also missing.
			this.modified = this.created;
		}
		try {
			this.fileCount = Integer.parseInt(properties.get(ISpace.TOTALFILESCOUNT).toString());
		} catch (Exception e) {
		}
		try {
			this.accountId = Long.parseLong(properties.get(IUser.ACCOUNTID).toString());
		} catch (Exception e) {
		}
		try {
			this.userId = properties.get(IUser.FROM).toString();
		} catch (Exception e) {
		}
		try {
			this.deviceId = properties.get(IUser.FROMDEVICEID).toString();
		} catch (Exception e) {
		}
		try {
			// The cast is unchecked, so a value of another type is only noticed when an entry is
			// read later.
			if (properties.containsKey("options")) {
				this.options = (Map<String, String>) properties.get("options");
			}
		} catch (Exception e) {
		}
		try {
			// Members arrive under the "device" key, not a members key.
			if (properties.containsKey("device"))
				this.members = (Collection<Map<String, String>>) properties.get("device");
		} catch (Exception e) {
		}
	}

	public Space(String spaceid, String owner, String subject, String description, byte type, long created, long modified) {
		this.spaceid = spaceid;
		this.owner = owner;
		this.subject = subject;
		this.description = description;
		this.type = type;
		this.created = created;
		this.modified = modified;
	}

	public Space(XMLObject xml) {
		// Runs the map constructor on the spaceprops section first, so the steps below overwrite
		// any options, members, file count or account id it set.
		this(xml.getProperties("/space/spaceprops"));
		this.options = xml.getProperties("/space/options");
		try {
			// Members is reset to an empty list before the loop, so when the member nodes cannot
			// be read it stays empty rather than null.
			this.members = new ArrayList<Map<String, String>>();
			for (Node node : xml.getNodes("/space/members/member")) {
				try {
					this.members.add(node.getProperties());
				} catch (Exception e) {
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			this.files = new ArrayList<Map<String, String>>();
			for (Node node : xml.getNodes("/space/files/file")) {
				try {
					this.files.add(node.getProperties());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The file count comes from the files actually listed, replacing the TOTALFILESCOUNT
			// from spaceprops.
			this.fileCount = this.files.size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.accountId = Long.parseLong(xml.getNodeText("/space/preferences/" + IUser.ACCOUNTID));
		} catch (Exception e) {
		}
	}

	/** get lightweight properties of this space */
	public Map<String, String> getSpace() {
		// Every value is a string; null text fields are stored as null entries, and accountId
		// appears as "-1" when unset.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(ISpace.SPACEID, this.spaceid);
		properties.put(ISpace.PARENTSPACEID, this.parentid);
		properties.put(ISpace.OWNER, this.owner);
		properties.put(ISpace.SUBJECT, this.subject);
		properties.put(ISpace.DESCRIPTION, this.description);
		properties.put(ISpace.TYPE, Byte.toString(this.type));
		properties.put(ISpace.CREATED, Long.toString(this.created));
		properties.put(ISpace.MODIFIED, Long.toString(this.modified));
		// The user and device are written under IUser.USERID and IUser.DEVICEID here, while toXML
		// writes them under IUser.FROM and IUser.FROMDEVICEID.
		properties.put(IUser.USERID, this.userId);
		properties.put(IUser.DEVICEID, this.deviceId);
		properties.put(IUser.ACCOUNTID, Long.toString(this.accountId));
		properties.put(IPreferences.INSTALLTYPE, this.installType.name());
		properties.put(ISpace.TOTALFILESCOUNT, Integer.toString(this.fileCount));
		return properties;
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<space>");
		// space properties
		sb.append("<spaceprops>");
		sb.append(XMLUtil.xmlTag(ISpace.SPACEID, this.spaceid));
		// The parent tag is written only when a parent exists, so top-level spaces have no
		// PARENTSPACEID element.
		if (this.parentid != null)
			sb.append(XMLUtil.xmlTag(ISpace.PARENTSPACEID, this.parentid));
		sb.append(XMLUtil.xmlTag(ISpace.OWNER, this.owner));
		sb.append(XMLUtil.xmlTag(ISpace.SUBJECT, this.subject));
		sb.append(XMLUtil.xmlTag(ISpace.DESCRIPTION, this.description));
		sb.append(XMLUtil.xmlTag(ISpace.TYPE, Byte.toString(this.type)));
		sb.append(XMLUtil.xmlTag(IUser.ACCOUNTID, Long.toString(this.accountId)));
		sb.append(XMLUtil.xmlTag(IUser.FROM, this.userId));
		sb.append(XMLUtil.xmlTag(IUser.FROMDEVICEID, this.deviceId));
		try {
			sb.append(XMLUtil.xmlTag(ISpace.MODIFIED, Long.toString(this.modified)));
		} catch (Exception e) {
		}
		try {
			sb.append(XMLUtil.xmlTag(ISpace.CREATED, Long.toString(this.created)));
		} catch (Exception e) {
		}
		try {
			sb.append(XMLUtil.xmlTag(ISpace.TOTALFILESCOUNT, Integer.toString(this.fileCount)));
		} catch (Exception e3) {
		}
		sb.append("</spaceprops>");

		// options
		sb.append("<options>");
		// A null options map throws inside this try, leaving an empty options element.
		try {
			Set<String> keys = this.options.keySet();
			for (String key : keys) {
				try {
					sb.append(XMLUtil.xmlTag(key, this.options.get(key)));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		sb.append("</options>");
		// members
		sb.append("<members>");
		// A null members collection is caught here too, leaving an empty members element.
		try {
			for (Map<String, String> p : this.members) {
				sb.append("<member>");
				for (String key : p.keySet()) {
					try {
						sb.append(XMLUtil.xmlTag(key, p.get(key)));
					} catch (Exception e) {
					}
				}
				sb.append("</member>");
			}
		} catch (Exception e2) {
		}
		sb.append("</members>");

		// files
		if (this.files != null && !this.files.isEmpty()) {
			sb.append("<files>");
			for (Map<String, String> f : this.files) {
				sb.append("< file>");
				try {
					Set<String> keys = f.keySet();
					for (String key : keys) {
						sb.append(XMLUtil.xmlTag(key, f.get(key)));
					}
				} catch (Exception e) {
				}
				sb.append("< /file>");
			}
			sb.append("</files>");
			// COUNT and FILESCOUNT both hold the list size; for 3 files each is written as "3".
			sb.append(XMLUtil.xmlTag(IFile.COUNT, Integer.toString(this.files.size())));
			sb.append(XMLUtil.xmlTag(IFile.FILESCOUNT, Integer.toString(this.files.size())));
		}
		sb.append("</space>");
		return sb.toString();
	}

	public void setSpaceID(String spaceid) {
		this.spaceid = spaceid;
	}

	public String getSpaceID() {
		return this.spaceid;
	}

	public String getParentID() {
		return this.parentid;
	}

	public void setParentID(String parentSpaceid) {
		this.parentid = parentSpaceid;
	}

	public String getOwner() {
		return this.owner;
	}

	public Collection<Map<String, String>> getMembers() {
		// The empty list is new on each call and is not stored, so adding to it does not change
		// this space.
		if (this.members == null)
			return new LinkedList<Map<String, String>>();
		return this.members;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCreated() {
		return this.created;
	}

	public long getModified() {
		return this.modified;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public byte getType() {
		return this.type;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Space) {
			// Ids are compared ignoring case, so "Abc" and "abc" count as the same space.
			if (((Space) o).getSpaceID().equalsIgnoreCase(getSpaceID()))
				return true;
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.getSpaceID().hashCode();
	}

	public void setMembers(Collection<Map<String, String>> members) {
		this.members = members;
	}

	public void setFiles(List<Map<String, String>> files) {
		this.files = files;
		// The stored count follows the new list; passing null throws before the count changes.
		this.fileCount = files.size();
	}

	public List<Map<String, String>> getFiles1() {
		return this.files;
	}

	public int getFileCount() {
		// A live files list wins over the stored count, which only matters when files were never
		// loaded, such as after the map constructor.
		if (this.files == null)
			return this.fileCount;
		return this.files.size();
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public Map<String, String> getOptions() {
		return this.options;
	}

	@Override
	public Space clone() {
		// The files list is copied only when fileCount is positive, and the file maps inside are
		// shared; options and members are shared by reference.
		Space object = new Space(this.spaceid, this.owner, this.subject, this.description, this.type, this.created, this.modified);
		object.fileCount = this.fileCount;
		object.checkedfullysent = this.checkedfullysent;
		if (this.fileCount > 0 && this.files != null) {
			object.files = new LinkedList<Map<String, String>>();
			object.files.addAll(this.files);
		}
		object.isFullySent = this.isFullySent;
		object.parentid = this.parentid;
		object.options = this.options;
		object.members = this.members;
		object.accountId = this.accountId;
		object.userId = this.userId;
		object.deviceId = this.deviceId;
		object.installType = this.installType;
		return object;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return this.userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public IEldanex.INSTALL_TYPE getInstallType() {
		return this.installType;
	}

	public void setInstallType(IEldanex.INSTALL_TYPE installType) {
		this.installType = installType;
	}

	public boolean isEnabled() {
		try {
			// Boolean.parseBoolean gives true only for "true" ignoring case, so any other stored
			// value disables the space.
			if (options.containsKey(ISpace.SPACE_OPTION_ENABLED))
				return Boolean.parseBoolean(options.get(ISpace.SPACE_OPTION_ENABLED));
		} catch (Exception e) {
		}
		// A missing option, a null options map or any exception counts as enabled.
		return true;
	}

	public boolean matchesKeyword(String keyword) {
		// A null or empty keyword matches every space.
		if (keyword == null || keyword.isEmpty()) {
			return true;
		}
		if (description == null) {
			// This permanently changes a null description on the object to an empty string.
			description = "";
		}

		boolean matches = false;

		String sourceFolder = "";
		try {
			sourceFolder = this.options.get(ISpace.SPACE_OPTION_SYNC_SOURCEFOLDER).toString();
		} catch (Exception e) {
		}

		// Matching is a case-sensitive substring test over subject, description, sync source
		// folder, owner and space id.
		matches = subject.contains(keyword) || description.contains(keyword) || sourceFolder.contains(keyword) || owner.contains(keyword) ||

				spaceid.contains(keyword);

		if (!matches && members != null && !members.isEmpty()) {
			try {
				// Only member user ids are checked; an exception such as a member without USERID
				// ends the scan with no match from members.
				for (Map<String, String> p : members) {
					String id = p.get(IUser.USERID);
					if (id.contains(keyword)) {
						matches = true;
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		return matches;
	}

	@Override
	public String toString() {
		// Builds a multi-line summary of every field; options, members and files print through
		// their own toString.
		StringBuilder s = new StringBuilder();
		s.append("Sub:");
		s.append(subject);
		s.append(", type:");
		s.append(type);
		s.append(", owner:");
		s.append(owner);
		s.append(", spaceid:");
		s.append(getSpaceID());
		s.append(", pspaceid:");
		s.append(getParentID());
		s.append("\n>options:");
		s.append(options);
		s.append("\n>members:");
		s.append(members);
		s.append("\n>files:");
		s.append(files);
		s.append("\n>accountId:");
		s.append(accountId);
		s.append(", from:");
		s.append(userId);
		s.append(", device:");
		s.append(deviceId);
		s.append(", created:");
		s.append(created);
		s.append(", lastmod:");
		s.append(modified);
		return s.toString();
	}
}

package com.eldanex.common.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A named item with a type and a bag of properties. It is what the web UI shows in its menus, lists, grids and
 * combo boxes: devices, users, spaces, menu entries and uploaded files.
 */
public class ItemBean implements Serializable {

	/**
	 * A fixed id keeps serialized items readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum PROPS {NAME, SIZE, TYPE, OWNER, LASTMODIFIEDBY, LASTMODIFIED, CREATED}

	/**
	 * The UID is stored as an ordinary property, so it appears in getProperties and takes part in
	 * equals.
	 */
	private static final String UID = "UID";

	/**
	 * Insertion order is kept, so both property views list keys in the order they were set.
	 */
	private final Map<String, Object> properties = new LinkedHashMap<>();

	public ItemBean() {
	}

	public ItemBean(String name, String type) {
		setProperty(PROPS.NAME.name(), name);
		setProperty(PROPS.TYPE.name(), type);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public ItemBean(Map props) {
		if (props != null) {
			for (Object e : props.entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				setProperty(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
	}

	public String getName() {
		Object name = properties.get(PROPS.NAME.name());
		return name == null ? null : name.toString();
	}

	public String getType() {
		Object type = properties.get(PROPS.TYPE.name());
		return type == null ? null : type.toString();
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		// A null value removes the key, so setProperty never stores null and hasProperty turns
		// false.
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	public boolean hasProperty(String key) {
		return properties.containsKey(key);
	}

	public Map<String, Object> getProperties() {
		// This is the live map: writes to it change the item and skip the null rule of
		// setProperty.
		return properties;
	}

	/** The properties with every value turned into its string form. */
	public Map<String, String> getPropertiesAsString() {
		Map<String, String> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : properties.entrySet())
			m.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		return m;
	}

	/** Gives the item a new unique id (for an uploaded file, say) and returns it. */
	public String createUID() {
		// Gives 32 hex digits. Any earlier UID is replaced, which changes equals.
		String uid = UUID.randomUUID().toString().replace("-", "");
		properties.put(UID, uid);
		return uid;
	}

	public String getUID() {
		Object uid = properties.get(UID);
		return uid == null ? null : uid.toString();
	}

	/** Two items are equal when they hold the same properties; the hash uses the name and type only. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ItemBean))
			return false;
		return properties.equals(((ItemBean) o).properties);
	}

	@Override
	public int hashCode() {
		// This agrees with equals, since equal properties mean equal name and type. Changing
		// either while the item sits in a hash set loses it.
		return Objects.hash(getName(), getType());
	}

	@Override
	public String toString() {
		return getName() == null ? "" : getName();
	}
}

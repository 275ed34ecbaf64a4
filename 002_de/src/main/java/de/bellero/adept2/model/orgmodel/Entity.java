package de.bellero.adept2.model.orgmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.bellero.adept2.util.ArgChecks;

/**
 * An entity of the org model: its type and the values of its attributes, which may be
 * <code>null</code>. Attribute names are compared ignoring their case, but kept as they were set
 * first; the attributes keep the order in which they were set.
 */
public class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EntityType type;

	/** the attribute names as set first, by their lower-case form */
	private final Map<String, String> names;

	/** the attribute values by the lower-case form of the names */
	private final Map<String, Object> values;

	/**
	 * @param type the entity type
	 */
	public Entity(EntityType type) {
		this(type, 16);
	}

	/**
	 * Creates an entity with its ID set, e.g. to update the entity with that ID.
	 *
	 * @param type the entity type
	 * @param id the ID
	 */
	public Entity(EntityType type, long id) {
		this(type, 16);
		setInteger("id", id);
	}

	/**
	 * @param type the entity type
	 * @param attributeCount the expected number of attributes
	 */
	public Entity(EntityType type, int attributeCount) {
		this.type = ArgChecks.notNull(type, "type");
		this.names = new LinkedHashMap<>(Math.max(4, attributeCount * 2));
		this.values = new LinkedHashMap<>(Math.max(4, attributeCount * 2));
	}

	private static String key(String attrName) {
		return ArgChecks.notNull(attrName, "attrName").toLowerCase(Locale.ENGLISH);
	}

	private void set(String attrName, Object value) {
		String key = key(attrName);
		names.putIfAbsent(key, attrName);
		values.put(key, value);
	}

	/**
	 * @return the entity type
	 */
	public EntityType getType() {
		return type;
	}

	/**
	 * @return the number of attributes set
	 */
	public int getAttributeCount() {
		return values.size();
	}

	/**
	 * @return the names of the attributes set, in the order they were set
	 */
	public List<String> getAttributeNames() {
		return new ArrayList<>(names.values());
	}

	/**
	 * @param attrName an attribute name
	 * @return whether the attribute is set (possibly to <code>null</code>)
	 */
	public boolean containsAttribute(String attrName) {
		return values.containsKey(key(attrName));
	}

	/**
	 * @param attrName an attribute name
	 * @return whether the attribute is not set or set to <code>null</code>
	 */
	public boolean isNull(String attrName) {
		return null == values.get(key(attrName));
	}

	/**
	 * @param attrName an attribute name
	 * @return the value of the attribute: a Long, Double, String or Date, or <code>null</code> if the
	 *         attribute is not set or <code>null</code>
	 */
	public Object get(String attrName) {
		return values.get(key(attrName));
	}

	/**
	 * @param attrName an attribute name
	 * @return the value of the integer attribute
	 * @throws IllegalStateException if the attribute is not set or <code>null</code>
	 * @throws ClassCastException if the attribute is no integer attribute
	 */
	public long getInteger(String attrName) {
		return ((Number) getNonNull(attrName)).longValue();
	}

	/**
	 * @param attrName an attribute name
	 * @return the value of the floating point attribute
	 * @throws IllegalStateException if the attribute is not set or <code>null</code>
	 * @throws ClassCastException if the attribute is no number attribute
	 */
	public double getFloat(String attrName) {
		return ((Number) getNonNull(attrName)).doubleValue();
	}

	/**
	 * @param attrName an attribute name
	 * @return the value of the string attribute or <code>null</code>
	 * @throws ClassCastException if the attribute is no string attribute
	 */
	public String getString(String attrName) {
		return (String) get(attrName);
	}

	/**
	 * @param attrName an attribute name
	 * @return the value of the timestamp attribute or <code>null</code>
	 * @throws ClassCastException if the attribute is no timestamp attribute
	 */
	public Date getDate(String attrName) {
		Date d = (Date) get(attrName);
		return null == d ? null : new Date(d.getTime());
	}

	private Object getNonNull(String attrName) {
		Object ret = get(attrName);
		if (null == ret) {
			String msg = "The attribute '%s' of the %s entity is not set or null.";
			throw new IllegalStateException(String.format(msg, attrName, type));
		}
		return ret;
	}

	/**
	 * @param attrName an attribute name
	 * @param value the value
	 */
	public void setInteger(String attrName, long value) {
		set(attrName, Long.valueOf(value));
	}

	/**
	 * @param attrName an attribute name
	 * @param value the value
	 */
	public void setFloat(String attrName, double value) {
		set(attrName, Double.valueOf(value));
	}

	/**
	 * @param attrName an attribute name
	 * @param value the value, may be <code>null</code>
	 */
	public void setString(String attrName, String value) {
		set(attrName, value);
	}

	/**
	 * @param attrName an attribute name
	 * @param value the value, may be <code>null</code>
	 */
	public void setDate(String attrName, Date value) {
		set(attrName, null == value ? null : new Date(value.getTime()));
	}

	/**
	 * Sets the attribute to <code>null</code>.
	 *
	 * @param attrName an attribute name
	 */
	public void setNull(String attrName) {
		set(attrName, null);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.policyToken()).append('(');
		boolean first = true;
		for (Map.Entry<String, String> e : names.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(e.getValue()).append('=').append(values.get(e.getKey()));
		}
		return sb.append(')').toString();
	}
}

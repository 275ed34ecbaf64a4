package de.bellero.adept2.core.orgmodelmanager;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.SerialisablePair;

/**
 * The meta data of the attributes of an entity type. The attributes are found by their names
 * ignoring the case.
 */
public class AttributeMetaData implements Iterable<AttributeMetaData.MetaDataElement>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The meta data of one attribute.
	 */
	public static class MetaDataElement implements Serializable {

		private static final long serialVersionUID = 1L;

		private final EntityType entityType;
		private final String name;
		private final DataType dataType;
		private final int sizeHint;
		private final String omExtension;
		private final String mappedTo;
		private final boolean imported;
		private final boolean readOnly;

		/**
		 * @param entityType the entity type the attribute belongs to
		 * @param name the name of the attribute
		 * @param dataType the data type of the attribute
		 * @param sizeHint the maximum length of string values, 0 or less if there is none
		 * @param omExtension the ID of the org model extension the attribute is mapped to, may be
		 *            <code>null</code>
		 * @param mappedTo the name of the attribute in the extension, may be <code>null</code>
		 * @param imported whether the values of a mapped attribute are imported into the org model
		 * @param readOnly whether the attribute cannot be written
		 */
		public MetaDataElement(EntityType entityType, String name, DataType dataType, int sizeHint, String omExtension,
				String mappedTo, boolean imported, boolean readOnly) {
			// Null arguments fail here at construction, so the getters for entity type, name and
			// data type never return null.
			this.entityType = ArgChecks.notNull(entityType, "entityType");
			this.name = ArgChecks.notNull(name, "name");
			this.dataType = ArgChecks.notNull(dataType, "dataType");
			this.sizeHint = sizeHint;
			this.omExtension = omExtension;
			this.mappedTo = mappedTo;
			this.imported = imported;
			this.readOnly = readOnly;
		}

		/**
		 * @return the entity type the attribute belongs to
		 */
		public EntityType getEntityType() {
			return entityType;
		}

		/**
		 * @return the name of the attribute
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the data type of the attribute
		 */
		public DataType getDataType() {
			return dataType;
		}

		/**
		 * @return the maximum length of string values, 0 or less if there is none
		 */
		public Integer getSizeHint() {
			// The int is autoboxed, so this never returns null. A value of 0 or less means there
			// is no limit.
			return sizeHint;
		}

		/**
		 * @return the ID of the org model extension and the name of the attribute there, or
		 *         <code>null</code> if the attribute is not mapped
		 */
		public SerialisablePair<String, String> getMappedTo() {
			// Both parts are required. An extension without an attribute name, or the reverse,
			// counts as unmapped and gives null.
			SerialisablePair<String, String> ret = null;
			if (null != omExtension && null != mappedTo) {
				ret = new SerialisablePair<>(omExtension, mappedTo);
			}
			return ret;
		}

		/**
		 * @return whether the values of a mapped attribute are imported into the org model
		 */
		public boolean isImported() {
			return imported;
		}

		/**
		 * @return whether the attribute cannot be written
		 */
		public boolean isReadOnly() {
			return readOnly;
		}

		/**
		 * @return whether the attribute is mandatory for its entity type
		 */
		public Boolean isMandatory() {
			// The entity type is asked on each call instead of the answer being cached, so the
			// result follows the entity type's current state.
			return entityType.hasMandatoryAttribute(name);
		}

		@Override
		public String toString() {
			return String.format("%s.%s (%s)", entityType.policyToken(), name, dataType);
		}
	}

	/** the elements by the lower-case form of their names */
	private final Map<String, MetaDataElement> elements;

	/**
	 * @param elements the meta data of the attributes
	 */
	public AttributeMetaData(MetaDataElement... elements) {
		// A capacity of twice the element count keeps the map below the default load factor of
		// 0.75, so the puts cause no rehash.
		this.elements = new LinkedHashMap<>(elements.length * 2);
		for (MetaDataElement e : elements) {
			// Locale.ENGLISH keeps the key independent of the default locale; under Turkish rules,
			// "ID" would lower to a dotless i. Names that differ only by case collide: the later
			// element replaces the value, but the key keeps its first position.
			this.elements.put(e.getName().toLowerCase(Locale.ENGLISH), e);
		}
	}

	/**
	 * @param attrName the name of an attribute, compared ignoring the case
	 * @return the meta data of the attribute or <code>null</code> if there is no such attribute
	 */
	public MetaDataElement get(String attrName) {
		// The lookup lowers the name with the same locale as the constructor so that keys match. A
		// null name gives null rather than an exception.
		return null == attrName ? null : elements.get(attrName.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * @return the number of attributes
	 */
	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<MetaDataElement> iterator() {
		// Iteration runs over an array copy in insertion order, so the map cannot be changed
		// through the iterator, and remove() throws UnsupportedOperationException.
		return Arrays.asList(elements.values().toArray(new MetaDataElement[elements.size()])).iterator();
	}
}

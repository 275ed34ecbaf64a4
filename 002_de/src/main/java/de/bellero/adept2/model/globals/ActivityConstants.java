package de.bellero.adept2.model.globals;

import java.util.EnumMap;
import java.util.Map;

/**
 * Constants of the activity model: the access types of parameters and data edges, the entities
 * of the activity repository and the activity attributes that may be overridden locally.
 */
public final class ActivityConstants {

	/**
	 * The characters that the names of activity repository entities must not contain.
	 */
	public static final char[]	DISALLOWED_NAME_CHARACTERS	= { '/', '\\', ':', '*', '?', '"', '<', '>', '|' };

	private ActivityConstants() {
		// constants only
	}

	/**
	 * The access types of parameters and data edges.
	 */
	public enum AccessType {
		/** an input parameter of an activity (reading data edge) */
		READ(1),
		/** an output parameter of an activity (writing data edge) */
		WRITE(2),
		/** a system input parameter of a node */
		SYSTEM_READ(3),
		/** a system output parameter of a node (written by a system data producer) */
		SYSTEM_WRITE(4);

		/**
		 * This is the stored value, independent of ordinal(). Reordering the constants is
		 * harmless, but changing a code makes stored rows read back as another type or as null.
		 */
		private final int	code;

		AccessType(int code) {
			this.code = code;
		}

		/**
		 * @return the code of this access type as it is stored
		 */
		public int getCode() {
			return this.code;
		}

		/**
		 * Returns the access type with the given code.
		 * @param code the stored code
		 * @return the access type or <code>null</code> if no access type has this code
		 */
		public static AccessType valueOf(int code) {
			// This overloads the implicit valueOf(String), which looks up by name and throws on
			// unknown names. This one scans the codes and returns null for an unknown code such as
			// 0 or 5, so callers reading stored codes must check for null.
			for (AccessType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}

		/**
		 * @return the access types of the parameters of executable business processes
		 */
		public static AccessType[] activityRelatedValues() {
			// A new array is built on every call, so a caller may modify it without affecting
			// other callers.
			return new AccessType[] { READ, WRITE };
		}

		/**
		 * @return the access types of the system parameters of nodes
		 */
		public static AccessType[] systemRelatedValues() {
			return new AccessType[] { SYSTEM_READ, SYSTEM_WRITE };
		}

		/**
		 * @return the access types that read data in the data flow
		 */
		public static AccessType[] dataFlowReadAccess() {
			// Groups the types by direction across both families: the read types are here and the
			// write types are in dataFlowWriteAccess.
			return new AccessType[] { READ, SYSTEM_READ };
		}

		/**
		 * @return the access types that write data in the data flow
		 */
		public static AccessType[] dataFlowWriteAccess() {
			return new AccessType[] { WRITE, SYSTEM_WRITE };
		}

		/**
		 * @param accessType an access type
		 * @return whether the access type belongs to the parameters of executable business
		 *         processes (and not to the system parameters of nodes)
		 */
		public static boolean isActivityRelatedValue(AccessType accessType) {
			// Returns false for null and for the two system types.
			return READ == accessType || WRITE == accessType;
		}
	}

	/**
	 * The entities of the activity model an activity attribute can originate from.
	 */
	public enum ActivityModelEntityType {
		/** activity template definition */
		ATD((byte) 1),
		/** executable component description */
		ECD((byte) 2),
		/** operation */
		OPERATION((byte) 3);

		/**
		 * Codes must stay distinct and fit in a byte, because valueOf compares them directly.
		 */
		private final byte	code;

		ActivityModelEntityType(byte code) {
			this.code = code;
		}

		/**
		 * @return the code of this entity type as it is stored
		 */
		public byte getCode() {
			return this.code;
		}

		/**
		 * Returns the entity type with the given code.
		 * @param code the stored code
		 * @return the entity type or <code>null</code> if no entity type has this code
		 */
		public static ActivityModelEntityType valueOf(byte code) {
			for (ActivityModelEntityType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * The attributes of an activity that an entity of the activity model may override.
	 */
	public enum LocallyOverrideableActivityAttribute {
		/** the description */
		DESCRIPTION((byte) 1),
		/** the implementation class */
		IMPLEMENTATION_CLASS((byte) 2),
		/** the class loader usage */
		CLASS_LOADER_USAGE((byte) 3),
		/** the system component signature */
		SYSTEM_COMPONENT((byte) 4),
		/** the GUI context ID */
		GUI_CONTEXT_ID((byte) 5),
		/** the execution control properties */
		EXECUTION_CONTROL_PROPERTIES((byte) 6),
		/** the view-only support */
		SUPPORTS_VIEW_ONLY((byte) 7),
		/** the test execution support */
		SUPPORTS_TEST_EXECUTION((byte) 8),
		/** the icon ID */
		ICON_ID((byte) 9);

		private final byte	code;

		LocallyOverrideableActivityAttribute(byte code) {
			this.code = code;
		}

		/**
		 * @return the code of this attribute as it is stored
		 */
		public byte getCode() {
			return this.code;
		}

		/**
		 * Returns the attribute with the given code.
		 * @param code the stored code
		 * @return the attribute or <code>null</code> if no attribute has this code
		 */
		public static LocallyOverrideableActivityAttribute valueOf(byte code) {
			for (LocallyOverrideableActivityAttribute attribute : values()) {
				if (attribute.code == code) {
					return attribute;
				}
			}
			return null;
		}

		/**
		 * Returns a new modifiable map that assigns every attribute its default origin, the
		 * activity template definition.
		 * @return the default origins of all attributes
		 */
		public static Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> getDefaultOrigins() {
			// EnumMap keeps the attributes in declaration order and rejects null keys. Every call
			// returns a new map, so callers can change entries without affecting other callers.
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> ret = new EnumMap<>(
					LocallyOverrideableActivityAttribute.class);
			for (LocallyOverrideableActivityAttribute attribute : values()) {
				// Every attribute starts with ATD as its origin, including attributes added to the
				// enum later.
				ret.put(attribute, ActivityModelEntityType.ATD);
			}
			return ret;
		}
	}
}

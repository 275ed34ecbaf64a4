package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

/**
 * A reference to a parameter within a string, e.g. a node name that contains the value of a
 * parameter. Within a string a reference is written as e.g. <code>%i:name%</code> (see
 * {@link ParameterRefTools}).
 */
public class ParameterRef implements LocalisedString, Serializable {

	private static final long serialVersionUID = 1L;

	/** the name of the parameter */
	private final String name;

	/** the data type of the parameter */
	private final AdeptDataType dataType;

	/** the name of the user-defined type, <code>null</code> if not user-defined */
	private final String udtName;

	/**
	 * @param name the name of the parameter
	 * @param dataType the data type of the parameter
	 * @param udtName the name of the user-defined type, <code>null</code> if not user-defined
	 */
	public ParameterRef(String name, AdeptDataType dataType, String udtName) {
		this.name = ArgChecks.notNull(name, "name");
		this.dataType = ArgChecks.notNull(dataType, "dataType");
		// The user-defined type name is kept only for USERDEFINED and may be null even then. For
		// other types it is dropped, so refs differing only in that name compare equal.
		this.udtName = (AdeptDataType.USERDEFINED == dataType) ? udtName : null;
	}

	/**
	 * @return the name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the data type of the parameter
	 */
	public AdeptDataType getDataType() {
		return dataType;
	}

	/**
	 * @return the name of the user-defined type, <code>null</code> if not user-defined
	 */
	public String getUdtName() {
		return udtName;
	}

	@Override
	public Object toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// The bare parameter name is inserted, not the markup. The locale and the factory are
		// ignored.
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ParameterRef)) {
			return false;
		}
		ParameterRef other = (ParameterRef) obj;
		// All three fields are compared, and udtName may be null on either side.
		return name.equals(other.name) && dataType == other.dataType && Objects.equals(udtName, other.udtName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, dataType, udtName);
	}

	/**
	 * @return the reference as written within a string
	 */
	@Override
	public String toString() {
		// A ref named count of type INTEGER gives "%i:count%".
		return ParameterRefTools.toMarkup(this);
	}
}

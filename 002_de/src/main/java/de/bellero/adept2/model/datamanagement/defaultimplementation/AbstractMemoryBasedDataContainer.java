package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the data containers that hold the types and values of their input and output
 * parameters in memory. A parameter is declared with its type (<code>null</code> for an unknown
 * type); a parameter without value (<code>null</code>) has no entry in the value map, so an
 * output parameter without value counts as ignored.
 */
public abstract class AbstractMemoryBasedDataContainer extends SerialisablePluginDataContainer
		implements ArchiveDataContainer {

	private static final long serialVersionUID = 1L;

	/** the types of the input parameters */
	private final Map<String, AdeptDataType> inParamTypes = new HashMap<>();

	/** the values of the input parameters; parameters without value have no entry */
	private final Map<String, Serializable> inParamValues = new HashMap<>();

	/** the types of the output parameters */
	private final Map<String, AdeptDataType> outParamTypes = new HashMap<>();

	/** the values of the output parameters; parameters without value have no entry */
	private final Map<String, Serializable> outParamValues = new HashMap<>();

	/**
	 * Creates a container without parameters.
	 */
	protected AbstractMemoryBasedDataContainer() {
		super();
	}

	/**
	 * Creates a container from existing maps, which are copied.
	 *
	 * @param inParamTypes the types of the input parameters, may be <code>null</code>
	 * @param inParamValues the values of the input parameters, may be <code>null</code>
	 * @param outParamTypes the types of the output parameters, may be <code>null</code>
	 * @param outParamValues the values of the output parameters, may be <code>null</code>
	 * @param userAttributes the user attributes, may be <code>null</code>
	 */
	protected AbstractMemoryBasedDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, Map<String, String> userAttributes) {
		this(inParamTypes, inParamValues, outParamTypes, outParamValues, null, null, userAttributes);
	}

	/**
	 * Creates a container from existing maps, which are copied.
	 *
	 * @param inParamTypes the types of the input parameters, may be <code>null</code>
	 * @param inParamValues the values of the input parameters, may be <code>null</code>
	 * @param outParamTypes the types of the output parameters, may be <code>null</code>
	 * @param outParamValues the values of the output parameters, may be <code>null</code>
	 * @param supportedPlugins the supported plug-ins, may be <code>null</code>
	 * @param pluginData the plug-in data, may be <code>null</code>
	 * @param userAttributes the user attributes, may be <code>null</code>
	 */
	protected AbstractMemoryBasedDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData, Map<String, String> userAttributes) {
		// The superclass is set up first. The parameter maps are filled afterwards from copies, so
		// later changes to the caller's maps do not reach this container. Only the maps are
		// copied; the values in them are shared.
		super(supportedPlugins, pluginData, userAttributes);
		initParameters(inParamTypes, inParamValues, outParamTypes, outParamValues);
	}

	/**
	 * Sets the input and/or output parameters. The parameters of a side whose types are
	 * <code>null</code> stay as they are; otherwise they are replaced by the given ones. Values
	 * of undeclared parameters and <code>null</code> values are left out.
	 *
	 * @param inTypes the types of the input parameters, may be <code>null</code>
	 * @param inValues the values of the input parameters, may be <code>null</code>
	 * @param outTypes the types of the output parameters, may be <code>null</code>
	 * @param outValues the values of the output parameters, may be <code>null</code>
	 */
	protected void initParameters(Map<String, AdeptDataType> inTypes, Map<String, Serializable> inValues, Map<String, AdeptDataType> outTypes,
			Map<String, Serializable> outValues) {
		// A side whose types map is null is left untouched, even when values are given for it. For
		// example, initParameters(null, vals, t, v) ignores vals.
		if (null != inTypes) {
			fill(inParamTypes, inParamValues, inTypes, inValues);
		}
		if (null != outTypes) {
			fill(outParamTypes, outParamValues, outTypes, outValues);
		}
	}

	/**
	 * Replaces one side of the parameters. The new types are put first and the values are then
	 * filtered against them. Afterwards every value key is a declared name and no value is null.
	 * For example, types {a, b} and values {a=1L, b=null, c=2L} give values {a=1L}.
	 */
	private static void fill(Map<String, AdeptDataType> types, Map<String, Serializable> values, Map<String, AdeptDataType> newTypes,
			Map<String, Serializable> newValues) {
		// Both maps are cleared, so parameters declared earlier on this side are dropped, not
		// merged.
		types.clear();
		values.clear();
		types.putAll(newTypes);
		if (null != newValues) {
			for (Map.Entry<String, Serializable> e : newValues.entrySet()) {
				if (null != e.getValue() && types.containsKey(e.getKey())) {
					values.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	// ---------------------------------------------------------------- declaring parameters

	/**
	 * Declares an input parameter with a value.
	 *
	 * @param name the name of the parameter
	 * @param type the type of the parameter
	 * @param value the value, may be <code>null</code>
	 */
	protected void addInParam(String name, AdeptDataType type, Serializable value) {
		// Redeclaring a name replaces its type, and a null value also removes any earlier value.
		inParamTypes.put(name, type);
		putValue(inParamValues, name, value);
	}

	/**
	 * Declares an input parameter without value.
	 *
	 * @param name the name of the parameter
	 * @param type the type of the parameter
	 */
	protected void addInParamNull(String name, AdeptDataType type) {
		addInParam(name, type, null);
	}

	/**
	 * Declares an input parameter of unknown type without value.
	 *
	 * @param name the name of the parameter
	 */
	protected void addInParamUnknown(String name) {
		// A null type marks the type as unknown. Reads then skip the type check, and the first
		// non-null write fixes the type.
		addInParam(name, null, null);
	}

	/**
	 * Declares an output parameter with a value.
	 *
	 * @param name the name of the parameter
	 * @param type the type of the parameter
	 * @param value the value, may be <code>null</code>
	 */
	protected void addOutParam(String name, AdeptDataType type, Serializable value) {
		outParamTypes.put(name, type);
		putValue(outParamValues, name, value);
	}

	/**
	 * Declares an output parameter without value.
	 *
	 * @param name the name of the parameter
	 * @param type the type of the parameter
	 */
	protected void addOutParamNull(String name, AdeptDataType type) {
		addOutParam(name, type, null);
	}

	/**
	 * Declares an output parameter of unknown type without value.
	 *
	 * @param name the name of the parameter
	 */
	protected void addOutParamUnknown(String name) {
		addOutParam(name, null, null);
	}

	// ---------------------------------------------------------------- reading parameters

	/**
	 * @param name the name of the input parameter
	 * @param type the expected type
	 * @return the value, <code>null</code> if the parameter has none
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is declared with another type
	 */
	protected Serializable getInParam(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException {
		return getParam(inParamTypes, inParamValues, name, type, "input");
	}

	/**
	 * @param name the name of the output parameter
	 * @param type the expected type
	 * @return the value, <code>null</code> if the parameter has none
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the parameter is declared with another type
	 */
	protected Serializable getOutParam(String name, AdeptDataType type) throws NoSuchParameterException, InvalidDataTypeException {
		return getParam(outParamTypes, outParamValues, name, type, "output");
	}

	/**
	 * @param name the name of the input parameter
	 * @return the value regardless of its type, <code>null</code> if the parameter has none
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected Serializable getInParamUnchecked(String name) throws NoSuchParameterException {
		checkExists(inParamTypes, name, "input");
		return inParamValues.get(name);
	}

	/**
	 * @param name the name of the output parameter
	 * @return the value regardless of its type, <code>null</code> if the parameter has none
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected Serializable getOutParamUnchecked(String name) throws NoSuchParameterException {
		checkExists(outParamTypes, name, "output");
		return outParamValues.get(name);
	}

	/**
	 * @param name the name of the input parameter
	 * @return whether the parameter has no value
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected boolean getInParamNull(String name) throws NoSuchParameterException {
		return null == getInParamUnchecked(name);
	}

	/**
	 * @param name the name of the output parameter
	 * @return whether the parameter has no value, i.e. is ignored
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected boolean getOutParamNull(String name) throws NoSuchParameterException {
		return null == getOutParamUnchecked(name);
	}

	private static Serializable getParam(Map<String, AdeptDataType> types, Map<String, Serializable> values, String name, AdeptDataType type,
			String kind) throws NoSuchParameterException, InvalidDataTypeException {
		checkExists(types, name, kind);
		AdeptDataType declared = types.get(name);
		// The check is skipped when either type is null. A parameter of unknown type therefore
		// passes any expected type, and the caller's cast decides.
		if (null != declared && null != type && declared != type) {
			throw new InvalidDataTypeException(name, type, declared);
		}
		return values.get(name);
	}

	// ---------------------------------------------------------------- writing parameters

	/**
	 * Sets the value of a declared input parameter. A parameter of unknown type gets the type of
	 * the value.
	 *
	 * @param name the name of the parameter
	 * @param value the value, <code>null</code> for none
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the value does not fit the type of the parameter
	 */
	protected void setInParam(String name, Serializable value) throws NoSuchParameterException, InvalidDataTypeException {
		setParam(inParamTypes, inParamValues, name, value, "input");
	}

	/**
	 * Removes the value of a declared input parameter.
	 *
	 * @param name the name of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected void setInParamNull(String name) throws NoSuchParameterException {
		// The value is removed rather than set to null, so the value map never holds null. The
		// declared type stays.
		checkExists(inParamTypes, name, "input");
		inParamValues.remove(name);
	}

	/**
	 * Sets the value of a declared output parameter. A parameter of unknown type gets the type
	 * of the value.
	 *
	 * @param name the name of the parameter
	 * @param value the value, <code>null</code> for none
	 * @throws NoSuchParameterException if there is no such parameter
	 * @throws InvalidDataTypeException if the value does not fit the type of the parameter
	 */
	protected void setOutParam(String name, Serializable value) throws NoSuchParameterException, InvalidDataTypeException {
		setParam(outParamTypes, outParamValues, name, value, "output");
	}

	/**
	 * Removes the value of a declared output parameter, i.e. ignores it.
	 *
	 * @param name the name of the parameter
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	protected void setOutParamNull(String name) throws NoSuchParameterException {
		checkExists(outParamTypes, name, "output");
		outParamValues.remove(name);
	}

	private static void setParam(Map<String, AdeptDataType> types, Map<String, Serializable> values, String name, Serializable value,
			String kind) throws NoSuchParameterException, InvalidDataTypeException {
		checkExists(types, name, kind);
		// Null clears the value before any type check, so it is accepted for every declared
		// parameter, whether its type is known or not.
		if (null == value) {
			values.remove(name);
			return;
		}
		// Only the classes listed in typeOf have a data type. For example, an Integer or a Float
		// gives null here, since only Long and Double count as numbers.
		AdeptDataType actual = typeOf(value);
		AdeptDataType declared = types.get(name);
		// An unknown type is fixed by the first non-null write. Writing 5L sets INTEGER, and after
		// that writing a String throws.
		if (null == declared) {
			if (null == actual) {
				throw new InvalidDataTypeException(String.format("The value of class %s is of no data type.", value.getClass().getName()),
						name, (AdeptDataType) null);
			}
			types.put(name, actual);
		} else if (declared != actual) {
			// This is also reached when the value has no data type, since a null actual never
			// equals a declared type.
			throw new InvalidDataTypeException(name, declared, actual);
		}
		// The value is put only after all checks, so a failed write leaves the old value in place.
		values.put(name, value);
	}

	/**
	 * @param value a value
	 * @return the data type of the value, <code>null</code> if it is of none
	 */
	private static AdeptDataType typeOf(Serializable value) {
		AdeptDataType ret;
		// instanceof also accepts subclasses. For example, a java.sql.Timestamp counts as DATE.
		if (value instanceof Long) {
			ret = AdeptDataType.INTEGER;
		} else if (value instanceof Double) {
			ret = AdeptDataType.FLOAT;
		} else if (value instanceof Boolean) {
			ret = AdeptDataType.BOOLEAN;
		} else if (value instanceof String) {
			ret = AdeptDataType.STRING;
		} else if (value instanceof Date) {
			ret = AdeptDataType.DATE;
		} else if (value instanceof URI) {
			ret = AdeptDataType.URI;
		} else if (value instanceof UDTValue) {
			ret = AdeptDataType.USERDEFINED;
		} else {
			ret = null;
		}
		return ret;
	}

	/**
	 * Keeps the rule that a parameter without value has no entry, so null is never stored.
	 */
	private static void putValue(Map<String, Serializable> values, String name, Serializable value) {
		if (null == value) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	/**
	 * containsKey is used rather than get, because a name declared with an unknown (null) type
	 * still exists.
	 */
	private static void checkExists(Map<String, AdeptDataType> types, String name, String kind) throws NoSuchParameterException {
		if (!types.containsKey(name)) {
			throw new NoSuchParameterException(String.format("There is no %s parameter '%s'.", kind, name), name);
		}
	}

	// ---------------------------------------------------------------- whole maps

	/**
	 * @return the types of the input parameters (a copy; <code>null</code> for an unknown type)
	 */
	@Override
	public Map<String, AdeptDataType> getInputParameterTypes() {
		return new HashMap<>(inParamTypes);
	}

	/**
	 * @return the values of the input parameters that have one (a copy)
	 */
	@Override
	public Map<String, Serializable> getInputParameterValues() {
		// Only the map is copied. Mutable values such as a Date are the same objects the container
		// holds.
		return new HashMap<>(inParamValues);
	}

	/**
	 * @return the names of the input parameters without value
	 */
	public Collection<String> getNullInputParameters() {
		// Declared names minus those with a value, in a fresh set that can be changed freely. For
		// example, types {a, b, c} and values {b} give {a, c}.
		Set<String> ret = new HashSet<>(inParamTypes.keySet());
		ret.removeAll(inParamValues.keySet());
		return ret;
	}

	/**
	 * @return the types of the output parameters (a copy; <code>null</code> for an unknown type)
	 */
	@Override
	public Map<String, AdeptDataType> getOutputParameterTypes() {
		return new HashMap<>(outParamTypes);
	}

	/**
	 * @return the values of the output parameters that have one (a copy)
	 */
	@Override
	public Map<String, Serializable> getOutputParameterValues() {
		return new HashMap<>(outParamValues);
	}

	/**
	 * @return the names of the output parameters without value, i.e. the ignored ones
	 */
	public Collection<String> getIgnoredOutputParameters() {
		// Includes outputs that were declared but never written, not only those set null
		// explicitly.
		Set<String> ret = new HashSet<>(outParamTypes.keySet());
		ret.removeAll(outParamValues.keySet());
		return ret;
	}

	// ---------------------------------------------------------------- equality

	/**
	 * Compares the state of this container with that of another one of the same class.
	 * Subclasses extend it by their own state.
	 *
	 * @param obj the other object
	 * @return whether the other object is a container of the same class with the same state
	 */
	public boolean subEquals(Object obj) {
		// The classes must match exactly, not by instanceof. A subclass therefore never equals its
		// superclass, and equals stays symmetric.
		if (null == obj || obj.getClass() != getClass()) {
			return false;
		}
		AbstractMemoryBasedDataContainer other = (AbstractMemoryBasedDataContainer) obj;
		// Plug-in data is part of the compared state. subHashCode feeds the same parts, so equal
		// containers hash alike.
		return inParamTypes.equals(other.inParamTypes) && inParamValues.equals(other.inParamValues)
				&& outParamTypes.equals(other.outParamTypes) && outParamValues.equals(other.outParamValues) && pluginDataEqual(other);
	}

	/**
	 * @return the hash code of the state of this container; subclasses extend it by their own
	 *         state
	 */
	public int subHashCode() {
		HashCalc hash = new HashCalc(AbstractMemoryBasedDataContainer.class);
		hash.feed(inParamTypes);
		hash.feed(inParamValues);
		hash.feed(outParamTypes);
		hash.feed(outParamValues);
		hash.feed(pluginDataHashCode());
		return hash.hashCode();
	}

	@Override
	public final boolean equals(Object obj) {
		// equals and hashCode are final so that subclasses extend subEquals and subHashCode
		// instead, which keeps the two consistent.
		return this == obj || subEquals(obj);
	}

	@Override
	public final int hashCode() {
		return subHashCode();
	}
}

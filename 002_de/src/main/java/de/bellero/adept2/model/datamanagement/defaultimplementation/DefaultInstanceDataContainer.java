/*
 * A writable instance data container that keeps input and output parameters in memory using the
 * inherited memory-based container. Callers fill input parameters through the set methods and read
 * them back through the retrieve methods; activity results go in through the store methods and are
 * read through the stored methods. Primitive arguments are boxed before they reach the inherited
 * setInParam or setOutParam, and the getters cast and unbox what getInParam or getOutParam returns
 * for the expected data type. It keeps no savepoints or session state, so the unsaved queries
 * report the whole current output, and the savepoint and session-state operations throw
 * UnsupportedOperationException.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The default implementation of the instance data container.
 * 
 */
public final class DefaultInstanceDataContainer extends AbstractMemoryBasedDataContainer implements InstanceDataContainer {

  private static final long serialVersionUID = 6576199461949732356L;

  /**
   * Create a data container with all in and out parameters (without values) initialised as declared in the parameters
   * of the given template.
   * 
   * @param template
   *          template as instance of {@link Template}
   */
  public DefaultInstanceDataContainer(Template template) {
    // Java calls the parent's no-argument constructor before this loop runs. Each READ parameter
    // becomes an input parameter and each WRITE parameter becomes an output parameter, all with a
    // null value. A parameter listed under both access types therefore appears in both maps.
    for (ProcessModelParameter param : template.getParameters(AccessType.READ)) {
      this.addInParamNull(param.getName(), param.getDataType());
    }
    for (ProcessModelParameter param : template.getParameters(AccessType.WRITE)) {
      this.addOutParamNull(param.getName(), param.getDataType());
    }
  }
  
  /**
   * Create a data container with given maps
   * 
   * @param inParamTypes
   *          parameter names as keys, parameter types as values
   * @param inParamValues
   *          the values of the in parameters
   * @param outParamTypes
   *          output parameter names as keys, output parameter types as values
   * @param outParamValues
   *          the values of the out parameters
   * @param userAttributes
   *          Map of user-friendly instance attributes
   */
  public DefaultInstanceDataContainer(
      Map<String, AdeptDataType> inParamTypes,
      Map<String, Serializable> inParamValues,
      Map<String, AdeptDataType> outParamTypes,
      Map<String, Serializable> outParamValues,
      Map<String, String> userAttributes)
  {
    // The maps go straight to the parent constructor, and no extra state is added here. This
    // leaves the plug-in maps to whatever that parent constructor sets up.
    super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes);
  }

  /**
   * Create a data container with given maps
   * 
   * @param inParamTypes
   *          parameter names as keys, parameter types as values
   * @param inParamValues
   *          the values of the in parameters
   * @param outParamTypes
   *          output parameter names as keys, output parameter types as values
   * @param outParamValues
   *          the values of the out parameters
   * @param supportedPlugins
   *          Map of implemented plug-ins for a service
   * @param pluginData
   *          Map of plugin-data instances for specific services
   * @param userAttributes
   *          Map of user-friendly instance attributes
   */
  public DefaultInstanceDataContainer(
      Map<String, AdeptDataType> inParamTypes,
      Map<String, Serializable> inParamValues,
      Map<String, AdeptDataType> outParamTypes,
      Map<String, Serializable> outParamValues,
      Map<String, Set<String>> supportedPlugins,
      Map<String, PluginData> pluginData,
      Map<String, String> userAttributes)
  {
    // This is the same as the previous constructor, plus the supported plug-ins per service and
    // their plug-in data, which are also handed to the parent unchanged.
    super(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes);
  }

  /**
   * Returns false, so callers may use the setters below to write input parameters.
   */
  @Override
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Clears an input parameter's value rather than removing it. The parameter keeps its declared
   * type, and isNull then returns true for it.
   */
  @Override
  public void setNull(String parameterName) throws NoSuchParameterException {
    this.setInParamNull(parameterName);
  }
  
  /**
   * The value is boxed to Long, which is the type retrieveInteger casts back to. A setter and its
   * getter must agree on the boxed class, or the cast in the getter fails.
   */
  @Override
  public void setInteger(String parameterName, long value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setInParam(parameterName, Long.valueOf(value));
  }

  @Override
  public void setFloat(String parameterName, double value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    // The value is boxed to Double so that retrieveFloat can cast it back.
    this.setInParam(parameterName, Double.valueOf(value));
  }

  @Override
  public void setBoolean(String parameterName, boolean value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setInParam(parameterName, Boolean.valueOf(value));
  }

  @Override
  public void setString(String parameterName, String value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    // A null String is passed on as is, so it is stored like a cleared value and isNull reports
    // true.
    this.setInParam(parameterName, value);
  }

  @Override
  public void setDate(String parameterName, Date value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setInParam(parameterName, value);
  }

  @Override
  public void setURI(String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException {
    this.setInParam(parameterName, value);
  }

  @Override
  public void setUDT(String parameterName, UDTValue value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setInParam(parameterName, value);
  }

  /**
   * The unchecked read skips the type check, so this works for a parameter of any data type. The
   * session token is not used by this or any other getter here.
   */
  @Override
  public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
    return this.getInParamUnchecked(parameterName) == null;
  }

  /**
   * getInParam is given the expected type INTEGER and is declared to throw
   * InvalidDataTypeException for a mismatch. If the stored value is null, longValue throws
   * NullPointerException, so callers should check isNull first.
   */
  @Override
  public long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    return ((Long) this.getInParam(parameterName, AdeptDataType.INTEGER)).longValue();
  }

  @Override
  public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    // This unboxes the same way as retrieveInteger, so a null value also raises
    // NullPointerException here.
    return ((Double) this.getInParam(parameterName, AdeptDataType.FLOAT)).doubleValue();
  }

  @Override
  public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    return ((Boolean) this.getInParam(parameterName, AdeptDataType.BOOLEAN)).booleanValue();
  }

  @Override
  public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    // For object types no unboxing happens, so a null value is simply returned as null.
    return ((String) this.getInParam(parameterName, AdeptDataType.STRING));
  }

  @Override
  public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    return ((Date) this.getInParam(parameterName, AdeptDataType.DATE));
  }

  @Override
  public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return (URI) this.getInParam(parameterName, AdeptDataType.URI);
  }

  @Override
  public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    return ((UDTValue) this.getInParam(parameterName, AdeptDataType.USERDEFINED));
  }

  /**
   * An output parameter counts as ignored exactly when its value is null. This sets it to null,
   * and ignoredValue then reports true.
   */
  @Override
  public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
    this.setOutParamNull(parameterName);
  }

  @Override
  public void storeInteger(SessionToken session, String parameterName, long value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    // As with setInteger, boxing to Long keeps the value readable through storedInteger's cast.
    this.setOutParam(parameterName, Long.valueOf(value));
  }

  @Override
  public void storeFloat(SessionToken session, String parameterName, double value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setOutParam(parameterName, Double.valueOf(value));
  }

  @Override
  public void storeBoolean(SessionToken session, String parameterName, boolean value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setOutParam(parameterName, Boolean.valueOf(value));
  }

  @Override
  public void storeString(SessionToken session, String parameterName, String value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setOutParam(parameterName, value);
  }

  @Override
  public void storeDate(SessionToken session, String parameterName, Date value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setOutParam(parameterName, value);
  }

  @Override
  public void storeURI(SessionToken session, String parameterName, URI value) throws NoSuchParameterException, InvalidDataTypeException {
    this.setOutParam(parameterName, value);
  }

  @Override
  public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws NoSuchParameterException,
      InvalidDataTypeException
  {
    this.setOutParam(parameterName, value);
  }

  /**
   * The unchecked read means any output type can be tested. For example, after storeString with a
   * null value, this also returns true.
   */
  @Override
  public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
    return this.getOutParamUnchecked(parameterName) == null;
  }

  @Override
  public long storedInteger(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    // A null output value makes longValue throw NullPointerException, so callers should check
    // ignoredValue first.
    return ((Long) this.getOutParam(parameterName, AdeptDataType.INTEGER)).longValue();
  }

  @Override
  public double storedFloat(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return ((Double) this.getOutParam(parameterName, AdeptDataType.FLOAT)).doubleValue();
  }

  @Override
  public boolean storedBoolean(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return ((Boolean) this.getOutParam(parameterName, AdeptDataType.BOOLEAN)).booleanValue();
  }

  @Override
  public String storedString(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return ((String) this.getOutParam(parameterName, AdeptDataType.STRING));
  }

  @Override
  public Date storedDate(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return ((Date) this.getOutParam(parameterName, AdeptDataType.DATE));
  }

  @Override
  public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
    return (URI) this.getOutParam(parameterName, AdeptDataType.URI);
  }

  @Override
  public UDTValue storedUDT(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
    return ((UDTValue) this.getOutParam(parameterName, AdeptDataType.USERDEFINED));
  }

  /**
   * This container is not bound to an instance, so it always reports a null ID.
   */
  @Override
  public UUID getInstanceID() {
    return null;
  }

  /**
   * Integer.MIN_VALUE is returned for both the node ID and the node iteration, since no node is
   * attached.
   */
  @Override
  public int getNodeID() {
    return Integer.MIN_VALUE;
  }

  @Override
  public int getNodeIteration() {
    return Integer.MIN_VALUE;
  }

  /**
   * No session state is kept, so nothing is ever unsaved, whatever savepoint name is given.
   */
  @Override
  public byte[] getUnsavedSessionState(String savepoint) {
    return null;
  }

  /**
   * Returns an empty list, even when output values are present, because no savepoints are tracked.
   */
  @Override
  public List<String> getUnsavedSavepoints() {
    return Collections.emptyList();
  }

  /**
   * With no savepoints kept, marking some as saved changes nothing, and the unsaved getters below
   * keep returning the full current output.
   */
  @Override
  public void savedSavepoints(String[] savepoints) {
    // Nothing to do here
  }

  /**
   * Every declared output type is reported as unsaved, because this container records nothing as
   * persisted.
   */
  @Override
  public Map<String, AdeptDataType> getUnsavedTypes() {
    return this.getOutputParameterTypes();
  }

  @Override
  public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
    // The savepoint argument is ignored, and the result is the current ignored output parameters.
    return this.getIgnoredOutputParameters();
  }

  @Override
  public Map<String, Serializable> getUnsavedValues(String savepoint) {
    // The savepoint argument is ignored here too, and the full current output values are returned.
    // Whether the returned map can be changed depends on the inherited getter.
    return this.getOutputParameterValues();
  }

  /**
   * This container does not support savepoint or session-state operations. This method and the
   * four below it always throw UnsupportedOperationException.
   */
  @Override
  public String getLastSavepoint(SessionToken session) {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<String> getSavepoints(SessionToken session) {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] restoreSessionState(SessionToken session, String savepoint) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setSavepoint(SessionToken session, String savepointId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void storeSessionState(SessionToken session, byte[] sessionState) {
    throw new UnsupportedOperationException();
  }
}

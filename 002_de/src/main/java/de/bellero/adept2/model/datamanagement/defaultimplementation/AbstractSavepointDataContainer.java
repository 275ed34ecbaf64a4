package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This abstract class implements the business logic required to handle data containers supporting savepoints.
 * 
 */
public abstract class AbstractSavepointDataContainer extends AbstractMemoryBasedDataContainer {

  private static final long serialVersionUID = -5755846985553478594L;

  /**
   * List of the contained savepoints
   */
  private List<String> savepoints;
  /**
   * Savepoint Output parameter values
   */
  private Map<String, Map<String, Serializable>> spOutParamValues;
  /**
   * Last saved session state
   */
  private byte[] currentSessionState;
  /**
   * Last saved savepoint session state
   */
  private Map<String, byte[]> spSessionStates;

  /**
   * Contains all savepoints which are already persisted
   */
  private Collection<String> savedSavepoints;

  /**
   * Empty constructor.
   */
  protected AbstractSavepointDataContainer() {
    super();
    initialise();
  }
  
  /**
   * Initialise field {@link #spOutParamValues}, {@link #spSessionStates}, {@link #savedSavepoints} and {@link #savepoints}.
   */
  protected final void initialise() {
    this.savepoints = new ArrayList<>();
    this.spOutParamValues = new HashMap<>();
    this.currentSessionState = null;
    this.spSessionStates = new HashMap<>();
    this.savedSavepoints = new HashSet<>();
  }

  /**
   * Constructor from existing maps.
   * 
   * @param inParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param inParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param userAttributes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   */
  protected AbstractSavepointDataContainer(
      Map<String, AdeptDataType> inParamTypes,
      Map<String, Serializable> inParamValues,
      Map<String, AdeptDataType> outParamTypes,
      Map<String, Serializable> outParamValues,
      Map<String, String> userAttributes)
  {
    super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes);
    this.savepoints = new ArrayList<>();
    this.spOutParamValues = new HashMap<>();
    this.currentSessionState = null;
    this.spSessionStates = new HashMap<>();
    this.savedSavepoints = new HashSet<>();
  }

  /**
   * Constructor from existing maps and savepoints.
   * 
   * @param inParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param inParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param sessionState
   *          Current session state
   * @param savepoints
   *          List of available sepoints
   * @param savedSavepoints
   *          Collection of already saved savepoints
   * @param spOutParamValues
   *          Savepoint output parameter values
   * @param spSessionStates
   *          Savepoint session state
   * @param userAttributes
   *          Map of user-friendly instance attributes
   */
  protected AbstractSavepointDataContainer(
      Map<String, AdeptDataType> inParamTypes,
      Map<String, Serializable> inParamValues,
      Map<String, AdeptDataType> outParamTypes,
      Map<String, Serializable> outParamValues,
      byte[] sessionState,
      List<String> savepoints,
      Collection<String> savedSavepoints,
      Map<String, Map<String, Serializable>> spOutParamValues,
      Map<String, byte[]> spSessionStates,
      Map<String, String> userAttributes)
  {
    super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes);
    this.savepoints = new ArrayList<>();
    this.spOutParamValues = new HashMap<>();
    this.spSessionStates = new HashMap<>();
    this.savedSavepoints = new HashSet<>();
    if (savepoints != null) {
      for (String savepoint : savepoints) {
        // Each listed savepoint is rebuilt through addSavepoint, so states and values are copied
        // and the list keeps the given order. A name missing from either map gets a null state and
        // an empty value map. Both maps must be non-null whenever savepoints is non-null.
        this.addSavepoint(savepoint, spSessionStates.get(savepoint), spOutParamValues.get(savepoint));
      }
    }

    // This runs after the loop on purpose: addSavepoint removes each name from savedSavepoints, so
    // adding the saved names earlier would erase them again.
    if (savedSavepoints != null && savedSavepoints.size() > 0) {
      this.savedSavepoints.addAll(savedSavepoints);
    }
    // This is set last because every addSavepoint call overwrites currentSessionState with that
    // savepoint's state. Setting it earlier would leave the state of the last listed savepoint
    // instead of the given one.
    this.currentSessionState = sessionState;
  }

  /**
   * Constructor from existing maps and savepoints.
   * 
   * @param inParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param inParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamTypes
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param outParamValues
   *          see {@link AbstractMemoryBasedDataContainer#AbstractMemoryBasedDataContainer(Map, Map, Map, Map, Map)}
   * @param sessionState
   *          Current session state
   * @param savepoints
   *          List of available sepoints
   * @param savedSavepoints
   *          Collection of already saved savepoints
   * @param spOutParamValues
   *          Savepoint output parameter values
   * @param spSessionStates
   *          Savepoint session state
   * @param supportedPlugins
   *          Map of implemented plug-ins for a service
   * @param pluginData
   *          Map of plugin-data instances for specific services
   * @param userAttributes
   *          Map of user-friendly instance attributes
   */
  protected AbstractSavepointDataContainer(
      Map<String, AdeptDataType> inParamTypes,
      Map<String, Serializable> inParamValues,
      Map<String, AdeptDataType> outParamTypes,
      Map<String, Serializable> outParamValues,
      byte[] sessionState,
      List<String> savepoints,
      Collection<String> savedSavepoints,
      Map<String, Map<String, Serializable>> spOutParamValues,
      Map<String, byte[]> spSessionStates,
      Map<String, Set<String>> supportedPlugins,
      Map<String, PluginData> pluginData,
      Map<String, String> userAttributes)
  {
    super(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes);
    this.savepoints = new ArrayList<>();
    this.spOutParamValues = new HashMap<>();
    this.spSessionStates = new HashMap<>();
    this.savedSavepoints = new HashSet<>();
    if (savepoints != null) {
      for (String savepoint : savepoints) {
        // Same rebuild as in the shorter constructor. Names missing from spSessionStates or
        // spOutParamValues get a null state and empty values, and both maps must be non-null when
        // savepoints is.
        this.addSavepoint(savepoint, spSessionStates.get(savepoint), spOutParamValues.get(savepoint));
      }
    }
    // This must follow the loop, because addSavepoint clears each added name from savedSavepoints.
    if (savedSavepoints != null && savedSavepoints.size() > 0) {
      this.savedSavepoints.addAll(savedSavepoints);
    }
    // This must be last, or the state of the last added savepoint would replace the given session
    // state.
    this.currentSessionState = sessionState;
  }

  /**
   * Creates a new savepoint with the values given. {@link #currentSessionState} is set to the given state.
   * 
   * @param savepoint
   *          Name of the savepoint
   * @param sessionState
   *          Session state at the time of the savepoint
   * @param outParamValues
   *          Output parameter values of the savepoint
   */
  protected void addSavepoint(String savepoint, byte[] sessionState, Map<String, Serializable> outParamValues) {
    // Removing the name before adding it keeps each name in the list once and moves a reused name
    // to the end, so it becomes the last savepoint. For example, [a, b] plus a gives [b, a].
    this.savepoints.remove(savepoint);
    this.savepoints.add(savepoint);
    // Reusing a savepoint name replaces its content, so it counts as unpersisted again.
    this.savedSavepoints.remove(savepoint);
    if (outParamValues != null && outParamValues.size() > 0) {
      // The values are copied so that later changes to the caller's map do not alter the
      // savepoint. A null or empty input is stored as an immutable empty map, so lookups for a
      // known savepoint never return null.
      outParamValues = new HashMap<>(outParamValues);
    }
    else {
      outParamValues = Collections.emptyMap();
    }
    this.spOutParamValues.put(savepoint, outParamValues);
    // The savepoint and the current state each get their own clone, so changing one array never
    // alters the other or the caller's array.
    this.spSessionStates.put(savepoint, sessionState != null ? sessionState.clone() : null);
    this.currentSessionState = sessionState != null ? sessionState.clone() : null;
  }

  /**
   * Checks whether an entry has not been yet persisted.
   * 
   * @return true, if there it contains changes to the last savepoint/state
   */
  protected boolean hasChanged() {
    Map<String, Serializable> currValues = this.getOutputParameterValues();
    boolean ret;
    if (this.savepoints.size() > 0) {
      String lastSp = this.savepoints.get(this.savepoints.size() - 1);
      Map<String, Serializable> spValues = this.spOutParamValues.get(lastSp);
      byte[] spState = this.spSessionStates.get(lastSp);
      // Arrays.equals compares contents and treats two null states as equal. The output values are
      // compared by map equality, so an empty current map matches the empty map stored for a
      // savepoint taken with no values.
      ret = !currValues.equals(spValues) || !Arrays.equals(spState, this.currentSessionState);
    }
    else {
      // With no savepoint yet, any output value or any stored session state counts as a change.
      ret = currValues.size() > 0 || this.currentSessionState != null;
    }
    return ret;
  }

  /**
   * Overwrite current session state with the provided parameter.
   * 
   * @param sessionState
   *          New session state
   */
  protected void storeSessionState(byte[] sessionState) {
    this.currentSessionState = sessionState != null ? sessionState.clone() : null;
  }

  /**
   * Access the session state at the given savepoint or the current one if savepoint is <code>null</code>.
   * 
   * @param savepoint
   *          Name of the savepoint
   * @return value of the session state at the given savepoint or <code>null</code> if not existent
   */
  protected byte[] restoreSessionState(String savepoint) {
    byte[] ret;
    if (savepoint != null) {
      ret = this.spSessionStates.get(savepoint);
    }
    else {
      ret = this.currentSessionState;
    }
    // The clone stops callers from changing the stored state. An unknown savepoint and a null
    // state both yield null.
    return ret != null ? ret.clone() : null;
  }

  /**
   * Set a savepoint with the name of the provided parameter.
   * 
   * @param savepoint
   *          Name of the savepoint
   */

  protected void setSavepoint(String savepoint) {
    // Empty names are rejected here, but addSavepoint itself takes any name, and the constructors
    // use it directly.
    ArgChecks.notEmpty(savepoint, "savepoint");
    // The current state and output values are passed straight on, and addSavepoint copies both.
    this.addSavepoint(savepoint, this.currentSessionState, this.getOutputParameterValues());
  }

  /**
   * Access the internal list of savepoints.
   * 
   * @return Unmodifiable list of all savepoints
   */
  protected List<String> getSavepoints() {
    return Collections.unmodifiableList(this.savepoints);
  }

  /**
   * Access the name of the last added savepoint.
   * 
   * @return Name of the last added savepoint.
   */
  protected String getLastSavepoint() {
    String ret = null;
    if (this.savepoints.size() > 0) {
      ret = this.savepoints.get(this.savepoints.size() - 1);
    }
    return ret;
  }

  /**
   * Get a list of names for the output variables which will be ignored when ending the session using the current
   * savepoint state.
   * 
   * @param savepoint
   *          Name of the savepoint or <code>null</code> for current state
   * @return list of ignored output parameter values or <code>null</code> if the savepoint does not exist
   */
  protected Collection<String> getIgnoredParameters(String savepoint) {
    Collection<String> ret;
    if (savepoint != null) {
      if (this.spOutParamValues.containsKey(savepoint)) {
        // Ignored parameters are the declared output types whose names have no value in the
        // savepoint. For example, types {x, y} with savepoint values {x} give {y}.
        ret = new HashSet<>(this.getOutputParameterTypes().keySet());
        ret.removeAll(this.spOutParamValues.get(savepoint).keySet());
      }
      else {
        ret = null;
      }
    }
    else {
      ret = this.getIgnoredOutputParameters();
    }
    return ret;
  }

  /**
   * Get a list of parameter values which will be stored when ending the session using the current
   * savepoint state.
   * 
   * @param savepoint
   *          Name of the savepoint or <code>null</code> for current state
   * @return output parameter values or <code>null</code> if the savepoint does not exist
   */
  protected Map<String, Serializable> getParameterValues(String savepoint) {
    Map<String, Serializable> ret;
    if (savepoint != null) {
      ret = this.spOutParamValues.get(savepoint);
    }
    else {
      ret = this.getOutputParameterValues();
    }
    return ret;
  }

  /**
   * Gets the list of ignored parameters which aren't part of a savepoint.
   * 
   * @param savepoint
   *          Name of the savepoint or <code>null</code> for current state
   * @return list of ignored output parameter values or empty list if the savepoint does not exist or has been saved
   *         already
   */
  protected Collection<String> getUnsavedIgnoredParameters(String savepoint) {
    Collection<String> ret;
    // A null savepoint, meaning the current state, is never added to savedSavepoints, because
    // savedSavepoints(String[]) rejects empty entries. In practice the current state is therefore
    // never treated as saved.
    if (this.savedSavepoints.contains(savepoint)) {
      ret = Collections.emptySet();
    }
    else {
      ret = this.getIgnoredParameters(savepoint);
      if (ret != null) {
        // The view blocks callers from changing the result. For a named savepoint the set is a
        // fresh copy, but for null it wraps whatever the superclass returns.
        ret = Collections.unmodifiableCollection(ret);
      }
      else {
        ret = Collections.emptySet();
      }
    }
    return ret;
  }

  /**
   * Gets the output parameter values which aren't part of a savepoint/weren't saved yet.
   * 
   * @param savepoint
   *          Name of the savepoint or <code>null</code> for current state
   * @return list of output parameter values or empty list if the savepoint does not exist or has been saved already
   */
  protected Map<String, Serializable> getUnsavedValues(String savepoint) {
    Map<String, Serializable> ret;
    if (this.savedSavepoints.contains(savepoint)) {
      ret = Collections.emptyMap();
    }
    else {
      ret = this.getParameterValues(savepoint);
      if (ret != null) {
        // The view is read-only but not a copy: for a named savepoint it wraps the stored map
        // itself.
        ret = Collections.unmodifiableMap(ret);
      }
      else {
        ret = Collections.emptyMap();
      }
    }
    return ret;
  }

  /**
   * Gets the unsaved savepoint session state.
   * 
   * @param savepoint
   *          Name of the savepoint
   * @return state of the requested savepoint or null, if already saved
   */
  protected byte[] getUnsavedSessionState(String savepoint) {
    byte[] ret = null;
    if (!this.savedSavepoints.contains(savepoint)) {
      ret = this.restoreSessionState(savepoint);
    }
    return ret;
  }

  /**
   * Identifies savepoints which haven't been persisted yet.
   * 
   * @return list of unpersisted savepoints
   */
  protected List<String> getUnsavedSavepoints() {
    // Order follows creation order, with reused names moved to the end.
    List<String> ret = new ArrayList<>(this.getSavepoints());
    ret.removeAll(this.savedSavepoints);
    if (this.hasChanged()) {
      // A null entry stands for the current state when it differs from the last savepoint. Callers
      // must expect a null element in this list.
      ret.add(null);
    }
    return ret;
  }

  /**
   * Marks these savepoints as saved already and excludes them from results of any getUnsaved* method.
   * 
   * @param savedSps
   *          Name of the savepoints which have been successfully persisted.
   */
  protected void savedSavepoints(String[] savedSps) {
    ArgChecks.noEmptys(savedSps, "savedSps");
    // Names need not be known savepoints, and duplicates collapse in the set. A later addSavepoint
    // with the same name clears the mark again.
    this.savedSavepoints.addAll(Arrays.asList(savedSps));
  }

  @Override
  public boolean subEquals(Object obj) {
    boolean ret = super.subEquals(obj);
    if (!ret) {
      return ret;
    }

    // The cast assumes super.subEquals already returned false for objects of another class.
    AbstractSavepointDataContainer other = (AbstractSavepointDataContainer) obj;
    // The savepoints list itself is not compared here, while subHashCode does feed it. Equality
    // may therefore hold between containers whose hash codes differ.
    ret &= Objects.equals(this.spOutParamValues, other.spOutParamValues);
    if (!ret) {
      return ret;
    }
    ret &= Arrays.equals(this.currentSessionState, other.currentSessionState);
    if (!ret) {
      return ret;
    }
    // This map holds byte[] values, so the states are compared by content per savepoint.
    ret &= stateMapsEqual(this.spSessionStates, other.spSessionStates);
    if (!ret) {
      return ret;
    }
    ret &= Objects.equals(this.savedSavepoints, other.savedSavepoints);
    return ret;
  }

  private static boolean stateMapsEqual(Map<String, byte[]> a, Map<String, byte[]> b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.size() != b.size()) {
      return false;
    }
    for (Map.Entry<String, byte[]> e : a.entrySet()) {
      if (!b.containsKey(e.getKey()) || !Arrays.equals(e.getValue(), b.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int subHashCode() {
    // Feeding the runtime class means subclasses with the same fields still hash differently.
    HashCalc hash = new HashCalc(this.getClass());
    hash.feed(super.subHashCode());
    hash.feed(this.savepoints);
    hash.feed(this.spOutParamValues);
    // Whether the byte array is hashed by content depends on HashCalc.feed.
    hash.feed(this.currentSessionState);
    // The names only, since the byte[] values would hash by identity, not by content.
    hash.feed(this.spSessionStates.keySet());
    hash.feed(this.savedSavepoints);
    return hash.hashCode();
  }
}

/*
 * Lets list-valued parameters be read and written one element at a time by index, while all other
 * parameters pass straight through to a wrapped DataContainer. Indexed inputs are kept as
 * name-to-list maps and read per index; indexed outputs are buffered in per-name lists in which
 * null marks a slot that is unwritten or ignored. A caller stores values at an index, calls
 * validateWrittenValues for that index to mark it and check the mandatory outputs, and finally
 * calls flush, which merges each output list with the same-named input list and writes one UDT per
 * parameter to the wrapped container. Output lists are guarded by locking the outputParameters
 * map, and the validation flags by locking the validated array. The public getters return copies
 * shaped like the second constructor's arguments, so a container can be rebuilt from them together
 * with the wrapped container.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidListValuedDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidUDTException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * An implementation of the {@link IndexedAccessDataContainer} interface.
 */
public class DefaultIndexedAccessDataContainer extends SerialisablePluginDataContainer implements IndexedAccessDataContainer {

	/**
	 * Besides serialisation, this constant is part of every name built by getBranchSavepoint, so
	 * changing it changes those savepoint names too.
	 */
	private static final long	serialVersionUID	= -8347227092477096693L;


	/**
	 * Returns the savepoint name for a given instance branch.
	 * 
	 * @param index
	 *            The index of the branch, starting at 0
	 * @return The savepoint name of the branch
	 */
	public static final String getBranchSavepoint(int index) {
		// The index and the serialVersionUID are joined by a hyphen; because the constant is
		// negative, index 2 gives "VarparAt2-" followed by the minus sign and digits, i.e. a
		// double hyphen.
		return String.format("VarparAt%d-%d", index, serialVersionUID);
	}

	/**
	 * The wrapped container is used to copy all simple input parameters from. Furthermore it is used to write the flushed output parameters, too.
	 */
	protected final DataContainer					wrappedContainer;

	/**
	 * The set of mandatory output parameters that is used in the {@link #validateWrittenValues(SessionToken, int)}-method.
	 */
	protected final Set<String>						mandatoryOutputParameters;

	/**
	 * The parameters of the given type 'List' are handled using this data container.
	 */
	protected final Map<String, List<? extends Serializable>>	indexedInputParameters;
	
	/**
	 * A set of input parameters that can be indexed, but may not be available at every index!
	 */
	protected final Set<String>						optionalIndexedInput;

	/**
	 * The original UDTNames of the originally given indexed output parameters.
	 */
	protected final Map<String, String>				outputParamUdtNames;

	/**
	 * The values of the indexed output parameters, one list per parameter name.
	 */
	protected final Map<String, ArrayList<? extends Serializable>>	outputParameters;

	/**
	 * The information whether the value at a given index has already been validated is kept in here. The length of the array is the size of the internal lists.
	 */
	protected final boolean[]						validated;

	/**
	 * The logger instance.
	 */
	protected transient Logger						logger;


	/**
	 * Creates a new {@link IndexedAccessDataContainer} instance.
	 * 
	 * @param wrappedContainer
	 *            The wrapped data container, i.e. the places where this class stores its data to and reads the simple input from. Must not be null.
	 * @param indexedInputParameter
	 *            The indexed input parameters with their values. Defines the parameters that can be accessed with an index from this class. Might be null or empty.
	 * @param outputParameter
	 *            The parameters that can be written using an index. Consequently, these are only existing inside of this container. Might be null or empty. Is used to
	 *            initialize the internal arrays and to check the parameters at {@link #flush(SessionToken)} and {@link #validateWrittenValues(SessionToken, int)}.
	 * @param listSize
	 *            The size of the internal arrays. This value has to be greater than 0. At most this amount of values can be written using this container.
	 */
	public DefaultIndexedAccessDataContainer(	DataContainer wrappedContainer, Map<ProcessModelParameter, List<? extends Serializable>> indexedInputParameter,
										Collection<ProcessModelParameter> outputParameter, int listSize ) {

		super();

		// Both checks run before any field is set: a null wrapped container or a listSize of zero
		// or less aborts construction.
		ArgChecks.notNull(wrappedContainer, "wrappedContainer");
		ArgChecks.positive(listSize, "listSize");

		this.logger = LoggerTools.getLogger(this);
		this.wrappedContainer = wrappedContainer;
		// listSize fixes the index range 0 <= i < listSize for every output list and for the
		// validation flags; all flags start as false.
		this.validated = new boolean[listSize];

		// Initialize the set of indexed input parameters
		Set<String> tmpSet = new HashSet<String>();
		Map<String, List<? extends Serializable>> tmpInMap = null;

		// A null input map is treated like an empty one, so no parameter needs an index for
		// reading.
		if(indexedInputParameter == null)
			indexedInputParameter = new HashMap<ProcessModelParameter, List<? extends Serializable>>(0);

		tmpInMap = new HashMap<String, List<? extends Serializable>>(indexedInputParameter.size());

		// Parameters are keyed by name only, so two parameters with the same name leave a single
		// entry; the value lists are put in as given, not copied.
		for(Entry<ProcessModelParameter, List<? extends Serializable>> inputParameter: indexedInputParameter.entrySet()) {
			tmpInMap.put(inputParameter.getKey().getName(), inputParameter.getValue());
			
			// Optional inputs are checked against the length of their own list in indexValid and
			// read as null beyond it, instead of raising an exception.
			if(inputParameter.getKey().isOptional())
				tmpSet.add(inputParameter.getKey().getName());
		}

		// The unmodifiable wrappers fix which names exist after construction; only the element
		// slots of the output lists change later.
		this.optionalIndexedInput = Collections.unmodifiableSet(tmpSet);
		this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);

		// Initialize the map (parameterName, values) of the output parameters
		tmpSet = new HashSet<String>();
		
		// A null output collection is treated like an empty one, so no name can be stored by
		// index.
		if(outputParameter == null)
			outputParameter = new HashSet<ProcessModelParameter>(0);
		
		Map<String, String> types = new HashMap<String, String>(outputParameter.size());
		Map<String, ArrayList<? extends Serializable>> tmpOutMap = new HashMap<String, ArrayList<? extends Serializable>>(outputParameter.size());

		ArrayList<? extends Serializable> list = null;

		for(ProcessModelParameter outputParam: outputParameter) {
			String parameterName = outputParam.getName();
			
			// The UDT name decides at flush time how the list is encoded in createUdtValue; a null
			// name falls back to the java.util.List name.
			types.put(parameterName, outputParam.getUDTName());
			
			// Every non-optional output becomes mandatory, which validateWrittenValues requires to
			// be non-null at each validated index.
			if(!outputParam.isOptional())
				tmpSet.add(parameterName);
			
			// The capacity argument alone leaves the list with size 0, where set(index, ...) would
			// throw; the loop below fills it with listSize nulls, so every index can be set and
			// each slot starts as unwritten. With listSize 3 the list is [null, null, null].
			list = new ArrayList<Serializable>(listSize);

			for(int i = 0; i < listSize; ++i) {
				list.add(null);
			}

			tmpOutMap.put(parameterName, list);
		}

		this.outputParamUdtNames = Collections.unmodifiableMap(types);
		this.mandatoryOutputParameters = Collections.unmodifiableSet(tmpSet);
		this.outputParameters = Collections.unmodifiableMap(tmpOutMap);
	}

	/**
	 * Creates a new {@link IndexedAccessDataContainer} instance.
	 * 
	 * @param session
	 *            The session token to use.
	 * @param wrappedContainer
	 *            The wrapped data container, i.e. the places where this class stores its data to and reads the input from. Must not be null.
	 * @param indexedInputParameter
	 *            The indexed input parameters. Defines the parameters that can be accessed with an index from this class. The connectivity to the
	 *            wrapped data container is as follows: For every parameter in this set, there has to exist a parameter in the given data container which stored is as a
	 *            UDTValue in List-encoding!
	 * @param optionalIndexedInput
	 *            The indexed input parameters that may not be available at every index.
	 * @param outParamUdtNames
	 *            The original UDTNames of the originally given indexed output parameters. May be null or empty
	 * @param mandatoryOutputParameter
	 *            The set of mandatory output parameters that is used in the {@link #validateWrittenValues(SessionToken, int)}-method.
	 * @param outputParameter
	 *            The parameters that can be written using an index together with their current values.
	 * @param validated
	 *            The validated-array. Defines the size of the internal arrays.
	 * @throws InvalidDataContainerException
	 *             Is thrown if the data container has not been created successfully
	 */
	public DefaultIndexedAccessDataContainer(SessionToken session, DataContainer wrappedContainer, Set<String> indexedInputParameter, Set<String> optionalIndexedInput,
										Map<String, String> outParamUdtNames, Set<String> mandatoryOutputParameter,
										Map<String, UDTValue> outputParameter, boolean[] validated) throws InvalidDataContainerException {

		super();

		// The logger is transient, so it is set here and again in readObject after
		// deserialisation.
		this.logger = LoggerTools.getLogger(this);
		this.wrappedContainer = wrappedContainer;
		// The array is cloned so the caller's array and this container never share flags; its
		// length sets the index range.
		this.validated = validated.clone();

		Map<String, List<? extends Serializable>> tmpInMap = null;

		// Initialize the indexed input parameter
		tmpInMap = new HashMap<String, List<? extends Serializable>>(indexedInputParameter.size());
		// The same optional rule as in the first constructor applies; the set is copied before it
		// is wrapped.
		this.optionalIndexedInput = Collections.unmodifiableSet(new HashSet<String>(optionalIndexedInput));

		// Indexed input values are not passed in but re-read from the wrapped container, where
		// each name must be stored as a UDT value holding a list.
		for(String param: indexedInputParameter) {
			UDTValue listValue;

			try {
				// A parameter that is null in the wrapped container yields a null UDTValue here,
				// which parseUDTValue turns into an empty list.
				if(wrappedContainer.isNull(session, param))
					listValue = null;
				else
					listValue = wrappedContainer.retrieveUDT(session, param);

				tmpInMap.put(param, parseUDTValue(listValue, 0));

			} catch(NoSuchParameterException nspe) {
				// A name unknown to the wrapped container is reported as a bad container; type,
				// stream, class and XML failures are reported as a bad list-valued container.
				throw new InvalidDataContainerException(wrappedContainer, param, nspe);
			} catch(InvalidDataTypeException idte) {
				throw new InvalidListValuedDataContainerException(wrappedContainer, param, idte);
			} catch(IOException ioe) {
				throw new InvalidListValuedDataContainerException(wrappedContainer, param, ioe);
			} catch(ClassNotFoundException cnfe) {
				throw new InvalidListValuedDataContainerException(wrappedContainer, param, cnfe);
			} catch(XMLFormatException xmlfe) {
				throw new InvalidListValuedDataContainerException(wrappedContainer, param, xmlfe);
			}

		}

		this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);

		// Initialize the output parameters
		Map<String, ArrayList<? extends Serializable>> outputParamValues = new HashMap<String, ArrayList<? extends Serializable>>(outputParameter.size());
		this.mandatoryOutputParameters = Collections.unmodifiableSet(new HashSet<String>(mandatoryOutputParameter));

		// Each stored UDT value is decoded back into a list; the validated length only sets the
		// initial capacity when the value is null.
		for(Entry<String, UDTValue> outParam: outputParameter.entrySet()) {
			try {
				ArrayList<? extends Serializable> value = parseUDTValue(outParam.getValue(), validated.length);
				outputParamValues.put(outParam.getKey(), value);
			} catch(IOException ioe) {
				// Every decoding failure of an output value is reported as an
				// InvalidDataContainerException naming the parameter.
				throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), ioe);
			} catch(ClassNotFoundException cnfe) {
				throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), cnfe);
			} catch(XMLFormatException xmlfe) {
				throw new InvalidDataContainerException(wrappedContainer, outParam.getKey(), xmlfe);
			}
		}

		this.outputParameters = Collections.unmodifiableMap(outputParamValues);

		// Without UDT names the map stays empty, so createUdtValue encodes every output list with
		// the java.util.List fallback name.
		if(outParamUdtNames != null) {
			Map<String, String> types = new HashMap<String, String>(outParamUdtNames);
			this.outputParamUdtNames = Collections.unmodifiableMap(types);
		} else {
			this.outputParamUdtNames = Collections.emptyMap();
		}
	}

	/**
	 * Non-indexed null check: names kept as indexed inputs are refused, all others, including
	 * output names, are asked of the wrapped container.
	 */
	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.isNull(session, parameterName);
	}

	// / Methods to get the values of simple types. These methods are simply delegated to the wrapped data container. //////////////

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		// Each retrieve method below first refuses indexed input names and then hands the call to
		// the wrapped container unchanged, including its exceptions.
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveInteger(session, parameterName);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveFloat(session, parameterName);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveBoolean(session, parameterName);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveString(session, parameterName);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveDate(session, parameterName);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveURI(session, parameterName);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		this.checkSimpleType(parameterName);
		return this.wrappedContainer.retrieveUDT(session, parameterName);
	}

	/**
	 * Throws for any name held as indexed input, so a list parameter cannot be read as a whole
	 * through the plain methods.
	 */
	protected void checkSimpleType(String parameterName) throws NoSuchParameterException {
		if(this.indexedInputParameters.containsKey(parameterName))
			throw new NoSuchParameterException(String.format("Parameter '%s' is of type list and needs to be accessed with an index!", parameterName), parameterName);
	}

	@Override
	public DataContainer getWrappedDataContainer() {
		return this.wrappedContainer;
	}

	// / Methods to get the values of the indexed input parameters at a given index. ///////////////
	// / Parameters that are not indexed input parameters cause a NoSuchParameterException.

	@Override
	public boolean isNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
		boolean ret = !this.indexValid(parameterName, index);
		
		if(!ret) {
			List<? extends Object> values = this.getInputParameterValues(parameterName);
			// For non-optional inputs indexValid only checked the index against the validated
			// length, not against this list's size.
			ret = values.get(index) == null;
		}
		
		return ret;
	}
	
	/**
	 * Turns a null result of isNull into an unchecked IllegalStateException, so the typed getters
	 * never unbox or return null.
	 */
	private void checkNull(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
		if(this.isNull(session, parameterName, index)) {
			String msg = "The value for '%s' with index '%d' is null and cannot be returned.";
			msg = String.format(msg, parameterName, index);
			
			throw new IllegalStateException(msg);
		}

	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {

		// Runs first so that a bad name or index is reported, and a null element is refused,
		// before the list is cast.
		this.checkNull(session, parameterName, index);

		try {
			// The generic cast is unchecked; the real cast to Long happens when get returns the
			// element, so an element of another type raises the ClassCastException caught below.
			List<Long> values = (List<Long>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);

		try {
			List<Double> values = (List<Double>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);

		try {
			List<Boolean> values = (List<Boolean>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);

		try {
			List<String> values = (List<String>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);

		try {
			List<Date> values = (List<Date>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);

		try {
			List<URI> values = (List<URI>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
		}
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		this.checkNull(session, parameterName, index);
		
		try {
			List<UDTValue> values = (List<UDTValue>) this.getInputParameterValues(parameterName);
			return values.get(index);
		} catch(ClassCastException cce) {
			// The expected type reported is the list UDT name for user-defined elements.
			String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
			throw new InvalidUDTException(parameterName, expctUDT, "");
		}
	}

	// / Methods to store a value at the given index. ////////////////
	// / 2 cases can occur:
	// / 1.) The parameter exists as output parameter: Store the value at the given index in the internally stored array.
	// / 2.) The parameter neither exists as output parameter: Throw a NoSuchParameterException.

	@Override
	public void ignoreValue(SessionToken session, String parameterName, int index) throws NoSuchParameterException {
		this.indexValid(parameterName, index);
		
		synchronized(this.outputParameters) {
			List<? extends Object> values = this.getOutputParameterValues(parameterName);
			// set replaces the element without changing the size, so the list keeps exactly the
			// length it had.
			values.set(index, null);
		}
	}
	
	/**
	 * Gives true for slots that were ignored and for slots that were never written, since both
	 * hold null.
	 */
	@Override
	public boolean ignoredValue(String parameterName, int index) throws NoSuchParameterException {
		this.indexValid(parameterName, index);
		
		boolean ret;
		
		synchronized(this.outputParameters) {
			List<? extends Object> values = this.getOutputParameterValues(parameterName);
			ret = values.get(index) == null;
		}
		
		return ret;
	}
	
	/**
	 * Used by the stored getters so that a null slot raises an unchecked IllegalStateException
	 * rather than a failed unboxing.
	 */
	private void checkIgnored(String parameterName, int index) throws NoSuchParameterException {
		if(this.ignoredValue(parameterName, index)) {
			String msg = "The value for '%s' with index '%d' is null and cannot be returned.";
			msg = String.format(msg, parameterName, index);
			
			throw new IllegalStateException(msg);
		}
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, int index, long value) throws NoSuchParameterException, InvalidDataTypeException {

		// The map is the lock for all output lists, so a store and a concurrent flush or read
		// never see a half-updated list.
		synchronized(this.outputParameters) {
			// Only the exception matters here; the boolean result is not used, and for output
			// names the index is checked against 0 <= i < validated length.
			this.indexValid(parameterName, index);
			
			try {
				List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
				// The long is boxed to Long; the slot no longer counts as ignored.
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public long storedInteger(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {

		synchronized(this.outputParameters) {
			// Validates the index through ignoredValue and refuses a null slot before the element
			// is cast and unboxed.
			this.checkIgnored(parameterName, index);
			
			try {
				List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
				// The unchecked cast takes effect when the element is unboxed, so a non-Long
				// element leads to the InvalidDataTypeException below.
				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, int index, double value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public double storedFloat(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, int index, boolean value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public boolean storedBoolean(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {

		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeString(SessionToken session, String parameterName, int index, String value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<String> values = (List<String>) this.getOutputParameterValues(parameterName);
				// A null String is stored as null, so the slot then reads as ignored and fails
				// mandatory validation.
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public String storedString(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {

		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<String> values = (List<String>) this.getOutputParameterValues(parameterName);

				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, int index, Date value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
				// The given Date object itself is stored, so later changes to that object show up
				// in the stored value.
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public Date storedDate(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, int index, URI value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
				values.set(index, value);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
			}
		}
	}
	
	@Override
	public URI storedURI(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
				return values.get(index);
			} catch(ClassCastException cce) {
				throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, AdeptDataType.USERDEFINED);
			}
		}
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, int index, UDTValue value) throws NoSuchParameterException, InvalidDataTypeException {
		
		synchronized(this.outputParameters) {
			this.indexValid(parameterName, index);
			
			try {
				List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
				// Storing a null UDTValue has the same effect as ignoreValue for this index.
				values.set(index, value);
			} catch(ClassCastException cce) {
				String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
				throw new InvalidUDTException(parameterName, expctUDT, "");
			}
		}
	}
	
	@Override
	public UDTValue storedUDT(String parameterName, int index) throws NoSuchParameterException, InvalidDataTypeException {

		synchronized(this.outputParameters) {
			this.checkIgnored(parameterName, index);
			
			try {
				List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
				// Returns the stored UDTValue object itself, not a copy.
				return values.get(index);
			} catch(ClassCastException cce) {
				String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType(AdeptDataType.USERDEFINED);
				throw new InvalidUDTException(parameterName, expctUDT, "");
			}
		}
	}
	
	@Override
	public void validateWrittenValues(SessionToken session, int index) throws ValidationFailedException {

		// An out-of-range index raises an unchecked IndexOutOfBoundsException rather than a
		// ValidationFailedException.
		if(index < 0 || index >= this.validated.length) {
			String msg = String.format("Index %d does not conform to 0 <= i < %d!", index, this.validated.length);
			throw new IndexOutOfBoundsException(msg);
		}

		// Set the validation flag
		synchronized(this.validated) {
			// The flag is set before the mandatory check, so an index whose validation fails still
			// counts as validated for validatedAll.
			this.validated[index] = true;
		}

		// Holding the output lock keeps the checked slots stable while they are read.
		synchronized(this.outputParameters) {

			// Set iteration order is not fixed, so when several mandatory outputs are missing,
			// which one is named in the message can vary.
			for(String mandOutput: this.mandatoryOutputParameters) {
				
				// If there are no values for the given index or the values do not hold a value for the given index, we have to interrupt the execution!
				if(this.outputParameters.get(mandOutput) == null || this.outputParameters.get(mandOutput).get(index) == null) {
					// A mandatory name without an output list at all fails in the same way as one
					// with a null slot at this index.
					String msg = String.format("The subprocess at %d does not write the mandatory output parameter %s", index, mandOutput);
					throw new ValidationFailedException(msg);
				}
			}
		}
	}
	
	@Override
	public boolean validatedAll() {
		
		synchronized(this.validated) {
			// Returns true only if every flag is set; with flags [true, false, true] the loop
			// stops at index 1 and returns false.
			boolean ret = true;
			
			for(int i = 0; i < this.validated.length; i++) {
				ret = ret && this.validated[i];
				
				if(!ret)
					break;
			}
			
			return ret;
		}
	}
	
	@Override
	public void flush(SessionToken session) throws InvalidDataContainerException {
		
		// Write all values of the indexed output parameters to the wrapped container
		synchronized(this.outputParameters) {
			// Each output parameter is written separately; the first failure ends the loop, so
			// parameters handled before it are already written to the wrapped container.
			for(Entry<String, ArrayList<? extends Serializable>> outputParameter: this.outputParameters.entrySet()) {
				try {
					boolean isNull = true;
					
					// A list counts as null only if every slot is null; one written value at any
					// index is enough for it to be stored.
					for(Object value: outputParameter.getValue()) {
						if(value != null) {
							isNull = false;
							break;
						}
					}
					
					// An output with nothing written at any index is marked as ignored in the
					// wrapped container instead of being stored as an empty list.
					if(isNull)
						this.wrappedContainer.ignoredValue(outputParameter.getKey());
					else {
						// The stored value is the output list merged with the same-named input
						// list, encoded as a single UDT value.
						UDTValue value = this.createAndMergeOutputValue(outputParameter.getKey());
						this.wrappedContainer.storeUDT(session, outputParameter.getKey(), value);
					}
				} catch(NoSuchParameterException nspe) {
					// An unknown name in the wrapped container becomes an
					// InvalidDataContainerException; type and encoding failures become an
					// InvalidListValuedDataContainerException.
					throw new InvalidDataContainerException(this.wrappedContainer, outputParameter.getKey(), nspe);
				} catch(InvalidDataTypeException idte) {
					throw new InvalidListValuedDataContainerException(this.wrappedContainer, outputParameter.getKey(), idte);
				} catch(IOException ioe) {
					throw new InvalidListValuedDataContainerException(this.wrappedContainer, outputParameter.getKey(), ioe);
				}
			}
		}
	}

	/**
	 * Returns false only for an optional input whose list has no element at the index; for every
	 * other name it either returns true or throws when the index is outside 0 <= i < validated
	 * length.
	 */
	protected boolean indexValid(String parameter, int index) throws NoSuchParameterException {
		
		boolean ret;
		
		if(this.optionalIndexedInput.contains(parameter)) {
			List<? extends Object> values = this.getInputParameterValues(parameter);
			// For an optional input the valid range is its own list length, which may be shorter
			// than the validated length.
			ret = index >= 0 && index < values.size();
		} else {
			// Output names and non-optional inputs share the same range, the length of the
			// validated array.
			if(index < 0 || index >= this.validated.length)
				throw new NoSuchParameterException(String.format("Index %d does not conform to 0 <= i < %d!", index, this.validated.length), parameter);
		
			ret = true;
		}
		
		return ret;
	}

	protected List<? extends Serializable> getInputParameterValues(String parameterName) throws NoSuchParameterException {

		// Names not held as indexed inputs are refused here; this is where non-input names passed
		// to the indexed getters fail.
		if(!this.indexedInputParameters.containsKey(parameterName))
			throw new NoSuchParameterException(String.format("Input parameter '%s' is not of type list and needs to be accessed directly!", parameterName), parameterName);

		return this.indexedInputParameters.get(parameterName);
	}

	protected List<? extends Serializable> getOutputParameterValues(String parameterName) throws NoSuchParameterException {
		// Returns the live internal list, so writes through it change the buffered output
		// directly; callers hold the same lock while using it.
		synchronized(this.outputParameters) {
			if(!this.outputParameters.containsKey(parameterName))
				throw new NoSuchParameterException(String.format("Output parameter '%s' is not of type list and needs to be accessed directly!", parameterName), parameterName);

			return this.outputParameters.get(parameterName);
		}
	}

	/**
	 * Builds the value written by flush: for each index the output value wins and the input value
	 * fills the gaps. With input [a, b, c] and output [x, null, null, null], the merged list is
	 * [x, b, c, null].
	 */
	private UDTValue createAndMergeOutputValue(String parameterName) throws IOException {
		final ArrayList<Serializable> values = new ArrayList<Serializable>(this.validated.length);
		final List<? extends Serializable> inputValues = this.indexedInputParameters.get(parameterName);
		final List<? extends Serializable> outputValues = this.outputParameters.get(parameterName);
		
		UDTValue ret;
		
		if(inputValues != null) {
			
			// Runs to the longer of the two lists, so neither list's tail is lost when their sizes
			// differ.
			for(int i = 0; i < Math.max(inputValues.size(), outputValues.size()); i++) {
				Serializable inputValue = null;
				Serializable outputValue = null;
				
				if(i < outputValues.size())
					outputValue = outputValues.get(i);
				
				if(i < inputValues.size())
					inputValue = inputValues.get(i);
				
				// A slot that is null in both lists stays null in the merged list.
				values.add(outputValue != null ? outputValue : inputValue);
			}
			
			ret = this.createUdtValue(parameterName, values);
		} else {
			// Without an input list of the same name, the output list is encoded as it stands,
			// nulls included.
			ret = this.createUdtValue(parameterName, null);
		}
		
		return ret;
	}
	
	private UDTValue createUdtValue(String parameterName, ArrayList<? extends Serializable> values) throws IOException {

		// Receive the values of the output parameter
		if(values == null) {
			// A null argument selects the buffered output list of the parameter.
			synchronized(this.outputParameters) {
				values = this.outputParameters.get(parameterName);
			}
		}

		// Store the UDT-Value for the list of values
		String udtName = this.outputParamUdtNames.get(parameterName);
		
		// The fallback is the fully qualified java.util.List name, which does not start with
		// "List", so such lists take the serialisation branch below.
		if(udtName == null)
			udtName = List.class.getName();
		
		byte[] outValue;
			
		// Names starting with "List" are encoded through ListUdt, typed by the inner type that
		// SystemDataConstants derives from the name.
		if(udtName.startsWith("List")) {
			Pair<AdeptDataType, String> pair = SystemDataConstants.getInnerType(udtName);
			
			ListUdt listUdt;
			
			// A user-defined inner type is passed by its name string, a simple inner type by its
			// AdeptDataType.
			if(AdeptDataType.USERDEFINED == pair.getFirst())
				listUdt = new ListUdt(values, pair.getSecond());
			else
				listUdt = new ListUdt(values, pair.getFirst());
			
			outValue = listUdt.saveToUdtValue().getValueAsArray();
		} else {
			// Other names store the list as a Java-serialised byte array, which parseUDTValue
			// reads back with StreamTools.fromByteArray.
			outValue = StreamTools.toByteArray(values);
		}
		
		// The UDT name chosen above travels with the bytes, so parseUDTValue can pick the matching
		// decoding later.
		return new ADEPT2UDTValue(udtName, outValue);
	}
	
	/**
	 * Reverses createUdtValue: the UDT name selects ListUdt decoding or Java deserialisation of
	 * the bytes.
	 */
	private ArrayList<? extends Serializable> parseUDTValue(UDTValue value, int listSize) throws IOException, XMLFormatException, ClassNotFoundException {
		ArrayList<? extends Serializable> ret;
		
		if(value != null) {
			String udtName = value.getUserDefinedType();

			// The ListUdt result is copied into a fresh ArrayList, so the returned list is
			// independent of the decoder's list.
			if(null != udtName && udtName.startsWith("List"))
				ret = new ArrayList<Serializable>(new ListUdt(value).getList());
			else
				ret = (ArrayList<? extends Serializable>) StreamTools.fromByteArray(value.getValueAsArray());
		} else {
			// A null value gives an empty list; listSize only sets the initial capacity, not the
			// number of elements.
			ret = new ArrayList<Serializable>(listSize);
		}
		
		return ret;
	}

	/**
	 * Default deserialisation restores every non-transient field; the transient logger has to be
	 * recreated afterwards.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.logger = LoggerTools.getLogger(this);
	}

	/**
	 * These getters return copies, so changing a returned set or map does not touch this
	 * container.
	 */
	public Set<String> getIndexedInputParameter() {
		return Collections.unmodifiableSet(new HashSet<String>(this.indexedInputParameters.keySet()));
	}
	
	public Set<String> getOptionalIndexedInputParameter() {
		return Collections.unmodifiableSet(new HashSet<String>(this.optionalIndexedInput));
	}

	public Map<String, String> getOutputParameterUdtNames() {
		return Collections.unmodifiableMap(new HashMap<String, String>(this.outputParamUdtNames));
	}

	public Set<String> getMandatoryOutputParameter() {
		return Collections.unmodifiableSet(new HashSet<String>(this.mandatoryOutputParameters));
	}

	/**
	 * Encodes each raw output list with createUdtValue without merging in the input values, unlike
	 * flush, so the result matches what the second constructor decodes.
	 */
	public Map<String, UDTValue> getOutputParameterValues() {

		Map<String, UDTValue> ret;

		synchronized (this.outputParameters) {
			ret = new HashMap<String, UDTValue>(this.outputParameters.size());

			for (Entry<String, ArrayList<? extends Serializable>> param : this.outputParameters.entrySet()) {
				String paramName = param.getKey();

				try {
					ret.put(paramName, this.createUdtValue(paramName, null));
				} catch (IOException ioe) {
					String msg = "Could not create the UDTValue (list) for the indexed output parameter '%s'. This is a serious problem, the creation should be no problem at all.";
					// An encoding failure is rethrown as an unchecked RuntimeException because
					// this method declares no checked exceptions.
					throw new RuntimeException(String.format(msg, paramName), ioe);
				}
			}
		}

		return Collections.unmodifiableMap(ret);
	}

	/**
	 * The clone is taken under the same lock that validateWrittenValues and validatedAll use, so
	 * it reflects one consistent state of the flags.
	 */
	public boolean[] getValidated() {
		boolean[] copy;
		
		synchronized (this.validated) {
			copy = this.validated.clone();
		}
		
		return copy;
	}

}

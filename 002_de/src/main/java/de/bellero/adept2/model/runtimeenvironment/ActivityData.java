package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for activity data I/O.
 */
public class ActivityData 
{

	/** Logger to use for logging description */
	protected final Logger logger;
	
	/** The activity instance this data context is working on */
	protected final ActivityInstance activityInstance;
	
	/**
	 * The data context to get the values from and to write the values to
	 */
	protected final DataContext dataContext;
	

	/**
	 * Constructor
	 * @param activityInstance The activity instance that the data context is working on
	 * @param dataContext	The data context that is used
	 * @param logger	The logger to use for logging
	 */
	public ActivityData(ActivityInstance activityInstance, DataContext dataContext, Logger logger) 
	{
		// ActivityData reads inputs, stored outputs and configuration entries of one activity
		// instance through its data context. All three references must be non-null.
		this.activityInstance = ArgChecks.notNull(activityInstance, "activityInstance");
		this.dataContext = ArgChecks.notNull(dataContext, "dataContext");
		this.logger = ArgChecks.notNull(logger, "logger");
	}
	
	
	/**
	 * Copy constructor
	 * 
	 * @param actData	The data context that is used for the new activity data instance.
	 */
	public ActivityData(ActivityData actData) 
	{
		// The new instance shares the same activity instance, data context and logger objects with
		// actData.
		this(ArgChecks.notNull(actData, "actData").activityInstance, 
				actData.dataContext, 
				actData.logger);
	}
	
	
	/**
	 * Determines the corresponding java class for the provided parameter.
	 * 
	 * @param parameter The parameter to get the java class for
	 * @param output If it is an output or input parameter.
	 * @return The corresponding java class for the provided parameter
	 */
	public Class<?> getCorrespondingJavaClass(Parameter parameter, boolean output) 
	{
        Class<?> correspondingClass = null;

        switch (parameter.getDataType())
        {
        	case BOOLEAN:
        		// BOOLEAN, INTEGER and FLOAT map to primitive classes (boolean, long, double), not
        		// to their wrapper classes.
        		correspondingClass = Boolean.TYPE;
            break;

        	case INTEGER:
        		correspondingClass = Long.TYPE;
            break;

        	case FLOAT:
        		correspondingClass = Double.TYPE;
            break;

        	case STRING:
        		correspondingClass = String.class;
            break;

        	case DATE:
        		correspondingClass = Date.class;
            break;

        	case USERDEFINED:
        		if (this.isListUdt(parameter))
        		{
        			// Only UDT names starting with "List" map to ListUdt. Every other user-defined
        			// type maps to Object.
        			correspondingClass = ListUdt.class;
        		}
        		else
        		{
        			correspondingClass = Object.class;
        		}
        	break;
        	
        	case URI:
        		correspondingClass = URI.class;
            break;

        	default:
            	String msg = "Unsupported data type '%s' of parameter '%s'.";
            	msg = String.format(msg, parameter.getDataType(), parameter.getName());
                // Any data type not listed here throws, so a new data type needs its own case.
                throw new ApplicationEnvironmentException(msg, -401001L);
        }

        return correspondingClass;
	}

    
	/**
	 * get names of input-params
	 * @return List of names of input parameters
	 */
	List<String> getInputParamNames() 
	{
		Collection<ProcessModelParameter> params = getInputParams();
		List<String> paramNames = new ArrayList<String>(params.size());
		for (Parameter param : params) 
		{
			paramNames.add(param.getName());
		}
		return paramNames;
	}
	

	/**
	 * Returns all input parameters of the activity instance
	 * 
	 * @return All input parameters of the activity instance
	 */
	public Collection<ProcessModelParameter> getInputParams() 
	{
		return this.activityInstance.getParameters(ActivityConstants.AccessType.READ);
	}

	
	/**
	 * Returns all input parameters of the activity instance as map with name and parameter
	 * @return map of parameter-names and and parameter
	 */
	Map<String, ProcessModelParameter> getInputParamsMap(){
		Map<String, ProcessModelParameter> result = new HashMap<String, ProcessModelParameter>();
		for (ProcessModelParameter parameter : this.getInputParams()) {
			// If names repeat, the parameter iterated last replaces earlier ones in the map.
			result.put(parameter.getName(), parameter);
		}
		return result;
	}

	
	/**
	 * Determines the input parameter with the given name.
	 * Returns null if no parameter with that name is found.
	 *  
	 * @param parameterName	Name of the parameter
	 * @return null or the parameter with the given name
	 */
	public ProcessModelParameter getInputParam(String parameterName) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		// An unknown name yields null. requireInputParam turns that null into an exception.
		return this.activityInstance.getParameter(parameterName, ActivityConstants.AccessType.READ);
	}

	
	/**
	 * Determines the input parameter with the given name.
	 * Throws an {@link ApplicationEnvironmentException} if no parameter with that name is found.
	 *  
	 * @param parameterName	Name of the parameter
	 * @return the parameter with the name
	 */
	public ProcessModelParameter requireInputParam(String parameterName) 
	{
		ProcessModelParameter parameter = getInputParam(parameterName);
		if (parameter == null)
		{
			String msg = "The required input parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new ApplicationEnvironmentException(msg, -401000L);
		}
		return parameter;
	}


	/**
	 * Checks if an (input or output) parameter of the given access type and with the given name exists.
	 * 
	 * @param parameterName The name of the parameter
	 * @param accessType The access type (read/write)
	 * @return If a parameter with that name exists or not at all.
	 */
	public boolean hasParam(String parameterName, ActivityConstants.AccessType accessType) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		return this.activityInstance.getParameter(parameterName, accessType) != null;
	}

	
	/**
	 * Checks if an input parameter with the given name exists.
	 * 
	 * @param parameterName The name of the parameter to check for
	 * @return If an input parameter with the given name exists or not at all.
	 */
	public boolean hasInputParam(String parameterName) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		return getInputParam(parameterName) != null;
	}
	
	
	/**
	 * Checks if an input parameter with the given name and data type exists.
	 * The parameter may be of a user-defined data type with the same UDT name.
	 * 
	 * @param parameterName The name of the parameter
	 * @param dataType The expected data type of the parameter 
	 * @param udtName	The expected UDT name or <code>null</code> if it is not relevant/expected that the type is of user-defined type
	 * @return If an input parameter with the requested name exists or not at all.
	 */
	boolean hasInputParam(String parameterName, ProcessConstants.AdeptDataType dataType, String udtName)
	{
		ArgChecks.notNull(parameterName, "parameterName");
		ArgChecks.notNull(dataType, "dataType");
		
		ProcessModelParameter param = getInputParam(parameterName);
		// A null udtName accepts any UDT name. It also accepts parameters that are not
		// USERDEFINED, as long as dataType matches.
		return param != null && 
				param.getDataType() == dataType &&
				(udtName == null || udtName.equals(param.getUDTName()));
	}

	
	/**
	 * Checks if an input parameter with the given name exists and is of user-defined type
	 * with the UDT name of a list, either of an arbitrary list or of a list with the given
	 * simple element data type.
	 * 
	 * @param parameterName The name of the parameter
	 * @param elementDataType	the simple element data type or <code>null</code>, if only an arbitrary list UDT type should be checked
	 * @return If an input parameter with the requested name exists or not at all.
	 */
	public boolean hasInputListParam(String parameterName, ProcessConstants.AdeptDataType elementDataType) 
	{
		boolean ret = false;
		ProcessModelParameter param = getInputParam(parameterName);
		if (param != null && param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
			if (elementDataType == null) {
				// Without an element type, either list prefix is accepted.
				ret = param.getUDTName().startsWith("java.util.List") ||
					param.getUDTName().startsWith("List");
			} else {
				// With an element type, the UDT name must equal one of the two list names derived
				// from it exactly.
				ret = param.getUDTName().equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType)) ||
						param.getUDTName().equals(SystemDataConstants.getUdtNameListUdtOfSimpleType(elementDataType));
			}
		}
		return ret;
	}

	
	/**
	 * Determines the java types of the input parameters of this activity instance.
	 * Uses the "position" configuration entry of the parameters for sorting.
	 *  
	 * @return Array of the java types of the input parameters sorted by their position.
	 * If there are null values they have to be treated as (input) parameters without position or not associated.
	 */
	public Class<?>[] getInputTypes() 
	{
		Collection<ProcessModelParameter> inputParameters = getInputParams();
		// The array has one slot per input parameter, so positions index into it directly. Slots
		// not claimed by any position remain null.
		Class<?>[] parameterTypes = new Class<?>[inputParameters.size()];
		
		for (ProcessModelParameter parameter : inputParameters)
		{
			Configuration conf = parameter.getConfiguration();
			
			String pos = conf.getString("position");
			if (pos == null) 
			{
				String msg = "No position set for parameter %s.";					
				this.logger.info(String.format(msg, parameter.getName()));					
			}
			else
			{
				// Adding the positions; invalid positions are only logged
				int posI  = Integer.parseInt(pos);
				// Valid positions run from 1 to the number of input parameters. Anything outside
				// that range is only logged, and its slot stays null. A non-numeric position still
				// throws NumberFormatException.
				if (posI > 0 && posI <= inputParameters.size()) 
				{
					parameterTypes[posI-1] = this.getCorrespondingJavaClass(parameter, false);
				}
				else
				{
					String msg = "Position of Parameter %s not set correctly!";
					this.logger.warning(String.format(msg, parameter.getName()));
				}
			}
		};

		return parameterTypes;
	}
	

	/**
	 * Determines if the value of the given (for the activity instance defined) input parameter name was set and saved. 
	 * 
	 * @param paramName		The name of the parameter.
	 * @return If the value of the given input parameter name was set and saved or not.
	 */
	public boolean hasInputValue(String paramName) 
	{
		boolean ret = false;
		
		try
		{
			// An unknown parameter is logged and reported as having no value, instead of throwing.
			ret = !dataContext.isNull(paramName);
		}
		catch (NoSuchParameterException nspe)
		{
			String msg = "There is no input parameter of name '%1$s' in the data context of activity '%2$s'.";
			msg = String.format(msg, paramName, this.activityInstance.getName());
			this.logger.info(msg);
		}

		return ret;
	}

	
	/**
	 * Reads and returns the value of the given (for the activity instance defined) input parameter name as object.
	 * If the value is of a user-defined type, then an object is tried to be created.
	 * If the value could not be read, an exception is thrown. If the value could not be
	 * converted to an object, then the byte value is returned.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The (if necessary deserialised) value or <code>null</code>, if no value is given.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such input-parameter or the data type does not fit.
	 */
	public Object getInputValue(String parameterName) throws ApplicationEnvironmentException
	{
		return this.getInputValue(requireInputParam(parameterName), true, false);
	}


	/**
	 * Reads and returns the value of the given (for the activity instance defined) input parameter name as object.
	 * <p>
	 * If the value is of a user-defined type, then an object is tried to be created depending on the <code>convert</code> flag.
	 * </p>
	 * If the value could not be read, regardless the flag <code>required</code>, an exception is thrown. 
	 * If the object conversion is suppressed, then the byte value is returned.
	 * 
	 * @param parameterName The name of the parameter
	 * @param required Flag denoting if the parameter is required (<code>true</code>) or not (<code>false</code>).
	 * @return The (if necessary deserialised) value or <code>null</code>, if no value is given.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such input-parameter, the data type does not fit or the value is not given and is required.
	 */
	public Object getInputValue(String parameterName, boolean required) throws ApplicationEnvironmentException
	{
		return getInputValue(requireInputParam(parameterName), true, required);
	}

	
	/**
	 * Reads and returns the value of the given (for the activity instance defined) input parameter name as object.
	 * If the value is of a user-defined type, then an object is tried to be created or not depending on the flag convert.
	 * If the value could not be read, regardless the flag <code>required</code>, an exception is thrown. If the object conversion is suppressed,
	 * then the byte value is returned.
	 * 
	 * @param parameterName			The name of the parameter
	 * @param expType				The expected data type by the reader
	 * @param convert				Converting UDT to Java objects or not?
	 * @param required				Flag denoting if the parameter is required (<code>true</code>) or not (<code>false</code>).
	 * @return The (if necessary deserialised) value or <code>null</code>, if no value is given.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such input-parameter, the data type does not fit or the value is not given and is required.
	 */
	protected Object getInputValue(String parameterName, ProcessConstants.AdeptDataType expType, boolean convert, boolean required) throws ApplicationEnvironmentException
	{
		ProcessModelParameter param;
		if (required) {
			// When required is set, an unknown parameter throws. Otherwise it simply yields null.
			param = this.requireInputParam(parameterName);
		} else {
			param = this.getInputParam(parameterName);
		}
		if (param == null) {
			return null;
		}
		// A null expType skips the check. When expType is given, the mismatch is reported before
		// the data context is read.
		if (expType != null && param.getDataType() != expType) {
			String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
			msg = String.format(msg, parameterName, param.getDataType(), expType);
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		return this.getInputValue(param, convert, required);
	}
	

	/**
	 * Reads and returns the value of the given (for the activity instance defined) input parameter name as object.
	 * If the value is of a user-defined type, then an object is tried to be created or not depending on the flag convert.
	 * If the value could not be read, regardless the flag <code>required</code>, an exception is thrown. If the object conversion is suppressed,
	 * then the byte value is returned.
	 * 
	 * @param param					The parameter to read
	 * @param convert				Converting UDT to Java objects or not?
	 * @param required				Flag denoting if the parameter is required (<code>true</code>) or not (<code>false</code>).
	 * @return The (if necessary deserialised) value or <code>null</code>, if no value is given.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such input-parameter, the data type does not fit or the value is not given and is required.
	 */
	public Object getInputValue(ProcessModelParameter param, boolean convert, boolean required) throws ApplicationEnvironmentException
	{
		ArgChecks.notNull(param, "param");
		String paramName = param.getName();
		ProcessConstants.AdeptDataType type = param.getDataType();
		
		Object value = null;
		try 
		{
			// The null test comes first, so the typed retrieve calls below only run for parameters
			// that hold a value.
			if (this.dataContext.isNull(paramName))
			{
				if (required)
				{
					String msg = "The expected value of mandatory input parameter '%s' is missing.";
					msg = String.format(msg, paramName);
					// A required input without a value always throws, whether or not convert is
					// set.
					throw new ApplicationEnvironmentException(msg, -401002L);
				}
				else if (convert)
				{
					// Without conversion a missing optional value stays plain null. Only with
					// conversion does the toNativeNull hook decide what is returned.
					value = this.toNativeNull(param, false);
				}
			}
			else
			{
				switch (type)
				{
	        		case BOOLEAN: 
	        			value = this.dataContext.retrieveBooleanParameterValue(paramName);
	        			if (convert) value = this.booleanToNativeTypedValue((Boolean) value, param, false);
	        		break;
	        		
	        		case INTEGER:
	        			value = this.dataContext.retrieveIntegerParameterValue(paramName);
	        			if (convert) value = this.integerToNativeTypedValue((Long) value, param, false);
	        		break;
	        
	        		case STRING:
	        			value = this.dataContext.retrieveStringParameterValue(paramName);
	        			if (convert) value = this.stringToNativeTypedValue((String) value, param, false);
	        		break;

	        		case FLOAT: 
	        			value = this.dataContext.retrieveFloatParameterValue(paramName);
	        			if (convert) value = this.floatToNativeTypedValue((Double) value, param, false);
	        		break;
	        		
	        		case DATE:
	        			value = this.dataContext.retrieveDateParameterValue(paramName);
	        			if (convert) value = this.dateToNativeTypedValue((Date) value, param, false);
	        		break;
	        		
	        		case USERDEFINED:
	        			value = this.dataContext.retrieveUDTParameterValue(paramName);
	        			if (convert) value = this.userdefinedToNativeTypedValue((UDTValue) value, param, false);
	        		break;
	        		
	        		case URI:
	        			value = this.dataContext.retrieveURIParameterValue(paramName);
	        			if (convert) value = this.uriToNativeTypedValue((URI) value, param, false);
	        		break;
	        		
		        	default:
		            	String msg = "Unsupported data type '%s' of parameter '%s'.";
		            	msg = String.format(msg, type, paramName);
		                throw new ApplicationEnvironmentException(msg, -401001L);
				}
			}
		}
		catch (NoSuchParameterException nspe)
		{
			// Failures of the data context are rethrown with the same codes as the parameter
			// lookups: -401000 for an unknown name and -401001 for a type mismatch.
			String msg = "There is no input parameter of name '%1$s' in the data context of activity '%2$s'.";
			msg = String.format(msg, paramName, this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, nspe);
		}
		catch (InvalidDataTypeException idte)
		{
			String msg = "The input parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.";
			msg = String.format(msg, paramName, idte.getActualDataType(), this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401001L, idte);
		}
		
		return value;
	}
	

	/**
	 * Returns the values of all input parameters ordered by their position. Input parameters
	 * without position are skipped.
	 * 
	 * @return Values of the input parameters ordered by their position
	 * @throws ApplicationEnvironmentException if a position is invalid or something goes wrong regarding the data context or the like
	 */
	public Object[] getInputValues() 
	{
		Collection<ProcessModelParameter> inParams = this.getInputParams();
		Object[] paramValues = new Object[inParams.size()];
		
		for (ProcessModelParameter param : inParams) 
		{
			String paramName = param.getName();
			Configuration conf = param.getConfiguration();
			
			String pos = conf.getString("position");
			if (pos == null) 
			{
				String msg = "No position set for input parameter %s.";					
				this.logger.info(String.format(msg, paramName));					
			}
			else
			{
				// Adding the positions
				int posI  = Integer.parseInt(pos);
				if (posI > 0 && posI <= inParams.size()) 
				{
					// Each value is looked up again by name, with conversion on and required off.
					// A missing value therefore appears as null, or as the result of toNativeNull.
					paramValues[posI - 1] = this.getInputValue(paramName);
				}
				else 
				{
					String msg = "%,d is not a valid position for input parameter '%s'. Only 1 to %,d are allowed.";
					msg = String.format(msg, posI, paramName, inParams.size());
					// Unlike getInputTypes, an out-of-range position aborts the whole read instead
					// of being logged.
					throw new ApplicationEnvironmentException(msg, -6003L);
				}
			}
		}
		
		return paramValues;
	}


	/**
	 * Reads either a value specified by an input parameter or an activity configuration
	 * entry. If they have the same name, then the input parameter value is returned.
	 * 
	 * @param name			Name of input parameter or activity configuration entry
	 * @param type			Data Type of input parameter with given name, if it exists
	 * @param valueType		Expected java type of the value
	 * @return	value of the input parameter or the activity configuration entry or <code>null</code>,
	 * if there is none with such name
	 */
	public <T> T getDualInputValue(String name, ProcessConstants.AdeptDataType type, Class<T> valueType) {
		ArgChecks.notNull(name, "name");
		ArgChecks.notNull(type, "type");
		ArgChecks.notNull(valueType, "valueType");
		Object value = null;
		ProcessModelParameter inParam = this.getInputParam(name);
		if (inParam != null) {
			// A type mismatch raises IllegalArgumentException here, not
			// ApplicationEnvironmentException as the other readers do.
			if (inParam.getDataType() != type) {
				String msg = "The input parameter '%s' is not of type %s!";
				throw new IllegalArgumentException(String.format(msg, name, type));
			}
			// This goes through conversion, so overridden *ToNativeTypedValue hooks decide the
			// returned type.
			value = this.getInputValue(name);
		}
		// The configuration entry is used when there is no such input parameter or when its value
		// is null. The lookup is not required and its default is null, so a name found in neither
		// place yields null.
		if (value == null) {
			value = this.getActInstConfValue(name, type, false, null);
		}
		// valueType must match the Java type produced for type, for example Long.class for
		// INTEGER. Otherwise cast throws ClassCastException.
		return valueType.cast(value);
	}

	
	/**
	 * Reads an input boolean parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public Boolean readInputBoolean(String parameterName) 
	{
		// Conversion is off, so the raw data-context value is returned and the conversion hooks
		// are bypassed. A missing parameter or value yields null.
		return (Boolean) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.BOOLEAN, false, false);
	}

	
	/**
	 * Reads an input integer parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public Long readInputInteger(String parameterName) 
	{
		return (Long) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.INTEGER, false, false);
	}

	/**
	 * Reads an input float parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public Double readInputFloat(String parameterName) 
	{
		return (Double) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.FLOAT, false, false);
	}

	/**
	 * Reads an input string parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public String readInputString(String parameterName) 
	{
		return (String) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.STRING, false, false);
	}

	/**
	 * Reads an input date parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public Date readInputDate(String parameterName) 
	{
		return (Date) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.DATE, false, false);
	}

	/**
	 * Reads an input uri parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public URI readInputURI(String parameterName) 
	{
		return (URI)  this.getInputValue(parameterName, ProcessConstants.AdeptDataType.URI, false, false);
	}

	/**
	 * Reads an input UDT parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the parameter is not of the expected type
	 */
	public UDTValue readInputUDT(String parameterName) 
	{
		return (UDTValue) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.USERDEFINED, false, false);
	}

	
	/**
	 * Reads an input UDT parameter of the given valid name and expected UDT name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @param udtName	The expected UDT name
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if the UDT name does not match
	 */
	UDTValue readInputUDT(String parameterName, String udtName) 
	{
		UDTValue value = readInputUDT(parameterName);
		// A missing value passes unchecked. With a present value, a null udtName never matches and
		// throws.
		if (value != null && !value.getUserDefinedType().equals(udtName)) {
			String msg = "The USERDEFINED value of input parameter '%s' does not have the expected UDT name '%s' but '%s'.";
			msg = String.format(msg, parameterName, udtName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		return value;
	}

	
	/**
	 * Reads a parameter which is of an inner list type. The list is either a) a serialised {@link List} or b) a {@link ListUdt}.
	 * 
	 * @param parameterName	The name of the parameter.
	 * @return The list value.
	 * @throws ApplicationEnvironmentException If the underlying value could not successfully be determined, read, de-serialised or parsed.
	 */
	public <T extends Serializable> List<T> readInputList(String parameterName)
	{
		// Reading is not required, so a missing value yields null before any list check.
		UDTValue value = this.readInputUDT(parameterName);
		if (value == null)
		{
			return null;
		}
		else if (!value.getUserDefinedType().startsWith("java.util.List") && !value.getUserDefinedType().startsWith("List"))
		{
			String msg = "The USERDEFINED value of input parameter '%s' is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401001L);
		}

		List<T> ret;
		try 
		{
			// The prefix decides the format. "java.util.List" means a Java-serialized list, and
			// "List" means ListUdt content. Neither prefix can match the other, so the order of
			// the tests does not matter.
			if (value.getUserDefinedType().startsWith("java.util.List"))
			{
				// Because of erasure, the cast only checks that the object is a List. An element
				// type other than T only surfaces later, when an element is used.
				ret = (List<T>) StreamTools.fromByteArray(value.getValueAsArray());
			}
			else
			{
				// The raw List cast is needed because the element type of getList is not T.
				ret = (List<T>) (List) new ListUdt(value).getList();
			}
		}
		catch (ClassCastException cce)
		{
			// ClassCastException is caught here only for a deserialized object that is not a List.
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cce);
		} 
		catch (IOException ioe) 
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, ioe);
		}
		catch (ClassNotFoundException cnfe)
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
		} 
		catch (XMLFormatException xmlfe)
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
		}
		
		return ret;
	}


	/**
	 * Reads an input boolean parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public boolean requireInputBoolean(String parameterName) throws ApplicationEnvironmentException
	{
		// Unboxing cannot meet a missing value, because required being true makes the call throw
		// first.
		return (Boolean) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.BOOLEAN, false, true);
	}

	
	/**
	 * Reads an input integer parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public long requireInputInteger(String parameterName) throws ApplicationEnvironmentException
	{
		// required is true, so the unboxing to long never sees a missing value.
		return (Long) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.INTEGER, false, true);
	}

	/**
	 * Reads an input float parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public double requireInputFloat(String parameterName) throws ApplicationEnvironmentException
	{
		return (Double) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.FLOAT, false, true);
	}

	/**
	 * Reads an input string parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public String requireInputString(String parameterName) throws ApplicationEnvironmentException
	{
		return (String) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.STRING, false, true);
	}

	/**
	 * Reads an input date parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public Date requireInputDate(String parameterName) throws ApplicationEnvironmentException
	{
		return (Date) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.DATE, false, true);
	}

	/**
	 * Reads an input uri parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public URI requireInputURI(String parameterName) throws ApplicationEnvironmentException
	{
		return (URI) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.URI, false, true);
	}

	/**
	 * Reads an input UDT parameter of the given valid name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists or no value is given
	 */
	public UDTValue requireInputUDT(String parameterName) throws ApplicationEnvironmentException
	{
		return (UDTValue) this.getInputValue(parameterName, ProcessConstants.AdeptDataType.USERDEFINED, false, true);
	}

	
	/**
	 * Reads an input UDT parameter of the given valid name and expected UDT name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @param udtName	The expected UDT name
	 * @return	The value.
	 * @throws ApplicationEnvironmentException if no such input param exists, no value is given or the UDT name does not match
	 */
	UDTValue requireInputUDT(String parameterName, String udtName) 
	{
		UDTValue value = requireInputUDT(parameterName);
		// requireInputUDT never returns null, so there is no null guard before the name check.
		if (!value.getUserDefinedType().equals(udtName)) {
			String msg = "The USERDEFINED value of input parameter '%s' does not have the expected UDT name '%s'.";
			msg = String.format(msg, parameterName, udtName);
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		return value;
	}

	
	/**
	 * Reads a parameter which is of an inner list type. The list is either a) a serialised {@link List} or b) a {@link ListUdt}.
	 * 
	 * @param parameterName	The name of the parameter.
	 * @return The list value.
	 * @throws ApplicationEnvironmentException If the underlying value could not successfully be determined, read, de-serialised or parsed.
	 */
	<T extends Serializable> List<T> requireInputList(String parameterName)
	{
		// A required value is never null here, so the null branch of readInputList is not needed.
		UDTValue value = this.requireInputUDT(parameterName);
		if (!value.getUserDefinedType().startsWith("java.util.List") && !value.getUserDefinedType().startsWith("List"))
		{
			String msg = "The USERDEFINED value of input parameter '%s' is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401001L);
		}

		List<T> ret;
		try 
		{
			if (value.getUserDefinedType().startsWith("java.util.List"))
			{
				ret = (List<T>) StreamTools.fromByteArray(value.getValueAsArray());
			}
			else
			{
				ret = (List<T>) (List) new ListUdt(value).getList();
			}
		}
		catch (ClassCastException cce)
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cce);
		} 
		catch (IOException ioe) 
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, ioe);
		}
		catch (ClassNotFoundException cnfe)
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
		} 
		catch (XMLFormatException xmlfe)
		{
			String msg = "The deserialised object of input parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
		}
		
		return ret;
	}


	/**
	 * Converts a <code>null</code> value to a custom-specific null value for inputs or outputs.
	 * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
	 * 
	 * @param parameter	The parameter to read
	 * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
	 * @return The null representation as Java object or <code>null</code>. Is <code>null</code> per default.
	 */
	public Object toNativeNull(ProcessModelParameter parameter, boolean output)
	{
		return null;
	}


    /**
     * Converts a boolean value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * @param value	The raw boolean value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object. Is equal to <code>value</code> per default.
     */
    public Object booleanToNativeTypedValue(Boolean value, ProcessModelParameter parameter, boolean output)
    {
        // This identity default is only reached with conversion on. Overrides receive output set
        // to true for stored outputs and false for inputs.
        return value;
    }

	
    /**
     * Converts an integer value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * @param value	The raw integer value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object. Is equal to <code>value</code> per default.
     */
    public Object integerToNativeTypedValue(Long value, ProcessModelParameter parameter, boolean output)
    {
        return value;
    }

	
    /**
     * Converts a string value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * @param value	The raw string value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object. Is equal to <code>value</code> per default.
     */
    public Object stringToNativeTypedValue(String value, ProcessModelParameter parameter, boolean output)
    {
        return value;
    }

	
    /**
     * Converts a float value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * @param value	The raw float value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object. Is equal to <code>value</code> per default.
     */
    public Object floatToNativeTypedValue(Double value, ProcessModelParameter parameter, boolean output)
    {
        return value;
    }

	
    /**
     * Converts a date value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * @param value	The raw date value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object. Is equal to <code>value</code> per default.
     */
    public Object dateToNativeTypedValue(Date value, ProcessModelParameter parameter, boolean output)
    {
        return value;
    }

	
    /**
     * Converts a UDT value to a custom-specific value for inputs or outputs.
     * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
     * 
     * <p>
     * It checks whether the <code>parameter</code> specifies a {@link ListUdt} or not and 
     * extracts it accordingly.
     * </p>
     * 
     * @param value	The raw UDT value
     * @param parameter	The parameter to read
     * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The Java object or the unconverted <code>value</code> if it could not be read.
     */
    public Object userdefinedToNativeTypedValue(UDTValue value, ProcessModelParameter parameter, boolean output)
    {
    	Object ret;
    	// isListUdt matches only UDT names starting with "List". Names starting with
    	// "java.util.List" take the generic branch below and are read by plain object
    	// deserialization. This matches how readInputList and readOutputList read the two
    	// prefixes.
    	if (this.isListUdt(parameter))
    	{
    		try 
    		{
				// A ListUdt value is parsed from its own format, not Java-deserialized. Parse or
				// read failures are fatal here and raise an ApplicationFailedException.
				ret = new ListUdt(value).getList();
			}
    		catch (XMLFormatException xmlfe)
    		{
            	String msg = "Problems converting the value of a UDTValue ('%1$s') to a ListUdt when reading from the stream.";
            	msg = String.format(msg, parameter.getName());
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L, xmlfe);
			}
    		catch (IOException ioe) 
    		{
            	String msg = "Problems converting the value of a UDTValue ('%1$s') to a ListUdt when reading from the stream.";
            	msg = String.format(msg, parameter.getName());
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L, ioe);
			}
    	}
    	else
    	{
	        ComponentObjectInputStream ois = null;
	        try {
	            // This path handles every non-list UDT and expects the bytes to hold one
	            // serialized Java object.
	            ois = new ComponentObjectInputStream(value.getValueAsStream());
	            ret = ois.readObject();
	            // The explicit close covers the success path. The finally block closes quietly on
	            // the paths where readObject threw first.
	            ois = FileTools.close(ois);
	        } catch (IOException ioe) {
	            String msg = "Problems converting the value of a UDTValue ('%1$s') to an object when reading from the stream. Returning unconverted value.";
	            msg = String.format(msg, parameter.getName());
	            this.logger.log(Level.INFO, msg, ioe);
	            // An unreadable stream is not fatal. The unconverted UDTValue is returned in place
	            // of the object, so callers that convert must also accept a UDTValue here.
	            ret = value;
	        } catch (ClassNotFoundException cnfe) {
	            String msg = "Unable to convert the value of a UDTValue ('%1$s') to an object because the corresponding class is not found.";
	            msg = String.format(msg, parameter.getName());
	            // A missing class is fatal, unlike a stream error. The value could be read but not
	            // materialized.
	            throw new ApplicationEnvironmentException(msg, -402200L, cnfe);
	        } finally {
	            FileTools.closeQuietly(ois);
	        }
    	}
        
        return ret;
    }

    
	/**
	 * Converts an uri value to a custom-specific value for inputs or outputs.
	 * The standard type for a <code>null</code> value <b>has to</b> be returned in this case. 
	 * 
	 * @param value	The raw uri value
	 * @param parameter	The parameter to read
	 * @param output	If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
	 * @return The Java object. Is equal to <code>value</code> per default.
	 */
	public Object uriToNativeTypedValue(URI value, ProcessModelParameter parameter, boolean output) 
	{
		return value;
	}

	
	/**
	 * Checks if the parameter is of user-defined type and has
	 * a UDT name which starts with "List".
	 * @param parameter	Parameter to check
	 * @return If it is a list-udt parameter
	 */
	boolean isListUdt(Parameter parameter)
	{
		// A null parameter yields false. A USERDEFINED parameter must carry a non-null UDT name,
		// or startsWith throws a NullPointerException.
		return parameter != null &&
				parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && 
				parameter.getUDTName().startsWith("List");
	}


	//---------------------------------------------------------------------------------------------
	
	
	/**
	 * Returns the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The result of the parameter as native object.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such parameter or the type matches not the requested type.
	 */
	public Object getStoredValue(String parameterName) throws ApplicationEnvironmentException
	{
		// Conversion is on, so overridden hooks shape the returned object. The output parameter
		// must exist.
		return this.getStoredValue(requireOutputParam(parameterName), true);
	}


	/**
	 * Returns the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed as an object.
	 * 
	 * @param parameterName The name of the parameter
	 * @param expDt			The expected data type
	 * @param convert		Object or native type?
	 * @return The value as a native object or a {@link UDTValue}.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such parameter or the type matches not the requested type.
	 */
	protected Object getStoredValue(String parameterName, ProcessConstants.AdeptDataType expDt, boolean convert) throws ApplicationEnvironmentException
	{
		ProcessModelParameter param = this.requireOutputParam(parameterName);
		// The expected type is checked against the definition before the data context is read.
		if (expDt != null && param.getDataType() != expDt) {
			String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
			msg = String.format(msg, parameterName, param.getDataType(), expDt);
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		return this.getStoredValue(param, convert);
	}

	
	/**
	 * Returns the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed as an object.
	 * 
	 * @param param			The parameter to get the values for
	 * @param convert		Object or native type?
	 * @return The value as a native object or a {@link UDTValue}.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such parameter or the type matches not the requested type.
	 */
	public Object getStoredValue(ProcessModelParameter param, boolean convert) throws ApplicationEnvironmentException
	{
		ArgChecks.notNull(param, "param");
		String paramName = param.getName();
		ProcessConstants.AdeptDataType type = param.getDataType();

		Object value = null;
		try {
			// Outputs use the ignored marker set by writeOutputValue, where inputs use isNull.
			// Because of that, a stored null never reaches the typed stored* readers below.
			if (this.dataContext.ignoredValue(paramName)) {
				if (convert) {
					value = this.toNativeNull(param, true);
				}
				// else: keep null
			} else {
				switch (type) {
	        		case BOOLEAN: 
	        			value = this.dataContext.storedBooleanParameterValue(paramName);
	        			if (convert) value = this.booleanToNativeTypedValue((Boolean) value, param, true);
	        		break;

	        		case INTEGER:
	        			value = this.dataContext.storedIntegerParameterValue(paramName);
	        			if (convert) value = this.integerToNativeTypedValue((Long) value, param, true);
	        		break;
	        
	        		case STRING:
	        			value = this.dataContext.storedStringParameterValue(paramName);
	        			if (convert) value = this.stringToNativeTypedValue((String) value, param, true);
	        		break;

	        		case FLOAT: 
	        			value = this.dataContext.storedFloatParameterValue(paramName);
	        			if (convert) value = this.floatToNativeTypedValue((Double) value, param, true);
	        		break;
	        		
	        		case DATE:
	        			value = this.dataContext.storedDateParameterValue(paramName);
	        			if (convert) value = this.dateToNativeTypedValue((Date) value, param, true);
	        		break;
	        		
	        		case USERDEFINED:
	        			value = this.dataContext.storedUDTParameterValue(paramName);
	        			if (convert) value = this.userdefinedToNativeTypedValue((UDTValue) value, param, true);
	        		break;
	        		
	        		case URI:
	        			value = this.dataContext.storedURIParameterValue(paramName);
	        			if (convert) value = this.uriToNativeTypedValue((URI) value, param, true);
	        		break;
	        		
		        	default:
		            	String msg = "Unsupported data type '%s' of stored output parameter '%s'.";
		            	msg = String.format(msg, type, paramName);
		                throw new ApplicationEnvironmentException(msg, -401001L);
				}
			}
		} catch (NoSuchParameterException nspe) {
			String msg = "There is no (stored) output parameter of name '%1$s' in the data context of activity '%2$s'.";
			msg = String.format(msg, paramName, this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, nspe);
		}
		catch (InvalidDataTypeException idte) {
			String msg = "The (stored) output parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.";
			msg = String.format(msg, paramName, idte.getActualDataType(), this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401001L, idte);
		}
		
		return value;
	}

	
	/**
	 * Returns all values of the output parameters of the activity instance sorted by the position of the parameters.
	 * Output parameters without position are skipped.
	 * 
	 * @return The stored values ordered by their position.
	 * 
	 * @throws ApplicationEnvironmentException If a position is invalid or a value could not be read.
	 */
	public Object[] getStoredValues() throws ApplicationEnvironmentException
	{
		Collection<ProcessModelParameter> outParams = this.getOutputParams();
		Object[] paramValues = new Object[outParams.size()];

		for (ProcessModelParameter param : outParams) 
		{
			String paramName = param.getName();
			Configuration conf = param.getConfiguration();
			
			String pos = conf.getString("position");
			if (pos == null) 
			{
				String msg = "No position set for output parameter %s.";					
				this.logger.info(String.format(msg, paramName));					
			}
			else
			{
				// Adding the positions
				int posI  = Integer.parseInt(pos);
				if (posI > 0 && posI <= outParams.size()) 
				{
					paramValues[posI - 1] = this.getStoredValue(paramName);
				}
				else
				{
					String msg = "%,d is not a valid position for output parameter '%s'. Only 1 to %,d are allowed.";
					msg = String.format(msg, posI, paramName, outParams.size());
					// Out-of-range positions abort, as in getInputValues. Outputs without a
					// position leave their slot null.
					throw new ApplicationEnvironmentException(msg, -6003L);
				}
			}
		}
		
		return paramValues;
	}
	
	

	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link Boolean} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public Boolean readOutputBoolean(String parameterName) 
	{
		// Conversion is off, so the raw stored value is returned and the *ToNativeTypedValue hooks
		// are bypassed.
		return (Boolean) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.BOOLEAN, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link Long} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public Long readOutputInteger(String parameterName) 
	{
		return (Long) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.INTEGER, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link Double} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public Double readOutputFloat(String parameterName) 
	{
		return (Double) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.FLOAT, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link String} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public String readOutputString(String parameterName) 
	{
		return (String) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.STRING, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link Date} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public Date readOutputDate(String parameterName) 
	{
		return (Date) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.DATE, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link URI} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public URI readOutputURI(String parameterName) 
	{
		return (URI)  this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.URI, false);
	}

	
	/**
	 * Determines the value of the parameter with name <code>parameterName</code> after the activity
	 * has been executed.
	 * 
	 * @param parameterName The name of the parameter
	 * @return The value as a {@link UDTValue} or <code>null</code>, if the value is not stored.
	 * @throws ApplicationEnvironmentException If there is no such output parameter or the type does not match.
	 */
	public UDTValue readOutputUDT(String parameterName) 
	{
		return (UDTValue) this.getStoredValue(parameterName, ProcessConstants.AdeptDataType.USERDEFINED, false);
	}

	
	/**
	 * Reads an output UDT parameter of the given valid name and expected UDT name. 
	 * 
	 * @param parameterName	The name of the parameter
	 * @param udtName	The expected UDT name
	 * @return	The value or <code>null</code>, if the parameter is not given.
	 * @throws ApplicationEnvironmentException if no such output param exists or the UDT name does not match
	 */
	UDTValue readOutputUDT(String parameterName, String udtName) 
	{
		UDTValue value = readOutputUDT(parameterName);
		// As with inputs, a missing stored value passes. Only a present value must carry exactly
		// udtName.
		if (value != null && !value.getUserDefinedType().equals(udtName)) {
			String msg = "The USERDEFINED value of (stored) output parameter '%s' does not have the expected UDT name '%s' but '%s'.";
			msg = String.format(msg, parameterName, udtName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		return value;
	}

	
	/**
	 * Reads a parameter which is of an inner list type. The list is either a) a serialised {@link List} or b) a {@link ListUdt}.
	 * 
	 * @param parameterName	The name of the parameter.
	 * @return The list value.
	 * @throws ApplicationEnvironmentException If the underlying value could not successfully be determined, read, de-serialised or parsed.
	 */
	<T> List<T> readOutputList(String parameterName)
	{
		UDTValue value = this.readOutputUDT(parameterName);
		if (value == null)
		{
			return null;
		}
		else if (!value.getUserDefinedType().startsWith("java.util.List") && !value.getUserDefinedType().startsWith("List"))
		{
			String msg = "The USERDEFINED value of (stored) output parameter '%s' is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401001L);
		}

		List<T> ret;
		try 
		{
			if (value.getUserDefinedType().startsWith("java.util.List"))
			{
				ret = (List<T>) StreamTools.fromByteArray(value.getValueAsArray());
			}
			else
			{
				ret = (List<T>) new ListUdt(value).getList();
			}
		}
		catch (ClassCastException cce)
		{
			String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cce);
		} 
		catch (IOException ioe) 
		{
			String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, ioe);
		}
		catch (ClassNotFoundException cnfe)
		{
			String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
			msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
			throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
		} 
		catch (XMLFormatException xmlfe)
		{
			String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
			msg = String.format(msg, parameterName, value.getUserDefinedType());
			throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
		}
		
		return ret;
	}

	
	/**
	 * get names of output-params.
	 * 
	 * @return names of output parameters.
	 */
	List<String> getOutputParamNames() 
	{
		Collection<ProcessModelParameter> params = getOutputParams();
		List<String> paramNames = new ArrayList<String>(params.size());
		for (ProcessModelParameter param : params) 
		{
			paramNames.add(param.getName());
		}
		return paramNames;
	}
	

	/**
	 * Returns all output parameters of the activity instance
	 * 
	 * @return All output parameters of the activity instance
	 */
	public Collection<ProcessModelParameter> getOutputParams() 
	{
		return this.activityInstance.getParameters(ActivityConstants.AccessType.WRITE);
	}


	/**
	 * Returns all output parameters of the activity instance as map with name and parameter
	 * @return map of parameter-names and and parameter
	 */
	Map<String, ProcessModelParameter> getOutputParamsMap(){
		Map<String, ProcessModelParameter> result = new HashMap<String, ProcessModelParameter>();
		for (ProcessModelParameter parameter : getOutputParams()) {
			result.put(parameter.getName(), parameter);
		}
		return result;
	}
	
	/**
	 * Determines the output parameter with the given name.
	 * Returns null if no parameter with that name is found.
	 *  
	 * @param parameterName	Name of the parameter
	 * @return null or the parameter with the given name
	 */
	public ProcessModelParameter getOutputParam(String parameterName) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		return this.activityInstance.getParameter(parameterName, ActivityConstants.AccessType.WRITE);
	}

	
	/**
	 * Determines the output parameter with the given name.
	 * Throws an {@link ApplicationEnvironmentException} if no parameter with that name is found.
	 *  
	 * @param parameterName	Name of the parameter
	 * @return the parameter with the name
	 */
	public ProcessModelParameter requireOutputParam(String parameterName) 
	{
		ProcessModelParameter parameter = this.getOutputParam(parameterName);
		if (parameter == null)
		{
			String msg = "The required output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new ApplicationEnvironmentException(msg, -401000L);
		}
		return parameter;
	}


	/**
	 * Checks if an output parameter with the given name exists.
	 * 
	 * @param parameterName The name of the parameter to check for
	 * @return If an output parameter with the given name exists or not at all.
	 */
	public boolean hasOutputParam(String parameterName) 
	{
		return this.getOutputParam(parameterName) != null;
	}


	/**
	 * Checks if an output parameter with the given name and data type exists.
	 * The parameter may be of a user-defined data type with the same UDT name.
	 * 
	 * @param parameterName The name of the parameter
	 * @param dataType The expected data type of the parameter 
	 * @param udtName	The expected UDT name or <code>null</code> if it is not relevant/expected that the type is of user-defined type
	 * @return If an output parameter with the requested name exists or not at all.
	 */
	boolean hasOutputParam(String parameterName, ProcessConstants.AdeptDataType dataType, String udtName)
	{
		ArgChecks.notNull(parameterName, "parameterName");
		ArgChecks.notNull(dataType, "dataType");
		
		ProcessModelParameter param = this.getOutputParam(parameterName);
		return param != null && 
				param.getDataType() == dataType &&
				(udtName == null || udtName.equals(param.getUDTName()));
	}


	/**
	 * Checks if an output parameter with the given name exists and is of user-defined type
	 * with the UDT name of a list, either of an arbitrary list or of a list with the given
	 * simple element data type.
	 * 
	 * @param parameterName The name of the parameter
	 * @param elementDataType	the simple element data type or <code>null</code>, if only an arbitrary list UDT type should be checked
	 * @return If an output parameter with the requested name exists or not at all.
	 */
	boolean hasOutputListParam(String parameterName, ProcessConstants.AdeptDataType elementDataType) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		boolean ret = false;
		ProcessModelParameter param = getOutputParam(parameterName);
		if (param != null && param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
			if (elementDataType == null) {
				ret = param.getUDTName().startsWith("java.util.List") ||
					param.getUDTName().startsWith("List");
			} else {
				// Same rule as for inputs: the prefix is checked with no element type, and the
				// name must match exactly with an element type.
				ret = param.getUDTName().equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType)) ||
						param.getUDTName().equals(SystemDataConstants.getUdtNameListUdtOfSimpleType(elementDataType));
			}
		}
		return ret;
	}


	/**
	 * Writes the value for the given (for the activity instance defined) output parameter name.
	 * The value is converted according to the data type of the parameter.
	 * 
	 * @param parameterName The name of the output parameter to set the value for
	 * @param value The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputValue(String parameterName, Object value) 
	{
		ArgChecks.notNull(parameterName, "parameterName");
		ProcessModelParameter parameter = this.getOutputParam(parameterName);
		// A name that is not an output parameter yields a null parameter, which the null check of
		// the overload rejects.
		this.writeOutputValue(parameter, true, value);
	}

	
	/**
	 * Writes the value for the given (for the activity instance defined) output parameter name.
	 * 
	 * <p>
	 * Expects that <code>value</code> is a complex object for user-defined types if <code>convert</code> is <code>true</code>.
	 * If the UDT is of a {@link ListUdt} the value can be a {@link Collection} in this case.
	 * Otherwise it is a {@link UDTValue}.
	 * </p>
	 * 
	 * @param parameterName The name of the output parameter to set the value for
     * @param expDt The expected data type as reader
     * @param convert		Object or native type?
	 * @param value The object/value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	protected void writeOutputValue(String parameterName, ProcessConstants.AdeptDataType expDt, boolean convert, Object value)
	{
		ProcessModelParameter param = this.requireOutputParam(parameterName);
		// A null expDt skips the type check, as used by unwriteOutputValue.
		if (expDt != null && param.getDataType() != expDt) {
			String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
			msg = String.format(msg, parameterName, param.getDataType(), expDt);
			throw new ApplicationEnvironmentException(msg, -401001L);
		}
		this.writeOutputValue(param, convert, value);
	}

	
	/**
	 * Writes the value for the given (for the activity instance defined) output parameter name.
	 * For that the parameter has to be an output parameter and fitting the value type.
	 * A <code>null</code> value marks the value of the parameter as ignored.
	 * 
	 * <p>
	 * Expects that <code>value</code> is a complex object for user-defined types if <code>convert</code> is <code>true</code>.
	 * If the UDT is of a {@link ListUdt} the value can be a {@link Collection} in this case.
	 * Otherwise it is a {@link UDTValue}.
	 * </p>
	 * 
	 * @param param			The parameter to set the value for
     * @param convert		Object or native type?
	 * @param value The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	protected void writeOutputValue(ProcessModelParameter param, boolean convert, Object value) 
	{
		ArgChecks.notNull(param, "param");
		String name = param.getName();
		ProcessConstants.AdeptDataType type = param.getDataType();

		try 
		{
			switch (type)
			{
			case BOOLEAN: 
				if (convert) value = this.objectToBoolean(value, param, true);
				if (null == value)
				{
					// A null value is stored as the ignored marker, not as a value. getStoredValue
					// tests ignoredValue for exactly this marker and then returns null, or the
					// result of toNativeNull when converting.
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeBooleanParameterValue(name, (Boolean) value);
				}
				break;
				
			case INTEGER:
				if (convert) value = this.objectToInteger(value, param, true);
				if (null == value)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeIntegerParameterValue(name, (Long) value);
				}
				break;

				
			case STRING:
				if (convert) value = this.objectToString(value, param, true);
				if (null == value)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeStringParameterValue(name, (String) value);
				}
				break;
				
			case FLOAT: 
				if (convert) value = this.objectToFloat(value, param, true);
				if (null == value)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeFloatParameterValue(name, (Double) value);
				}
				break;
				
			case DATE:
				if (convert) value = this.objectToDate(value, param, true);
				if (null == value)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeDateParameterValue(name, (Date) value);
				}
				break;
				
			case USERDEFINED:
				// The null test must come before the conversion because objectToUserdefined
				// rejects a null value. For the other types, the conversion hooks pass null
				// through and the value becomes ignored below.
				if (null!= value && convert) value = this.objectToUserdefined(value, param, true);
				if (null == value)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeUDTParameterValue(name, (UDTValue) value);
				}
				break;
				
			case URI:
				if (convert) value = this.objectToUri(value, param, true);
				if (value == null)
				{
					this.dataContext.ignoreValue(name);
				}
				else
				{
					this.dataContext.storeURIParameterValue(name, (URI) value);
				}
				break;
				
				
			default:
				String msg = "Unsupported data type '%s' of parameter '%s'.";
				msg = String.format(msg, type, name);
				throw new ApplicationEnvironmentException(msg, -401001L);
			}
		} 
		catch (NoSuchParameterException nspe)
		{
			String msg = "There is no output parameter of name '%1$s' in the data context of activity '%2$s'.";
			msg = String.format(msg, name, this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401000L, nspe);
		}
		catch (InvalidDataTypeException idte)
		{
			String msg = "The output parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.";
			msg = String.format(msg, name, idte.getActualDataType(), this.activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, -401001L, idte);
		}
	}

	
	/**
	 * Write the return value of an action to the data context and the remaining
	 * values to the output parameters according to their position.
	 * Position 0 denotes the return value, negative positions are skipped.
	 * 
	 * @param returnValue	The return value of the action
	 * @param values		The output to set according to the positions.
	 * 
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit, a value was already set or some other restrictions were not met.
	 */
	public void writeOutputValues(Object returnValue, Object[] values)
	{
		Collection<ProcessModelParameter> outParams = this.getOutputParams();
		for (ProcessModelParameter param : outParams) 
		{
			String paramName = param.getName();
			Configuration conf = param.getConfiguration();
			String pos = conf.getString("position");
			if (pos == null) 
			{
				String msg = "No position set for parameter %s.";					
				this.logger.info(String.format(msg, paramName));
			}
			else
			{
				int posI  = Integer.parseInt(pos);
				// Negative positions are skipped silently. Unlike a missing position, they are not
				// logged.
				if (posI < 0) continue;
				ProcessConstants.AdeptDataType type = param.getDataType();
				
				Object value = null;
				// Position 0 receives the return value rather than an entry of values. Every
				// output parameter configured with position 0 gets the same return value written.
				if (posI == 0)
				{
					value = returnValue;
				}
				else if (posI > outParams.size())
				{
					// For writing, position 0 is allowed as the return value, so the valid range
					// is 0 to the number of outputs.
					String msg = "%,d is not a valid position for output parameter '%s'. Only 0 to %,d are allowed.";
					msg = String.format(msg, posI, paramName, outParams.size());
					throw new ApplicationEnvironmentException(msg, -6003L);
				}
				else
				{
					// Position n reads values[n - 1]. The array must therefore be at least as long
					// as the highest position used, or an ArrayIndexOutOfBoundsException escapes.
					// A null entry is only logged and then written, which marks the output as
					// ignored.
					value = values[posI-1];
					if (value == null)
					{
						String msg = "The value of the parameter '%1$s' of activity '%2$s' is not provided. It is set to NULL.";
						this.logger.warning(String.format(msg, paramName, this.activityInstance.getName()));
					}
				}
				// The expected type is the parameter's own type, so the type check in the overload
				// always passes. Conversion is on, so the objectTo* hooks turn the raw value into
				// the stored type first.
				this.writeOutputValue(paramName, type, true, value);
			}
		}
	}
	

	/**
	 * Removes the value of an output parameter by its name.
	 * 
	 * @param parameterName	The name of the output parameter
	 */
	public void unwriteOutputValue(String parameterName) 
	{
		// With no expected type and no conversion, a null value marks any output as ignored,
		// whatever its data type.
		this.writeOutputValue(parameterName, null, false, null);
	}

	
	/**
	 * Sets a boolean value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputBoolean(String parameterName, boolean value) 
	{
		// The primitive is boxed to Boolean, which matches the cast used when storing with
		// conversion off.
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.BOOLEAN, false, value);
	}
	

	/**
	 * Sets a long value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputInteger(String parameterName, long value) 
	{
		// The long is boxed to Long, the type storeIntegerParameterValue receives.
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.INTEGER, false, value);
	}

	
	/**
	 * Sets a double value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputFloat(String parameterName, double value) 
	{
		// The double is boxed to Double, matching the FLOAT branch's cast.
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.FLOAT, false, value);
	}

	
	/**
	 * Sets a string value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputString(String parameterName, String value) 
	{
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.STRING, false, value);
	}

	
	/**
	 * Sets a date value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputDate(String parameterName, Date value) 
	{
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.DATE, false, value);
	}

	
	/**
	 * Sets a URI value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputURI(String parameterName, URI value) 
	{
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.URI, false, value);
	}

	
	/**
	 * Sets a UDT value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputUDT(String parameterName, UDTValue value) 
	{
		this.writeOutputValue(parameterName, ProcessConstants.AdeptDataType.USERDEFINED, false, value);
	}


	/**
	 * Sets a UDT value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputUDT(String parameterName, byte[] value) 
	{
		ProcessModelParameter param = requireOutputParam(parameterName);
		// The bytes are wrapped under the parameter's own UDT name, and conversion is off, so the
		// wrapper is stored as it is.
		ADEPT2UDTValue udt = new ADEPT2UDTValue(param.getUDTName(), value);
		this.writeOutputValue(param, false, udt);
	}


	/**
	 * Sets a List value to the given parameter name. 
	 * The parameter has to be an output parameter, fitting the value type and the contained
	 * values have to be in a boxed format, e.g. Integer instead of int
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputList(String parameterName, List<?> value) {
		ProcessModelParameter parameter = this.requireOutputParam(parameterName);
		// The conversion to a UDTValue happens here with output set to true. The following write
		// therefore runs with conversion off so that nothing is converted twice.
		UDTValue udt = this.objectToUserdefined(value, parameter, true);
		this.writeOutputValue(parameter, false, udt);
	}


	/**
	 * Sets a ListUdt value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputList(String parameterName, ListUdt value) 
	{
		ProcessModelParameter parameter = this.requireOutputParam(parameterName);
		UDTValue udt = this.objectToUserdefined(value, parameter, true);
		this.writeOutputValue(parameter, false, udt);
	}


	/**
	 * Sets a serialisable value to the given parameter name. 
	 * The parameter has to be an output parameter and fitting the value type.
	 * 
	 * @param parameterName The name of the parameter to set the value for
	 * @param value			The value to set
	 * @throws ApplicationEnvironmentException If there is no such output-parameter, the data type does not fit or a value was already set.
	 */
	public void writeOutputObject(String parameterName, Serializable value) 
	{
		ProcessModelParameter parameter = this.requireOutputParam(parameterName);
		UDTValue udt = this.objectToUserdefined(value, parameter, true);
		this.writeOutputValue(parameter, false, udt);
	}

	
    /**
     * Returns the boolean value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
	 * @return The converted boolean value
     */
    public Boolean objectToBoolean(Object value, ProcessModelParameter parameter, boolean output)
    {
        // A value of another type throws ClassCastException. null passes through and is later
        // stored as ignored.
        return (Boolean) value;
    }
	
    
    /**
     * Returns the integer value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
	 * @return The converted integer value
     */
    public Long objectToInteger(Object value, ProcessModelParameter parameter, boolean output)
    {
        return (Long) value;
    }

    
    /**
     * Returns the float value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The converted float value
     */
    public Double objectToFloat(Object value, ProcessModelParameter parameter, boolean output)
    {
        return (Double) value;
    }

    
    /**
     * Returns the string value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The converted string value
     */
    public String objectToString(Object value, ProcessModelParameter parameter, boolean output)
    {
        return (String) value;
    }
    
    
    /**
     * Returns the date value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The converted date value
     */
    public Date objectToDate(Object value, ProcessModelParameter parameter, boolean output)
    {
        return (Date) value;
    }


	/**
	 * Returns the uri value corresponding to the given object.
	 * 
	 * <p>
	 * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
	 * </p>
	 * 
	 * @param value			The value to convert
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
	 * @return The converted uri value
	 */
	public URI objectToUri(Object value, ProcessModelParameter parameter, boolean output) 
	{
		return (URI) value;
	}

    
    /**
     * Returns the user-defined type value corresponding to the given object.
     * 
     * <p>
     * This object has to be a valid object for that target parameter type. If something goes wrong an appropriated runtime exception can be thrown.
     * </p>
     * 
     * <p>
     * It checks whether the <code>parameter</code> specifies a {@link ListUdt} or not and 
     * constructs it accordingly.
     * </p>
     * 
	 * @param value			The value to convert, either a {@link UDTValue}, a {@link ListUdt}, a {@link Collection} or any other serialisable object
	 * @param parameter		The parameter to set the value for
	 * @param output		If it is an input (<code>false</code>) or output (<code>true</code>) parameter.
     * @return The converted user-defined type value
     */
    public UDTValue objectToUserdefined(Object value, ProcessModelParameter parameter, boolean output)
    {
    	// null is rejected here. The writeOutputValue path only calls this method with a non-null
    	// value; the writeOutputList and writeOutputObject overloads pass their argument straight
    	// through.
    	ArgChecks.notNull(value, "value");
        UDTValue ret = null;
        if (value instanceof UDTValue)
        {
        	// A ready UDTValue is passed through unchanged, even for list parameters and even if
        	// its UDT name differs from the parameter's.
        	ret = (UDTValue) value;
        }
        else if (this.isListUdt(parameter))
        {
        	// a list is expected
	        try 
	        {
	        	// value must be either a Collection or a ListUdt
	        	if (value instanceof ListUdt)
	        	{
	        		// For a list parameter that is handed something other than a ListUdt or a
	        		// Collection, ret stays null. A null result reaching writeOutputValue is then
	        		// stored as ignored.
	        		ret = ((ListUdt) value).saveToUdtValue();
	        	}
	        	else if (value instanceof Collection)
	        	{
	        		// the element type is derived from the UDT name of the parameter
					Pair<ProcessConstants.AdeptDataType, String> pair = SystemDataConstants.getInnerType(parameter.getUDTName());
					
					ListUdt listUdt;
	        		// An element UDT name, when present, takes precedence over the simple element
	        		// type. When neither is given, the elements are treated as USERDEFINED.
	        		if (pair.getSecond() != null)
	        		{
	        			listUdt = new ListUdt((Collection<? extends Serializable>) value, pair.getSecond());
	        		}
					else if (pair.getFirst() == null)
	        		{
	        			listUdt = new ListUdt((Collection<? extends Serializable>) value, ProcessConstants.AdeptDataType.USERDEFINED);
	        		}
	        		else
	        		{
	        			listUdt = new ListUdt((Collection<? extends Serializable>) value, pair.getFirst());
	        		}
	        		ret = listUdt.saveToUdtValue();
	        	}
			} 
	        catch (IOException ioe)
	        {
	        	String msg = "Problems converting the value '%s' of output parameter '%s' (of ListUdt) to a UDTValue when writing to the stream.";
	        	msg = String.format(msg, value, parameter.getName());
	            throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L, ioe);
			}
        }
        else
        {
        	// a more or less generic UDT
        	String userDefinedType = parameter.getUDTName();
        	byte[] byteArray;
        	// Only Serializable values can be turned into bytes. Any other object raises an
        	// ApplicationFailedException instead of being stored.
        	if (value instanceof Serializable)
        	{
	            try 
	            {
	                byteArray = StreamTools.toByteArray((Serializable) value);
	            }
	            catch (IOException ioe) 
	            {
	            	String msg = "Problems converting the value '%s' of output parameter '%s' (of user-defined type '%s') to a UDTValue when writing to the stream.";
	            	msg = String.format(msg, value, parameter.getName(), userDefinedType);
	                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L, ioe);
	            }
        	}
        	else
        	{
        		String msg = "Value '%s' for UDT output parameter '%s' (of user-defined type '%s') is of type '%s'. This is not serializable!";
        		msg = String.format(msg, value, parameter.getName(), userDefinedType, value.getClass());
        		throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L);
        	}
            // The UDT name always comes from the parameter definition, never from the value.
            ret = new ADEPT2UDTValue(userDefinedType, byteArray);
        }
        
        return ret;
    }


	/**
	 * Compare-object for {@link #getConfValue(Configuration, String, ProcessConstants.AdeptDataType, boolean, Object, String)}. If a key
	 * is missing and the default value is this object, the message is only logged at a fine level.
	 */
	private final Object NULL_OBJECT = new Object();


	/**
	 * Gets a set with the names of all available configuration entries of this activity instance
	 * 
	 * @return	set of all configuration entries
	 */
	public Collection<String> getAllConfEntries() 
	{
		return this.activityInstance.getConfiguration().getAllEntries();
	}


	/**
	 * Determines if the given activity instance config entry is set.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Boolean saying whether such an entry is present or not
	 */
	public boolean hasConf(String entryName) 
	{
		// This checks the entry name only. Unlike the typed overload, it does not try to parse the
		// value.
		return getAllConfEntries().contains(entryName);
	}
	

	/**
	 * Determines if the given activity instance config entry is set.
	 * It is also checked if the entry can be parsed to the expected data type.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param dataType		Data Type of the config entry to read
	 * @return Boolean saying whether such an entry is present or not
	 */
	boolean hasConf(String entryName, ProcessConstants.AdeptDataType dataType) 
	{
		// A configured entry can never be this private sentinel object. A result other than the
		// sentinel therefore means the entry is present and, when dataType is given, parseable.
		return this.getActInstConfValue(entryName, dataType, false, NULL_OBJECT) != NULL_OBJECT;
	}

	
	/**
	 * Retrieves a boolean configuration entry of the given activity instance. 
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public Boolean getConfBoolean(String entryName) 
	{
		return (Boolean) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.BOOLEAN, false, null);
	}
	

	/**
	 * Retrieves a boolean configuration entry of the given activity instance.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue	The default value to take if there is no value for this entry name
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public Boolean getConfBoolean(String entryName, Boolean defaultValue) 
	{
		return (Boolean) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.BOOLEAN, false, defaultValue);
	}


	/**
	 * Retrieves an integer configuration entry of the given activity instance.
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public Long getConfInteger(String entryName) 
	{
		return (Long) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.INTEGER, false, null);
	}


	/**
	 * Retrieves an integer configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public Long getConfInteger(String entryName, Long defaultValue) 
	{
		return (Long) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.INTEGER, false, defaultValue);
	}


	/**
	 * Retrieves a float configuration entry of the given activity instance.
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public Double getConfFloat(String entryName) 
	{
		return (Double) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.FLOAT, false, null);
	}


	/**
	 * Retrieves a float configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public Double getConfFloat(String entryName, Double defaultValue) 
	{
		return (Double) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.FLOAT, false, defaultValue);
	}


	/**
	 * Retrieves a string configuration entry of the given activity instance. 
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present
	 */
	public String getConfString(String entryName) 
	{
		return (String) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.STRING, false, null);
	}


	/**
	 * Retrieves a string configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public String getConfString(String entryName, String defaultValue) 
	{
		return (String) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.STRING, false, defaultValue);
	}


	/**
	 * Retrieves a date configuration entry of the given activity instance. 
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public Date getConfDate(String entryName) 
	{
		return (Date) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.DATE, false, null);
	}


	/**
	 * Retrieves a date configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public Date getConfDate(String entryName, Date defaultValue) 
	{
		return (Date) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.DATE, false, defaultValue);
	}


	/**
	 * Retrieves an uri configuration entry of the given activity instance. 
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public URI getConfURI(String entryName) 
	{
		return (URI) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.URI, false, null);
	}


	/**
	 * Retrieves an uri configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public URI getConfURI(String entryName, URI defaultValue) 
	{
		return (URI) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.URI, false, defaultValue);
	}


	/**
	 * Retrieves an udt configuration entry of the given activity instance. 
	 * If there is no value set for this entry, <code>null</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * 
	 * @return Activity instance config entry value for this entryName or <code>null</code> if not present or not parseable
	 */
	public byte[] getConfUDT(String entryName) 
	{
		return (byte[]) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.USERDEFINED, false, null);
	}


	/**
	 * Retrieves an udt configuration entry of the given activity instance.
	 * If there is no value set for this entry, the <code>defaultValue</code> is returned.
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @param defaultValue 	Default value, which should be returned, if the config entry does not exist
	 * 
	 * @return Activity instance config entry value for this entryName
	 */
	public byte[] getConfUDT(String entryName, byte[] defaultValue) 
	{
		return (byte[]) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.USERDEFINED, false, defaultValue);
	}


	/**
	 * Retrieves a boolean configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to a boolean
	 */
	public boolean requireConfBoolean(String entryName) 
	{
		// required is true, so a missing or unparseable entry throws before the unboxing.
		return (Boolean) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.BOOLEAN, true, null);
	}


	/**
	 * Retrieves an integer configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to an integer
	 */
	public long requireConfInteger(String entryName) 
	{
		return (Long) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.INTEGER, true, null);
	}


	/**
	 * Retrieves a float configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * 
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to a float
	 */
	public double requireConfFloat(String entryName) 
	{
		return (Double) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.FLOAT, true, null);
	}


	/**
	 * Retrieves a string configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * 
	 * @throws ApplicationEnvironmentException If the value is not set
	 */
	public String requireConfString(String entryName) 
	{
		return (String) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.STRING, true, null);
	}


	/**
	 * Retrieves a date configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to a date
	 */
	public Date requireConfDate(String entryName) 
	{
		return (Date) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.DATE, true, null);
	}

	
	/**
	 * Retrieves an uri configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to an uri
	 */
	public URI requireConfURI(String entryName) 
	{
		return (URI) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.URI, true, null);
	}

	
	/**
	 * Retrieves an udt configuration entry of the given activity instance. 
	 * 
	 * @param entryName		Name of the config entry to read of the activity instance
	 * @return Activity instance config entry value for this entryName
	 * @throws ApplicationEnvironmentException If the value is not set or not parseable to an udt
	 */
	public byte[] requireConfUDT(String entryName) 
	{
		return (byte[]) this.getActInstConfValue(entryName, ProcessConstants.AdeptDataType.USERDEFINED, true, null);
	}


	/**
	 * Determines if the given parameter has the given config entry set. 
	 * The parameter has to be an input or output parameter of this activity instance.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		Name of the config entry to read of the parameter object
	 * 
	 * @return Boolean whether such a key is set or not
	 */
	public boolean hasParamConf(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return this.hasParamConf(accessType, parameterName, entryName, null);
	}
	

	/**
	 * Determines if the given parameter has the given config entry set. 
	 * The parameter has to be an input or output parameter of this activity instance.
	 * It is also checked if the entry can be parsed to the expected data type.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		Name of the config entry to read of the parameter object
	 * @param dataType		Data Type of the config entry to read
	 * 
	 * @return Boolean whether such a key is set or not
	 */
	boolean hasParamConf(ActivityConstants.AccessType accessType, String parameterName, String entryName, ProcessConstants.AdeptDataType dataType) 
	{
		// hasParamConf(3 args) passes null as dataType, so that variant only tests presence. It
		// still throws if the parameter itself is missing.
		return this.getParamConfValue(accessType, parameterName, entryName, dataType, false, NULL_OBJECT) != NULL_OBJECT;
	}

	
	/**
	 * Retrieves a boolean configuration entry of the given parameter of this actInst. 
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		Name of the config entry to read of the parameter object
	 * @param defaultValue	The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public Boolean getParamConfBoolean(ActivityConstants.AccessType accessType, String parameterName, String entryName, Boolean defaultValue) 
	{
		return (Boolean) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.BOOLEAN, false, defaultValue);
	}
	
	
	/**
	 * Retrieves a long configuration entry of the given parameter of this actInst. 
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public Long getParamConfInteger(ActivityConstants.AccessType accessType, String parameterName, String entryName, Long defaultValue) 
	{
		return (Long) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.INTEGER, false, defaultValue);
	}
	
	
	/**
	 * Retrieves a double configuration entry of the given parameter of this actInst.
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public Double getParamConfFloat(ActivityConstants.AccessType accessType, String parameterName, String entryName, Double defaultValue) 
	{
		return (Double) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.FLOAT, false, defaultValue);
	}

	
	/**
	 * Retrieves a string configuration entry of the given parameter of this actInst.
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public String getParamConfString(ActivityConstants.AccessType accessType, String parameterName, String entryName, String defaultValue) 
	{
		return (String) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.STRING, false, defaultValue);
	}
	
	
	/**
	 * Retrieves a date configuration entry of the given parameter of this actInst.
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public Date getParamConfDate(ActivityConstants.AccessType accessType, String parameterName, String entryName, Date defaultValue) 
	{
		return (Date) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.DATE, false, defaultValue);
	}

	
	/**
	 * Retrieves a uri configuration entry of the given parameter of this actInst.
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public URI getParamConfURI(ActivityConstants.AccessType accessType, String parameterName, String entryName, URI defaultValue) 
	{
		return (URI) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.URI, false, defaultValue);
	}

	
	/**
	 * Retrieves a udt configuration entry of the given parameter of this actInst.
	 * The parameter has to be an input or output parameter of this actInst.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName			Name of the config entry to read of the parameter object
	 * @param defaultValue		The default value to take if there is no value for this entry name
	 * 
	 * @return Parameter config entry value for this entryName
	 */
	public byte[] getParamConfUDT(ActivityConstants.AccessType accessType, String parameterName, String entryName, byte[] defaultValue) 
	{
		return (byte[]) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.USERDEFINED, false, defaultValue);
	}
	
	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as boolean.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The boolean value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to a boolean.
	 */
	public boolean requireParamConfBoolean(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (Boolean) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.BOOLEAN, true, null);
	}


	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as integer.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The integer value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to an integer.
	 */
	public long requireParamConfInteger(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (Long) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.INTEGER, true, null);
	}

	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as double.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The double value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to a double.
	 */
	public double requireParamConfFloat(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (Double) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.FLOAT, true, null);
	}

	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as string.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The string value.
	 * @throws ApplicationEnvironmentException If the config entry is not present.
	 */
	public String requireParamConfString(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (String) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.STRING, true, null);
	}

	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as date.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The date value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to a date.
	 */
	public Date requireParamConfDate(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (Date) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.DATE, true, null);
	}

	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as uri.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The uri value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to a uri.
	 */
	public URI requireParamConfURI(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (URI) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.URI, true, null);
	}

	
	/**
	 * Returns the given parameter object's config entry with the name <code>entryName</code> as udt.
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the entry of the parameter's configuration to return.
	 * @return The udt value.
	 * @throws ApplicationEnvironmentException If the config entry is not present or not parseable to a udt.
	 */
	public byte[] requireParamConfUDT(ActivityConstants.AccessType accessType, String parameterName, String entryName) 
	{
		return (byte[]) this.getParamConfValue(accessType, parameterName, entryName, ProcessConstants.AdeptDataType.USERDEFINED, true, null);
	}
	
	
	/**
	 * Determines the value of the configuration entry in this activity instance's configuration
	 * with the name <code>entryName</code>.
	 * If the config entry is<ul>
	 * <li>not present: one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li>
	 * <li>present: <ul>
	 * <li>if the <code>expDt</code> is <code>null</code>, then the content is returned as a string.</li>
	 * <li>if the <code>expDt</code> is not <code>null</code>, then the content is tried to be parsed to that data type.
	 * If it is not successful one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li></ul></li></ul>
	 * 
	 * @param entryName		The name of the config entry
	 * @param expDt			The expected data type of the value
	 * @param required		Flag saying whether the entry is required (<code>true</code>) or not (<code>false</code>)
	 * @param defValue		Default value to be returned instead if required is false and not any appropriated value could be determined
	 * 
	 * @return The value specified of the activity instance's config entry with the given name <code>entryName</code>.
	 * 
	 * @throws ApplicationEnvironmentException if <code>required</code> is set <code>true</code> and the config entry is not present or parseable according to the <code>expDt</code>.
	 */
	protected Object getActInstConfValue(String entryName, ProcessConstants.AdeptDataType expDt, boolean required, Object defValue) 
	{
		Configuration conf = this.activityInstance.getConfiguration();
		// The empty paramText keeps messages for activity-level entries free of any parameter
		// wording.
		return getConfValue(conf, entryName, expDt, required, defValue, "");
	}
	
	
	/**
	 * Determines the value of the configuration entry in the configuration of the given parameter of this activity instance
	 * with the name <code>entryName</code>.
	 * If the config entry is<ul>
	 * <li>not present: one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li>
	 * <li>present: <ul>
	 * <li>if the <code>expDt</code> is <code>null</code>, then the content is returned as a string.</li>
	 * <li>if the <code>expDt</code> is not <code>null</code>, then the content is tried to be parsed to that data type.
	 * If it is not successful one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li></ul></li></ul>
	 * 
	 * @param accessType	The access type of the parameter (input/output)
	 * @param parameterName	The name of the parameter to read
	 * @param entryName		The name of the config entry
	 * @param expDt			The expected data type of the value
	 * @param required		Flag saying whether the entry is required (<code>true</code>) or not (<code>false</code>)
	 * @param defValue		Default value to be returned instead if required is false and not any appropriated value could be determined
	 * 
	 * @return The value specified of the parameter's config entry with the given name <code>entryName</code>.
	 * 
	 * @throws ApplicationEnvironmentException if <code>required</code> is set <code>true</code> and the config entry is not present or parseable according to the <code>expDt</code>.
	 */
	protected Object getParamConfValue(ActivityConstants.AccessType accessType, String parameterName, String entryName, ProcessConstants.AdeptDataType expDt, boolean required, Object defValue)
	{
		ArgChecks.notNull(accessType, "accessType");
		ArgChecks.notNull(parameterName, "parameterName");
		
		Configuration conf;
		String paramText;
		switch (accessType)
		{
		case READ: 
			// READ selects an input parameter and WRITE selects an output parameter. A missing
			// parameter throws here, before the entry is looked at, even when required is false.
			conf = requireInputParam(parameterName).getConfiguration();
			// The trailing space is needed because the messages in getConfValue put "%sis"
			// directly after it.
			paramText = String.format("of input parameter '%s' ", parameterName);
			break;
		case WRITE:
			conf = requireOutputParam(parameterName).getConfiguration();
			paramText = String.format("of output parameter '%s' ", parameterName);
			break;
		default:
        	String msg = "Unsupported access type '%s' of parameter '%s'.";
        	msg = String.format(msg, accessType, parameterName);
            throw new ApplicationEnvironmentException(msg, -401001L);
		}
		
		return getConfValue(conf, entryName, expDt, required, defValue, paramText);
	}


	/**
	 * Determines the value of the configuration entry in the given configuration with the name <code>entryName</code>.
	 * If the config entry is<ul>
	 * <li>not present: one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li>
	 * <li>present: <ul>
	 * <li>if the <code>expDt</code> is <code>null</code>, then the content is returned as a string.</li>
	 * <li>if the <code>expDt</code> is not <code>null</code>, then the content is tried to be parsed to that data type.
	 * If it is not successful one of the following actions is triggered<ul>
	 * <li>an exception is thrown, if <code>required</code> is set <code>true</code>.</li>
	 * <li><code>defValue</code> is returned otherwise.</li>
	 * </ul></li></ul></li></ul>
	 * 
	 * @param conf			The configuration to read
	 * @param entryName		The name of the config entry
	 * @param expDt			The expected data type of the value
	 * @param required		Flag saying whether the entry is required (<code>true</code>) or not (<code>false</code>)
	 * @param defValue		Default value to be returned instead if required is false and not any appropriated value could be determined
	 * @param paramText		Empty or a prefix text related to the type of parameter context.
	 * 
	 * @return The value specified of the config entry with the given name <code>entryName</code>.
	 * 
	 * @throws ApplicationEnvironmentException if <code>required</code> is set <code>true</code> and the config entry is not present or parseable according to the <code>expDt</code>.
	 */
	protected Object getConfValue(Configuration conf, String entryName, ProcessConstants.AdeptDataType expDt, boolean required, Object defValue, String paramText) 
	{		
		ArgChecks.notNull(entryName, "entryName");
		
		// Determine the value to the entry
		Object ret = conf.getString(entryName);
		
		if (ret == null) 
		{
			if (required)
			{
				// paramText ends with a space, so the formatted message reads correctly either
				// way. With an empty paramText it gives "The required configuration entry 'x' is
				// missing.". With a parameter it gives "The required configuration entry 'x' of
				// input parameter 'p' is missing.".
				String msg = "The required configuration entry '%s' %sis missing.";
				msg = String.format(msg, entryName, paramText);
				throw new ApplicationEnvironmentException(msg, -6000L);
			}
			else
			{
				String msg = "The configuration entry '%s' %sis not set. Using default value '%s' instead.";
				msg = String.format(msg, entryName, paramText, defValue);
				// NULL_OBJECT is compared by identity. It marks a presence probe from hasConf or
				// hasParamConf, so an absent entry is only logged at a fine level instead of as
				// info.
				if (NULL_OBJECT == defValue)
				{
					this.logger.finer(msg);
				}
				else
				{
					this.logger.info(msg);
				}
				ret = defValue;
			}
		}
		else if (expDt != null) // parse to correct data type
		{
			// When expDt is null, the raw string is returned without any parsing.
			switch (expDt)
			{
				case BOOLEAN: ret = conf.getBoolean(entryName); break;
				case INTEGER: ret = conf.getInteger(entryName); break;
				case FLOAT: ret = conf.getFloat(entryName); break;				
				// A STRING entry is returned as the raw string, so it can never fail parsing and
				// never fall back to the default.
				case STRING: break; // Do nothing, it is already a string
				case DATE: ret = conf.getDate(entryName); break;
				
				case USERDEFINED: ret = conf.getUDT(entryName); break;
				case URI: ret = conf.getURI(entryName); break;
				
				default:
					String msg = "Unsupported data type '%s' for configuration entry '%s'.";
					msg = String.format(msg, expDt, entryName);
					throw new ApplicationEnvironmentException(msg, -6001L);
			}

			// A null after the typed getter means the entry exists but could not be parsed to
			// expDt. It is then handled like a missing entry, with its own message and log levels.
			if (ret == null)
			{
				if (required)
				{
					String msg = "The configuration entry '%s' %scould not be parsed to the  expected data type %s.";
					msg = String.format(msg, entryName, paramText, expDt);
					throw new ApplicationEnvironmentException(msg, -6001L);
				}
				else
				{
					String msg = "The configuration entry '%s' %scould not be parsed to the expected data type %s. Using default value '%s' instead.";
					msg = String.format(msg, entryName, paramText, expDt, defValue);
					// The default is returned in place of an unparseable value. For a probe with
					// NULL_OBJECT, this makes hasConf report false for an entry that exists but
					// does not parse.
					if (NULL_OBJECT == defValue)
					{
						this.logger.fine(msg);
					}
					else
					{
						this.logger.warning(msg);
					}
					ret = defValue;
				}
			}
		}

		return ret;
	}
	
	
	/**
	 * Returns a deque of the given parameters sorted by their "position" configuration entry.
	 * Parameters without position are skipped, gaps between positions are filled with
	 * <code>null</code> values.
	 * 
	 * @param params	The parameters to sort
	 * @return Deque of the parameters with respect to their position
	 */
	public static Deque<ProcessModelParameter> getParametersSortedByPosition(Collection<? extends ProcessModelParameter> params)
	{
		// LinkedList.set walks the list, so filling by position costs time linear in the list
		// length for each parameter.
		LinkedList<ProcessModelParameter> ret = new LinkedList<ProcessModelParameter>();
		for (ProcessModelParameter parameter : params) {
			String pos = parameter.getConfiguration().getString("position");

			if (pos != null) {
				// Positions are 1-based, so "position" 1 lands at index 0. A position of 0 or
				// below gives a negative index, and the set call further down then throws
				// IndexOutOfBoundsException. A non-numeric position throws NumberFormatException.
				int index = Integer.parseInt(pos) - 1;
				// This is the number of slots still missing so that the index exists. Example with
				// positions 3 then 1: for position 3, index is 2 and reqSpace is 2 - 0 + 1 = 3, so
				// three nulls are added. For position 1, index is 0 and reqSpace is 0 - 3 + 1 =
				// -2, so nothing is added.
				int reqSpace = index - ret.size() + 1;
				if (reqSpace > 0) {
					for (int i = 0; i < reqSpace; i++) {
						ret.add(null);
					}
				}
				// Gaps stay null, so the same example yields [p1, null, p3]. When two parameters
				// share a position, the one iterated later replaces the earlier one. Parameters
				// without a position never appear in the result.
				ret.set(index, parameter);
			}
		}
		
		return ret;
	}

	
}

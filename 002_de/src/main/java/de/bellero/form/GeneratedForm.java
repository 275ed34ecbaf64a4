package de.bellero.form;

import de.bellero.adept2.core.runtimemanager.components.NullComponent;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState.TerminatedState;

import java.util.HashMap;
import java.util.Map;

/**
 * The executable component "de.bellero.form.GeneratedForm" without user interface: the generated
 * form of an activity shows its input data and lets the user fill in its output data; run headless
 * it passes the data through. Each output parameter gets the value of the input parameter of the
 * same name and type; an optional output parameter without such input is left empty (ignored). A
 * mandatory output without input stays unwritten, so the finished activity fails (its mandatory
 * outputs are checked). Otherwise it is the NULL component: it finishes at once.
 */
public class GeneratedForm extends NullComponent
{
	/** The state of a form whose data cannot be passed through. */
	protected static final String STATE_PASS_THROUGH_FAILED = "ADEPT2:GeneratedForm:PassThroughFailed";

	/** The error code of a form whose data cannot be passed through. */
	protected static final long ERROR_PASS_THROUGH_FAILED = 300001L;

	/** The session context, set by {@link #init(SessionContext)}. */
	private SessionContext sessionContext;

	/**
	 * @param activity
	 *            the activity
	 */
	public GeneratedForm(ActivityInstance activity)
	{
		super(activity);
	}

	@Override
	public void init(SessionContext sessionContext)
	{
		// execute reads its data through this context, so init must run before execute.
		this.sessionContext = sessionContext;
	}

	@Override
	public TerminatedState execute()
	{
		DataContext data = sessionContext.getDataContext();
		// Maps input names to their types. If two inputs share a name, the last one listed decides
		// the type.
		Map<String, AdeptDataType> inputs = new HashMap<String, AdeptDataType>();
		for (ProcessModelParameter input : activity.getParameters(AccessType.READ))
		{
			inputs.put(input.getName(), input.getDataType());
		}
		for (ProcessModelParameter output : activity.getParameters(AccessType.WRITE))
		{
			String name = output.getName();
			try
			{
				// A missing input gives null, which never equals an output type. A null input
				// value counts like a missing input, so the output is ignored if optional and left
				// unwritten otherwise.
				if (output.getDataType() == inputs.get(name) && !data.isNull(name))
				{
					passThrough(data, name, output.getDataType());
				}
				else if (output.isOptional())
				{
					data.ignoreValue(name);
				}
			}
			catch (NoSuchParameterException | InvalidDataTypeException e)
			{
				String msg = "The value of parameter '%s' of activity '%s' cannot be passed through.";
				// Data errors are rethrown as an application failure carrying the pass-through
				// state and error code. The remaining outputs are not processed.
				throw new ApplicationFailedException(String.format(msg, name, activity.getName()), STATE_PASS_THROUGH_FAILED,
						ERROR_PASS_THROUGH_FAILED, e);
			}
		}
		// CLOSED is returned whenever no exception occurs, even if mandatory outputs were left
		// unwritten.
		return TerminatedState.CLOSED;
	}

	/**
	 * Writes the value of the input parameter to the output parameter of the same name.
	 *
	 * @param data
	 *            the data of the activity
	 * @param name
	 *            the name of the parameters
	 * @param type
	 *            their type
	 */
	private static void passThrough(DataContext data, String name, AdeptDataType type)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Input and output share the name, so each case reads the input and stores it under the
		// same name. USERDEFINED and any other type go through the UDT accessors.
		switch (type)
		{
			case INTEGER:
				data.storeIntegerParameterValue(name, data.retrieveIntegerParameterValue(name));
				break;
			case FLOAT:
				data.storeFloatParameterValue(name, data.retrieveFloatParameterValue(name));
				break;
			case STRING:
				data.storeStringParameterValue(name, data.retrieveStringParameterValue(name));
				break;
			case BOOLEAN:
				data.storeBooleanParameterValue(name, data.retrieveBooleanParameterValue(name));
				break;
			case DATE:
				data.storeDateParameterValue(name, data.retrieveDateParameterValue(name));
				break;
			case URI:
				data.storeURIParameterValue(name, data.retrieveURIParameterValue(name));
				break;
			case USERDEFINED:
			default:
				data.storeUDTParameterValue(name, data.retrieveUDTParameterValue(name));
				break;
		}
	}
}

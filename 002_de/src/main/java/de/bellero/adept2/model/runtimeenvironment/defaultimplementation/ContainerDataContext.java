/*
 * Adapts the data container of one activity to the data context interface that an executable
 * component uses at its runtime manager. Every read, write, null check and ignore call that needs
 * an agent session asks the client session factory for a token at call time. It passes that token,
 * together with the parameter name, to the matching container method. The stored-value,
 * ignored-value and user-attribute queries go to the container by name alone, without a session.
 * Both collaborators are fixed at construction, and the class holds no other state.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.util.Date;
import java.util.Map;

/**
 * The data context of a component running at a runtime manager: it reads and writes the data container of the
 * activity directly, with sessions of the agent executing the activity.
 */
public class ContainerDataContext implements DataContext
{
	private static final long serialVersionUID = 1L;

	/** Gives the sessions of the agent. */
	private final transient ClientSessionFactory clientSessionFactory;

	/** The data container of the activity. */
	private final DataContainer dataContainer;

	/**
	 * @param clientSessionFactory
	 *            gives the sessions of the agent executing the activity
	 * @param dataContainer
	 *            the data container of the activity
	 */
	public ContainerDataContext(ClientSessionFactory clientSessionFactory, DataContainer dataContainer)
	{
		this.clientSessionFactory = ArgChecks.notNull(clientSessionFactory, "clientSessionFactory");
		this.dataContainer = ArgChecks.notNull(dataContainer, "dataContainer");
	}

	/** @return a session of the agent */
	protected SessionToken session()
	{
		// The token is requested from the factory on every call rather than kept in a field, so
		// each container access uses whatever session the factory gives at that moment. Because
		// the factory field is transient, it is left out when this context is serialised; only the
		// container goes along.
		return clientSessionFactory.getSessionToken();
	}

	/** @return the data container */
	public DataContainer getDataContainer()
	{
		// Exposes the container itself, so callers can reach container operations that this
		// interface does not forward.
		return dataContainer;
	}

	@Override
	public boolean isNull(String parameterName) throws NoSuchParameterException
	{
		// Asks the container, under the agent's session, whether the parameter has no value. A
		// component can check this before calling the integer, float or boolean retrieve methods:
		// those return primitives and so cannot return null.
		return dataContainer.isNull(session(), parameterName);
	}

	@Override
	public long retrieveIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Exceptions thrown by the container for an unknown name or a wrong type pass through
		// unchanged, since this class catches nothing.
		return dataContainer.retrieveInteger(session(), parameterName);
	}

	@Override
	public double retrieveFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveFloat(session(), parameterName);
	}

	@Override
	public String retrieveStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveString(session(), parameterName);
	}

	@Override
	public boolean retrieveBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveBoolean(session(), parameterName);
	}

	@Override
	public Date retrieveDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveDate(session(), parameterName);
	}

	@Override
	public URI retrieveURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveURI(session(), parameterName);
	}

	@Override
	public UDTValue retrieveUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.retrieveUDT(session(), parameterName);
	}

	@Override
	public void storeIntegerParameterValue(String parameterName, long value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// Writes go straight to the container under the agent's session. This class keeps no copy
		// and adds no check, so any check of access rights or read-only state is left to the
		// container.
		dataContainer.storeInteger(session(), parameterName, value);
	}

	@Override
	public void storeFloatParameterValue(String parameterName, double value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeFloat(session(), parameterName, value);
	}

	@Override
	public void storeStringParameterValue(String parameterName, String value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeString(session(), parameterName, value);
	}

	@Override
	public void storeBooleanParameterValue(String parameterName, boolean value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeBoolean(session(), parameterName, value);
	}

	@Override
	public void storeDateParameterValue(String parameterName, Date value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeDate(session(), parameterName, value);
	}

	@Override
	public void storeURIParameterValue(String parameterName, URI value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeURI(session(), parameterName, value);
	}

	@Override
	public void storeUDTParameterValue(String parameterName, UDTValue value)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		dataContainer.storeUDT(session(), parameterName, value);
	}

	@Override
	public long storedIntegerParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		// The stored variants differ from the retrieve variants only in calling the container's
		// stored methods by parameter name, without a session.
		return dataContainer.storedInteger(parameterName);
	}

	@Override
	public double storedFloatParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedFloat(parameterName);
	}

	@Override
	public String storedStringParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedString(parameterName);
	}

	@Override
	public boolean storedBooleanParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedBoolean(parameterName);
	}

	@Override
	public Date storedDateParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedDate(parameterName);
	}

	@Override
	public URI storedURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedURI(parameterName);
	}

	@Override
	public UDTValue storedUDTParameterValue(String parameterName)
			throws NoSuchParameterException, InvalidDataTypeException
	{
		return dataContainer.storedUDT(parameterName);
	}

	@Override
	public void ignoreValue(String parameterName) throws NoSuchParameterException
	{
		// Marking a value as ignored needs the agent's session, like the other writes. The
		// matching query ignoredValue below reads by name only.
		dataContainer.ignoreValue(session(), parameterName);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException
	{
		return dataContainer.ignoredValue(parameterName);
	}

	@Override
	public Map<String, String> getUserAttributes()
	{
		// The three user-attribute methods forward to the container without a session and without
		// checking the attribute name.
		return dataContainer.getUserAttributes();
	}

	@Override
	public String getUserAttributeValue(String attributeName)
	{
		return dataContainer.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue)
	{
		dataContainer.setUserAttributeValue(attributeName, attributeValue);
	}
}

/*
 * Carries what one execution step needs: the acting agent, the process instance, its data
 * container, the execution mode, a resume flag, and the open and the replied enquiry. Plug-in data
 * and user attributes are held by the superclass. Each value is fixed at construction and only
 * returned by the getters, and none of the fields here reject null.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ExecutionContext}.
 */
public class DefaultExecutionContext extends DefaultPluginDataContainer implements ExecutionContext
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent agent;
	private final ExecutableBusinessProcessInstance ebpInstance;
	private final DataContainer dataContainer;
	private final ExecutionMode executionMode;
	private final boolean resume;
	private final Enquiry currentEnquiry;
	private final Enquiry repliedEnquiry;

	public DefaultExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
			DataContainer dataContainer, ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry,
			Enquiry repliedEnquiry, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
			Map<String, String> userAttributes)
	{
		// Plug-in declarations, plug-in data and user attributes go to the plug-in data container
		// superclass; the other values are kept in the final fields below.
		super(supportedPlugins, pluginDatas, userAttributes);
		this.agent = agent;
		this.ebpInstance = ebpInstance;
		this.dataContainer = dataContainer;
		this.executionMode = executionMode;
		this.resume = resume;
		this.currentEnquiry = currentEnquiry;
		this.repliedEnquiry = repliedEnquiry;
	}

	@Override
	public QualifiedAgent getAgent()
	{
		return agent;
	}

	@Override
	public ExecutableBusinessProcessInstance getEBPInstance()
	{
		return ebpInstance;
	}

	@Override
	public DataContainer getDataContainer()
	{
		return dataContainer;
	}

	@Override
	public ExecutionMode getExecutionMode()
	{
		return executionMode;
	}

	@Override
	public boolean resume()
	{
		// Returns the flag given to the constructor; the factory's shorter getExecutionContext
		// overloads always pass false.
		return resume;
	}

	@Override
	public Enquiry getCurrentEnquiry()
	{
		return currentEnquiry;
	}

	@Override
	public Enquiry getRepliedEnquiry()
	{
		return repliedEnquiry;
	}

	@Override
	public String toString()
	{
		// A null instance prints as null instead of failing, and the resume marker is shown only
		// when the flag is set.
		return "ExecutionContext[" + agent + ", " + (null == ebpInstance ? null : ebpInstance.getName()) + ", "
				+ executionMode + (resume ? ", resumed" : "") + "]";
	}
}

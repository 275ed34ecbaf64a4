package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

import java.io.Serializable;

/**
 * What the execution of a step needs: the agent, the executable business process instance, the
 * input data and the execution mode, whether it is resumed and the enquiries about it.
 */
public interface ExecutionContext extends PluginDataContainer, UserAttributeContainer, Serializable
{
	public QualifiedAgent getAgent();

	public ExecutableBusinessProcessInstance getEBPInstance();

	public DataContainer getDataContainer();

	/**
	 * Read together with resume(). The factory overload without a mode gives production mode and
	 * not resumed.
	 */
	public ExecutionMode getExecutionMode();

	/** @return whether the step is resumed */
	public boolean resume();

	/**
	 * The enquiry open on the step. getRepliedEnquiry gives the one that got a reply. Both are
	 * taken as the factory was given them.
	 */
	public Enquiry getCurrentEnquiry();

	public Enquiry getRepliedEnquiry();
}

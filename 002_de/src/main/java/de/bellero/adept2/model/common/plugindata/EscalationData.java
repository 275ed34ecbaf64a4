package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data defining the escalation of a work item.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface EscalationData {
	/**
	 * @return the escalation date: absolute (milliseconds since the epoch) if positive, relative to the
	 *         activation if negative
	 */
	long getEscalationDate();

	/**
	 * @return the ID of the procedure handling the escalation
	 */
	String getEscalationHandlingProcedureID();
}

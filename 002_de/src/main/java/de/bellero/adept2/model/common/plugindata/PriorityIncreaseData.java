package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data of the escalation measure increasing the priority of a work item.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface PriorityIncreaseData {
	/**
	 * @return how the value is applied
	 */
	Type getType();

	/**
	 * @return the value
	 */
	int getValue();

	/**
	 * How the value of a priority increase is applied.
	 */
	public static enum Type {
		/** the value is added to the priority */
		IncreaseBy,

		/** the priority is raised to the value */
		IncreaseTo
	}
}

package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ExecutableComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What a component executor needs to know about the component it runs: the component, the output parameters of the
 * activity (to check the mandatory ones when it finishes), its data container and whether it is resumed.
 */
public class ComponentContext
{
	private final String name;

	private final ExecutableComponent component;

	private final Set<ProcessModelParameter> outputParameters;

	private final DataContainer dataContainer;

	private final boolean resume;

	private final String lastSavepoint;

	/**
	 * @param name
	 *            the name of the activity
	 * @param component
	 *            the component
	 * @param outputParameters
	 *            the output parameters of the activity
	 * @param dataContainer
	 *            the data container of the activity
	 * @param resume
	 *            whether the activity is resumed
	 * @param lastSavepoint
	 *            the last savepoint of the activity, may be {@code null}
	 */
	public ComponentContext(String name, ExecutableComponent component, Set<ProcessModelParameter> outputParameters,
			DataContainer dataContainer, boolean resume, String lastSavepoint)
	{
		this.name = name;
		// The component is the only argument passed through ArgChecks. The name, data container
		// and savepoint may be null.
		this.component = ArgChecks.notNull(component, "component");
		// A null set becomes an empty set. Otherwise the set is copied, so later changes by the
		// caller do not show here, and duplicates by equals collapse.
		this.outputParameters = null == outputParameters ? Collections.emptySet() : new HashSet<>(outputParameters);
		this.dataContainer = dataContainer;
		this.resume = resume;
		this.lastSavepoint = lastSavepoint;
	}

	/** @return the name of the activity */
	public String getName()
	{
		return name;
	}

	/** @return the component */
	public ExecutableComponent getComponent()
	{
		return component;
	}

	/** @return the output parameters of the activity */
	public Set<ProcessModelParameter> getOutputParameters()
	{
		// Callers get a read-only view and cannot change the set of the context.
		return Collections.unmodifiableSet(outputParameters);
	}

	/** @return the data container of the activity */
	public DataContainer getDataContainer()
	{
		return dataContainer;
	}

	/** @return whether the activity is resumed */
	public boolean isResume()
	{
		return resume;
	}

	/** @return the last savepoint, {@code null} if none */
	public String getLastSavepoint()
	{
		return lastSavepoint;
	}
}

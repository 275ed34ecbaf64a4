package de.bellero.adept2.model;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;

/**
 * Static access to the model factories of the running platform for code that is handed no
 * registry, e.g. the change operations. The platform's model factory registry sets the lookup
 * when it starts ({@link #setModelFactoryLookup(ModelFactoryLookup)}) and removes it when it shuts
 * down.
 */
public final class ModelFactoryRegistry {

	/**
	 * Looks up the model factory an instance uses.
	 */
	@FunctionalInterface
	public interface ModelFactoryLookup {

		/**
		 * @param usingInstanceName the name of the instance (or class) using the factory
		 * @param modelFactoryName the name of the model factory component type, e.g.
		 *        "ProcessModelFactory"
		 * @param modelFactoryType the expected type of the factory
		 * @return the factory
		 * @throws ServiceNotKnownException if no such factory is configured
		 */
		<T> T getModelFactory(String usingInstanceName, String modelFactoryName, Class<T> modelFactoryType)
				throws ServiceNotKnownException;
	}

	/** The name of the component type of process model factories. */
	private static final String					PROCESS_MODEL_FACTORY	= "ProcessModelFactory";

	/** The single instance. */
	private static final ModelFactoryRegistry	INSTANCE				= new ModelFactoryRegistry();

	/** The lookup of the running platform or <code>null</code>. */
	private volatile ModelFactoryLookup			lookup;

	private ModelFactoryRegistry() {
		// single instance
	}

	/**
	 * @return the model factory registry
	 */
	public static ModelFactoryRegistry getModelFactoryRegistry() {
		return INSTANCE;
	}

	/**
	 * Sets the lookup of the running platform.
	 * @param lookup the lookup or <code>null</code> when the platform's model factory registry
	 *        shuts down
	 */
	public static void setModelFactoryLookup(ModelFactoryLookup lookup) {
		// Writes the volatile field of the single instance, so threads calling
		// getProcessModelFactory see the new lookup, or null after shutdown, without locking.
		INSTANCE.lookup = lookup;
	}

	/**
	 * Returns the process model factory an instance uses.
	 * @param instanceName the name of the instance (or class) using the factory
	 * @return the process model factory
	 * @throws ServiceNotKnownException if no process model factory is configured or no model
	 *         factory registry is running
	 */
	public ProcessModelFactory getProcessModelFactory(String instanceName) throws ServiceNotKnownException {
		// Read the volatile field once: a shutdown that sets it to null between the check and the
		// call cannot cause a NullPointerException.
		ModelFactoryLookup current = this.lookup;
		if (current == null) {
			// Without a running registry, callers get the same checked exception as for a factory
			// that is not configured.
			throw new ServiceNotKnownException(null, PROCESS_MODEL_FACTORY, instanceName,
					"No model factory registry is running.");
		}
		return current.getModelFactory(instanceName, PROCESS_MODEL_FACTORY, ProcessModelFactory.class);
	}
}

package de.bellero.adept2.core.processmanager.storage;

/**
 * The interface which defines all methods that a storage must implement, so that the ProcessManager can store and load the needed data.
 */
public interface ProcessManagerStorage {

	/**
	* Accessor to template storage methods.
	*/
	public TemplateStorage getTemplateStorage();

	/**
	* Accessor to instance storage methods.
	*/
	public InstanceStorage getInstanceStorage();


}

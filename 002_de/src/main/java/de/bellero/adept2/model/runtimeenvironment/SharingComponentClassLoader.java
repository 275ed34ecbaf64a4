package de.bellero.adept2.model.runtimeenvironment;

/**
 * A class loader of executable components that shares some classes with other components (and the platform).
 */
public interface SharingComponentClassLoader
{
	/**
	 * @param cls
	 *            a class loaded through this loader
	 * @return whether the class is shared, i.e. it is not used by one component only (it was loaded by another loader or
	 *         this loader is shared by several components)
	 */
	public boolean isSharedClass(Class<?> cls);
}

package de.bellero.adept2.base.service;

import de.bellero.adept2.util.types.Pair;

/**
 * Resolves the names of component instances. A hierarchical instance name has the form
 * <code>/&lt;component type name&gt;/&lt;simple instance name&gt;</code>.
 */
public interface NameResolution
{
	/**
	 * @param componentType
	 *            the component type name
	 * @param simpleName
	 *            the simple instance name
	 * @return the hierarchical instance name
	 */
	public String getHierarchicalInstanceName(String componentType, String simpleName);

	/**
	 * @param instanceName
	 *            a hierarchical instance name
	 * @return the simple instance name
	 */
	public String getSimpleInstanceName(String instanceName);

	/**
	 * @param instanceName
	 *            a hierarchical instance name
	 * @return the component type name
	 */
	public String getComponentType(String instanceName);

	/**
	 * @param instanceName
	 *            a hierarchical instance name
	 * @return the component type name and the simple instance name
	 */
	public Pair<String, String> getNames(String instanceName);

	/**
	 * @param parameterTypes
	 *            parameter types
	 * @return the simple names of the types in the form <code>(Type1,Type2)</code>
	 */
	public String getFormattedSignature(Class<?>[] parameterTypes);
}

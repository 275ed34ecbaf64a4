package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.util.Map;
import java.util.UUID;

/**
 * Resolves the sources ({@link Dependency dependencies}) of system input parameters and lists
 * the possible sources for a data type.
 */
public interface DependencyProvider {

	/**
	 * @return the system input parameters that can be bound
	 */
	ParameterRef[] getParameters();

	/**
	 * @param parameterName the name of a parameter
	 * @return whether the parameter exists
	 */
	boolean parameterExists(String parameterName);

	/**
	 * @param parameterName the name of a parameter
	 * @return the dependency of the parameter or <code>null</code>
	 */
	Dependency getDependencyOf(String parameterName);

	/**
	 * @param parameterName the name of a parameter
	 * @return the data type and UDT name of the source of the parameter or <code>null</code>
	 */
	Pair<AdeptDataType, String> getCompleteDataTypeOf(String parameterName);

	/**
	 * @param dataType a data type
	 * @param identifierID an identifier ID or <code>null</code>
	 * @return the dependency types that provide data of this type, with their labels
	 */
	Map<Object, String> getDependencyTypes(AdeptDataType dataType, UUID identifierID);

	/**
	 * @param dependencyType a dependency type
	 * @param dataType a data type
	 * @param identifierID an identifier ID or <code>null</code>
	 * @return the possible dependencies of this type, with their labels
	 */
	Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType,
			UUID identifierID);

	/**
	 * @param dependencyType a dependency type
	 * @param dataType a data type
	 * @param udtName the UDT name or <code>null</code>
	 * @return the possible dependencies of this type, with their labels
	 */
	Map<Dependency, String> getDependencyTypeArguments(Object dependencyType, AdeptDataType dataType, String udtName);

	/**
	 * @param dependencyType a dependency type
	 * @return the label of the type
	 */
	String getLabelForType(Object dependencyType);

	/**
	 * @param dependency a dependency
	 * @return the label of its argument
	 */
	String getLabelForArgument(Dependency dependency);

	/**
	 * @param dependency a dependency
	 * @return the label of its type and argument
	 */
	String getLabelForTypeAndArgument(Dependency dependency);

	/**
	 * @param dependency a dependency
	 * @return the parameter that should read the dependency
	 */
	ParameterRef getPreferredParameter(Dependency dependency);
}

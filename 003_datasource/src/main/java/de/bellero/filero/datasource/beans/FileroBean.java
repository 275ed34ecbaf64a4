package de.bellero.filero.datasource.beans;

/**
 * Base class of the Java beans generated for FILERO classes by
 * {@link de.bellero.filero.datasource.codegen.FileroBeanExporter}.
 */
public abstract class FileroBean {

	/**
	 * @return the name of the FILERO class this bean represents
	 */
	public abstract String getClassName();
}

package de.bellero.filero.datasource;

/**
 * Which versions of the records a search considers.
 */
public enum FileroSearchType {

	/** All versions of the records. */
	ALL_VERSIONS,

	/** Only the current version of each record. */
	CURRENT_VERSION
}

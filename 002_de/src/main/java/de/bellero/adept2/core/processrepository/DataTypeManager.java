package de.bellero.adept2.core.processrepository;

/**
 * The part of a process repository handling the user defined data types. The repository hands it
 * out by {@link ProcessRepository#getDataTypeManager()}; it has no operations of its own yet (the
 * data types are kept by the repository storage).
 */
public interface DataTypeManager {
}

package de.bellero.adept2.core.datamanager;

/**
 * The management of the user defined data types (UDTs) of the data manager, handed out by
 * {@link DataManager#getUDTManagement()}.
 */
public interface UDTManager {
}

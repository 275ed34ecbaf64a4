package de.bellero.adept2.core.datamanager;

/**
 * The management of the user defined data types of the data manager, handed out by
 * {@link DataManager#getUDTManagement()}. It has no operations of its own yet.
 */
public interface UDTManager {
}

package de.bellero.filero.datasource.ext;

/**
 * An object that offers optional functionality through extension interfaces.
 */
public interface Extensible {

	/**
	 * Gets the extension of the given type.
	 *
	 * @param <T> the extension type
	 * @param type the extension interface, e.g. {@link CacheControl}
	 * @return the extension, or null if this object does not support it
	 */
	<T> T getExtension(Class<T> type);
}

package de.bellero.filero.datasource.impl;

import com.google.common.cache.Cache;

import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroDataSource;
import de.bellero.filero.datasource.FileroVersion;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Abstract base class for {@link FileroDataSource} implementations. It holds the caches that all connections of a
 * data source share; the subclass creates them with the expiry it needs.
 */
public abstract class AbstractFileroDataSource implements FileroDataSource {

	/**
	 * Named after the FileroDataSource interface, so every subclass logs under the same logger
	 * name.
	 */
	private static final Logger logger = Logger.getLogger(FileroDataSource.class.getName());

	/** The lowest FILERO server version this library works with. */
	protected static final FileroVersion FILERO_3_1 = new FileroVersion(3, 1);

	/** The catalog, under the key "catalog". */
	protected Cache<String, FileroCatalog> catalogCache;

	/** Class definitions by class name. */
	protected Cache<String, FileroClass> classCache;

	/** Archive node IDs by archive node path. */
	protected Cache<String, Long> archiveNodeIdCache;

	/** Archive node paths by archive node ID. */
	protected Cache<Long, String> archiveNodePathCache;

	/**
	 * Creates the data source and lets the subclass {@link #prepareConfiguration(Map) prepare} the configuration.
	 *
	 * @param configuration the configuration; it may be mutated to fill in default values
	 */
	protected AbstractFileroDataSource(Map<String, Object> configuration) {
		ArgChecks.notNull(configuration, "configuration");
		// Runs before the subclass's field initialisers and constructor body: the override must
		// not rely on subclass fields, and a subclass field with an initialiser overwrites
		// whatever the override assigned to it.
		prepareConfiguration(configuration);
	}

	/**
	 * Parses the configuration and fills in default values. Called from the constructor, before the subclass
	 * constructor runs.
	 *
	 * @param configuration the configuration, never null
	 */
	protected abstract void prepareConfiguration(Map<String, Object> configuration);

	/**
	 * @return the logger of the FILERO data source
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Null until the subclass creates the cache; the same holds for the other cache getters.
	 */
	public Cache<String, FileroCatalog> getCatalogCache() {
		return catalogCache;
	}

	public Cache<String, FileroClass> getClassCache() {
		return classCache;
	}

	public Cache<String, Long> getArchiveNodeIdCache() {
		return archiveNodeIdCache;
	}

	public Cache<Long, String> getArchiveNodePathCache() {
		return archiveNodePathCache;
	}

	/**
	 * Returns this data source if it implements the requested type, otherwise null. Subclasses add their extensions.
	 */
	@Override
	public <T> T getExtension(Class<T> type) {
		ArgChecks.notNull(type, "type");
		// A type this class does not implement gives null; subclasses that offer other extensions
		// override this.
		return type.isInstance(this) ? type.cast(this) : null;
	}
}

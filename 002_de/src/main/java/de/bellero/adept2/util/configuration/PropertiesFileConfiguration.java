package de.bellero.adept2.util.configuration;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;

/**
 * A properties configuration bound to a file (or URL) it is read from. It uses ',' as list
 * delimiter and does not allow includes. If it is given a logger, it saves itself to its file after
 * every change (auto save); failures to save are logged there.
 */
public class PropertiesFileConfiguration extends PropertiesConfiguration {

	/** reads and writes the file */
	private final FileHandler fileHandler;

	/** the logger for auto save failures; <code>null</code> disables auto save */
	private final Logger autosaveLogger;

	/**
	 * Creates the configuration for the URL and reads the stream, or the URL itself if there is no
	 * stream. Auto save is disabled.
	 *
	 * @param url the location of the configuration
	 * @param is the stream to read the properties from, may be <code>null</code>
	 * @throws ConfigurationException if reading fails
	 */
	public PropertiesFileConfiguration(URL url, InputStream is) throws ConfigurationException {
		// Passing null disables auto save, and this constructor never calls enableAutoSave either.
		this(null);
		this.fileHandler.setURL(url);
		if (null != is) {
			// The stream is read in place of the URL. The URL is still set, so getFileUrl returns
			// it.
			this.fileHandler.load(is);
		}
		else if (null != url) {
			this.fileHandler.load();
		}
	}

	/**
	 * Creates the configuration for the file and reads it if it exists.
	 *
	 * @param file the name of the file
	 * @param autosaveLogger the logger for auto save failures; <code>null</code> disables auto save
	 * @throws ConfigurationException if reading fails
	 */
	public PropertiesFileConfiguration(String file, Logger autosaveLogger) throws ConfigurationException {
		this(new File(file), autosaveLogger);
	}

	/**
	 * Creates the configuration for the file and reads it if it exists.
	 *
	 * @param file the file
	 * @param autosaveLogger the logger for auto save failures; <code>null</code> disables auto save
	 * @throws ConfigurationException if reading fails
	 */
	public PropertiesFileConfiguration(File file, Logger autosaveLogger) throws ConfigurationException {
		this(autosaveLogger);
		this.fileHandler.setFile(file);
		// A missing file leaves the configuration empty.
		if (file.exists()) {
			this.fileHandler.load();
		}
		// The listener is registered only after loading, so reading the file cannot trigger a
		// save.
		enableAutoSave();
	}

	/**
	 * Creates the configuration for the URL and reads it.
	 *
	 * @param url the URL
	 * @param autosaveLogger the logger for auto save failures; <code>null</code> disables auto save
	 * @throws ConfigurationException if reading fails
	 */
	public PropertiesFileConfiguration(URL url, Logger autosaveLogger) throws ConfigurationException {
		this(autosaveLogger);
		this.fileHandler.setURL(url);
		this.fileHandler.load();
		enableAutoSave();
	}

	private PropertiesFileConfiguration(Logger autosaveLogger) {
		super();
		// A properties file cannot pull in other files.
		setIncludesAllowed(false);
		// A value such as "a,b" is read as a list of two values.
		setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		this.fileHandler = new FileHandler(this);
		this.autosaveLogger = autosaveLogger;
	}

	/**
	 * Saves the configuration after each change, if a logger was given.
	 */
	private void enableAutoSave() {
		if (null != autosaveLogger) {
			addEventListener(ConfigurationEvent.ANY, event -> {
				// Events come before and after each change, and saving after it writes the new
				// state. Each change saves the whole file once, so n changes write it n times.
				if (!event.isBeforeUpdate()) {
					try {
						fileHandler.save();
					}
					catch (ConfigurationException ce) {
						String msg = "Could not save the configuration to '%s'.";
						// Failures are only logged: the change stays in memory while the file lags
						// behind.
						autosaveLogger.log(Level.WARNING, String.format(msg, getFileUrl()), ce);
					}
				}
			});
		}
	}

	/**
	 * @return the URL of the file of the configuration or <code>null</code> if it is unknown
	 */
	public URL getFileUrl() {
		return fileHandler.getURL();
	}
}

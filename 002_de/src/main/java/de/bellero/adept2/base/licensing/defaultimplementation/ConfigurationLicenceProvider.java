/*
 * Reads the licence text and the activation text from a Commons Configuration, where each is
 * stored Base64-encoded under its own fixed key, and returns it as a UTF-8 string.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Base64;

import java.io.IOException;

import org.apache.commons.configuration2.Configuration;

public class ConfigurationLicenceProvider {

	protected final Configuration	conf;



	protected ConfigurationLicenceProvider(Configuration conf) {
		this.conf = ArgChecks.notNull(conf, "conf");
	}

	public String loadLicence() throws IOException {
		return getFromConf("LicenceBase64", conf);
	}

	public String loadActivation() throws IOException {
		return getFromConf("ActivationDataBase64", conf);
	}

	private static String getFromConf(String key, Configuration conf) throws IOException {

		String encoded = conf.getString(key);
		// Decoding takes two steps: the Base64 text becomes raw bytes, and those bytes are then
		// read as UTF-8 characters.
		byte[] bytes = Base64.decode(encoded);
		return new String(bytes, GlobalProperties.getUtf8Charset());
	}

}

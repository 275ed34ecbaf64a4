package de.bellero.adept2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Passwords in configurations: no password is the empty one; every other value must be decrypted by the
 * configuration key, so a plain or foreign value is refused (the tolerant variant keeps it as it is).
 */
class ConfigurationToolsTest
{
	@Test
	void onlyTheEmptyPasswordPassesStrictParsing() throws Exception
	{
		BaseConfiguration conf = new BaseConfiguration();
		// An absent property and an empty value both parse to the empty password.
		assertEquals("", ConfigurationTools.parsePassword(conf, "Password"));
		conf.setProperty("Password", "");
		assertEquals("", ConfigurationTools.parsePassword(conf, "Password"));

		String encrypted = Base64.encodeBytes(new byte[256]);
		// Plain text, too short, outside the alphabet or well-formed Base64: each must fail strict
		// parsing and come back unchanged from the tolerant variant.
		for (String value : new String[] { "secret", "abc", "#### no Base64 ####", encrypted })
		{
			conf.setProperty("Password", value);
			assertThrows(GeneralSecurityException.class, () -> ConfigurationTools.parsePassword(conf, "Password"), value);
			assertEquals(value, ConfigurationTools.parsePasswordTolerant(conf, "Password"));
		}
	}
}

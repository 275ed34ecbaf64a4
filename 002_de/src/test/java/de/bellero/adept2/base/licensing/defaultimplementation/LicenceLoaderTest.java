package de.bellero.adept2.base.licensing.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The licence check refuses every licence it cannot verify: documents outside the licence schemas and documents
 * whose signature is not the one of the licence key, whether read directly or from the licence manager's
 * configuration.
 */
class LicenceLoaderTest
{
	private static final Logger	LOGGER			= Logger.getLogger(LicenceLoaderTest.class.getName());
	/**
	 * Error codes are offsets from this base; with 20000 a schema failure gives 20001 to 20003.
	 */
	private static final int	BASE			= 20000;

	/** A licence of the current format: valid against the schema, but not signed with the licence key. */
	private static final String	SCHEMA_VALID	= "<licence xmlns='http://www.bellero.de/adept2/licence' id='42'>"
			+ "<customerID>C-1</customerID><type>full</type><licensee>Example Ltd.</licensee><release>7</release><edition>server</edition>"
			+ "<activation>0</activation><limitations><time>2099-12-31</time></limitations>"
			+ "<ds:Signature xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:SignatureValue>AAAA</ds:SignatureValue></ds:Signature>"
			+ "</licence>";

	@Test
	void documentsOutsideTheSchemasAreRefusedBeforeTheSignatureCheck()
	{
		// Not XML at all, a root without content, and a current-format licence without its type
		// element.
		for (String doc : new String[] { "no licence", "<licence/>", SCHEMA_VALID.replace("<type>full</type>", "") })
		{
			InvalidLicenceException ile = assertThrows(InvalidLicenceException.class, () -> LicenceLoader.verifyLicence(doc, BASE, LOGGER));
			// Above BASE up to BASE+3: the schema range, below the range of the signature check.
			assertTrue(BASE < ile.getErrorCode() && ile.getErrorCode() <= BASE + 3, doc + " -> " + ile.getErrorCode());
		}
	}

	@Test
	void aSchemaValidLicenceIsRefusedByTheSignatureCheck()
	{
		InvalidLicenceException ile = assertThrows(InvalidLicenceException.class, () -> LicenceLoader.verifyLicence(SCHEMA_VALID, BASE, LOGGER));
		// The signature check answers with BASE+5 to BASE+9.
		assertTrue(BASE + 5 <= ile.getErrorCode() && ile.getErrorCode() <= BASE + 9, "code " + ile.getErrorCode());
	}

	@Test
	void aLicenceFromTheConfigurationIsRefusedWithoutFallingBackToTheClassPath()
	{
		BaseConfiguration conf = new BaseConfiguration();
		// The configuration provider reads the document Base64-encoded from this key.
		conf.setProperty("LicenceBase64", Base64.encodeBytes(SCHEMA_VALID.getBytes(StandardCharsets.UTF_8)));
		InvalidLicenceException ile = assertThrows(InvalidLicenceException.class,
				() -> LicenceLoader.loadAndVerifyLicence(new ConfigurationLicenceProvider(conf), "test", BASE, LOGGER));
		// The signature range through the provider is 100 higher than in a direct call: 20105 to
		// 20109 with BASE 20000.
		assertTrue(BASE + 105 <= ile.getErrorCode() && ile.getErrorCode() <= BASE + 109, "code " + ile.getErrorCode());

		// text that is no Base64 fails at the provider (+10, the invocation failed: +2)
		conf.setProperty("LicenceBase64", "#### no Base64 ####");
		ile = assertThrows(InvalidLicenceException.class,
				() -> LicenceLoader.loadAndVerifyLicence(new ConfigurationLicenceProvider(conf), "test", BASE, LOGGER));
		assertTrue(BASE + 12 == ile.getErrorCode(), "code " + ile.getErrorCode());
	}
}

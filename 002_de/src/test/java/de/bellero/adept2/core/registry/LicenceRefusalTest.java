/*
 * Expects the shipped server start to abort, then checks that an InvalidLicenceException lies
 * somewhere in the cause chain, so an abort for any other reason fails.
 */
package de.bellero.adept2.core.registry;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.licensing.InvalidLicenceException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * No licence ships: a start with the shipped licence manager ends in its refusal.
 */
class LicenceRefusalTest
{
	@TempDir
	static Path dataDir;

	@Test
	void theShippedConfigurationEndsInTheLicenceRefusal()
	{
		// terminate runs only if the start unexpectedly passes, and it shuts the platform down
		// before the assertion fails.
		AbortServiceException ase = assertThrows(AbortServiceException.class, () -> TestPlatform.startShippedServer(dataDir).terminate());

		boolean licenceRefused = false;
		StringBuilder chain = new StringBuilder();
		for (Throwable t = ase; null != t; t = t.getCause())
		{
			// The |= keeps the flag set once any link matches.
			licenceRefused |= t instanceof InvalidLicenceException;
			chain.append("\n  ").append(t);
		}
		assertTrue(licenceRefused, "not refused by the licence check:" + chain);
	}
}

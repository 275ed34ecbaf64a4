/*
 * Starts a TestPlatform whose ProcessManager is the XMLFileProcessManager, with a storage
 * directory under the test's data directory seeded with one template file named after ID. Each
 * test gets a directory of its own through its TempDir parameter and starts its own platform, so
 * the start itself is under test: a valid file is loaded and a deployed copy appears as a new
 * file, while an invalid file makes the start throw.
 */
package de.bellero.adept2.core.processmanager.xmlfileprocessmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.registry.TestPlatform;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.UUIDTools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML-file process manager loads and checks the template files in its data directory at start and keeps the
 * templates deployed to it as such files.
 */
class XMLFileProcessManagerTest
{
	/**
	 * Matches the template ID inside both resources, so the seeded file's name and the template it
	 * holds agree.
	 */
	static final UUID	ID	= UUID.fromString("2b0f5f3e-41d1-4c37-9a3c-5b7d1c0a9e01");

	/**
	 * Starts a server whose process manager keeps its templates in <code>dataDir/pm</code>, after putting the given
	 * template of the test data there as file of the template.
	 */
	static TestPlatform start(Path dataDir, String resource) throws Exception
	{
		// The file must be in place before startServer, since the process manager reads its
		// directory at start.
		Path storage = Files.createDirectories(dataDir.resolve("pm"));
		try (InputStream in = XMLFileProcessManagerTest.class.getResourceAsStream("/de/bellero/adept2/core/processmanager/" + resource))
		{
			// Files.copy fails if the target already exists, so start can be called only once per
			// data directory.
			Files.copy(in, storage.resolve(ID + ".template"));
		}
		return TestPlatform.startServer(dataDir, Map.of("ProcessManager.Implementation", XMLFileProcessManager.class.getName(),
				"ProcessManager.StorageDataDir", storage.toString()));
	}

	@Test
	void templateFileIsLoadedAtStartAndDeployedTemplatesAreWrittenAsFiles(@TempDir Path dataDir) throws Exception
	{
		try (TestPlatform server = start(dataDir, "valid.template"))
		{
			SessionToken session = server.getSession();
			TemplateManager tm = server.getService("ProcessManager", ProcessManager.class).getTemplateManager();
			assertTrue(tm.getAllTemplateIDs(session).contains(ID));
			assertEquals("Order handling", tm.getTemplate(session, ID).getName());
			assertTrue(tm.getTemplateStatus(session, ID).isInstantiable(false));

			// a copy with another ID, deployed through the process manager
			UUID id = UUIDTools.createPositiveUUID();
			Path storage = dataDir.resolve("pm");
			// The copy is made from the seeded file itself, with every occurrence of ID replaced
			// by the new one.
			String xml = Files.readString(storage.resolve(ID + ".template")).replace(ID.toString(), id.toString());
			ProcessModelFactory pmf = server.getClientService().getProcessModelFactory();
			Template copy = new ProcessModelXMLImport(pmf).getTemplateFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			CheckReport report = tm.storeNewTemplate(session, copy, pmf.createDefaultTemplateStatus(id), new Locale[] { Locale.ROOT });
			assertNotEquals(CheckReport.ResultType.FAILURE, report.getCheckResult(), report::getReportSummary);
			// Storing the template writes a file named after the new ID next to the seeded one.
			assertTrue(Files.exists(storage.resolve(id + ".template")));
		}
	}

	@Test
	void invalidTemplateFileStopsTheStart(@TempDir Path dataDir)
	{
		// close is reached only if start returns; instead the start must throw, its message naming
		// the template ID.
		AbortServiceException e = assertThrows(AbortServiceException.class, () -> start(dataDir, "unused-data-element.template").close());
		assertTrue(e.getMessage().startsWith("The checks on template '" + ID), e::toString);
	}
}

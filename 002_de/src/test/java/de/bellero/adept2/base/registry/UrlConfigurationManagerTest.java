/*
 * Writes a root configuration and a per-instance file into a fresh conf directory before each
 * test, then builds UrlConfigurationManager instances from a map of platform properties and an
 * optional override configuration. The tests check that ${arflow:...} references resolve against
 * confVar entries and platform properties while unknown references stay as written. Values are
 * taken from the override first, then from the root file's Inst. entries, then from
 * conf/Inst.properties. A runtime change is written below the data directory and read again by a
 * new manager.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.ConfigurationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration of an instance: the platform variables, and the order of runtime changes, the entries in the
 * registry's configuration, the instance's own file and the override of the root configuration.
 */
class UrlConfigurationManagerTest
{
	/**
	 * JUnit gives each test a fresh directory, so a runtime change written by one test does not
	 * reach another.
	 */
	@TempDir
	Path	dir;

	@BeforeEach
	void writeConfiguration() throws Exception
	{
		Files.createDirectories(dir.resolve("conf"));
		// Entries prefixed Inst. belong to the instance named Inst; the Key entry refers to the
		// confVar.Secret value.
		Files.writeString(dir.resolve("conf/ADEPT2.properties"), String.join("\n", //
				"ConfigurationManager.confVar.Secret = s3", //
				"Inst.Key = ${arflow:confVar.Secret}", //
				"Inst.Db = ${arflow:arflow.datadir}/db", //
				"Inst.Unknown = ${arflow:no.such.property}", //
				"Inst.List = a, b, c", //
				"Inst.Level = registry", ""));
		// Level is set here as well, so the test can show the root file's value winning; Own
		// exists only in this file.
		Files.writeString(dir.resolve("conf/Inst.properties"), "Level = file\nOwn = file\n");
	}

	private UrlConfigurationManager manager(Configuration override) throws ConfigurationException
	{
		// arflow.conf names the directory holding ADEPT2.properties; arflow.datadir is also what
		// ${arflow:arflow.datadir} resolves to.
		Map<String, String> properties = Map.of("arflow.conf", dir.resolve("conf").toString(), "arflow.datadir", dir.resolve("data").toString());
		// The map's get serves as the property lookup and returns null for any other key.
		return new UrlConfigurationManager(properties::get, override);
	}

	@Test
	void platformVariablesAreResolved() throws Exception
	{
		UrlConfigurationManager mgr = manager(null);
		Configuration conf = mgr.getConfiguration("Inst", "Type");
		assertEquals("s3", conf.getString("Key"));
		assertEquals(dir.resolve("data") + "/db", conf.getString("Db"));
		// An unresolvable reference is kept literally instead of being replaced.
		assertEquals("${arflow:no.such.property}", conf.getString("Unknown"));

		// A mutable ArrayList is needed because replaceVariables rewrites the list in place; the
		// null element must pass through unchanged.
		List<String> values = new ArrayList<String>(Arrays.asList("${arflow:confVar.Secret}", "plain", null));
		mgr.replaceVariables(values);
		assertEquals(Arrays.asList("s3", "plain", null), values);
	}

	@Test
	void runtimeChangesPrecedeTheRegistryEntriesWhichPrecedeTheInstanceFile() throws Exception
	{
		BaseConfiguration override = new BaseConfiguration();
		// With ',' as delimiter the override holds list values; "x" gives a one-element list that
		// replaces a, b, c.
		override.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		override.setProperty("Inst.List", "x");

		Configuration conf = manager(override).getConfiguration("Inst", "Type");
		assertEquals(Arrays.asList("x"), conf.getList(String.class, "List"));
		assertEquals("registry", conf.getString("Level"));
		assertEquals("file", conf.getString("Own"));

		// Setting a property on the returned configuration persists it to
		// data/rtConf/Type/Inst.properties, a path built from the type and instance names.
		conf.setProperty("Level", "runtime");
		assertEquals("runtime", conf.getString("Level"));
		assertTrue(Files.readString(dir.resolve("data/rtConf/Type/Inst.properties")).contains("runtime"));
		// kept for the next start
		assertEquals("runtime", manager(null).getConfiguration("Inst", "Type").getString("Level"));
		// The override belonged only to the earlier manager, so without it the root file's list a,
		// b, c is back.
		assertEquals(Arrays.asList("a", "b", "c"), manager(null).getConfiguration("Inst", "Type").getList(String.class, "List"));
	}

	@Test
	void aMissingRootConfigurationIsRefused()
	{
		// The conf property names a path that does not exist, so no root configuration can be
		// loaded.
		assertThrows(ConfigurationException.class, () -> new UrlConfigurationManager(Map.of("arflow.conf", "no/such/ADEPT2.properties")::get, null));
	}
}

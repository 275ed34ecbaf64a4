package de.bellero.adept2.core.activityrepository.bundle;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.activityrepository.ActivityRepository;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Imports an activity component bundle (ACB) into a development branch of an activity repository.
 * <p>
 * An ACB is a ZIP archive of serialised entries of the activity model (the objects the repository
 * hands out and stores, which are {@link java.io.Serializable}), each entry in a folder of its kind:
 * <ul>
 * <li><code>identifiers/&lt;name&gt;.ser</code>: an {@link Identifier},</li>
 * <li><code>resources/&lt;name&gt;.ser</code>: a {@link ResourceDescriptor}, with its content in
 * <code>resources/&lt;name&gt;.bin</code>,</li>
 * <li><code>icons/&lt;name&gt;.ser</code>: an {@link IconDescriptor}, with its images (one per
 * dimension) in <code>icons/&lt;name&gt;.&lt;any&gt;.img</code>,</li>
 * <li><code>ecds/&lt;name&gt;.ser</code>: a {@link StorageExecutableComponentDescription},</li>
 * <li><code>operations/&lt;name&gt;.ser</code>: a {@link StorageOperation},</li>
 * <li><code>configurationsets/&lt;name&gt;.ser</code>: a {@link StorageConfigurationSet},</li>
 * <li><code>atds/&lt;name&gt;.ser</code>: a {@link StorageActivityTemplateDefinition}.</li>
 * </ul>
 * The entries are stored in this order (so that referenced entries exist before the entries
 * referring to them), within a kind in the order of their names; other files are skipped. Only classes
 * of the model (<code>de.bellero.adept2</code>), of the JDK and of Commons Configuration are
 * deserialised.
 */
public final class BundleImport {

	private static final Logger logger = LoggerTools.getLogger(BundleImport.class);

	/** The folders of the bundle, in the order of storing. */
	private static final String[] FOLDERS = { "identifiers/", "resources/", "icons/", "ecds/", "operations/",
			"configurationsets/", "atds/" };

	/** The classes that may be deserialised from a bundle. */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=64;de.bellero.adept2.**;java.**;org.apache.commons.configuration2.**;!*");

	/**
	 * Not instantiable, since only the static importBundle is used.
	 */
	private BundleImport() {
	}

	/**
	 * Imports a bundle into a development branch.
	 *
	 * @param session
	 *            the session to store the entries with
	 * @param repository
	 *            the activity repository
	 * @param modelFactory
	 *            the model factory of the repository (not needed: the entries are stored as they are
	 *            read)
	 * @param bundle
	 *            the ACB file
	 * @param branch
	 *            the development branch to store the entries in
	 * @param checkReport
	 *            not used, may be <code>null</code>
	 * @throws BundleFormatException
	 *             if the file is no ACB or an entry is not of the expected kind; entries stored
	 *             before remain in the branch, which the caller may revert or remove
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public static void importBundle(SessionToken session, ActivityRepository repository, ActivityModelFactory modelFactory,
			File bundle, long branch, CheckReport checkReport) throws BundleFormatException, IOException {
		ArgChecks.notNull(session, "session");
		ArgChecks.notNull(repository, "repository");
		ArgChecks.notNull(bundle, "bundle");

		ZipFile zip;
		try {
			// Only ZipException is turned into a BundleFormatException. Other IOExceptions, such
			// as for a missing file, propagate as they are.
			zip = new ZipFile(bundle);
		} catch (ZipException ze) {
			throw new BundleFormatException(String.format("'%s' is no activity component bundle (no ZIP archive).", bundle), ze);
		}

		try {
			// entries by folder, sorted by name
			List<Map<String, ZipEntry>> byFolder = new ArrayList<>();
			// Each map's index matches an index in FOLDERS, so the loops below can use one index
			// for both.
			for (int i = 0; i < FOLDERS.length; i++) {
				byFolder.add(new TreeMap<String, ZipEntry>());
			}
			// Holds every non-directory file, not only the .ser entries. store looks up the .bin
			// and .img companions here by name.
			Map<String, ZipEntry> all = new TreeMap<>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					all.put(entry.getName(), entry);
				}
			}
			for (Map.Entry<String, ZipEntry> e : all.entrySet()) {
				String name = e.getKey();
				boolean known = false;
				for (int i = 0; i < FOLDERS.length; i++) {
					// An entry must sit directly in its folder and end in .ser. For example,
					// "resources/a.ser" matches, but "resources/x/a.ser" and "resources/a.bin" do
					// not. The .bin and .img files are therefore logged as skipped here, yet they
					// stay in all for store.
					if (name.startsWith(FOLDERS[i]) && name.endsWith(".ser") && name.indexOf('/', FOLDERS[i].length()) < 0) {
						byFolder.get(i).put(name, e.getValue());
						known = true;
					}
				}
				if (!known) {
					logger.finer(String.format("The file '%s' of bundle '%s' is no entry and has been skipped.", name, bundle));
				}
			}

			int imported = 0;
			// Folders are processed in FOLDERS order, so a referenced kind is stored before the
			// kinds that refer to it. Within a folder, names come in String order, so "atds/B.ser"
			// comes before "atds/a.ser".
			for (int i = 0; i < FOLDERS.length; i++) {
				for (Map.Entry<String, ZipEntry> e : byFolder.get(i).entrySet()) {
					// Any failure stops the import. Entries stored before it remain in the branch.
					Object object = read(zip, e.getValue(), bundle);
					// Strips ".ser", turning "icons/x.ser" into "icons/x" for the companion
					// lookup.
					String base = e.getKey().substring(0, e.getKey().length() - ".ser".length());
					store(session, repository, zip, all, FOLDERS[i], base, object, branch, bundle, e.getKey());
					imported++;
				}
			}
			// A bundle without a single .ser entry in a known folder is rejected, but only after
			// the loop, so nothing was stored.
			if (0 == imported) {
				throw new BundleFormatException(String.format("The bundle '%s' contains no entries of the activity model.", bundle));
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("Imported %d entries of bundle '%s' to branch %,d.", imported, bundle, branch));
			}
		} finally {
			// Closes the archive even when reading or storing fails.
			zip.close();
		}
	}

	private static void store(SessionToken session, ActivityRepository repository, ZipFile zip, Map<String, ZipEntry> all,
			String folder, String base, Object object, long branch, File bundle, String entryName)
			throws BundleFormatException, IOException {
		// Each case label must equal an entry of FOLDERS exactly. Adding a folder without a case
		// here ends in the IllegalStateException below.
		switch (folder) {
		case "identifiers/":
			repository.getIdentifierManager().storeDevelopmentIdentifier(session, cast(object, Identifier.class, bundle, entryName), branch);
			break;
		case "resources/": {
			ResourceDescriptor descriptor = cast(object, ResourceDescriptor.class, bundle, entryName);
			// The content is looked up by exact name, base plus ".bin". A missing file rejects the
			// bundle before anything of this resource is stored.
			ZipEntry content = all.get(base + ".bin");
			if (null == content) {
				throw new BundleFormatException(String.format("The resource '%s' of bundle '%s' has no content (%s.bin).", entryName,
						bundle, base));
			}
			repository.getResourceManager().storeDevelopmentResourceDescriptor(session, descriptor, bytes(zip, content), branch);
			break;
		}
		case "icons/": {
			IconDescriptor descriptor = cast(object, IconDescriptor.class, bundle, entryName);
			// The descriptor is stored before its images, which are then added under the
			// descriptor's ID.
			repository.getIconManager().storeDevelopmentIconDescriptor(session, descriptor, branch);
			String prefix = base + ".";
			for (Map.Entry<String, ZipEntry> e : all.entrySet()) {
				// Every file starting with base plus "." and ending in ".img" counts as an image,
				// for example "icons/x.small.img".
				if (e.getKey().startsWith(prefix) && e.getKey().endsWith(".img")) {
					repository.getIconManager().addDevelopmentIcon(session, descriptor.getID(), bytes(zip, e.getValue()), branch);
				}
			}
			break;
		}
		case "ecds/":
			repository.getECDManager().storeDevelopmentECD(session,
					cast(object, StorageExecutableComponentDescription.class, bundle, entryName), branch);
			break;
		case "operations/":
			repository.getOperationManager().storeDevelopmentOperation(session, cast(object, StorageOperation.class, bundle, entryName),
					branch);
			break;
		case "configurationsets/":
			repository.getCSManager().storeDevelopmentCS(session, cast(object, StorageConfigurationSet.class, bundle, entryName), branch);
			break;
		case "atds/":
			repository.getATDManager().importDevelopmentATD(session,
					cast(object, StorageActivityTemplateDefinition.class, bundle, entryName), branch);
			break;
		default:
			throw new IllegalStateException("Unknown folder " + folder);
		}
	}

	private static <T> T cast(Object object, Class<T> cls, File bundle, String entryName) throws BundleFormatException {
		// isInstance is false for null, so a serialised null is also rejected, and the message
		// then shows "null" as its type.
		if (!cls.isInstance(object)) {
			String msg = "The entry '%s' of bundle '%s' is a %s, not a %s.";
			throw new BundleFormatException(String.format(msg, entryName, bundle, null == object ? null : object.getClass().getName(),
					cls.getSimpleName()));
		}
		return cls.cast(object);
	}

	private static Object read(ZipFile zip, ZipEntry entry, File bundle) throws BundleFormatException, IOException {
		// Reads the whole entry into memory first. The filter must be set before readObject and
		// rejects any class outside the pattern list.
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes(zip, entry)))) {
			ois.setObjectInputFilter(FILTER);
			return ois.readObject();
		} catch (ClassNotFoundException | java.io.InvalidClassException | java.io.StreamCorruptedException e) {
			throw new BundleFormatException(String.format("The entry '%s' of bundle '%s' cannot be read.", entry.getName(), bundle), e);
		}
	}

	private static byte[] bytes(ZipFile zip, ZipEntry entry) throws IOException {
		try (InputStream is = zip.getInputStream(entry)) {
			return is.readAllBytes();
		}
	}
}

/*
 * Marks the file behind each file event so that the event source will not report it again: it
 * deletes the file, creates a lock file next to it, renames it in place or moves it to a target
 * folder. The constructor reads every setting once into final fields, and verifyConfiguration
 * rejects any setup that does not select exactly one mechanism with the name or folder it needs.
 * handleEvent filters the event and hands it to markFile, which picks the file, resolves the
 * target name and runs the one active branch. Renaming and moving both go through move, which
 * tries an atomic move and falls back to copy-then-delete. Failures while marking surface as an
 * EventHandlingException carrying the handler's critical flag.
 */
package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.configuration.PropertyNotSetException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.EventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * An event handler that marks files (or directories) from file events so that
 * the event source does not find them again. The file is either deleted,
 * renamed, moved to a different folder or a lock file is added for it. Exactly
 * one of these mechanisms has to be configured.
 */
@ConfigurationDescription(
		properties = {
				@Property(
						name = FileMarkHandler.CONF_IS_CRITICAL,
						type = Property.Type.BOOLEAN,
						defaultValue = "true",
						description = "Whether the event handler is critical " +
								"and problems handling the event should " +
								"abort all handling of the current event."
				),
				@Property(
						name = FileMarkHandler.CONF_HANDLE_CONSUMED,
						type = Property.Type.BOOLEAN,
						defaultValue = "true",
						description = "Whether this handler should also " +
								"handle files of which the corresponding " +
								"file event has been consumed."
				),
				@Property(
						name = FileMarkHandler.CONF_DELETE_FILE,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to delete files from file events. " +
								"Note that the file does not exist any more afterwards. " +
								"Therefore you will usually have to store the complete file " +
								"within the activity/process instance; a URI is not sufficient."
				),
				@Property(
						name = FileMarkHandler.CONF_RENAME_FILE,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to rename files from file events. " +
								"Note that the file does not exist any more afterwards. " +
								"Therefore you will usually have to store the complete file " +
								"within the activity/process instance; a URI is not sufficient.\n" +
								"The MarkInstanceStartEventHandler is an exception since this " +
								"creates a file reference after renaming."
				),
				@Property(
						name = FileMarkHandler.CONF_TARGET_NAME,
						type = Property.Type.STRING,
						defaultNull = true,
						description = "The name or a pattern of the name " +
								"the file should be renamed to or a pattern the names of the lock files. " +
								"The pattern may contain a '*' which will be replaced by the " +
								"current file name when renaming as well as for the lock files."
				),
				@Property(
						name = FileMarkHandler.CONF_ADD_FILE,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to add a lock file for files from file events. " +
								"If using this, provide an appropriate file name pattern via 'TargetName' " +
								"and make sure, that the corresponding eventsource ignores these lock files."
				),
				@Property(
						name = FileMarkHandler.CONF_MOVE_FILE,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to move files (or directories) from file events to a different directory " +
								"so that the event source does not find them again. " +
								"Note that the file does not exist any more afterwards. " +
								"Therefore you will usually have to store the complete file " +
								"within the activity/process instance; a URI is not sufficient.\n" +
								"The MarkInstanceStartEventHandler is an exception since this " +
								"creates a file reference after moving."
				),
				@Property(
						name = FileMarkHandler.CONF_TARGET_FOLDER,
						defaultNull = true,
						description = "The name of the target folder in case the files (or directories) " +
								"of file events should be moved. " +
								"This only applies if the files from file events should be moved."
				),
				@Property(
						name = FileMarkHandler.CONF_REPLACE_EXISTING,
						type = Property.Type.BOOLEAN,
						defaultValue = "false",
						description = "Whether to replace an existing target file or a " +
								"file in the target folder. This applies to renaming and moving. " +
								"Do not use this in case you only provide a reference (URI) to the " +
								"activity/process instance. Otherwise the file content you expect " +
								"may be overwritten by a different file having the same file name."
				),
				@Property(
						name = FileMarkHandler.CONF_MARK_LOCK_FILE,
						defaultValue = "false",
						description = "Whether the lock file should be marked instead of the data file."
				)
		}
)
public class FileMarkHandler extends AbstractEventHandler {

	// Configuration key for the critical flag; its value goes straight to the superclass
	// constructor, and the exceptions raised below take their critical flag from isCritical().
	protected static final String CONF_IS_CRITICAL = "IsCritical";

	/** True iff this handler should also handle files of which the corresponding file event has been consumed. */
	public static final String CONF_HANDLE_CONSUMED = "HandleConsumed";

	// When false, handleEvent skips events that were already consumed and returns their flag
	// unchanged.
	protected final boolean HANDLE_CONSUMED;

	/** True iff files from file events should be deleted. */
	public static final String CONF_DELETE_FILE = "DeleteFile";

	// Selects the delete branch in markFile; after a successful delete no destination exists, so
	// the returned Triple carries null for it.
	protected final boolean DELETE_FILE;

	// Configuration key selecting the rename mechanism, which keeps the file in its parent
	// directory under the resolved TargetName.
	public static final String CONF_RENAME_FILE = "RenameFile";

	/** A pattern of the name the file should be renamed to or the name of the lock file. */
	public static final String CONF_TARGET_NAME = "TargetName";

	// Selects the rename branch; verifyConfiguration makes TARGET_NAME mandatory for it.
	protected final boolean RENAME_FILE;

	// Raw TargetName value, possibly containing '*' placeholders, and null when unset; rename and
	// lock-file creation need it, and move uses it optionally to change the name inside the target
	// folder.
	protected final String TARGET_NAME;

	// Configuration key selecting the lock-file mechanism.
	public static final String CONF_ADD_FILE = "AddFile";

	// Selects lock-file creation: an empty file named after TARGET_NAME is created beside the
	// marked file, which itself is left in place.
	protected final boolean ADD_FILE;

	/** True iff files from file events should be moved to the target folder. */
	public static final String CONF_MOVE_FILE = "MoveFile";

	// Configuration key for the destination directory used by MoveFile.
	public static final String CONF_TARGET_FOLDER = "TargetFolder";

	// Selects the move branch; requires TARGET_FOLDER, and the file keeps its name unless
	// TARGET_NAME is also set.
	protected final boolean MOVE_FILE;

	/** The folder where to move the file to; required when moving files. */
	protected final String TARGET_FOLDER;

	// Configuration key controlling whether move may overwrite an existing destination.
	public static final String CONF_REPLACE_EXISTING = "ReplaceExisting";

	/** True iff the target file should be replaced if it already exists. */
	protected final boolean REPLACE_EXISTING;

	public static final String CONF_MARK_LOCK_FILE = "MarkLockFile";

	// When true and the event is a LockFileEvent, markFile works on the event's lock path instead
	// of its data path and reports this in the Triple's third value; for other events the flag has
	// no effect.
	protected final boolean MARK_LOCK_FILE;

	/**
	 * Creates a new FileMarkHandler.
	 * @param conf The configuration of the event manager.
	 * @param eventManager The event manager that uses this event handler.
	 * @throws ConfigurationException Iff there is a problem with the configuration.
	 */
	public FileMarkHandler(Configuration conf, EventManager eventManager, Registry registry) throws ConfigurationException {
		// Java requires the super call first, so the critical flag is read before any other
		// setting.
		super(registry, true, true, conf.getBoolean(CONF_IS_CRITICAL));
		this.HANDLE_CONSUMED = conf.getBoolean(CONF_HANDLE_CONSUMED);
		this.DELETE_FILE = conf.getBoolean(CONF_DELETE_FILE);
		this.RENAME_FILE = conf.getBoolean(CONF_RENAME_FILE);
		this.ADD_FILE = conf.getBoolean(CONF_ADD_FILE);
		this.MOVE_FILE = conf.getBoolean(CONF_MOVE_FILE);
		// Both string settings may be null here; verifyConfiguration decides whether a null is
		// acceptable for the chosen mechanism.
		this.TARGET_FOLDER = conf.getString(CONF_TARGET_FOLDER);
		this.TARGET_NAME = conf.getString(CONF_TARGET_NAME);
		this.REPLACE_EXISTING = conf.getBoolean(CONF_REPLACE_EXISTING);
		this.MARK_LOCK_FILE = conf.getBoolean(CONF_MARK_LOCK_FILE);

		// Runs last, after every field is assigned, because the checks read all flags and strings;
		// a bad combination makes construction fail with PropertyNotSetException.
		verifyConfiguration();
	}

	// Checks the settings in a fixed order and reports only the first problem: no mechanism
	// selected, more than one selected, then a missing TargetName for rename or lock file, then a
	// missing TargetFolder for move. Nothing is thrown when msg stays null.
	private void verifyConfiguration() throws ConfigurationException {

		String msg = null;

		if (!DELETE_FILE && !RENAME_FILE && !ADD_FILE && !MOVE_FILE) {

			msg = "One of the marking mechanisms should be set for %s. " +
					"Set %s, %s, %s or %s to true!";
			msg = String.format(msg, getID(), CONF_DELETE_FILE, CONF_RENAME_FILE, CONF_ADD_FILE, CONF_MOVE_FILE);
		}
		else if ((DELETE_FILE && (RENAME_FILE || ADD_FILE || MOVE_FILE)) ||
				(RENAME_FILE && (ADD_FILE || MOVE_FILE)) ||
				(ADD_FILE && MOVE_FILE)) {

			// The condition above covers every pair of the four flags, so it fires whenever two or
			// more are set; with DeleteFile and MoveFile both true the list below prints as
			// [DeleteFile, MoveFile] at the end of the message.
			msg = "Only one of the marking mechanisms should be set for %s! " +
					"Currently the following mechanisms are set: %s";

			Collection<String> marked = new ArrayList<String>();

			if (DELETE_FILE)  marked.add(CONF_DELETE_FILE);
			if (RENAME_FILE) marked.add(CONF_RENAME_FILE);
			if (ADD_FILE) marked.add(CONF_ADD_FILE);
			if (MOVE_FILE) marked.add(CONF_MOVE_FILE);

			msg = String.format(msg, getID(), marked);
		}
		else if (RENAME_FILE && !ConfigurationTools.stringValid(TARGET_NAME)) {

			// MoveFile does not appear in the TargetName checks, so TargetName stays optional for
			// moving.
			msg = "The %s needs to be set for %s and the marking mechansim %s!";
			msg = String.format(msg, CONF_TARGET_NAME, getID(), CONF_RENAME_FILE);
		}
		else if (ADD_FILE && !ConfigurationTools.stringValid(TARGET_NAME)) {

			msg = "The %s needs to be set for %s and the marking mechansim %s!";
			msg = String.format(msg, CONF_TARGET_NAME, getID(), CONF_ADD_FILE);
		}
		else if (MOVE_FILE && !ConfigurationTools.stringValid(TARGET_FOLDER)) {

			msg = "The %s needs to be set for %s and the marking mechansim %s!";
			msg = String.format(msg, CONF_TARGET_FOLDER, getID(), CONF_MOVE_FILE);
		}

		if (msg != null)
			throw new PropertyNotSetException(msg);
	}

	@Override
	public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {

		// Starts from the incoming flag so that skipped events keep their consumed state.
		boolean ret = consumed;

		// Non-file events, already consumed events when HANDLE_CONSUMED is false, and calls on an
		// interrupted thread fall through untouched; only the consumed flag of the Triple is used
		// here, while the destination and lock flag are dropped.
		if ((eve instanceof FileEvent) && (HANDLE_CONSUMED || !consumed) && !Thread.currentThread().isInterrupted())
			ret = markFile((FileEvent) eve, ret).getFirst();

		return ret;
	}

	/**
	 * Marks the file from the given file event in order to not be detected by event
	 * sources anymore (depending on configuration).
	 * @param eve The event the file is referred to.
	 * @param consumed The current consumed flag of the event.
	 * @return The consumed flag for this event, the resulting file (or null) and whether
	 * the lock file was marked.
	 * @throws EventHandlingException In case the file could not be marked due to problems when
	 * accessing the file or if the supposed resulting file already exists.
	 */
	protected Triple<Boolean, File, Boolean> markFile(FileEvent eve, boolean consumed)
			throws EventHandlingException {

		// Because verifyConfiguration guarantees exactly one mechanism and each successful branch
		// sets this to true, a normal return always reports the event as consumed; failures throw
		// instead.
		boolean ret = consumed;

		boolean lockFile = false;

		// Stays null for deletion; otherwise it holds the created lock file or the new location of
		// the moved or renamed file.
		File dest = null;
		File file;
		// A LockFileEvent is handled as a FileEvent here; its lock path is chosen only when
		// MARK_LOCK_FILE is on.
		if (MARK_LOCK_FILE && eve instanceof LockFileEvent) {
			file = ((LockFileEvent) eve).getLockPath().toFile();
			lockFile = true;
		}
		else {
			file = eve.getPath().toFile();
		}

		if (logger.isLoggable(Level.FINER)) {
			String msg = "Mark file '%s' for event '%s/%s/%s/%s'.";
			msg = String.format(msg, file.getName(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
			logger.finer(msg);
		}

		try {
			String targetName = null;
			// Every '*' is replaced with the current file's name, e.g. "*.done" for "order.xml"
			// becomes "order.xml.done" and "*_*" becomes "order.xml_order.xml"; without a '*' the
			// name is used literally, so all files map to the same target name.
			if (TARGET_NAME != null) {
				if (TARGET_NAME.contains("*"))
					targetName = TARGET_NAME.replace("*", file.getName());
				else
					targetName = TARGET_NAME;
			}

			if (DELETE_FILE) {

				// File.delete returns false rather than throwing, e.g. for a missing file or a
				// non-empty directory, so the result must be checked before reporting success.
				if (!file.delete()) {

					String msg = "The file '%s' for event '%s/%s/%s/%s' could not be deleted! " +
							"Since the event is not handled correctly, the file event will reoccur!";
					msg = String.format(msg, file.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());

					throw new EventHandlingException(msg, isCritical());
				}
				else {
					if (logger.isLoggable(Level.FINER)) {
						String msg = "The file '%s' for event '%s/%s/%s/%s' is successfully deleted.";
						msg = String.format(msg, file.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
						logger.finer(msg);
					}

					ret = true;
				}
			}
			else if (ADD_FILE) {
				// The lock file goes into the same directory as the marked file; with the pattern
				// "*.lock" and the file "a.csv" it is "a.csv.lock".
				dest = new File(file.getParent(), targetName);
				// createNewFile creates the file only if it does not exist yet, so an existing
				// lock file counts as a failure; the exists check below only adds a clearer
				// warning before the exception.
				if (!dest.createNewFile()) {

					String msg = "The lock file '%s' for event '%s/%s/%s/%s' could not be created! " +
							"Since the event is not handled correctly, the file event will reoccur!";
					msg = String.format(msg, dest.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());

					if (dest.exists())
						logger.warning(String.format(
								"The lock file '%s' could not be created since it already exists!",
								dest.getAbsolutePath()));

					throw new EventHandlingException(msg, isCritical());
				}
				else {
					if (logger.isLoggable(Level.FINER)) {
						String msg = "The lock file '%s' for event '%s/%s/%s/%s' is successfully created.";
						msg = String.format(msg, dest.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
						logger.finer(msg);
					}

					ret = true;
				}
			}
			else if (RENAME_FILE) {

				// Renaming stays in the parent directory; with a literal TargetName every event's
				// file gets the same name, so REPLACE_EXISTING decides whether a second event
				// fails or overwrites.
				dest = new File(file.getParent(), targetName);
				move(eve, file, dest);

				ret = true;
			}
			else if (MOVE_FILE) {

				// When TargetName is set the file is renamed while moving, e.g. "*.bak" moves
				// "a.txt" to TARGET_FOLDER/a.txt.bak.
				if (targetName != null)
					dest = new File(TARGET_FOLDER, targetName);
				else
					dest = new File(TARGET_FOLDER, file.getName());

				move(eve, file, dest);

				ret = true;
			}
		}
		catch (IOException ioe) {

			// IOExceptions from createNewFile or move are wrapped here with the original exception
			// as cause; the service part of the message lists the event's event managers.
			String msg = "Cannot mark file of event '%s/%s/%s/%s' (service: '%s') " +
					"due to problems when accessing the file.";
			msg = String.format(msg, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));

			throw new EventHandlingException(msg, ioe, isCritical());
		}

		if (logger.isLoggable(Level.FINE)) {
			String msg = "Marked file '%s' for event '%s/%s/%s/%s'.";
			msg = String.format(msg, file.getName(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
			logger.fine(msg);
		}

		// The destination and lock flag let callers of markFile find the file after it has been
		// renamed, moved or given a lock file.
		return new Triple<Boolean, File, Boolean>(ret, dest, lockFile);
	}

	// Moves src to dest, preferring an atomic rename; when that throws, for example across file
	// systems where ATOMIC_MOVE is not supported, it copies and then deletes the source.
	private void move(Event eve, File src, File dest) throws IOException {
		try {
			// With ATOMIC_MOVE the standard library leaves it to the file system whether an
			// existing target is replaced, so REPLACE_EXISTING here is a request rather than a
			// guarantee.
			if (REPLACE_EXISTING) {
				Files.move(
						src.toPath(),
						dest.toPath(),
						StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING
						);
			}
			else {
				// Without replacement an existing destination, including a dangling symbolic link,
				// is rejected up front; this FileAlreadyExistsException also triggers the copy
				// fallback below, which fails for the same reason, so the caller gets this
				// exception.
				if (Files.exists(dest.toPath(), LinkOption.NOFOLLOW_LINKS))
					throw new FileAlreadyExistsException(dest.getAbsolutePath());
				Files.move(
						src.toPath(),
						dest.toPath(),
						StandardCopyOption.ATOMIC_MOVE
						);
			}

			if (logger.isLoggable(Level.FINER)) {
				String msg = "The file '%s' for event '%s/%s/%s/%s' has been successfully moved.";
				msg = String.format(msg, src.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
				logger.finer(msg);
			}
		}
		catch (IOException ioe) {
			// Copy fallback; COPY_ATTRIBUTES keeps timestamps and similar attributes on the copy.
			try {
				if (REPLACE_EXISTING) {
					Files.copy(
							src.toPath(),
							dest.toPath(),
							StandardCopyOption.COPY_ATTRIBUTES,
							StandardCopyOption.REPLACE_EXISTING
							);
				}
				else {
					// Without REPLACE_EXISTING the copy throws if dest already exists.
					Files.copy(
							src.toPath(),
							dest.toPath(),
							StandardCopyOption.COPY_ATTRIBUTES
							);
				}

				// At this point the copy already exists at the destination. A failed delete logs
				// a warning, removes the copy again and fails, so the event is not reported as
				// consumed while the source file stays in place.
				if (!src.delete()) {
					String msg = "The file '%s' for event '%s/%s/%s/%s' could not be moved! " +
							"Since the event is not handled correctly, the file event will reoccur!";
					msg = String.format(msg, src.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
					if (logger.isLoggable(Level.WARNING)) {
						logger.warning(msg);
					}
					dest.delete();
					throw new IOException(msg);
				}
				else {
					if (logger.isLoggable(Level.FINER)) {
						String msg = "The file '%s' for event '%s/%s/%s/%s' has been successfully moved.";
						msg = String.format(msg, src.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
						logger.finer(msg);
					}
				}
			}
			catch (IOException ioe2) {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "Could neither move nor copy the file '%s' for event '%s/%s/%s/%s' to '%s'. The exception from moving will be rethrown.";
					msg = String.format(msg, src.getAbsolutePath(), eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), dest.getAbsolutePath());
					logger.log(Level.INFO, msg, ioe2);
				}

				// throw the exception from moving
				throw ioe;
			}
		}
	}

}

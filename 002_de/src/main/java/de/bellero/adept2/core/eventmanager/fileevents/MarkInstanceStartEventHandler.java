package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.events.LockFileEvent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Triple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Event handler that marks the file of a file event and starts an instance of the latest template
 * of the configured process type, passing the file data as input parameters.
 */
@ConfigurationDescription(
		properties = { @Property(
				name = MarkInstanceStartEventHandler.CONF_PROCESS_TYPE, isRequired = true,
				description = "The process type of which to start the \"latest\" template as soon as the "
				+ "event occurs.") }
)
public class MarkInstanceStartEventHandler extends FileMarkHandler {

	
	// --------------------------------
	/** Template parameter constants */

	/** The input parameter for the filename. */
	public static final String PARAM_FILENAME = "Filename";

	/** The input parameter for the modified date. */
	public static final String PARAM_MODIFIED_DATE = "ModifiedDate";

	/** The input parameter for the file as URI or user-defined type. */
	public static final String PARAM_FILE = "File";
	
	/** The input parameter for the lock file as URI or user-defined type. */
	public static final String PARAM_LOCK_FILE = "LockFile";
	
	// ---------------------------------
	/** Configuration parameter constants */
	
	/** Configuration string for process type */
	protected static final String CONF_PROCESS_TYPE = "ProcessType";
	
	protected final String processType;

	protected TemplateReference template;

	protected final DefaultEventManager eventManager;

	public MarkInstanceStartEventHandler(Configuration conf, DefaultEventManager eventManager, Registry registry) throws ConfigurationException {
		super(conf, eventManager, registry);
		ArgChecks.notNull(eventManager, "eventManager");

		// Processes configuration information
		processType = conf.getString(CONF_PROCESS_TYPE);

		// Initialize instance variables
		this.eventManager = eventManager;

		// Obtain template for the given process type
		
		try {
			// A template that exists but fails the parameter checks is reported as a configuration
			// error. This prevents the handler from being created with a template it cannot fill.
			template = getAndCheckTemplate(eventManager.createSession());
		} catch (TemplateLoadingException tle) {
			String msg = "%s Please adapt the template or the configuration appropriately.";
			msg = String.format(msg, tle.getMessage());
			throw new ConfigurationException(msg);

		}

		// Abort if no template could be retrieved
		if (template == null) {
			String msg = "Cannot retrieve a template for process type '%s'. Please check the templates "
					+ "in the process manager.";
			msg = String.format(msg, processType);
			throw new ConfigurationException(msg);
		}
	}

	@Override
	public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException {
		boolean ret = consumed;

		// Filter event
		if (!(eve instanceof FileEvent)) {
			return ret;
		}
		
		// Ignore events that have already been consumed
		if (consumed) {
			return ret;
		}
		
		// Do not process the event if the current thread is interrupted
		if (Thread.currentThread().isInterrupted()) {
			return ret;
		}
		File fileToUse = null;
		File lockFileToUse = null;
		
		// May we mark the file?
		if(!DELETE_FILE){
			// mark the file/lockfile first
			Triple<Boolean,File,Boolean> mark = markFile((FileEvent) eve, ret);
			ret=mark.getFirst();
			// Exactly one of fileToUse and lockFileToUse is set from the mark result. The other
			// one stays null and is filled from the event later.
			if(!mark.getThird()){
				fileToUse=mark.getSecond();
			} else {
				// The third element of the mark result says whether the returned file is the lock
				// file. In that case the data file is taken from the event further down.
				lockFileToUse=mark.getSecond();
			}
		}
		
		
		try {
			// Start an instance of the found template with data obtained from the file event
			FileEvent event = (FileEvent) eve;
			// A new session is created for each event. It is used both for a possible template
			// reload and for starting the instance.
			SessionToken session = eventManager.createSession();

			// The template may have been reset due to a previous failure, try to retrieve it again.
			// If still null, reject the event.
			if (template == null) {
				try {
					template = getAndCheckTemplate(session);
				} catch (TemplateLoadingException tle) {
					String msg = "Cannot start an instance for event '%s/%s/%s/%s' (service: '%s'): %s";
					msg = String.format(msg, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
										Arrays.toString(eve.getEventManager()), tle.getMessage());
					throw new EventHandlingException(msg, this.isCritical());
				}
				if (template == null) {
					String msg = "No template for the process type '%s' to be instantiated for event "
							+ "'%s/%s/%s/%s' (service: '%s') found.";
					msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
										eve.getID(), Arrays.toString(eve.getEventManager()));
					throw new EventHandlingException(msg, this.isCritical());
				}
			}
			UUID templateID = template.getID();

			if (logger.isLoggable(Level.FINER)) {
				String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID());
				logger.finer(msg);
			}

			// Set up instance
			try {
				InstanceDataContainer dataContainer = eventManager.createInstanceDataContainer(session, templateID);
				
				// Use the files of the event if marking did not provide them
				if(null==fileToUse){
					fileToUse = event.getPath().toFile();
				}
				// A lock file is only resolved for lock file events. For any other event it stays
				// null, and the LockFile parameter is then skipped.
				if(null==lockFileToUse && event instanceof LockFileEvent){
					lockFileToUse = ((LockFileEvent)event).getLockPath().toFile();
				}
				
				// The template's own input parameters drive which container values are set. They
				// must be the same ones that getAndCheckTemplate validated.
				processFileEvent(event, template.getInputParameters(), dataContainer, fileToUse,lockFileToUse);

				// Start instance
				UUID instanceID = eventManager.createAndStartInstance(session, templateID, dataContainer);
				if (logger.isLoggable(Level.FINE)) {
					String msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
					msg = String.format(msg, instanceID, templateID, eve.getEventType(), eve.getSourceType(),
										eve.getSourceID(), eve.getID());
					logger.fine(msg);
				}
				
				// If the file is to be deleted, mark it only after the instance has been started
				if(DELETE_FILE) {
					Triple<Boolean,File,Boolean> mark = markFile((FileEvent) eve, ret);
					ret=mark.getFirst();
				}

			} catch (InvalidDataTypeException idte) {
				// Clearing the cached template makes the next event look up the latest template
				// for the process type again. The same reset is done in each of the catch blocks
				// below.
				template = null;
				String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
						+ "due to an input parameter having the wrong data type. For the next event a new "
						+ "template of the process type will will be retrieved.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, idte, this.isCritical());
			} catch (NoSuchParameterException nspe) {
				template = null;
				String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
						+ "due to an input parameter not being present in the instance data container. "
						+ "For the next event a new template of the process type will be retrieved.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, nspe, this.isCritical());
			} catch (IllegalArgumentException iae) {
				template = null;
				String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
						+ "since the template does not exist any more. "
						+ "For the next event a new template of the process type will be retrieved.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, iae, this.isCritical());
			} catch (InvalidTemplateStateException itse) {
				template = null;
				String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
						+ "since the template is in the wrong state. "
						+ "For the next event a new template of the process type will be retrieved.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, itse, this.isCritical());
			} catch (InvalidDataContainerException idce) {
				template = null;
				String msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s') "
						+ "due to problems with the instance data container. "
						+ "For the next event a new template of the process type will be retrieved.";
				msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
									eve.getID(), Arrays.toString(eve.getEventManager()));
				throw new EventHandlingException(msg, idce, this.isCritical());
			}
		} catch (RuntimeException re) {
			String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
			msg = String.format(msg, (this.isCritical() ? "Aborting" : "Continuing"), eve.getEventType(),
								eve.getSourceType(), eve.getSourceID(), eve.getID(),
								Arrays.toString(eve.getEventManager()));
			throw new EventHandlingException(msg, re, this.isCritical());
		}
		return ret;
	}

	/**
	 * Retrieves the latest template fitting for the process type and checks the input parameters
	 * of this template.
	 * <p>
	 * Input parameters having the same name as defined in the constants are filled in here and need
	 * to have the appropriate type, all other input parameters are ignored - though they have
	 * to be optional.
	 *
	 * @param session The session to work in.
	 * @return the template found for this process type or null if there is none
	 * @throws TemplateLoadingException in case the template has an input parameter with the wrong data type
	 *   or an unknown mandatory input parameter
	 */
	protected TemplateReference getAndCheckTemplate(SessionToken session) throws TemplateLoadingException {
		// Only a non-null template is checked. A null result is returned as is and left to the
		// caller to reject.
		TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);

		if (null != ret) {
			// Check input parameters according to their name
			for (Parameter parameter : ret.getInputParameters()) {
				String name = parameter.getName();
				ProcessConstants.AdeptDataType type = parameter.getDataType();

				// Filename
				if (name.equals(PARAM_FILENAME)) {
					if (type != ProcessConstants.AdeptDataType.STRING) {
						String msg = "Cannot use the template '%s' for process type '%s' since its input parameter "
								+ "'%s' for the file name has to be of type %s.";
						msg = String.format(msg, ret.getID(), processType, name, ProcessConstants.AdeptDataType.STRING);
						throw new TemplateLoadingException(msg);
					}

				// ModifiedDate
				} else if (name.equals(PARAM_MODIFIED_DATE)) {
					if (type != ProcessConstants.AdeptDataType.DATE) {
						String msg = "Cannot use the template '%s' for process type '%s' since its input parameter "
								+ "'%s' for the modification date has to be of type %s.";
						msg = String.format(msg, ret.getID(), processType, name, ProcessConstants.AdeptDataType.DATE);
						throw new TemplateLoadingException(msg);
					}

				// File
				} else if (name.equals(PARAM_FILE)) {
					// The file may be passed either as a URI or as a user-defined type.
					// processFileEvent chooses how to fill it based on this same type.
					if (type != ProcessConstants.AdeptDataType.USERDEFINED
							&& type != ProcessConstants.AdeptDataType.URI) {
						String msg = "Cannot use the template '%s' for process type '%s' since its input parameter "
								+ "'%s' for the file has to be of type %s or %s.";
						msg = String.format(msg, ret.getID(), processType, name, ProcessConstants.AdeptDataType.URI, ProcessConstants.AdeptDataType.USERDEFINED);
						throw new TemplateLoadingException(msg);
					}
					// LockFile
				} else if (name.equals(PARAM_LOCK_FILE)) {
					if (type != ProcessConstants.AdeptDataType.USERDEFINED
							&& type != ProcessConstants.AdeptDataType.URI) {
						String msg = "Cannot use the template '%s' for process type '%s' since its input parameter "
								+ "'%s' for the lock file has to be of type %s or %s.";
						msg = String.format(msg, ret.getID(), processType, name, ProcessConstants.AdeptDataType.URI, ProcessConstants.AdeptDataType.USERDEFINED);
						throw new TemplateLoadingException(msg);
					}

				// Further defined parameter not known.
				} else {
					if (parameter.isOptional()) {
						if (logger.isLoggable(Level.INFO)) {
							String msg = "Found parameter with unknown name '%s'. Ignoring, since the parameter is optional.";
							logger.info(String.format(msg, name));
						}
					} else {
						String msg = "Cannot use template '%s' for process type '%s' since it has the mandatory input"
								+ " parameter '%s' which is unknown by this event manager.";
						msg = String.format(msg, ret.getID(), processType, name);
						throw new TemplateLoadingException(msg);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * This method scans all defined parameters in the filled template and assigns them according to
	 * the available information in the file event.
	 *
	 * @param event The file event to process
	 * @param inParams The input parameter of the filled template
	 * @param dataContainer The data container  to be filled
	 * @param file The file that is passed onto the created process instance(s)
	 * @param lockFile The lock file for the file that is passed onto the created process instance(s)
	 * @throws InvalidDataTypeException If a parameter has an invalid data type.
	 * @throws NoSuchParameterException If a parameter could not be found in the container.
	 * @throws EventHandlingException If a file could not be opened as stream.
	 */
	protected void processFileEvent(FileEvent event, Collection<? extends Parameter> inParams, InstanceDataContainer dataContainer, File file,File lockFile)
			throws InvalidDataTypeException, NoSuchParameterException, EventHandlingException {
		if (logger.isLoggable(Level.FINER)) {
			String msg = "Processing file event '%s/%s/%s/%s' (retrieving and setting parameter).";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
			logger.finer(msg);
		}

		// Every input parameter of the template is visited. Values are set only for the four known
		// names, and all other parameters are left empty.
		for (Parameter param : inParams) {
			String parameterName = param.getName();

			// Filename
			if (parameterName.equals(PARAM_FILENAME)) {
				// Only the bare name is stored, without the directory. For "/in/a.csv" the value
				// is "a.csv".
				dataContainer.setString(parameterName, file.getName());

			// Modification date
			} else if (parameterName.equals(PARAM_MODIFIED_DATE)) {
				// File.lastModified returns 0 when the file does not exist or cannot be read. In
				// that case the date becomes the epoch.
				dataContainer.setDate(parameterName, new Date(file.lastModified()));

			// File
			} else if (parameterName.equals(PARAM_FILE)) {

				if(param.getDataType()==ProcessConstants.AdeptDataType.USERDEFINED) {
					UDTValue udtValue;

					// try to check fileUDT type -- is typical for files
					if("File".equals(param.getUDTName())||"FileUDT".equals(param.getUDTName())){
						udtValue = new FileUDT(file).getAsXML();
					} else {
						// otherwise read a stream and create a corresponding ADEPT udt value
						udtValue = new ADEPT2UDTValue(param.getUDTName(), getAsStream(file));
					}

					dataContainer.setUDT(parameterName, udtValue);
				} else {
					dataContainer.setURI(parameterName, file.toURI());
				}

				// file is using a lock file
			} else if (parameterName.equals(PARAM_LOCK_FILE)
					&&event instanceof LockFileEvent&&lockFile!=null) {

				if (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
					UDTValue udtValue;

					// try to check fileUDT type -- is typical for files
					if ("File".equals(param.getUDTName()) || "FileUDT".equals(param.getUDTName())) {
						udtValue = new FileUDT(lockFile).getAsXML();
					} else {
						// otherwise read a stream and create a corresponding ADEPT udt value
						udtValue = new ADEPT2UDTValue(param.getUDTName(), getAsStream(lockFile));
					}

					dataContainer.setUDT(parameterName, udtValue);
				} else {
					dataContainer.setURI(parameterName, lockFile.toURI());
				}

				} else {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "Parameter '%s' not specified, ignoring.";
					logger.info(String.format(msg, parameterName));
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			String msg = "Processed file event '%s/%s/%s/%s' (retrieving and setting parameter).";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
			logger.fine(msg);
		}
	}

	/**
	 * Exception class used when loading a template has failed.
	 */
	private static class  TemplateLoadingException extends Exception {
		public TemplateLoadingException(String msg) {
			super(msg);
		}
	}

	/**
	 * Returns the file as input stream
	 * @param f The file to open.
	 * @return An input stream reading the file.
	 * @throws EventHandlingException If the file could not be opened as stream.
	 */
	private InputStream getAsStream(File f) throws EventHandlingException{
		try {
			// The file is opened through its file URL rather than as a FileInputStream. Both kinds
			// of failure are turned into EventHandlingException with the handler's criticality.
			return f.toURI().toURL().openStream();
		} catch(MalformedURLException mue){
			String msg = "The file '%s' could not be opened as stream due to a malformed URL.";
			msg = String.format(msg, f.getAbsolutePath());
			throw new EventHandlingException(msg, mue, this.isCritical());
		} catch(IOException ioe){
			String msg = "The file '%s' could not be opened as stream.";
			msg = String.format(msg, f.getAbsolutePath());
			throw new EventHandlingException(msg, ioe, this.isCritical());
		}
	}
}

package de.bellero.adept2.core.eventmanager.fileevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.eventmanager.ActivityEventManager;
import de.bellero.adept2.core.eventmanager.common.AbstractActivityEventHandler;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.FileEvent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Event handler for {@link FileEvent}s. The event handler fills (writes to) each output parameter with a matching
 * standard name with the corresponding element of the file event. The current set of standard names (which is also
 * documented in the configuration description of this class) is outlined in the following table:
 *
 * <table border="1" cellpadding="5" cellspacing=0>
 * <tr>
 *   <td><em>File Event Element</em></td>
 *   <td><em>Output Parameter Name</em></td>
 *   <td><em>Comments</em></td>
 * </tr>
 * <tr>
 * 	 <td>{@linkplain FileEvent#getFileAttributes() File Attributes} last modification time</td>
 * 	 <td>{@value #PARAM_MODIFIED_DATE}</td>
 * 	 <td>Written as date.</td>
 * </tr>
 * <tr>
 * 	 <td>{@linkplain FileEvent#getPath() Path} to file</td>
 * 	 <td>{@value #PARAM_FILE}</td>
 * 	 <td>Supports URI and user-defined data types.
 * 	 With the UDT name "File" or "FileUDT" the UDT will be instantiated as {@link FileUDT} of the file, any other
 * 	 UDT name gets the file content.</td>
 * </tr>
 * <tr>
 * 	 <td>Last {@linkplain FileEvent#getPath() Path} element (usually the file name)</td>
 * 	 <td>{@value #PARAM_FILENAME}</td>
 * 	 <td>Written as string.</td>
 * </tr>
 * </table>
 *
 * While all parameters are optional, the writing of each occurring parameter is obligatory and supported data types
 * have to match.
 *
 * Additionally, the configuration (see
 * {@linkplain #FileEventActivityHandler(Configuration, ActivityEventManager, Registry)}) needs to contain a property
 * named {@value #CONF_IS_CRITICAL} containing a boolean value whether this event handler is critical.
 *
 * If unsure, set {@value #CONF_IS_CRITICAL} to <code>true</code>.
 *
 */
@ConfigurationDescription(
	properties = {
		@Property(name = FileEventActivityHandler.CONF_IS_CRITICAL, type = Property.Type.BOOLEAN, defaultValue = "true",
			description = "Whether the event handler is critical and problems handling the event should abort all " +
					"handling of the current event."),
		@Property(name = "<ParameterName>", documentationOnly = true, restrictions = "oneof: " +
				FileEventActivityHandler.PARAM_FILENAME + ", " + FileEventActivityHandler.PARAM_MODIFIED_DATE + ", " +
				FileEventActivityHandler.PARAM_FILE,
				description = "This is the name of an output parameter. Depending on the name, the corresponding value " +
						"will be stored in the output parameter, i. e. file name, modification date or file content " +
						"(or reference (URI)).")
	})
public class FileEventActivityHandler extends AbstractActivityEventHandler
{
	// Configuration key read once in the constructor; conf.getBoolean without a default throws if
	// the key is absent, so the annotation default is not applied here.
	protected static final String CONF_IS_CRITICAL = "IsCritical";
	
	/**
	 * Identification code used in {@linkplain ApplicationFailedException}: {@value #HANDLER_FILE_IO_EXCEPTION_STATE} (descriptive) and
	 * {@value #HANDLER_FILE_IO_EXCEPTION_CODE} (integer code).
	 */
	public static final String HANDLER_FILE_IO_EXCEPTION_STATE = "BelleRo:ActivityEventHandler:FileEvent:IOException";
	/** {@linkplain #HANDLER_FILE_IO_EXCEPTION_STATE See there}. */
	public static final long HANDLER_FILE_IO_EXCEPTION_CODE = 1_200_002L;
	
	/**
	 * Prefix used for activity-related parameters of the event handler: {@value #PARAM_AC_PREFIX}
	 */
	public static final String PARAM_AC_PREFIX = "FileEvent.";
	
	/** Name of datacontext parameter to which the filename should be written to.*/
	public static final String PARAM_FILENAME = "Filename";
	
	/** Name of datacontext parameter to which the file date should be written to.*/
	public static final String PARAM_MODIFIED_DATE = "ModifiedDate";
	
	/** Name of datacontext parameter to which the file content should be written to.*/
	public static final String PARAM_FILE = "File";
	
	/**
	 * Creates the event handler with the given configuration.
	 * 
	 * @param conf the configuration for the event handler
	 * @param eventManager the event manager used for invoke events
	 * @param registry the ADEPT registry
	 */
	public FileEventActivityHandler(Configuration conf, ActivityEventManager eventManager, Registry registry)
	{
		// The handler's critical flag comes straight from configuration; the two false arguments
		// are fixed for every file event handler.
		super(registry, false, false, conf.getBoolean(CONF_IS_CRITICAL), eventManager);
	}
	
	@Override
	protected boolean canHandle(Event event, boolean consumed)
	{
		// Only unconsumed file events are taken, and none once the handling thread has been
		// interrupted, so a terminating source does not start filling data contexts.
		return (event instanceof FileEvent) && !consumed && !Thread.currentThread().isInterrupted();
	}
	
	@Override
	protected boolean processEvent(Event event, ActivityInstance activity, DataContext dataContext)
	{
		if(logger.isLoggable(Level.FINEST))
		{
			String msg = "Filling data context for activity while handling file event '%s/%s/%s/%s'.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
			logger.finest(msg);
		}
		// The cast cannot fail since canHandle admits only FileEvent instances.
		FileEvent feve = (FileEvent) event;
		ActivityData ad = new ActivityData(activity, dataContext, logger);
		try
		{
			// Each output parameter is matched by exact, case-sensitive name; unknown names are
			// logged and skipped rather than rejected.
			for(Parameter param : ad.getOutputParams())
			{
				String paramName = param.getName();
				if(paramName.equals(PARAM_FILENAME))	// Filename
				{
					// getFileName returns null only for a path with zero elements, e.g. a root
					// such as "/", in which case the parameter is left unwritten.
					Path fileName = feve.getPath().getFileName();
					if(null != fileName)
						ad.writeOutputString(paramName, fileName.toString());
					else	// Path of file event has zero elements (relevant only if path = root path)
					{
						String msg = "Parameter ('%s') as file name specified but the path '%s' of the file event has "
								+ "zero elements. Ignoring.";
						logger.info(String.format(msg, paramName, feve.getPath()));
					}

				}
				else if(paramName.equals(PARAM_MODIFIED_DATE))	// Modification Date
				{
					// The modification time comes from the attributes read when the event was
					// created, not from the file now, so later changes to the file are not seen.
					long modTime = feve.getFileAttributes().lastModifiedTime().toMillis();
					ad.writeOutputDate(paramName, new Date(modTime));
				}
				else if(paramName.equals(PARAM_FILE))	// File
				{
					// User-defined types get either a FileUDT wrapper or the file content; every
					// other data type receives the file URI.
					if(param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
					{
						UDTValue udtValue;
						// Only the UDT names "File" and "FileUDT" produce a file reference; any
						// other UDT name reads the whole file content through its URL stream.
						if("File".equals(param.getUDTName()) || "FileUDT".equals(param.getUDTName()))
							udtValue = new FileUDT(feve.getPath().toFile()).getAsXML();
						else
							udtValue = new ADEPT2UDTValue(param.getUDTName(), feve.getPath().toUri().toURL().openStream());
						ad.writeOutputUDT(paramName, udtValue);
					}
					else
						ad.writeOutputURI(paramName, feve.getPath().toUri());
				}
				else	// Log parameter names that have no effect
				{
					if(logger.isLoggable(Level.INFO))
					{
						String msg = "Parameter '%s' not specified, ignoring.";
						logger.info(String.format(msg, paramName));
					}
				}
			}
			if(logger.isLoggable(Level.FINER))
			{
				String msg = "Filled data context for activity while handling file event '%s/%s/%s/%s'.";
				msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
				logger.finer(msg);
			}
			// Returning false after all parameters are written; an IOException from reading the
			// file instead aborts with ApplicationFailedException.
			return false;
		}
		catch(IOException ioe)
		{
			String msg = "An IOException occurred when handling the file event '%s/%s/%s/%s' (service: %s). We fail "
					+ "the corresponding activity.";
			msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID(),
					Arrays.toString(event.getEventManager()));
			// The IOException is kept as the cause so the failed activity carries the original
			// file error together with the fixed state and code.
			throw new ApplicationFailedException(msg, HANDLER_FILE_IO_EXCEPTION_STATE, HANDLER_FILE_IO_EXCEPTION_CODE, ioe);
		}
	}
}

package de.bellero.adept2.core.eventmanager.mailevents;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.eventmanager.common.AbstractEventHandler;
import de.bellero.adept2.core.eventmanager.common.DefaultEventManager;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.EventHandlingException;
import de.bellero.adept2.model.events.MailEvent;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.configuration2.Configuration;

/**
 * Starts an instance of the latest template of a certain process type for each incoming mail, using the
 * attributes of the mail as the values of the input parameters. You have to specify the process type of which
 * an instance is to be started.<br>
 * <br>
 * <b>Property:</b> {@code <ParameterName>} (documentation only)<br>
 * Use these names for the input parameters of the template which to start. This handler will then write the
 * corresponding input parameter. Each name corresponds to the related property of the mail.
 * <b>Restrictions:</b>
 * One of:
 * <ul>
 * <li><b>STRING</b>: {@code Subject}, {@code From}, {@code Body}</li>
 * <li><b>STRING</b> or <b>USERDEFINED</b> ({@code subtable} or a list of URIs): {@code To}, {@code CC}, {@code BCC}</li>
 * <li><b>DATE</b>: {@code Sent Date}</li>
 * <li><b>URI</b>: {@code Message}. Links to the mail written to a {@link File}.</li>
 * <li><b>USERDEFINED</b> {@code File} or {@code FileUDT}: {@code Message}. The mail as file UDT.</li>
 * <li><b>USERDEFINED</b> (any other UDT): {@code Message}. The UDT contains the raw content of the mail.</li>
 * <li><b>USERDEFINED</b> ({@code subtable} or a list of URIs): {@code Attachments}.</li>
 * </ul>
 * Respect the data type.
 *
 */
@ConfigurationDescription(
  properties = {
    @Property(
      name = "IsCritical",
      type = Property.Type.BOOLEAN,
      defaultValue = "true",
      description = "Whether the event handler is critical and problems handling the event should abort all handling of the current event."
    ),
    @Property(
      name = "FileStorePath",
      defaultNull = true,
      description = "File system path for storing mails, e.g. in case URI parameters are used for storing the message. If this is not set, temporary files will be created."
    ),
    @Property(
      name = InstanceStartEventHandler.CONF_PROCESS_TYPE,
      isRequired = true,
      description = "The process type of which to start the \"latest\" template as soon as the event occurs."
    ),
    @Property(
      name = "<ParameterName>",
      documentationOnly = true,
      restrictions = "oneof: Subject (STRING), From (STRING), To (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), CC (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), BCC (STRING or USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>)), Sent Date (DATE), Body (STRING), Message (URI or USERDEFINED), Attachments (USERDEFINED(subtable) or USERDEFINED(java.util.List<URI>))",
      description = "Use these names for the input parameters of the template which to start. This handler will then write the "
          + "corresponding input parameter. Each name corresponds to the related property of the mail. Respect the data type."
    )
  }
)
public class InstanceStartEventHandler
extends AbstractEventHandler
{
  /** The UDT name of a list of URIs. */
  protected static final String URI_LIST_TYPE = SystemDataConstants.getUdtNameListOfSimpleType(ProcessConstants.AdeptDataType.URI);

  /** The configuration key for the process type. */
  protected static final String CONF_PROCESS_TYPE = "ProcessType";

  /** The process type of the instances to be started. */
  protected final String processType;

  /** A template of the process type to start an instances of. */
  protected TemplateReference template;

  /** The default event manager. */
  final protected DefaultEventManager eventManager;

  /** The file storage path (or {@code null}). */
  protected final File fileStore;

  /**
   * @param conf
   *          The configuration.
   * @param eventManager
   *          The default event manager.
   * @param registry
   *          The service registry.
   * @throws ConfigurationException
   *           if the configuration is invalid or missing important properties.
   */
  public InstanceStartEventHandler(Configuration conf, DefaultEventManager eventManager, Registry registry) throws ConfigurationException
  {
    // IsCritical has no fallback here; the declared default of true is expected to come from the
    // configuration.
    super(registry, true, false, conf.getBoolean("IsCritical"));

    ArgChecks.notNull(eventManager, "eventManager");

    this.processType = conf.getString(CONF_PROCESS_TYPE);
    this.eventManager = eventManager;

    // FileStorePath is optional. Without it, fileStore stays null and the mail tools create
    // temporary files instead.
    if(conf.containsKey("FileStorePath"))
    {
      String fileStorePath = conf.getString("FileStorePath");
      fileStore = new File(fileStorePath);
      // An existing path must be a writable directory. A missing one is created together with any
      // parent directories, and failure to create it is a configuration error.
      if(fileStore.exists())
      {
        if(!fileStore.canWrite() || !fileStore.isDirectory())
        {
          String msg = "File store path can not be written or is not a directory '%s'.";
          msg = String.format(msg, fileStorePath);
          throw new ConfigurationException(msg);
        }
      }
      else if(!fileStore.mkdirs())
      {
        String msg = "Unable to create file store path directory '%s'.";
        msg = String.format(msg, fileStorePath);
        throw new ConfigurationException(msg);
      }
    }
    else
    {
      fileStore = null;
    }

    SessionToken session = eventManager.createSession();
    try
    {
      // The template is checked once at configuration time, so a missing or mismatching template
      // stops the handler from being created at all rather than failing on the first mail.
      this.template = getAndCheckTemplate(session);

      if(this.template == null)
      {
        String msg = "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
        msg = String.format(msg, processType);
        throw new ConfigurationException(msg);
      }
    }
    catch(InvalidDataTypeException idte)
    {
      String msg = "Cannot use the template '%s' for process type '%s'"
        + " since its input parameter have the wrong type for a mail event. Please adapt the template appropriately.";
      // The template field is still null here, since the assignment did not complete when the
      // check threw. The message therefore usually shows null as the template ID.
      msg = String.format(msg, (template != null ? template.getID() : null), processType);
      throw new ConfigurationException(msg, idte);
    }
    catch(NoSuchParameterException nspe)
    {
      String msg = "Cannot use the template '%s' for process type '%s'"
        + " since it has a mandatory input parameter that cannot be retrieved from a mail."
        + " Please adapt the template appropriately.";
      msg = String.format(msg, (template != null ? template.getID() : null), processType);
      throw new ConfigurationException(msg, nspe);
    }
  }

  /* (non-Javadoc)
   * @see de.bellero.adept2.model.events.EventHandler#handleEvent(de.bellero.adept2.model.events.Event, boolean)
   */
  @Override
  public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException
  {
    // pass on the consumed flag by default
    boolean ret = consumed;

    // A consumed event is passed through unchanged; the event is consumed once its instance has
    // been started.
    if(!(eve instanceof MailEvent) || consumed || Thread.currentThread().isInterrupted())
    {
      // do nothing if this is not a mail event or if it has already been consumed or the current thread is interrupted
      return ret;
    }

    // we have a mail event that has not been consumed
    try
    {
      MailEvent event = (MailEvent) eve;

      SessionToken session = eventManager.createSession();

      // get the latest template for the process type if not already retrieved
      if(template == null)
      {
        try
        {
          template = getAndCheckTemplate(session);
        }
        catch(InvalidDataTypeException idte)
        {
          String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s')"
            + " since not all required input parameters have the right data type.";
          msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, idte, isCritical());
        }
        catch(NoSuchParameterException nspe)
        {
          String msg = "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s')"
            + " due to an input parameter not being present in the instance data container.";
          msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, nspe, isCritical());
        }

        if(template == null)
        {
          String msg = "No template for the process type '%s' to be instantiated for event '%s/%s/%s/%s' (service: '%s') found.";
          msg = String.format(msg, processType, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
          throw new EventHandlingException(msg, isCritical());
        }
      }

      // The ID is copied into a local variable because the catch blocks below may set template to
      // null but still need the ID for their messages.
      final UUID templateID = template.getID();
      String msg = "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
      msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
      logger.finer(msg);

      // we have a template, try to create and start an instance
      try
      {
        // create the instance data container
        final InstanceDataContainer dataContainer = eventManager.createInstanceDataContainer(session, templateID);

        // process the mail event and write the values to the data container
        processMailEvent(event, template.getInputParameters(), dataContainer);

        // create and start an instance of the event's process type with the instance data container
        UUID instanceID = eventManager.createAndStartInstance(session, templateID, dataContainer);

        msg = "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
        msg = String.format(msg, instanceID, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID());
        logger.fine(msg);
        ret = true;
      }
      catch(InvalidDataTypeException idte)
      {
        // Clearing the cached template makes the next event fetch and check the latest template
        // again, since this one may have changed or been replaced. MessagingException and
        // IOException below do not clear it, because they come from the mail, not from the
        // template.
        template = null;
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " due to an input parameter having the wrong data type."
          + " For the next event a new template of the process type will will be retrieved.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, idte, isCritical());
      }
      catch(NoSuchParameterException nspe)
      {
        template = null;
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " due to an input parameter not being present in the instance data container."
          + " For the next event a new template of the process type will be retrieved.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, nspe, isCritical());
      }
      catch(MessagingException me)
      {
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " since retrieving the values of the input parameters from the message failed.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, me, isCritical());
      }
      catch(IOException ioe)
      {
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " since retrieving contents or attachments of the message failed.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, ioe, isCritical());
      }
      catch(IllegalArgumentException iae)
      {
        // retrieve a new template for the next event
        template = null;
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " since the template does not exist any more."
          + " For the next event a new template of the process type will be retrieved.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, iae, isCritical());
      }
      catch(InvalidTemplateStateException itse)
      {
        // another template may work, so retrieve a new one for the next event
        template = null;
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " since the template is in the wrong state."
          + " For the next event a new template of the process type will be retrieved.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, itse, isCritical());
      }
      catch(InvalidDataContainerException idce)
      {
        template = null;
        msg = "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' (service: '%s')"
          + " due to problems with the instance data container."
          + " For the next event a new template of the process type will be retrieved.";
        msg = String.format(msg, templateID, eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
        throw new EventHandlingException(msg, idce, isCritical());
      }
    }
    catch(RuntimeException re)
    {
      String msg = "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
      msg = String.format(msg, (isCritical() ? "Aborting" : "Continuing"), eve.getEventType(), eve.getSourceType(), eve.getSourceID(),
          eve.getID(), Arrays.toString(eve.getEventManager()));
      throw new EventHandlingException(msg, re, isCritical());
    }

    return ret;
  }

  /**
   * Retrieves the latest template of the set process type and checks some properties.
   *
   * @param session
   *          The event manager server session.
   * @return {@code null} only if there is no suitable template.
   * @throws InvalidDataTypeException
   *           in case that a parameter has the wrong data type.
   * @throws NoSuchParameterException
   *           in case that there exists a mandatory parameter with an unknown name.
   */
  protected TemplateReference getAndCheckTemplate(SessionToken session)
  throws InvalidDataTypeException, NoSuchParameterException
  {
    // This returns null when the process type has no template; callers turn that into a
    // configuration or handling error.
    TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);
    if(ret != null)
    {
      // check the parameters of the template on data type
      for(Parameter parameter: ret.getInputParameters())
      {
        String name = parameter.getName();
        ProcessConstants.AdeptDataType type = parameter.getDataType();

        // Names are matched exactly and case-sensitively, for example "Sent Date" with a space. A
        // parameter named "subject" counts as unknown.
        if(name.equals("Subject") || name.equals("Body") || name.equals("From"))
        {
          if(type != ProcessConstants.AdeptDataType.STRING)
          {
            throw new InvalidDataTypeException(name, ProcessConstants.AdeptDataType.STRING, type);
          }
        }
        else if(name.equals("Sent Date"))
        {
          if(type != ProcessConstants.AdeptDataType.DATE)
          {
            throw new InvalidDataTypeException(name, ProcessConstants.AdeptDataType.DATE, type);
          }
        }
        else if(name.equals("Message"))
        {
          // Message accepts either type; processMailEvent branches on the same distinction,
          // writing a file URI for URI and a UDT otherwise.
          if(type != ProcessConstants.AdeptDataType.USERDEFINED && type != ProcessConstants.AdeptDataType.URI)
          {
            throw new InvalidDataTypeException(name, ProcessConstants.AdeptDataType.USERDEFINED, type);
          }
        }
        else if(name.equals("To") || name.equals("CC") || name.equals("BCC"))
        {
          // To, CC and BCC may be a plain STRING, or a USERDEFINED value that must be either a
          // subtable or a URI list. Any other UDT name is rejected even though the data type is
          // USERDEFINED.
          if(type != ProcessConstants.AdeptDataType.STRING &&
              (type != ProcessConstants.AdeptDataType.USERDEFINED || (!"subtable".equals(parameter.getUDTName())
                  && !URI_LIST_TYPE.equals(parameter.getUDTName()))))
          {
            throw new InvalidDataTypeException(name, ProcessConstants.AdeptDataType.USERDEFINED, type);
          }
        }
        else if(name.equals("Attachments"))
        {
          // Attachments has no STRING form; only the two list-like UDTs are accepted.
          if(type != ProcessConstants.AdeptDataType.USERDEFINED || (!"subtable".equals(parameter.getUDTName())
              && !URI_LIST_TYPE.equals(parameter.getUDTName())))
          {
            throw new InvalidDataTypeException(name, ProcessConstants.AdeptDataType.USERDEFINED, type);
          }
        }
        else
        {
          // there is a parameter whose name is unknown

          if(parameter.isOptional())
          {
            // we can just ignore it
            String msg = "Found parameter with unknown name '%s'. Ignoring, since the parameter is optional.";
            logger.info(String.format(msg, name));
          }
          else
          {
            // cannot ignore it
            String msg = "Found parameter with unknown name '%s', since the parameter is mandatory, it can not be ignored.";
            throw new NoSuchParameterException(String.format(msg, name), name);
          }
        }
      }
    }

    return ret;
  }

  /**
   * Writes the values of the mail event for the given input parameters to the instance data container.
   *
   * @param event
   *          The mail event.
   * @param inParams
   *          The collection of input parameters.
   * @param dataContainer
   *          The instance data container to store the values.
   * @throws InvalidDataTypeException
   *           in case that a parameter has the wrong data type.
   * @throws NoSuchParameterException
   *           in case that a parameter is not present in the instance data container.
   *           Note that parameters with unknown names will not produce this exception but just be ignored.
   * @throws MessagingException
   *           if a messaging-related error occurred.
   * @throws IOException
   *           if a retrieval IO-related error occurred.
   */
  protected void processMailEvent(MailEvent event, Collection<? extends Parameter> inParams, InstanceDataContainer dataContainer)
  throws InvalidDataTypeException, NoSuchParameterException, MessagingException, IOException
  {
    // Reading the content (Body, Message stream, attachments) can set the SEEN flag on the mail,
    // so its state is captured before any parameter is processed. It is restored only on normal
    // completion; if a parameter throws, the flag keeps whatever state reading left it in.
    final Message message = event.getMessage();

    // store the state of the SEEN-flag as we change it in the process
    final boolean previousSeen = message.isSet(Flags.Flag.SEEN);

    String msg = "Processing mail event '%s/%s/%s/%s' (retrieving and setting parameter).";
    msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
    logger.finer(msg);

    // write the mail data to the data container
    for(Parameter param: inParams)
    {
      String parameterName = param.getName();
      ProcessConstants.AdeptDataType dataType = param.getDataType();

      if(parameterName.equals("Subject"))
      {
        dataContainer.setString(parameterName, event.getSubject());
      }
      else if(parameterName.equals("From"))
      {
        // Several senders are joined into one string separated by a comma and a space, e.g. "a@x,
        // b@y".
        String fromAddresses = StringTools.join(", ", event.getSenders());
        dataContainer.setString(parameterName, fromAddresses);
      }
      else if(parameterName.equals("To") || parameterName.equals("CC") || parameterName.equals("BCC"))
      {
        final Message.RecipientType rType;
        if(parameterName.equals("To"))
        {
          rType = Message.RecipientType.TO;
        }
        else if(parameterName.equals("CC"))
        {
          rType = Message.RecipientType.CC;
        }
        else
        {
          rType = Message.RecipientType.BCC;
        }
        // getRecipients may return null when the header is absent; that value is handed on as it
        // is to the MailTools conversions.
        Address[] addresses = message.getRecipients(rType);
        // getAndCheckTemplate only allows STRING or one of the two list UDTs for these names, so
        // anything other than STRING is handled as a UDT.
        if(dataType == ProcessConstants.AdeptDataType.STRING)
        {
          String toAddresses = StringTools.join(", ", MailTools.toString(addresses, logger));
          dataContainer.setString(parameterName, toAddresses);
        }
        else
        {
          dataContainer.setUDT(parameterName, MailTools.addressListToUDT(param, addresses, logger));
        }
      }
      else if(parameterName.equals("Sent Date"))
      {
        Date sentDate = event.getSentDate();
        dataContainer.setDate(parameterName, sentDate);
      }
      else if(parameterName.equals("Body"))
      {
        String contentString = MailTools.getStringContentOfMessage(message);
        dataContainer.setString(parameterName, contentString);
      }
      else if(parameterName.equals("Message"))
      {
        if(param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
        {
          final UDTValue udtValue;
          // Both "File" and "FileUDT" get the mail as a file UDT stored under fileStore. Any other
          // UDT name receives the raw message stream as its content.
          if("File".equals(param.getUDTName()) || "FileUDT".equals(param.getUDTName()))
          {
            udtValue = MailTools.getMessageAsFileUDT(event, fileStore, logger);
          }
          else
          {
            udtValue = new ADEPT2UDTValue(param.getUDTName(),  message.getInputStream());
          }
          dataContainer.setUDT(parameterName, udtValue);
        }
        else
        {
          // The false argument is passed to writeMessageToFile unchanged. The resulting file stays
          // on disk, since only its URI is stored in the container.
          final File file = MailTools.writeMessageToFile(event, false, fileStore, logger);
          final URI fileURI = file.toURI();
          dataContainer.setURI(parameterName, fileURI);
        }
      }
      else if(parameterName.equals("Attachments"))
      {
        final UDTValue attachmentUDT = MailTools.attachmentsToUDT(param, event, fileStore, logger);
        dataContainer.setUDT(parameterName, attachmentUDT);
      }
      else
      {
        // Unknown names still reach this point because getAndCheckTemplate lets optional ones
        // through; they are skipped and left unset.
        msg = "Parameter '%s' not specified, ignoring.";
        logger.info(String.format(msg, parameterName));
      }
    }

    // restore the original SEEN-flag state
    message.setFlag(Flags.Flag.SEEN, previousSeen);

    msg = "Processed mail event '%s/%s/%s/%s' (retrieving and setting parameter).";
    msg = String.format(msg, event.getEventType(), event.getSourceType(), event.getSourceID(), event.getID());
    logger.fine(msg);
  }
}

/*
 * Starts process instances in response to result-set events, one instance per row, always using
 * the latest template of a configured process type. Input parameters can be filled from the row's
 * columns, and each handled row can be marked by inserting, updating or deleting a row. The
 * constructor reads the configuration and resolves and validates the template through
 * getAndCheckTemplate. For each row, handleEvent fills a data container through
 * processResultSetRow, which calls readColumnByIndex or readColumnByName; it then calls
 * markHandledRow, starts the instance and commits the row's connection. The cached template field
 * is cleared on several failures, so the next event fetches the template again.
 */
package de.bellero.adept2.extensions.sqlsupport.eventhandler;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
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
import de.bellero.adept2.model.events.ResultSetEvent;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.BelleRoExpressionEngine;
import de.bellero.adept2.util.StringTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConversionException;

/**
 * An event handler that starts the latest template of a configured
 * process type (cf. {@link InstanceStartEventHandler#CONF_PROCESS_TYPE}) as soon as it
 * processes a {@link ResultSetEvent}.
 * <p>
 * Unless the input parameters are configured to be ignored, the data from a
 * column in the result set can be used as an input parameter of the instance
 * to be started. The event handler will only start an instance for an event
 * if it either has no input parameters at all or only optional input
 * parameters, both as designated in the template or if its configuration
 * specifies exactly what values to read from the result set row to fill the
 * mandatory input parameters.
 * </p>
 * <p>
 * Each row in the result set will be used to start a separate instance.
 * </p>
 * <p>
 * The configuration parameter {@value InstanceStartEventHandler#CONF_ROW_MARKING}
 * determines how handled rows are marked. It can either have the value
 * "None" (to do nothing), "Insert" (to insert a new row), "Update" (to update
 * columns of the handled row), or "Delete" (to delete the handled row).
 * </p>
 */
@ConfigurationDescription(properties = {
        @Property(name = InstanceStartEventHandler.CONF_IS_CRITICAL, type = Property.Type.BOOLEAN,
                defaultValue = "true",
                description = "Whether the event handler is critical and problems handling the event "
                        + "should abort all handling of the current event."),
        @Property(name = InstanceStartEventHandler.CONF_PROCESS_TYPE, isRequired = true,
                description = "The process tye of which to start the \"latest\" template "
                        + "as soon as the event occurs."),
        @Property(name = InstanceStartEventHandler.CONF_IGNORE_INPUT_PARAMETER,
                type = Property.Type.BOOLEAN, defaultValue = "true",
                description = "Whether the input parameters of the template to be started "
                        + "should be ignored. This will only work if either the template does "
                        + "not have any input parameters or only optional input parameters."),
        @Property(name = "<ProcessTypeName>.InputParameter.<InputParameterName>. ColumnName",
        documentationOnly = true,
                description = "This specifies the name of the column of the corresponding result "
                        + "set of which to store the value in the corresponding input parameter "
                        + "of the (latest template of the) designated process type. Obviously "
                        + "there can be several of these configuration entries."
        ),
        @Property(name = InstanceStartEventHandler.CONF_ROW_MARKING, isRequired = true,
                restrictions = "oneof/i: None, Insert, Update, Delete",
                description = "Determines if and how handled rows are marked as such. "
                + "A new row can be inserted, columns of the row can be updated "
                + "or the row can be deleted."),
        @Property(name = "InsertRow.Table",
        documentationOnly = true,
                description = "The name of the table in which to insert a new row to indicate "
                + "the handling of the event (caused by another row). "
                + "This is always required."),
        @Property(name = "InsertRow.<ColumName>",
        documentationOnly = true,
                description = "The name of the column for which to insert a new row "
                + "in the appropriate table. The value of this configuration entry will "
                + "be stored in this column in the new row. "
                + "Obviously there can be several of these configuration entries."),
        @Property(name = "UpdateRow.Table",
        documentationOnly = true,
                description = "The name of the table in which to update a row to indicate "
                + "the handling of the event (caused by another row). "
                + "This will only be required if the updated row is in a different table. "
                + "The row causing the event can be updated without specifying the table name."),
        @Property(name = "UpdateRow.<ColumName>",
        documentationOnly = true,
                description = "The name of the column in the result set which to update. "
                + "The value of this configuration entry will "
                + "be stored in this column. "
                + "Obviously there can be several of these configuration entries.")
})
public class InstanceStartEventHandler extends AbstractEventHandler
{
    // IntelliJ-Formatter-Off

    /** Sub-configuration key for specifying the table in which to mark a processed row. */
    protected static final String MARK_HANDLED_TABLE = "Table";

    /** Sub-configuration key for specifying which columns in the result set are identification criteria. */
    protected static final String MARK_HANDLED_ID_COLUMNS = "IdColumns";

    /**
     * Configuration key for specifying if this {@link InstanceStartEventHandler} is critical. Default value is
     * {@code true}.
     */
    protected static final String CONF_IS_CRITICAL = "IsCritical";

    /** Sub-configuration key for template input parameter settings. */
    protected static final String CONF_INPUT_PARAMETER = "InputParameter";

    /** Configuration key for the process type of which to start the latest template. */
    protected static final String CONF_PROCESS_TYPE = "ProcessType";

    /** Configuration key for specifying how to mark already processed rows. */
    public static final String CONF_ROW_MARKING = "MarkHandledRows";

    // Names the process type whose latest template is started. It also forms the prefix
    // "<processType>.InputParameter" under which the column mappings for input parameters are
    // read.
    protected final String processType;

    // These three flags compare the same MarkHandledRows value, case-insensitively, against three
    // different words, so at most one of them is true. For "None" all three are false, and
    // markHandledRow then does nothing.
    protected final boolean insertRow;
    protected final boolean updateRow;
    protected final boolean deleteRow;

    /** The configuration values that specify how to handle the events. */
    protected Configuration options;

    // IntelliJ-Formatter-On

    protected TemplateReference template;

    /** Configuration key for whether to ignore the template input parameters. */
    protected static final String CONF_IGNORE_INPUT_PARAMETER = "IgnoreInputParameter";

    // When true, no data container is built and every instance is started with a null container.
    // In that case getAndCheckTemplate rejects any template that has a mandatory input parameter.
    protected final boolean ignoreInputParameter;

    // Holds keys of the form "<param>.ColumnIndex" or "<param>.ColumnName", with the process-type
    // prefix already stripped. processResultSetRow reads these keys to decide which column feeds
    // which input parameter.
    protected final Configuration paramMapping;

    // Supplies sessions, looks up templates, creates data containers and starts instances for both
    // the constructor and handleEvent.
    protected final DefaultEventManager eventManager;
    protected final Registry registry;

    /**
     * Constructs and initializes a new {@link InstanceStartEventHandler} with the given configuration.
     *
     * @param conf
     *        the configuration to be read by the {@link InstanceStartEventHandler}
     * @param eventManager
     *        an {@link DefaultEventManager} which the {@link #handleEvent(Event, boolean)} method can use to
     *        perform some tasks
     * @param registry
     *        the {@link Registry}
     *
     * @throws ConfigurationException
     *         if the configuration is wrong
     */
    public InstanceStartEventHandler(Configuration conf, DefaultEventManager eventManager, Registry registry)
            throws ConfigurationException
    {
        // Criticality is read from IsCritical before anything else. This lets every exception
        // raised later pass isCritical() to EventHandlingException.
        super(registry, true, true, conf.getBoolean(CONF_IS_CRITICAL));

        // Only the event manager is checked here; conf has already been dereferenced on the line
        // above.
        ArgChecks.notNull(eventManager, "eventManager");

        processType = conf.getString(CONF_PROCESS_TYPE);
        ignoreInputParameter = conf.getBoolean(CONF_IGNORE_INPUT_PARAMETER);

        // For example, process type "Order" gives "Order.InputParameter". The subset then turns
        // "Order.InputParameter.customer.ColumnName" into "customer.ColumnName".
        String key = String.format("%s.%s", processType, CONF_INPUT_PARAMETER);
        paramMapping = BelleRoExpressionEngine.setExpressionEngine(conf.subset(key));

        // determine row marking
        insertRow = conf.getString(CONF_ROW_MARKING).equalsIgnoreCase("Insert");
        // Insert mode takes its settings from the "InsertRow" subset, which must hold Table and
        // IdColumns; markHandledRow uses both.
        if (insertRow)
        {
            options = BelleRoExpressionEngine.setExpressionEngine(conf.subset("InsertRow"));
        }
        updateRow = conf.getString(CONF_ROW_MARKING).equalsIgnoreCase("Update");
        // Update mode reads "UpdateRow". Table and IdColumns there are optional, and every other
        // key names a column to set to that key's value.
        if (updateRow)
        {
            options = BelleRoExpressionEngine.setExpressionEngine(conf.subset("UpdateRow"));
        }
        deleteRow = conf.getString(CONF_ROW_MARKING).equalsIgnoreCase("Delete");
        // Delete mode reads "DeleteRow". With a Table entry, rows are deleted from that table by
        // their ID columns; without one, the event's own result-set row is deleted. If no mode
        // matches, options stays null.
        if (deleteRow)
        {
            options = BelleRoExpressionEngine.setExpressionEngine(conf.subset("DeleteRow"));
        }

        this.eventManager = eventManager;
        this.registry = registry;

        // A separate session is used only for the lookup at construction time; handleEvent creates
        // a new session for each event.
        SessionToken session = eventManager.createSession();

        // The template is resolved at construction time so that configuration mistakes show up
        // immediately. A null result means no template exists for the process type, and
        // construction fails. Parameter mismatches throw from getAndCheckTemplate itself.
        template = getAndCheckTemplate(session);
        if (template == null)
        {
            String msg =
                    "Cannot retrieve a template for process type '%s'. Please check the templates in the process manager.";
            msg = String.format(msg, processType);

            throw new ConfigurationException(msg);
        }
    }


    // Fetches the latest template of processType and checks it against the configuration in both
    // directions. Every mandatory input parameter must be neither ignored nor unmapped, and every
    // mapping key must belong to an existing input parameter. It returns null only when no
    // template is found; any mismatch raises ConfigurationException. Both the constructor and
    // handleEvent call it, the latter after the cached template has been cleared.
    protected TemplateReference getAndCheckTemplate(SessionToken session) throws ConfigurationException
    {
        TemplateReference ret = eventManager.getLatestTemplateReference(session, processType, true);

        if (ret != null)
        {
            // Indexes the parameters by name so the reverse check further down can look them up.
            // Parameters that share a name collapse into the last one.
            Map<String, Parameter> inputParams = new HashMap<>();

            for (Parameter param : ret.getInputParameters())
                inputParams.put(param.getName(), param);

            for (Parameter param : inputParams.values())
            {
                String name = param.getName();

                // A mandatory parameter cannot be ignored, because the instance would then be
                // started with a null container and the parameter would never be given a value.
                if (!param.isOptional() && ignoreInputParameter)
                {
                    String msg =
                            "Template input parameter '%s' of template '%s' is mandatory but the event "
                                    + "handler is configured to ignore all input parameters. "
                                    + "Therefore it cannot start an instance of this template.";
                    msg = String.format(msg, name, ret.getID());
                    throw new ConfigurationException(msg);
                }

                // The subset under the parameter's name holds its ColumnIndex or ColumnName entry,
                // if any. An optional parameter without a mapping passes, and later falls back to
                // a column named like the parameter.
                Configuration pmSubset =
                        BelleRoExpressionEngine.setExpressionEngine(paramMapping.subset(name));

                // A mandatory parameter must have at least one key under its name, otherwise
                // nothing tells the handler where to read its value from.
                if (!param.isOptional() && pmSubset.isEmpty())
                {
                    String msg =
                            "Template input parameter '%s' of template '%s' is mandatory but the event "
                                    + "handler has no configuration on where to get its value from. "
                                    + "Therefore it cannot start an instance of this template.";
                    msg = String.format(msg, name, ret.getID());
                    throw new ConfigurationException(msg);
                }
            }

            // Reverse check: every mapping key must belong to an input parameter of the template.
            // This check runs even when input parameters are ignored.
            for (Iterator<String> keys = paramMapping.getKeys(); keys.hasNext();)
            {
                String key = keys.next();

                // The parameter name is everything before the last dot. For example,
                // "customer.ColumnName" gives "customer", and "a.b.ColumnIndex" gives "a.b". A key
                // without any dot is taken whole.
                int li = key.lastIndexOf(".");
                String name;
                if (li > -1)
                    name = key.substring(0, li);
                else
                    name = key;

                if (!inputParams.containsKey(name))
                {
                    String msg =
                            "There is a configuration for the input parameter '%s' but the template '%s' "
                                    + "does not have this input parameter. Please make sure that you "
                                    + "the process template/process type is used that you intend to use.";
                    msg = String.format(msg, name, ret.getID());
                    throw new ConfigurationException(msg);
                }
            }
        }

        // Returns null only when the event manager finds no template; every other problem has
        // already thrown an exception.
        return ret;
    }
    

    // Handles only ResultSetEvents that are not yet consumed, and only while the current thread is
    // not interrupted; in every other case it returns consumed unchanged. It returns true once at
    // least one row has been marked. Every failure reaches the event manager as an
    // EventHandlingException that carries this handler's criticality.
    @Override
    public boolean handleEvent(Event eve, boolean consumed) throws EventHandlingException
    {
        // Within the handling branch consumed is false, so ret stays false for an empty result
        // set.
        boolean ret = consumed;
        if (eve instanceof ResultSetEvent && !consumed && !Thread.currentThread().isInterrupted())
        {
            try
            {
                ResultSetEvent event = (ResultSetEvent) eve;

                SessionToken session = eventManager.createSession();

                // The template is null only after an earlier event cleared it because of a
                // failure. It is fetched and validated again here, and a configuration mismatch
                // becomes an EventHandlingException.
                if (template == null)
                {
                    try
                    {
                        template = getAndCheckTemplate(session);

                        String msg =
                                "Using template '%s' for starting an instance to handle event '%s/%s/%s/%s'.";
                        msg =
                                String.format(msg, template.getID(), eve.getEventType(),
                                        eve.getSourceType(), eve.getSourceID(), eve.getID());
                        logger.finer(msg);
                    }
                    catch (ConfigurationException ce)
                    {
                        String msg =
                                "Cannot start an instance of process type '%s' for event '%s/%s/%s/%s' (service: '%s') "
                                        + "since there are problems with the configured input parameter.";
                        msg =
                                String.format(msg, processType, eve.getEventType(),
                                        eve.getSourceType(), eve.getSourceID(), eve.getID(),
                                        Arrays.toString(eve.getEventManager()));
                        throw new EventHandlingException(msg, ce, isCritical());
                    }
                }
                // The ID is captured before the inner try so that every catch block can still
                // report it, even after the cached template has been reset.
                UUID templateID = template.getID();

                // Declared outside the try so that the catch blocks can roll back the marking work
                // done on this connection.
                Connection con = null;
                try
                {
                    ResultSet rs = event.getResultSet();
                    // The connection of the statement that produced the result set. All row
                    // marking runs on it, and it is committed once per row.
                    con = rs.getStatement().getConnection();

                    // first() moves the cursor to row one whatever its current position; under
                    // JDBC this requires a scrollable result set. An empty result set starts no
                    // instance.
                    if (rs.first())
                    {
                        do
                        {
                            // Stays null when input parameters are ignored, in which case the
                            // instance is started without a data container.
                            InstanceDataContainer dataContainer = null;

                            if (!ignoreInputParameter)
                            {
                                // fill the data container with the input parameter values of the current row
                                Collection<? extends Parameter> inParams =
                                        template.getInputParameters();

                                // A new container is created for each row, so values from one row
                                // cannot carry over to the next.
                                dataContainer = eventManager.createInstanceDataContainer(session, templateID);

                                processResultSetRow(rs, inParams, dataContainer, paramMapping, templateID);
                            }

                            // The row is marked before the instance starts, but the marking
                            // becomes durable only at the commit below. If starting the instance
                            // throws InvalidTemplateStateException or
                            // InvalidDataContainerException, their handlers roll the marking back.
                            markHandledRow(rs);

                            // Set before the instance starts; any later failure throws, so this
                            // value is returned only if every row succeeds.
                            ret = true;

                            UUID instanceID =
                                    eventManager.createAndStartInstance(session, templateID, dataContainer);

                            String msg =
                                    "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s'.";
                            msg =
                                    String.format(msg, instanceID, templateID, eve.getEventType(),
                                            eve.getSourceType(), eve.getSourceID(), eve.getID());
                            logger.fine(msg);

                            // Each row is committed on its own. When a later row fails, the
                            // instances and markings of earlier rows stay committed.
                            try
                            {
                                con.commit();
                                msg =
                                        "Marked result set row of event '%s/%s/%s/%s' as handled "
                                                + "for instance '%s' of template '%s'.";
                                msg =
                                        String.format(msg, eve.getEventType(), eve.getSourceType(),
                                                eve.getSourceID(), eve.getID(), instanceID, templateID);
                                logger.fine(msg);
                            }
                            catch (SQLException ex)
                            {
                                // At this point the instance has already started, but rolling back
                                // removes its marking, so the row still looks unhandled in the
                                // database.
                                JDBCTools.rollbackQuietly(con);

                                msg =
                                        "Started instance '%s' of template '%s' to handle event '%s/%s/%s/%s', but "
                                                + "failed to mark the event as handled.";
                                msg =
                                        String.format(msg, instanceID, templateID, eve.getEventType(),
                                                eve.getSourceType(), eve.getSourceID(), eve.getID());
                                logger.severe(msg);
                                throw new EventHandlingException(msg, ex, isCritical());
                            }
                            catch (Error er)
                            {
                                // Errors also roll back the pending marking before they propagate,
                                // so no half-finished mark is left on the connection.
                                JDBCTools.rollbackQuietly(con);
                                throw er;
                            }

                        } while (rs.next());
                    }
                }
                catch (IllegalArgumentException iae)
                {
                    // This handler treats an IllegalArgumentException as a sign that the template
                    // has gone, and clears the cache so the next event fetches the latest template
                    // again. A non-numeric ColumnIndex raises NumberFormatException, which is a
                    // subclass of IllegalArgumentException, so it also ends up here.
                    template = null;

                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "since the template does not exist any more. "
                                    + "For the next event a new template of the "
                                    + "process type will be retrieved.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, iae, isCritical());
                }
                catch (InvalidTemplateStateException itse)
                {
                    // The pending row marking is rolled back, and the template is cleared so that
                    // the next event fetches it again.
                    JDBCTools.rollbackQuietly(con);
                    template = null;

                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "since the template is in the wrong state. "
                                    + "For the next event a new template of the "
                                    + "process type will be retrieved.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, itse, isCritical());
                }
                catch (InvalidDataContainerException idce)
                {
                    // Rolls back the marking of the failed row and clears the template, the same
                    // as for a wrong template state.
                    JDBCTools.rollbackQuietly(con);
                    template = null;

                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to problems with the instance data container. "
                                    + "For the next event a new template of the "
                                    + "process type will be retrieved.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, idce, isCritical());
                }
                catch (SQLException sqle)
                {
                    // The template is kept here. This handler also receives SQL errors from
                    // markHandledRow and from reading columns, such as a mandatory parameter whose
                    // column is missing.
                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to problems when accessing the result set.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, sqle, isCritical());
                }
                catch (ApplicationEnvironmentException aee)
                {
                    // Raised by processResultSetRow when a configured ColumnIndex does not fit the
                    // row's column count.
                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to problems with the mapping of result set columns "
                                    + "to parameter.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, aee, isCritical());
                }
                catch (InvalidDataTypeException idte)
                {
                    // A type mismatch may come from an outdated template, so the cache is cleared.
                    template = null;

                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to an input parameter having the wrong data type. "
                                    + "For the next event a new template of the "
                                    + "process type will be retrieved.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, idte, isCritical());
                }
                catch (NoSuchParameterException nspe)
                {
                    // A parameter missing from the container is also treated as a sign of an
                    // outdated template, and the cache is cleared.
                    template = null;

                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to an input parameter not being present in the "
                                    + "instance data container. "
                                    + "For the next event a new template of the "
                                    + "process type will be retrieved.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, nspe, isCritical());
                }
                catch (URISyntaxException urise)
                {
                    // Thrown when a URI parameter's column holds text that java.net.URI cannot
                    // parse; the template is kept.
                    String msg =
                            "Cannot start an instance of template '%s' for event '%s/%s/%s/%s' "
                                    + "(service: '%s') "
                                    + "due to the result set not providing a valid value for an URI "
                                    + "input parameter.";
                    msg =
                            String.format(msg, templateID, eve.getEventType(), eve.getSourceType(),
                                    eve.getSourceID(), eve.getID(), Arrays.toString(eve.getEventManager()));
                    throw new EventHandlingException(msg, urise, isCritical());
                }
            }
            catch (RuntimeException re)
            {
                // Any other runtime exception is wrapped as well, and the message says whether
                // handling aborts or continues, depending on isCritical().
                String msg =
                        "An unexpected runtime exception occurred. %s handling of event '%s/%s/%s/%s' (service: '%s').";
                msg =
                        String.format(msg, isCritical() ? "Aborting" : "Continuing",
                                eve.getEventType(), eve.getSourceType(), eve.getSourceID(), eve.getID(),
                                Arrays.toString(eve.getEventManager()));
                throw new EventHandlingException(msg, re, isCritical());
            }
        }

        return ret;
    }
    
    // Fills dataContainer from the current row for every template input parameter, including
    // parameters that have no mapping. A ColumnIndex entry takes precedence over ColumnName;
    // without either, the column named like the parameter is read. An optional parameter whose
    // column is absent is skipped; a mandatory one makes the SQLException propagate.
    private void processResultSetRow(ResultSet rs, Collection<? extends Parameter> inParams, 
            InstanceDataContainer dataContainer, Configuration parMapping, UUID templateID)
                    throws URISyntaxException, SQLException, InvalidDataTypeException, NoSuchParameterException
    {
        String msg = "Processing result set row for starting instance of template '%s' to handle DB event.";
        
        logger.finest(String.format(msg, templateID));
        for (Parameter param : inParams) 
        {
            String paramName = param.getName();

            String confIndex = String.format("%s.%s", paramName, "ColumnIndex");
            String confName = String.format("%s.%s", paramName, "ColumnName");
            // The presence of a ColumnIndex entry decides the path, so any ColumnName entry for
            // the same parameter is then ignored.
            if (parMapping.getString(confIndex) != null)
            {   // read column by index
                int columnCount = rs.getMetaData().getColumnCount();
                // The index is zero-based. For example, with three columns, index 2 passes the
                // check and reads JDBC column 3, while index 3 is rejected. A negative index is
                // not checked here.
                int columnIndex = Integer.parseInt(parMapping.getString(confIndex));
                if (columnIndex >= columnCount)
                {   // defined index is out of bounds
                    msg = "The result set produced by the SQL statement for starting an "
                            + "instance of template '%s' only contains %d columns, "
                            + "but the configuration specifies the column with the (0-based) index %,d "
                            + "for the instance input parameter '%s'!";
                    msg = String.format(msg, templateID, columnCount, columnIndex, paramName);
                    // Reaches handleEvent as an ApplicationEnvironmentException and is reported
                    // there as a column-mapping problem.
                    throw new ApplicationEnvironmentException(msg, 0L);
                } else
                {
                    readColumnByIndex(param, rs, dataContainer, columnIndex);
                }
            } else
            {   // read column by either special or parameter name 
                // Without a ColumnName entry the parameter name itself is the column; for example,
                // parameter "amount" reads column "amount".
                String columnName;
                if (parMapping.getString(confName) != null)
                    columnName = parMapping.getString(confName);                 
                else
                    columnName = paramName;
                try
                {
                    // fails if the column is not present in the result set
                    rs.findColumn(columnName);
                    // Reading happens inside the same try, so an SQLException from the read is
                    // caught below as well as one from findColumn.
                    readColumnByName(param, rs, dataContainer, columnName);
                }
                catch (SQLException sqle)
                {
                    // Because the catch covers both lookup and read, the metadata is scanned
                    // again. If a column with that name exists (ignoring case), the failure came
                    // from reading and is rethrown. If none exists, an optional parameter is
                    // simply left unset; for example, an optional "note" with no "note" column is
                    // skipped.
                    if (param.isOptional())
                    {   // optional parameter without specified column name
                        // -> ignore exception iff column name not present in result set
                        ResultSetMetaData metaData = rs.getMetaData();
                        for (int i=1; i<=metaData.getColumnCount(); i++)
                        {
                            String col = metaData.getColumnName(i);
                            if (columnName.equalsIgnoreCase(col))
                                throw sqle;
                        }
                    } else
                        throw sqle;                     
                }
            }
        }                                
        msg = "Processed result set row for starting instance of template '%s' to handle DB event.";
        
        logger.finest(String.format(msg, templateID));        
    }
    
    // Reads one column by position and stores it under the parameter's name, choosing the JDBC
    // getter from the parameter's data type. After every read, wasNull decides between setNull and
    // the typed setter. This matters because primitive getters return false or 0 for SQL NULL,
    // which would otherwise be stored as real values.
    private void readColumnByIndex(Parameter param, ResultSet rs, InstanceDataContainer dataContainer,
            int columnIndex)
            throws NoSuchParameterException, InvalidDataTypeException, SQLException, URISyntaxException
    {
        String paramName = param.getName();        
        columnIndex++;  // switch from 0-based index to 1-based index (JDBC!)
        
        switch (param.getDataType())
        {
        case BOOLEAN:

            // getBoolean returns false for SQL NULL, so only wasNull can tell NULL apart from an
            // actual false.
            boolean booleanValue = rs.getBoolean(columnIndex);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setBoolean(paramName, booleanValue);
            break;

        case INTEGER:

            // INTEGER parameters are read as long, so values beyond the int range are kept.
            long integerValue = rs.getLong(columnIndex);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setInteger(paramName, integerValue);
            break;

        case FLOAT:

            double floatValue = rs.getDouble(columnIndex);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setFloat(paramName, floatValue);
            break;

        case STRING:

            String stringValue = rs.getString(columnIndex);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setString(paramName, stringValue);
            break;

        case URI:

            String uriStringValue = rs.getString(columnIndex);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
            {
                // Malformed text throws URISyntaxException, which handleEvent reports as an
                // invalid URI value.
                URI uriValue = new URI(uriStringValue);
                dataContainer.setURI(paramName, uriValue);
            }
            break;

        case DATE:
            Date dateValue;
            // The column's SQL type selects the getter; for example, a TIME column is read with
            // getTime. Every type other than DATE and TIME falls to getTimestamp, and all three
            // convert through a UTC calendar.
            int typeCode = rs.getMetaData().getColumnType(columnIndex);
            if (typeCode == Types.DATE)
                dateValue = rs.getDate(columnIndex, JDBCTools.createUTCCalendar());
            else if (typeCode == Types.TIME)
                dateValue = rs.getTime(columnIndex, JDBCTools.createUTCCalendar());
            else // default; covers case Types.TIMESTAMP
                dateValue = rs.getTimestamp(columnIndex, JDBCTools.createUTCCalendar());
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setDate(paramName, dateValue);
            break;

        case USERDEFINED:

            // The value object is built from the raw bytes and the parameter's UDT name before
            // wasNull is checked. wasNull then decides whether it is stored or replaced by null.
            byte[] udtBytes = rs.getBytes(columnIndex);
            UDTValue udtValue = new ADEPT2UDTValue(param.getUDTName(), udtBytes);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setUDT(paramName, udtValue);
            break;

        default:

            // AssertionError is an Error, so it passes through every catch in handleEvent and
            // propagates to the caller.
            throw new AssertionError(param.getDataType() + " not supported/implemented");
        } 
    }

    // Does the same as readColumnByIndex but addresses the column by name, with the same wasNull
    // handling. Only the DATE case has to find a column position, because the SQL type can be read
    // from metadata only by index.
    private void readColumnByName(Parameter param, ResultSet rs, InstanceDataContainer dataContainer, String columnName)
            throws NoSuchParameterException, InvalidDataTypeException, SQLException, URISyntaxException
    {
        String paramName = param.getName();        
        
        switch (param.getDataType())
        {
        case BOOLEAN:

            boolean booleanValue = rs.getBoolean(columnName);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setBoolean(paramName, booleanValue);
            break;

        case INTEGER:

            long integerValue = rs.getLong(columnName);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setInteger(paramName, integerValue);
            break;

        case FLOAT:

            double floatValue = rs.getDouble(columnName);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setFloat(paramName, floatValue);
            break;

        case STRING:

            String stringValue = rs.getString(columnName);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setString(paramName, stringValue);
            break;

        case URI:

            String uriStringValue = rs.getString(columnName);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
            {
                URI uriValue = new URI(uriStringValue);
                dataContainer.setURI(paramName, uriValue);
            }
            break;

        case DATE:
            Date dateValue;
            // Stays 1 when no metadata column name matches, in which case the type of the first
            // column decides the getter.
            int columnIndex = 1;
            ResultSetMetaData meta = rs.getMetaData();
            // The name is matched ignoring case, and the first match wins.
            for (int i = 1; i <= meta.getColumnCount(); i++)
                if (meta.getColumnName(i).equalsIgnoreCase(columnName))
                {
                    columnIndex = i;
                    break;
                }
            int typeCode = meta.getColumnType(columnIndex);
            if (typeCode == Types.DATE)
                dateValue = rs.getDate(columnName, JDBCTools.createUTCCalendar());
            else if (typeCode == Types.TIME)
                dateValue = rs.getTime(columnName, JDBCTools.createUTCCalendar());
            else // default; covers case Types.TIMESTAMP
                dateValue = rs.getTimestamp(columnName, JDBCTools.createUTCCalendar());
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setDate(paramName, dateValue);
            break;

        case USERDEFINED:

            byte[] udtBytes = rs.getBytes(columnName);
            UDTValue udtValue = new ADEPT2UDTValue(param.getUDTName(), udtBytes);
            if (rs.wasNull())
                dataContainer.setNull(paramName);
            else
                dataContainer.setUDT(paramName, udtValue);
            break;

        default:

            throw new AssertionError(param.getDataType() + " not supported/implemented");
        }        
    }
    
    
    // Marks the current row as handled using the mode chosen at construction; when no mode is set,
    // nothing happens. All statements run on the result set's own connection and are left
    // uncommitted here, because handleEvent commits or rolls back after starting the instance. A
    // ConversionException from the typed configuration getters is wrapped in an
    // EventHandlingException.
    private void markHandledRow(ResultSet rs) throws SQLException, EventHandlingException
    {
        try
        {
            PreparedStatement stmt = null;
            Connection con = rs.getStatement().getConnection();

            if (insertRow)
            {
                try
                {
                    String tableName = options.getString(MARK_HANDLED_TABLE);
                    // Splits on commas together with any whitespace around them; for example, "id
                    // , tenant" becomes "id" and "tenant".
                    String[] columnNames = options.getString(MARK_HANDLED_ID_COLUMNS).split("\\s*,\\s*");

                    String[] placeholders = new String[columnNames.length];
                    // One "?" per ID column. Table and column names go into the SQL text, while
                    // the values are always bound as parameters.
                    Arrays.fill(placeholders, "?");

                    String sql = "INSERT INTO %s (%s) VALUES (%s)";
                    sql =
                            String.format(sql, tableName,
                                    StringTools.join(", ", columnNames),
                                    StringTools.join(", ", placeholders));

                    stmt = con.prepareStatement(sql);
                    for (int i = 0; i < columnNames.length; ++i)
                    {
                        // Each ID column is read from the current row under the same name, so the
                        // result set must contain every configured ID column.
                        stmt.setObject(i + 1, rs.getObject(columnNames[i]));
                    }
                    stmt.executeUpdate();
                    stmt = JDBCTools.close(stmt);
                }
                finally
                {
                    JDBCTools.closeQuietly(stmt);
                }
            }
            else if (deleteRow)
            {
                String tableName = null;
                String[] idColumnNames = null;

                // With a Table entry, matching rows are deleted from that table by their ID
                // columns. Without one, the cursor's own row is deleted, which under JDBC requires
                // an updatable result set.
                if (options.containsKey(MARK_HANDLED_TABLE))
                {
                    tableName = options.getString(MARK_HANDLED_TABLE);
                    idColumnNames = options.getString(MARK_HANDLED_ID_COLUMNS).split("\\s*,\\s*");
                    // A value made only of commas, such as ",", splits into an empty array and is
                    // rejected here. An empty value instead yields one empty name.
                    if (idColumnNames.length == 0)
                    {
                        String msg = "At least one ID column must be specified.";
                        throw new EventHandlingException(msg, isCritical());
                    }

                    String sql = "DELETE FROM %s WHERE %s";
                    sql =
                            String.format(sql, tableName, StringTools.join(" AND ",
                                    StringTools.suffix(" = ?", idColumnNames)));

                    try
                    {
                        stmt = con.prepareStatement(sql);

                        // Binds the current row's ID values, in configured order, to the WHERE
                        // placeholders.
                        for (int i = 0; i < idColumnNames.length; i++)
                            stmt.setObject(1 + i, rs.getObject(idColumnNames[i]));

                        stmt.executeUpdate();
                        stmt = JDBCTools.close(stmt);
                    }
                    finally
                    {
                        JDBCTools.closeQuietly(stmt);
                    }
                }
                else
                    rs.deleteRow();
            }
            else if (updateRow)
            {
                String tableName = null;
                String[] idColumnNames = null;

                // A separate table is updated only when Table is configured; otherwise the else
                // branch updates the event's own row in place.
                if (options.containsKey(MARK_HANDLED_TABLE))
                {
                    tableName = options.getString(MARK_HANDLED_TABLE);
                    idColumnNames = options.getString(MARK_HANDLED_ID_COLUMNS).split("\\s*,\\s*");
                    if (idColumnNames.length == 0)
                    {
                        String msg = "At least one ID column must be specified.";
                        throw new EventHandlingException(msg, isCritical());
                    }

                    // Every option key except Table and IdColumns names a column to set, and the
                    // key's configured value is what gets written. The same list is used both to
                    // build the SQL and to bind values, so the placeholder order always matches.
                    List<String> updateColumns = new ArrayList<>();

                    for (Iterator<String> keys = options.getKeys(); keys.hasNext();)
                    {
                        String columnName = keys.next();
                        if (!columnName.equals(MARK_HANDLED_TABLE)
                                && !columnName.equals(MARK_HANDLED_ID_COLUMNS))
                            updateColumns.add(columnName);
                    }

                    String sql = "UPDATE %s SET %s WHERE %s";
                    sql =
                            String.format(sql, tableName,
                                    StringTools.join(", ", StringTools.suffix(" = ?", updateColumns)),
                                    StringTools.join(" AND ", StringTools.suffix(" = ?", idColumnNames)));
                    try
                    {
                        stmt = con.prepareStatement(sql);
                        // Parameter metadata selects a typed setter for each SET placeholder, so
                        // that text from the configuration is converted to the column's SQL type.
                        ParameterMetaData meta = stmt.getParameterMetaData();
                        for (int i = 0; i < updateColumns.size(); ++i)
                        {
                            String columnName = updateColumns.get(i);
                            int columnIndex = i + 1;

                            int columnType;
                            try
                            {
                                columnType = meta.getParameterType(columnIndex);
                            }
                            catch (SQLException ex)
                            {
                                // If the driver cannot report parameter types, the type comes from
                                // the ExtendedConnection lookup for this table. Otherwise it comes
                                // from a same-named column in the result set, and findColumn
                                // throws if there is none.
                                if (con instanceof ExtendedConnection)
                                {
                                    ExtendedConnection econ = (ExtendedConnection) con;
                                    columnType = econ.getColumnType(columnName, tableName);
                                }
                                else
                                {
                                    int rsIndex = rs.findColumn(columnName);
                                    columnType = rs.getMetaData().getColumnType(rsIndex);
                                }
                            }

                            // Numeric and text values are converted from the configured strings by
                            // the typed getters. DATE and TIMESTAMP columns ignore the configured
                            // value and always receive the current time.
                            switch (columnType)
                            {
                            case Types.TINYINT:
                                stmt.setByte(columnIndex, options.getByte(columnName));
                                break;

                            case Types.SMALLINT:
                                stmt.setShort(columnIndex, options.getShort(columnName));
                                break;

                            case Types.INTEGER:
                                stmt.setInt(columnIndex, options.getInt(columnName));
                                break;

                            case Types.BIGINT:
                                stmt.setLong(columnIndex, options.getLong(columnName));
                                break;

                            case Types.DECIMAL:
                            case Types.NUMERIC:
                                // A positive scale is written as a double. Otherwise the precision
                                // picks an integral width: NUMERIC(12,0) becomes long, (8,0)
                                // becomes int, (4,0) becomes short and (3,0) becomes byte.
                                if (meta.getScale(columnIndex) > 0)
                                    stmt.setDouble(columnIndex, options.getDouble(columnName));
                                else
                                {
                                    int precision = meta.getPrecision(columnIndex);
                                    if (precision > 10)
                                        stmt.setLong(columnIndex, options.getLong(columnName));
                                    else if (precision > 5)
                                        stmt.setInt(columnIndex, options.getInt(columnName));
                                    else if (precision > 3)
                                        stmt.setShort(columnIndex, options.getShort(columnName));
                                    else
                                        stmt.setByte(columnIndex, options.getByte(columnName));
                                }
                                break;

                            case Types.REAL:
                                stmt.setFloat(columnIndex, options.getFloat(columnName));
                                break;

                            case Types.FLOAT:
                            case Types.DOUBLE:
                                stmt.setDouble(columnIndex, options.getDouble(columnName));
                                break;

                            case Types.CHAR:
                            case Types.VARCHAR:
                            case Types.LONGVARCHAR:
                            case Types.CLOB:
                                stmt.setString(columnIndex, options.getString(columnName));
                                break;

                            // Writes today's date through a UTC calendar; any configured value for
                            // this column is not used.
                            case Types.DATE:
                                stmt.setDate(columnIndex, new java.sql.Date(System.currentTimeMillis()),
                                        JDBCTools.createUTCCalendar());
                                break;

                            case Types.TIMESTAMP:
                                stmt.setTimestamp(columnIndex, new Timestamp(System.currentTimeMillis()),
                                        JDBCTools.createUTCCalendar());
                                break;

                            default:
                                // Any other SQL type aborts the marking, and the finally block
                                // below closes the statement.
                                String columnTypeName = meta.getParameterTypeName(columnIndex);
                                String msg = "The column type %s (%d) of column '%s' is not supported.";
                                msg = String.format(msg, columnTypeName, columnType, columnName);
                                throw new EventHandlingException(msg, isCritical());
                            }
                        }

                        // The ID placeholders follow the SET placeholders. For example, with two
                        // update columns the first ID value is bound at index 3.
                        int colOffset = updateColumns.size() + 1;
                        for (int i = 0; i < idColumnNames.length; i++)
                            stmt.setObject(colOffset + i, rs.getObject(idColumnNames[i]));

                        stmt.executeUpdate();
                        stmt = JDBCTools.close(stmt);
                    }
                    finally
                    {
                        JDBCTools.closeQuietly(stmt);
                    }
                }
                else
                {
                    // In-place update of the event's own row through the updatable result set.
                    // Here every option key is taken as a column of that result set.
                    for (Iterator<String> keys = options.getKeys(); keys.hasNext();)
                    {
                        String columnName = keys.next();
                        int columnIndex;
                        try
                        {
                            // A configured column missing from the result set is reported as an
                            // EventHandlingException instead of a raw SQLException.
                            columnIndex = rs.findColumn(columnName);
                        }
                        catch (SQLException ex)
                        {
                            String msg = "The column '%s' - configured to be updated by this"
                                    + "handler - could not be found in the result set.";
                            msg = String.format(msg, columnName);
                            throw new EventHandlingException(msg, ex, isCritical());
                        }

                        // The type comes from the result-set metadata, and the DECIMAL branch
                        // below applies the same scale and precision rules as the table update.
                        int columnType = rs.getMetaData().getColumnType(columnIndex);
                        switch (columnType)
                        {
                        case Types.TINYINT:
                            rs.updateByte(columnIndex, options.getByte(columnName));
                            break;

                        case Types.SMALLINT:
                            rs.updateShort(columnIndex, options.getShort(columnName));
                            break;

                        case Types.INTEGER:
                            rs.updateInt(columnIndex, options.getInt(columnName));
                            break;

                        case Types.BIGINT:
                            rs.updateLong(columnIndex, options.getLong(columnName));
                            break;

                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            if (rs.getMetaData().getScale(columnIndex) > 0)
                                rs.updateDouble(columnIndex, options.getDouble(columnName));
                            else
                            {
                                int precision = rs.getMetaData().getPrecision(columnIndex);
                                if (precision > 10)
                                    rs.updateLong(columnIndex, options.getLong(columnName));
                                else if (precision > 5)
                                    rs.updateInt(columnIndex, options.getInt(columnName));
                                else if (precision > 3)
                                    rs.updateShort(columnIndex, options.getShort(columnName));
                                else
                                    rs.updateByte(columnIndex, options.getByte(columnName));
                            }
                            break;

                        case Types.REAL:
                            rs.updateFloat(columnIndex, options.getFloat(columnName));
                            break;

                        case Types.FLOAT:
                        case Types.DOUBLE:
                            rs.updateDouble(columnIndex, options.getDouble(columnName));
                            break;

                        case Types.CHAR:
                        case Types.VARCHAR:
                        case Types.LONGVARCHAR:
                        case Types.CLOB:
                            rs.updateString(columnIndex, options.getString(columnName));
                            break;

                        case Types.DATE:
                            // Uses the current time without a UTC calendar, unlike the
                            // prepared-statement path above.
                            rs.updateDate(columnIndex, new java.sql.Date(System.currentTimeMillis()));
                            break;

                        case Types.TIMESTAMP:
                            rs.updateTimestamp(columnIndex, new Timestamp(System.currentTimeMillis()));
                            break;

                        default:
                            String columnTypeName = rs.getMetaData().getColumnTypeName(columnIndex);
                            String msg = "The column type %s (%d) of column '%s' is not supported.";
                            msg = String.format(msg, columnTypeName, columnType, columnName);
                            throw new EventHandlingException(msg, isCritical());
                        }
                        // updateRow is called once per configured column, so each column is
                        // written back in its own call.
                        rs.updateRow();
                    }
                }
            }
        }
        catch (ConversionException ex)
        {
            // Raised when a typed getter such as getInt cannot convert a configured string; the
            // exception is rethrown with the handler's criticality.
            String msg = "A configuration value did not have the expected format.";
            throw new EventHandlingException(msg, ex, isCritical());
        }
    }

    
}

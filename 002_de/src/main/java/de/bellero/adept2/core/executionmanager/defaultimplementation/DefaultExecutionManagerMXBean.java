/*
 * Serves counts of node state changes and instance execution-status changes per requested
 * timespan, drawing on two optional sources resolved once in the constructor: an MXBean taken from
 * the log manager's execution history, and a data mining instance built over the execution manager
 * and its process manager. The constructor logs a warning for each source it cannot obtain and
 * aborts only when both are missing. Each query method first fills one result slot per timespan
 * with -1. It then forwards to a single source chosen by the type argument and copies over only
 * non-negative counts, so -1 stays wherever the source is absent or gives no answer.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.core.executionmanager.ExecutionManagerMXBean;
import de.bellero.adept2.core.executionmanager.datamining.ExecutionDataMining;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.core.logmanager.logs.ExecutionHistoryMXBean;
import de.bellero.adept2.model.jmx.MBeanProvider;
import de.bellero.adept2.util.ArgChecks;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Implementation of {@link ExecutionManagerMXBean} based on {@link AbstractSubService}.<br>
 * Counts for all node/instance types are taken from the MXBean of the execution history, counts for specific types are taken from the
 * data mining of the execution manager.
 * For further details please see documentation of {@link ExecutionManagerMXBean}.
 *
 */
public class DefaultExecutionManagerMXBean extends AbstractSubService<DefaultExecutionManager> implements ExecutionManagerMXBean
{
    /**
     * The execution history to use.
     */
    protected final ExecutionHistoryMXBean ehb;

    /**
     * The execution data mining instance to use.
     */
    protected final ExecutionManagerMXBean edm;

    /**
     * Default constructor.
     *
     * @param em The execution manager to manage.
     * @param lm The log manager providing the execution history, may be {@code null}.
     *
     * @throws AbortServiceException If neither an execution history MXBean nor the data mining is available.
     */
    public DefaultExecutionManagerMXBean(DefaultExecutionManager em, LogManager lm) throws AbortServiceException
    {
        super(em);

        if (null != lm)
        {
            ExecutionHistory eh = lm.getExecutionHistory();

            // The history must be an MBeanProvider whose MBean is an ExecutionHistoryMXBean;
            // otherwise ehb stays null and all-types queries keep returning -1.
            if (eh instanceof MBeanProvider)
            {
                Object o = ((MBeanProvider) eh).getMBean();

                if (o instanceof ExecutionHistoryMXBean)
                {
                    // Since ehb is final, every branch of this if/else chain must assign it
                    // exactly once, including the null assignments below.
                    ehb = (ExecutionHistoryMXBean) o;
                }
                else
                {
                    ehb = null;

                    String msg = "The execution history '%s' (%s) does not provide an ExecutionHistoryMXBean. The execution manager MXBean will "
                                    + "not be able to determine the amount of nodes and instances of all types in and instances in past states "
                                    + "and execution statuses.";
                    msg = String.format(msg, Arrays.toString(lm.getURIs()), eh.getClass());

                    logger.warning(msg);
                }
            }
            else
            {
                ehb = null;

                String msg = "The execution history '%s' (%s) is no MBeanProvider (ExecutionHistoryMXBean). The execution manager MXBean will "
                                + "not be able to determine the amount of nodes and instances of all types in and instances in past states "
                                + "and execution statuses.";
                msg = String.format(msg, Arrays.toString(lm.getURIs()), eh.getClass());

                logger.warning(msg);
            }

        }
        else
        {
            // Without a log manager there is no history to ask, and unlike the other null cases no
            // warning is logged.
            ehb = null;
        }

        ExecutionDataMining min = null;

        // A failing data mining construction is downgraded to a logged warning, so the bean can
        // still serve all-types counts from the history.
        try
        {
            min = new ExecutionDataMining(em, service.getProcessManager());
        }
        catch (AbortServiceException ase)
        {
            String msg = "No data mining available for execution manager '%s' (%s). The execution manager MXBean will not be able to determine the amount "
                            + "of nodes and instances of specific types in specific states and execution statuses.";
            msg = String.format(msg, Arrays.toString(service.getURIs()), service.getClass());

            logger.log(Level.WARNING, msg, ase);
        }

        // The final field is assigned once from a local, because assigning it in both the try and
        // the catch would break Java's definite-assignment rule for finals.
        edm = min;

        // At least one source is required, otherwise every query could only ever return -1.
        if (null == ehb && null == min)
        {
            String msg = "Neither the execution history nor the data mining MXBean are available for the MXBean of the execution manager '%s' (%s). "
                            + "Without them the MXBean cannot be used properly.";
            msg = String.format(msg, Arrays.toString(service.getURIs()), service.getClass());

            throw new AbortServiceException(msg);
        }

    }

    @Override
    public long[] getCountNodeStateChange(long[] timespans, int nodeType, ExecutionHistory.StateChange... stateChanges)
    {
        ArgChecks.notNull(timespans, "timespans");

        // The result length always equals timespans.length, and -1 marks an unknown count. For
        // example, three timespans and a history answer of {5, -1} give {5, -1, -1}.
        long[] ret = new long[timespans.length];
        for (int i = 0; ret.length > i; ++i)
            ret[i] = -1;

        // all node types: use the execution history
        if (63 == nodeType)
        {
            // The history MXBean takes no type argument, so only this all-types branch can use it;
            // every other nodeType value goes to the data mining.
            if (null != ehb)
            {
                long[] ehCount = ehb.getCountNodeStateChange(timespans, stateChanges);

                for (int i = 0; ehCount.length > i; ++i)
                {
                    // Only non-negative counts overwrite the -1 default, so a source's own -1
                    // still reads as unknown.
                    if (-1 < ehCount[i])
                        ret[i] = ehCount[i];
                }
            }
        }
        else
        {
            if (null != edm)
            {
                // The data mining is itself an ExecutionManagerMXBean, so the type filter is
                // passed straight through to it.
                long[] edmCount = edm.getCountNodeStateChange(timespans, nodeType, stateChanges);

                for (int i = 0; edmCount.length > i; ++i)
                {
                    if (-1 < edmCount[i])
                        ret[i] = edmCount[i];
                }
            }
        }

        return ret;
    }

    @Override
    public long[] getCountInstanceExecutionStatusChange(long[] timespans, int instType, ExecutionHistory.StateChange... stateChanges)
    {
        // Mirrors the node-count method: the all-instance-types value uses the history, and any
        // other instType uses the data mining with the same -1 merge.
        ArgChecks.notNull(timespans, "timespans");

        long[] ret = new long[timespans.length];
        for (int i = 0; ret.length > i; ++i)
            ret[i] = -1;

        // all instance types: use the execution history
        if (127 == instType)
        {
            if (null != ehb)
            {
                long[] ehCount = ehb.getCountInstanceExecutionStatusChange(timespans, stateChanges);

                for (int i = 0; ehCount.length > i; ++i)
                {
                    if (-1 < ehCount[i])
                        ret[i] = ehCount[i];
                }
            }
        }
        else
        {
            if (null != edm)
            {
                // If edm is null here, every slot stays -1 even when the history is available.
                long[] edmCount = edm.getCountInstanceExecutionStatusChange(timespans, instType, stateChanges);

                for (int i = 0; edmCount.length > i; ++i)
                {
                    if (-1 < edmCount[i])
                        ret[i] = edmCount[i];
                }
            }
        }

        return ret;
    }
}

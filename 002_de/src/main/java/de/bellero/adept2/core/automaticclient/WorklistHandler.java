package de.bellero.adept2.core.automaticclient;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.AutomaticResumer;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;

/**
 * The worklist handler of the automatic client: it hands the executable work items of its worklist
 * to the executor service of the automatic client. Executable items are automatic activities (GUI
 * context <code>NullContext</code>) and subprocesses. Available and assigned items are started
 * (unless the client only resumes); suspended items are resumed at their resume time.
 * <p>
 * The resume time of a suspended item is the time its executable component asked for (the runtime
 * manager tells this handler as automatic resumer); it is kept in the item (user attribute
 * {@link AutomaticClient#AUTOMATIC_RESUME_DATE}) and in a file in the data directory, so it survives
 * a restart of the automatic client. Suspended items without resume time are resumed at once only
 * if so configured.
 * <p>
 * The handler also keeps the collection of running items up to date: items leave it when the
 * worklist tells that they are suspended, enquired or removed.
 */
public class WorklistHandler extends AbstractWorklistHandler implements AutomaticResumer
{
	/** The file in the data directory keeping the resume times. */
	protected static final String RESUME_DATES_FILE = "AutomaticClientResumeDates.properties";

	/** The session factory of the automatic client. */
	protected final ClientSessionFactory clientSessionFactory;

	/** The executor service of the automatic client. */
	protected final WorklistItemExecutorService<ClientWorklistItem> executorService;

	/** The items being executed. */
	protected final LimitedCollection<ClientWorklistItem> runningActivities;

	/** Whether suspended items without resume time are resumed at once. */
	protected final boolean resumeWithoutTime;

	/** Creates the references of the activities to execute. */
	protected final ProcessModelFactory processModelFactory;

	/** The file keeping the resume times, <code>null</code> if they are not kept. */
	protected final File resumeDatesFile;

	/** The resume times (ms since the epoch) by activity key. */
	protected final Map<String, Long> resumeDates;

	/**
	 * @param clientSessionFactory
	 *            the session factory of the automatic client
	 * @param wlm
	 *            the worklist manager
	 * @param updateConfiguration
	 *            the update configuration of the worklist
	 * @param executorService
	 *            the executor service of the automatic client
	 * @param runningActivities
	 *            the items being executed
	 * @param pingWLMInterval
	 *            the time in milliseconds after which the worklist manager is checked if no update
	 *            came
	 * @param createWorklistSilentCount
	 *            the number of failed worklist creations logged silently
	 * @param createWorklistRetryDelay
	 *            the time in milliseconds between two worklist creations
	 * @param resumeOnly
	 *            whether only suspended items are executed
	 * @param resumeWithoutTime
	 *            whether suspended items without resume time are resumed at once
	 * @param processModelFactory
	 *            creates the references of the activities to execute
	 * @param dataDirectory
	 *            the directory of the file keeping the resume times, <code>null</code> or empty not
	 *            to keep them
	 * @param reconnectWLMInterval
	 *            the time in milliseconds after which a reconnection is forced if no update came
	 * @param reconnectLogLevel
	 *            the level of the reconnection messages
	 * @param logService
	 *            gives the logger
	 */
	public WorklistHandler(ClientSessionFactory clientSessionFactory, WorklistManager wlm,
			WorklistUpdateConfiguration updateConfiguration,
			WorklistItemExecutorService<ClientWorklistItem> executorService,
			LimitedCollection<ClientWorklistItem> runningActivities, long pingWLMInterval, int createWorklistSilentCount,
			long createWorklistRetryDelay, boolean resumeOnly, boolean resumeWithoutTime,
			ProcessModelFactory processModelFactory, String dataDirectory, long reconnectWLMInterval,
			Level reconnectLogLevel, LogService logService)
	{
		super("AutomaticClient-WorklistHandler", wlm, updateConfiguration, pingWLMInterval, createWorklistSilentCount,
				createWorklistRetryDelay, resumeOnly, reconnectWLMInterval, reconnectLogLevel, logService);
		this.clientSessionFactory = clientSessionFactory;
		this.executorService = executorService;
		this.runningActivities = runningActivities;
		this.resumeWithoutTime = resumeWithoutTime;
		this.processModelFactory = processModelFactory;
		// Resume times survive a restart only when a data directory is given; with a null or empty
		// one they are kept in memory only.
		this.resumeDatesFile = StringTools.hasValue(dataDirectory) ? new File(dataDirectory, RESUME_DATES_FILE) : null;
		this.resumeDates = new HashMap<String, Long>();
		// Loaded last, after the map exists, so times from an earlier run are known before the
		// first worklist update reaches handleSuspended.
		loadResumeDates();
	}

	@Override
	protected SessionToken createSession()
	{
		return clientSessionFactory.getSessionToken();
	}

	/**
	 * Automatic activities (GUI context <code>NullContext</code>) and subprocesses are executed.
	 */
	@Override
	protected boolean itemProcessable(ClientWorklistItem item)
	{
		// Items whose activity reference type is this string are executed in addition to those the
		// superclass accepts.
		return super.itemProcessable(item)
				|| "de.bellero.LWPActivityReference".equals(item.getActivityReference().getActivityReferenceType());
	}

	/**
	 * Creates the reference of the activity of an item to execute it at the given runtime manager.
	 *
	 * @param reference
	 *            the reference of the activity in the work item
	 * @param runtimeManagerURIs
	 *            the URIs of the runtime manager to execute it
	 * @return the reference for the execution
	 */
	public EBPInstanceReference createEBPInstanceReference(EBPInstanceReference reference, URI[] runtimeManagerURIs)
	{
		// All fields of the item's reference are kept except the runtime manager URIs, which are
		// replaced by the given ones.
		return processModelFactory.createEBPInstanceReference(reference.getType(), reference.getInstanceID(),
				reference.getInstanceLogId(), reference.getBaseTemplateID(), reference.getNodeID(),
				reference.getNodeIteration(), reference.getExecutionManagerURIs(), runtimeManagerURIs);
	}

	/**
	 * The items no longer in the worklist no longer run; then the items are processed as usual.
	 */
	@Override
	protected void processCompleteUpdate(Collection<ClientWorklistItem> items, UUID worklistID)
	{
		// Running items are matched by ID, not by item equality, since the complete update brings
		// new item objects.
		Set<UUID> ids = new HashSet<UUID>();
		for (ClientWorklistItem item : items)
		{
			ids.add(item.getID());
		}
		// The write lock keeps other threads from changing the running items while the iterator
		// removes from them.
		Lock writeLock = runningActivities.getLock().writeLock();
		writeLock.lock();
		try
		{
			Iterator<ClientWorklistItem> iterator = runningActivities.iterator();
			while (iterator.hasNext())
			{
				ClientWorklistItem running = iterator.next();
				if (!ids.contains(running.getID()))
				{
					iterator.remove();
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
		// Pruning comes before the items are processed, so the STARTED items force-added there are
		// not removed again.
		super.processCompleteUpdate(items, worklistID);
	}

	@Override
	protected void processCompleteUpdate(ClientWorklistItem item, boolean resumeOnly)
	{
		switch (item.getState())
		{
			case AVAILABLE:
			case ASSIGNED:
				if (resumeOnly)
				{
					String msg = "Ignoring item '%s' (%s) in state '%s' since the automatic client only resumes items.";
					logger.fine(String.format(msg, item.getActivityReference(), item.getID(), item.getState()));
				}
				else
				{
					submit(item);
				}
				break;
			case SUSPENDED:
				handleSuspended(item);
				break;
			// A STARTED item is not submitted again; it is only registered as running so the
			// collection matches the worklist.
			case STARTED:
				// started by this client before, still running at its runtime manager
				runningActivities.forceAdd(item);
				break;
			default:
				break;
		}
	}

	@Override
	protected void prepareCompleteUpdate()
	{
		logger.finer("Preparing a complete update: removing the items waiting to be executed.");
		// Queued items are dropped because the complete update that follows submits every
		// executable item again; keeping them would queue items twice.
		executorService.removeAll();
	}

	@Override
	protected void processItemUpdate(WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly)
	{
		ClientWorklistItem item = itemUpdate.getWorklistItem();
		switch (itemUpdate.getUpdateType())
		{
			case ADDED:
			case ADDED_OR_CHANGED:
			case CHANGED:
				switch (item.getState())
				{
					case AVAILABLE:
					case ASSIGNED:
						// An item back in AVAILABLE or ASSIGNED no longer runs here; it leaves the
						// running items even when the client only resumes.
						runningActivities.remove(item);
						if (resumeOnly)
						{
							String msg = "Ignoring item '%s' (%s) in state '%s' since the automatic client only resumes items.";
							logger.fine(String.format(msg, item.getActivityReference(), item.getID(), item.getState()));
						}
						else
						{
							submit(item);
						}
						break;
					case SUSPENDED:
						runningActivities.remove(item);
						handleSuspended(item);
						break;
					// An enquired item stops counting as running, but nothing is submitted for it.
					case ENQUIRED:
						runningActivities.remove(item);
						break;
					// STARTED needs no change; the running items are left as they are.
					case STARTED:
					default:
						break;
				}
				break;
			case REMOVED:
			case REMOVED_OR_NOTHING:
				runningActivities.remove(item);
				// Only removal forgets the resume time, so a suspended item that is merely changed
				// keeps it.
				forgetResumeDate(item.getActivityReference());
				break;
			default:
				break;
		}
	}

	/**
	 * Submits an item to be started.
	 *
	 * @param item
	 *            the item
	 */
	protected void submit(ClientWorklistItem item)
	{
		String msg = "Submitting item '%s' (%s) in state '%s' to be started.";
		logger.finer(String.format(msg, item.getActivityReference(), item.getID(), item.getState()));
		executorService.submit(item);
	}

	/**
	 * Submits a suspended item to be resumed at its resume time; without resume time only if so
	 * configured (at once then).
	 *
	 * @param item
	 *            the item
	 */
	protected void handleSuspended(ClientWorklistItem item)
	{
		Long resumeDate = getResumeDate(item);
		if (null != resumeDate)
		{
			// The time is also written into the item, so it travels with the item even without the
			// file.
			item.setUserAttributeValue(AutomaticClient.AUTOMATIC_RESUME_DATE, resumeDate.toString());
			// A resume time already past (for example one that passed while the client was down)
			// gives delay 0, so the item is resumed at once.
			long delay = Math.max(0L, resumeDate.longValue() - System.currentTimeMillis());
			String msg = "Submitting suspended item '%s' (%s) to be resumed in %,d ms.";
			logger.finer(String.format(msg, item.getActivityReference(), item.getID(), delay));
			executorService.submit(item, delay);
		}
		else if (resumeWithoutTime)
		{
			String msg = "Submitting suspended item '%s' (%s) without resume time to be resumed at once.";
			logger.finer(String.format(msg, item.getActivityReference(), item.getID()));
			executorService.submit(item, 0L);
		}
		else
		{
			String msg = "Suspended item '%s' (%s) has no resume time; it is not resumed automatically.";
			logger.finer(String.format(msg, item.getActivityReference(), item.getID()));
		}
	}

	/**
	 * The runtime manager tells that the component of an activity suspended it, to be resumed after
	 * the delay. If the activity is an item of this client, its resume time is kept and it is
	 * submitted to be resumed then.
	 */
	@Override
	public void activitySuspended(EBPInstanceReference activity, long resumeDelay)
	{
		// The executor is asked first; the worklist may still be null before it is created, so it
		// is only asked when present.
		ClientWorklistItem item = executorService.getRunningWorklistItem(activity);
		if (null == item && null != worklist)
		{
			item = getWorklistItem(activity);
		}
		if (null == item)
		{
			// the activity of another client
			return;
		}
		// A negative delay counts as 0: with resumeDelay -500 the resume time is now and the item
		// is submitted with delay 0.
		long resumeDate = System.currentTimeMillis() + Math.max(0L, resumeDelay);
		// The map is changed and written under the same lock because storeResumeDates iterates it
		// and requires the caller to hold it.
		synchronized (resumeDates)
		{
			resumeDates.put(key(activity), Long.valueOf(resumeDate));
			storeResumeDates();
		}
		item.setUserAttributeValue(AutomaticClient.AUTOMATIC_RESUME_DATE, Long.toString(resumeDate));
		// The item now waits to be resumed, so it no longer counts as running.
		runningActivities.remove(item);
		String msg = "Activity '%s' (item %s) was suspended by its component; submitting it to be resumed in %,d ms.";
		logger.fine(String.format(msg, activity, item.getID(), resumeDelay));
		executorService.submit(item, Math.max(0L, resumeDelay));
	}

	/**
	 * @param item
	 *            a suspended item
	 * @return its resume time, <code>null</code> if it has none
	 */
	protected Long getResumeDate(ClientWorklistItem item)
	{
		Long ret = null;
		// The kept times are only looked up for EBPInstanceReference references; otherwise, or
		// when none is kept, the item's user attribute is used.
		if (item.getActivityReference() instanceof EBPInstanceReference)
		{
			synchronized (resumeDates)
			{
				ret = resumeDates.get(key((EBPInstanceReference) item.getActivityReference()));
			}
		}
		if (null == ret)
		{
			String value = item.getUserAttributeValue(AutomaticClient.AUTOMATIC_RESUME_DATE);
			if (StringTools.hasValue(value))
			{
				try
				{
					ret = Long.valueOf(value.trim());
				}
				catch (NumberFormatException nfe)
				{
					String msg = "Item '%s' has an invalid resume time '%s'.";
					// An unparsable attribute is logged and treated as no resume time.
					logger.log(Level.INFO, String.format(msg, item.getID(), value), nfe);
				}
			}
		}
		return ret;
	}

	/**
	 * Forgets the resume time of an activity that left the worklist.
	 *
	 * @param reference
	 *            the reference of the activity
	 */
	protected void forgetResumeDate(Object reference)
	{
		if (reference instanceof EBPInstanceReference)
		{
			synchronized (resumeDates)
			{
				// The file is rewritten only if a time was actually removed.
				if (null != resumeDates.remove(key((EBPInstanceReference) reference)))
				{
					storeResumeDates();
				}
			}
		}
	}

	/**
	 * @param activity
	 *            an activity
	 * @return the key of its resume time
	 */
	protected static String key(EBPInstanceReference activity)
	{
		// Node 7 in iteration 2 gives "<instanceID>:7:2", so each iteration of a node has its own
		// resume time.
		return activity.getInstanceID() + ":" + activity.getNodeID() + ":" + activity.getNodeIteration();
	}

	/**
	 * Reads the kept resume times.
	 */
	protected void loadResumeDates()
	{
		// A missing file is normal on the first start; nothing is loaded then.
		if (null == resumeDatesFile || !resumeDatesFile.isFile())
		{
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(resumeDatesFile))
		{
			properties.load(in);
		}
		catch (IOException ioe)
		{
			String msg = "Could not read the resume times from '%s'.";
			logger.log(Level.WARNING, String.format(msg, resumeDatesFile), ioe);
			// After a read failure the map stays empty, and the next store overwrites the file
			// with only the times set since.
			return;
		}
		synchronized (resumeDates)
		{
			for (String name : properties.stringPropertyNames())
			{
				try
				{
					// A bad entry is skipped so the other entries are still loaded.
					resumeDates.put(name, Long.valueOf(properties.getProperty(name).trim()));
				}
				catch (NumberFormatException nfe)
				{
					String msg = "Ignoring the invalid resume time '%s' of activity '%s' in '%s'.";
					logger.info(String.format(msg, properties.getProperty(name), name, resumeDatesFile));
				}
			}
		}
	}

	/**
	 * Writes the resume times to their file (the caller holds the lock of {@link #resumeDates}).
	 */
	protected void storeResumeDates()
	{
		if (null == resumeDatesFile)
		{
			return;
		}
		Properties properties = new Properties();
		// Iterating the map needs the lock of resumeDates, which the caller holds.
		for (Map.Entry<String, Long> entry : resumeDates.entrySet())
		{
			properties.setProperty(entry.getKey(), entry.getValue().toString());
		}
		File dir = resumeDatesFile.getParentFile();
		// If the directory cannot be created the times stay in memory only, until the next store
		// tries again.
		if (null != dir && !dir.isDirectory() && !dir.mkdirs())
		{
			String msg = "Could not create the directory '%s' for the resume times.";
			logger.warning(String.format(msg, dir));
			return;
		}
		// The whole file is rewritten each time, so it holds exactly the current map.
		try (OutputStream out = new FileOutputStream(resumeDatesFile))
		{
			properties.store(out, "Resume times of suspended activities of the automatic client");
		}
		catch (IOException ioe)
		{
			String msg = "Could not write the resume times to '%s'.";
			logger.log(Level.WARNING, String.format(msg, resumeDatesFile), ioe);
		}
	}
}

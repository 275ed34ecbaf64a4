package de.bellero.adept2.core.eventmanager.common;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.automaticclient.AbstractWorklistHandler;
import de.bellero.adept2.core.automaticclient.ItemHandler;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.events.Event;
import de.bellero.adept2.model.events.handler.ActivityEventHandler;
import de.bellero.adept2.model.events.handler.EventHandler;
import de.bellero.adept2.model.events.sources.EventSource;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;
import de.bellero.adept2.model.worklistmodel.ADEPT2EBPReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.types.Triple;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

@Deprecated
public class WorklistHandler extends AbstractWorklistHandler {

	/** The event manager. */
	protected final AbstractEventManager eventManager;

	/** A Registry with all services. */
	protected final Registry registry;

	/** Number of retries for handling an item. */
	protected int addSourceRetries;

	/** Delay between retries for handling an item. */
	protected long addSourceRetryDelay;

	/**
	 * The collection of worklist items for which an event source is currently being added. Worklist items are
	 * not added immediately to the collection {@link #runningItems} but to this collection instead, so an item
	 * that is currently being added is recognised and not submitted again.
	 */
	protected final Collection<ItemHandler> pendingSelected;

	/**
	 * The collection containing activity references and the corresponding triple of event type ID, source type ID
	 * and source ID as created for the event source for the activity instance identified by the activity
	 * reference.
	 */
	protected final Map<EBPInstanceReference, Triple<String, String, String>> runningItems;

	/**
	 * Creates a new worklist handler.
	 *
	 * @param wlm
	 *            The worklist manager from which the worklist is retrieved.
	 * @param worklistUpdateConf
	 *            The worklist update configuration for the worklist to poll.
	 * @param recheckTime
	 *            The time span between two polls of the worklist.
	 * @param createWorklistSilentCount
	 *            The number of tries that are silently retried when creating the worklist initially fails.
	 * @param createWorklistRetryDelay
	 *            The delay between retrying to create the worklist initially.
	 * @param resumeOnly
	 *            Indication of whether only items in state suspended shall be submitted for processing.
	 * @param addSourceRetries
	 *            The number of retries when adding an event source.
	 * @param addSourceRetryDelay
	 *            The delay between retries when adding an event source.
	 * @param eventManager
	 *            The event manager.
	 * @param registry
	 *            A registry with the services.
	 * @param reconnectRecheckTime
	 *            The time after which a failed subscription on the worklist shall be repeated.
	 * @param reconnectLogLevel
	 *            The log level used for logging the problem(s) with recreating the subscription.
	 */
	public WorklistHandler(WorklistManager				wlm,
						   WorklistUpdateConfiguration	worklistUpdateConf,
						   long							recheckTime,
						   int							createWorklistSilentCount,
						   long							createWorklistRetryDelay,
						   boolean						resumeOnly,
						   int							addSourceRetries,
						   long							addSourceRetryDelay,
						   AbstractEventManager			eventManager,
						   Registry						registry,
						   long							reconnectRecheckTime,
						   Level 						reconnectLogLevel) {
		super("EventManager-WorklistHandler",
			  wlm,
			  worklistUpdateConf,
			  recheckTime,
			  createWorklistSilentCount,
			  createWorklistRetryDelay,
			  resumeOnly,
			  reconnectRecheckTime,
			  reconnectLogLevel,
			  eventManager);
		ArgChecks.notNull(eventManager, "eventManager");
		ArgChecks.notNull(registry, "registry");

		this.addSourceRetries	  = addSourceRetries;
		this.addSourceRetryDelay  = addSourceRetryDelay;

		this.eventManager		 = eventManager;
		this.registry			 = registry;

		// This collection is synchronized because adders may add to it or remove themselves from
		// it on other threads. runningItems is a plain map and is guarded by explicit synchronized
		// blocks instead.
		this.pendingSelected	  = Collections.synchronizedCollection(new HashSet<ItemHandler>());

		this.runningItems		 = new HashMap<>();
	}

	@Override
	protected boolean itemProcessable(ClientWorklistItem item) {
		boolean ret = super.itemProcessable(item);
		if (ret) {
			// Only handle items whose executable component is in the namespace de.bellero.events.
			ADEPT2EBPReference ebpRef = (ADEPT2EBPReference) item.getActivityReference();
			// The cast assumes every activity reference on this worklist is an ADEPT2EBPReference;
			// any other type throws ClassCastException. Only components whose name starts with
			// "de.bellero.events" are handled by this handler.
			ret &= ebpRef.getExecutableComponentName().startsWith("de.bellero.events");
		}
		return ret;
	}

	@Override
	protected SessionToken createSession() {
		return eventManager.createSession();
	}

	@Override
	protected void processCompleteUpdate(ClientWorklistItem item, boolean resumeOnly) {
		switch(item.getState()) {
			case ASSIGNED:
			case AVAILABLE:
				if (resumeOnly) {
					String msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set.";
					msg = String.format(msg, item.getActivityReference(), item.getID(), item.getState());
					logger.fine(msg);
					break;
				}
				// continue with next case
			case SUSPENDED: {
				String msg = String.format("Submitting %s item '%s' (ID: %s) for polling.", item.getState().name(), item.getActivityReference(), item.getID());
				logger.finer(msg);
				ItemHandler adder = createItemHandler(item);
				// Unlike the incremental path, the result of add is not checked here.
				// prepareCompleteUpdate has just cleared pendingSelected, so a duplicate is not
				// expected.
				this.pendingSelected.add(adder);
				adder.run();
				break;
			}
			default:
				break;
		}
	}

	@Override
	protected void prepareCompleteUpdate() {
		String msg = "Preparing complete update by invalidating current event soure adder and aborting current event sources.";
		logger.finer(msg);

		// first invalidate all items currently being added
		Collection<ItemHandler> copy;
		// The copy is taken and the collection cleared under the collection's own lock, so no
		// adder is lost or seen twice. The adders are then invalidated outside the lock, which
		// keeps the lock held only briefly.
		synchronized (pendingSelected) {
			copy = new HashSet<>(pendingSelected);
			pendingSelected.clear();
		}
		msg = String.format("Invalidating %,d event source adder.", copy.size());
		logger.finer(msg);
		for (ItemHandler itemHandler : copy) {
			itemHandler.invalidate();
		}

		// next abort all running items
		synchronized (runningItems) {
			Iterator<Map.Entry<EBPInstanceReference, Triple<String, String, String>>> itemIterator = runningItems.entrySet().iterator();
			msg = String.format("Aborting %,d event sources.", runningItems.size());
			logger.finer(msg);
			while (itemIterator.hasNext()) {
				Map.Entry<EBPInstanceReference, Triple<String, String, String>> activity = itemIterator.next();
				Triple<String, String, String> triple = activity.getValue();
				// The removal needs the full event type, source type and source ID triple. This is
				// why each running activity stores its triple rather than just a flag. A null
				// value is a placeholder of an adder still in progress and is skipped here.
				if (triple == null) {
					continue;
				}
				EventSource<?> source = this.eventManager.removeEventSource(createSession(), triple.getFirst(), triple.getSecond(), triple.getThird());
				msg = "Removed event source '%s/%s/%s' for activity '%s'.";
				msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey());
				logger.finest(msg);
				if (source != null) {
					Collection<EventHandler> handlers = source.getEventHandler();
					if (handlers != null) {
						for (EventHandler handler : handlers) {
							if (handler instanceof ActivityEventHandler) {
								((ActivityEventHandler) handler).remove(source.getID());
								msg = "Removed event source '%s/%s/%s' for activity '%s' from activity event handler.";
								msg = String.format(msg, triple.getFirst(), triple.getSecond(), triple.getThird(), activity.getKey());
								logger.finest(msg);
							}
						}
					}
				}
				// The entry is removed through the iterator. Calling runningItems.remove here
				// would throw ConcurrentModificationException while the loop is still iterating.
				itemIterator.remove();
			}
		}
	}

	@Override
	protected void processItemUpdate(WorklistItemUpdate<ClientWorklistItem> itemUpdate, boolean resumeOnly) {
		ClientWorklistItem updatedItem = itemUpdate.getWorklistItem();
		switch (itemUpdate.getUpdateType()) {
			case ADDED:
			case ADDED_OR_CHANGED:
			case CHANGED: {
				switch (updatedItem.getState()) {
					case ASSIGNED:
					case AVAILABLE:
						if (resumeOnly) {
							String msg = "Ignoring item '%s' ('%s') in state '%s' for polling due to flag 'resume only' being set.";
							msg = String.format(msg, updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState());
							logger.fine(msg);
							return;
						}
						// continue with next case
					case SUSPENDED:
						break;
					default: {
						String msg = String.format("Ignoring worklist state '%s' of item '%s' ('%s').", updatedItem.getState(), updatedItem.getActivityReference(), updatedItem.getID());
						logger.finest(msg);
						return;
					}
				}

				// either item is new to worklist or item was changed; both will be handled equally
				String msg = String.format("Submitting retrieved item '%s' ('%s') in state '%s' for polling.", updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState());
				logger.finer(msg);
				ItemHandler adder = createItemHandler(updatedItem);
				// Set semantics prevent duplicates: add returns false when an equal handler is
				// already pending. In that case the item is ignored instead of being submitted a
				// second time.
				if (this.pendingSelected.add(adder)) {
					// the item is not already added, start adding the event source
					adder.run();
				} else {
					msg = String.format("Ignoring worklist item '%s' ('%s') in state '%s' since it is currently being added.", updatedItem.getActivityReference(), updatedItem.getID(), updatedItem.getState());
					logger.finer(msg);
				}
				break;
			}
			case REMOVED:
			case REMOVED_OR_NOTHING: {
				String msg = String.format("Removing event source for item '%s' ('%s').", updatedItem.getActivityReference(), updatedItem.getID());
				logger.finest(msg);
				removeEventSource(updatedItem);
				break;
			}
			default:
				// Every known update type is handled above, so reaching this branch means an
				// unexpected update type. With assertions disabled, it is silently ignored.
				assert false : itemUpdate;
				break;
		}
	}

	/**
	 * Instantiates an item handler. Override this method to provide a specific {@link ItemHandler} or retrieve it
	 * from some registry.
	 *
	 * @param worklistItem
	 *            The item to process.
	 *
	 * @return The newly created item handler.
	 */
	protected ItemHandler createItemHandler(ClientWorklistItem worklistItem) {
		// The pending set is passed to the adder so it can remove itself from the set when it
		// finishes.
		return new EventSourceAdder(worklistItem, addSourceRetries, addSourceRetryDelay, this, pendingSelected,
				eventManager.getScheduledExecutorService(), eventManager, eventManager);
	}

	/**
	 * Add an event source for the specified worklist item by forwarding them to the event manager. This may or
	 * may not involve selecting the corresponding activity.
	 *
	 * @param item
	 *            The worklist item for which to add the event source.
	 *
	 * @return {@code null} in case adding the event source was successful or a triple containing the cause for
	 *         failure, the number of retries this item shall be retried for processing and the number of
	 *         milliseconds between two retries.
	 */
	protected Triple<Throwable, Integer, Long> addEventSource(WorklistItem item) {
		EBPInstanceReference activity = (ADEPT2EBPReference) item.getActivityReference();
		// First mark the activity as being processed.
		String msg = String.format("Add event source for item '%s', activity '%s' in state '%s'.", item.getID(), activity, item.getState());
		logger.finer(msg);
		synchronized (runningItems) {
			// Reserves the activity inside the lock before any slow remote call. Two concurrent
			// adders for the same activity then cannot both create an event source. The second
			// adder returns null, which the caller treats as success, so it is not retried.
			if (runningItems.containsKey(activity)) {
				// Only add each activity once.
				return null;
			}
			// Add activity with null to denote that activity is already being processed. The real triple
			// can only be computed later when the source has been created.
			runningItems.put(activity, null);
		}

		try {
			// Obtain the SimpleSessionContext
			SimpleSessionContext context = null;
			// Only an available item still needs to be selected. Assigned and suspended items
			// already belong to an agent, so their context can be fetched directly.
			boolean select = (item.getState() == WorklistConstants.WorklistItemState.AVAILABLE);
			try {
				if (select) {
					// We must first select the activity.
					context = eventManager.selectActivity(activity);
				} else {
					// Activity is in state assigned or suspended so we can already get the context.
					context = eventManager.getSimpleSessionContext(activity, ProcessConstants.ExecutionMode.PRODUCTION);
				}
			} catch (InvalidActivityStateException iase) {
				// The activity has another state than the expected one. This can only happen, if the activity
				// has been started in the meanwhile.
				// Ignore this workitem.
				msg = "Could not retrieve simple session context for activity '%s' %s for creating the appropriate DB event "
					+ "source. The activity has an invalid state. This can only happen if the activity has been started "
					+ "meanwhile. Ignoring the corresponding worklist item.";
				msg = String.format(msg, activity, select ? "(while selecting)" : "");
				logger.log(Level.INFO, msg, iase);
				// A null retry count and delay mark this failure as one not to retry. The item is
				// ignored and will be reconsidered on a later worklist update.
				return new Triple<Throwable, Integer, Long>(iase, null, null);
			} catch (InvalidInstanceStateException iise) {
				// The corresponding instance has an invalid state; the item will change shortly.
				// Ignore this workitem, but log with level fine.
				msg = "Could not retrieve simple session context for activity '%s' %s for creating the appropriate DB event "
					+ "source. The corresponding instance has an invalid state. The worklist should be updated shortly. "
					+ "Ignoring the corresponding worklist item for now, when resuming the instance it will be reconsidered.";
				msg = String.format(msg, activity, select ? "(while selecting)" : "");
				logger.log(Level.FINE, msg, iise);
				return new Triple<Throwable, Integer, Long>(iise, null, null);
			} catch (WrongAgentException wae) {
				// The corresponding event manager agent may not start the activity. This can only happen,
				// if the activity has been started/selected by another event manager agent meanwhile.
				// Ignore this workitem.
				msg = "Could not retrieve simple session context for activity '%s' for creating the appropriate "
					+ "DB event source. The event manager agent may not start the activity. This can only happen if "
					+ "the activity has been started or selected by another event manager meanwhile. Ignoring the "
					+ "corresponding worklist item.";
				msg = String.format(msg, activity);
				logger.log(Level.INFO, msg, wae);
				return new Triple<Throwable, Integer, Long>(wae, null, null);
			}

			// Pass event source creation to the event manager
			SessionToken session = createSession();
			String eventType = null;
			Integer retries = null;
			Long retryDelay = null;
			String sourceType = null;
			String sourceID = null;
			EventSource<? extends Event> source = null;

			// Load event source type and ID from activity configuration.
			ActivityConfiguration actConf = context.getActivityInstance().getConfiguration();
			eventType = actConf.getString("EventTypeID");

			// The configuration returns a Long, which is narrowed to int. A missing value leaves
			// retries as null, meaning no retry count is configured.
			Long longRetries = actConf.getInteger("RetryCount");
			if (longRetries != null) {
				retries = longRetries.intValue();
			}
			retryDelay = actConf.getInteger("RetryDelay");

			if (!ConfigurationTools.stringValid(eventType)) {
				msg = "No event type is configured at activity '%s'. Cannot listen to an event.";
				msg = String.format(msg, activity);
				logger.log(Level.WARNING, msg);
				Throwable t = new de.bellero.adept2.base.configuration.ConfigurationException(msg);

				// Configuration errors do carry the retry count and delay from the activity
				// configuration, so the caller may retry them.
				return new Triple<Throwable, Integer, Long>(t, retries, retryDelay);
			}

			sourceType = actConf.getString("SourceTypeID");
			if (!ConfigurationTools.stringValid(sourceType)) {
				msg = "No source type is configured at activity '%s'. Cannot listen to an event.";
				msg = String.format(msg, activity);
				logger.log(Level.WARNING, msg);
				Throwable t = new de.bellero.adept2.base.configuration.ConfigurationException(msg);

				return new Triple<Throwable, Integer, Long>(t, retries, retryDelay);
			}

			sourceID = actConf.getString("SourceID");
			if (!ConfigurationTools.stringValid(sourceID)) {
				// Use activity reference as default source ID
				sourceID = activity.toString();
			}

			// Additional event source parameters
			Configuration conf = ConfigurationTools.newMapConfiguration(null);

			// Session context containing session token and process data of target activity
			// Important: provide the session context object instead of the session token object
			conf.addProperty("SimpleSessionContext", context);

			// Create the event source
			try {
				source = this.eventManager.addEventSource(session, eventType, sourceType, sourceID, conf);
				msg = String.format("Added event source '%s/%s/%s' for item '%s' (activity '%s').", eventType, sourceType, sourceID, item.getID(), activity);
				logger.finest(msg);
			} catch (de.bellero.adept2.base.configuration.ConfigurationException ce) {
				// Configuration of event source is erroneous; thus, we catch the ConfigurationException
				msg = "Could not create the event source of type '%s/%s' for activity '%s'. The configuration of the event source is erroneous.";
				msg = String.format(msg, eventType, sourceType, activity);
				logger.log(Level.WARNING, msg, ce);
				return new Triple<Throwable, Integer, Long>(ce, retries, retryDelay);
			} catch (ServiceNotKnownException snke) {
				// The event source type is unknown. Probably it is not properly configured for the event manager.
				msg = "Could not create the event source of type '%s/%s' for activity '%s' since the event source "
					+ "type is unknown. Probably it is not properly configured for the event mananger.";
				msg = String.format(msg, eventType, sourceType, activity);
				logger.log(Level.WARNING, msg, snke);
				return new Triple<Throwable, Integer, Long>(snke, retries, retryDelay);
			}

			// Initialise the activity event handlers of the event source
			for(EventHandler handler : source.getEventHandler()) {
				if(handler instanceof ActivityEventHandler) {
					((ActivityEventHandler) handler).init(sourceID, context);
					msg = String.format("Initialised activity event handler for event source '%s/%s/%s' for item '%s' (activity '%s').", eventType, sourceType, sourceID, item.getID(), activity);
					logger.finest(msg);
				}
			}

			// This check always passes here, because both values were validated above. The triple
			// replaces the null placeholder, and after that the finally block keeps the entry.
			if ((eventType != null) && (sourceType != null)) {
				// Remember the triple of the created event source for this activity
				synchronized (runningItems) {
					Triple<String, String, String> triple = new Triple<>(eventType, sourceType, sourceID);
					runningItems.put(activity, triple);
					msg = String.format("Added event source '%s/%s/%s' for item '%s' (activity '%s') to running items.", eventType, sourceType, sourceID, item.getID(), activity);
					logger.finest(msg);
				}
			}
		} finally {
			// Remove activity if an error occurred and thus no source could be created.
			synchronized (runningItems) {
				// Runs on every exit path, including the early returns in the catch blocks and any
				// unchecked exception. A null value at this point means the placeholder stored
				// during reservation was never replaced by a real triple. Removing it allows a
				// later worklist update to try the activity again. A successful add has already
				// replaced the null with a triple, so that entry is kept.
				if (runningItems.get(activity) == null) {
					// Activity was only added with null which denotes that it is currently being processed.
					runningItems.remove(activity);
				}
			}
		}

		return null;
	}

	/**
	 * Removes the representation of the event source for the given item from the worklist handler and the event
	 * manager.
	 *
	 * @param item
	 *            The item being removed.
	 */
	protected void removeEventSource(WorklistItem item) {
		EBPInstanceReference activity = (ADEPT2EBPReference) item.getActivityReference();
		String msg = String.format("Remove event source for item '%s', activity '%s'.", item.getID(), activity);
		logger.finest(msg);
		synchronized (runningItems) {
			if (runningItems.containsKey(activity)) {
				// We have an entry, the value can still be null if the adding of the event
				// source is still in progress.
				Triple<String, String, String> triple = runningItems.remove(activity);
				if (triple != null) {
					eventManager.removeEventSource(createSession(), triple.getFirst(), triple.getSecond(), triple.getThird());
				}
			}
		}
	}
}

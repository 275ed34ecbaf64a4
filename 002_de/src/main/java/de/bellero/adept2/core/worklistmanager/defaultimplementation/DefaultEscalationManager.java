package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.core.worklistmanager.EscalationHandling.EscalationMeasures;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IndividualWorklistItemSettings;
import de.bellero.adept2.model.worklistmodel.InternalWorklist;
import de.bellero.adept2.model.worklistmodel.InternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.InternalClientWorklistItemProxy;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.threading.Adept2ThreadFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one scheduled escalation per internal worklist item and one per client copy of an item on
 * each worklist. Both maps are guarded by synchronizing on the map itself; where both are needed,
 * the internal map is locked before the client map.
 */
public class DefaultEscalationManager implements EscalationManager
{
	protected Logger			 logger;
	protected final AbstractWorklistManager	 worklistManager;
	private final LoggingScheduledThreadPoolExecutor	 executor;
	/**
	 * Maps an internal worklist item ID to its pending escalation future. An entry is removed when
	 * the task starts running or when the item is removed, so at most one future per item is
	 * tracked.
	 */
	final Map<UUID, ScheduledFuture<?>> internalWorklistItemEscalation;
	/**
	 * Maps an item ID to a map from worklist ID to the pending future for that client copy. An
	 * inner map is dropped once it becomes empty, but escalations that ran immediately are never
	 * entered here.
	 */
	final Map<UUID, Map<UUID, ScheduledFuture<?>>> clientWorklistItemEscalation;

	/**
	 * Escalation measures for the client view of an item. Every change is written into the
	 * individual settings of one worklist, and the shared item itself is left unchanged.
	 */
	public static class ClientEscalationMeasures implements EscalationMeasures
	{
		private final AbstractWorklistManager worklistManager;

		public ClientEscalationMeasures(AbstractWorklistManager worklistManager)
		{
			this.worklistManager = worklistManager;
		}


		@Override
		public void setDueDate(SessionToken session, WorklistItem worklistItem,
				long dueDate)
		{
			// Only client worklist items are accepted; any other item type fails with a runtime
			// exception instead of being ignored.
			if (worklistItem instanceof ClientWorklistItem)
			{
				ClientWorklistItem item = (ClientWorklistItem) worklistItem;
				item.setIndividualDueDate(dueDate);
				// Need to reset the resubmission date or the item would not be
				// escalated again
				item.setResubmissionDate(0);
				updateClientWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected ClientWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void setPriority(SessionToken session, WorklistItem worklistItem,
				int priority)
		{
			if (worklistItem instanceof ClientWorklistItem)
			{
				ClientWorklistItem item = (ClientWorklistItem) worklistItem;
				item.setIndividualPriority(priority);
				// Need to reset the resubmission date or the item would not be
				// escalated again
				item.setResubmissionDate(0);
				updateClientWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected ClientWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void delegateWorkItem(SessionToken session, UUID itemId,
				Set<QualifiedAgent> to, String comment)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateWorkItem(session,
					itemId, to, comment);
		}



		@Override
		public Set<QualifiedAgent> getDelegationRecipients(SessionToken session,
				UUID itemId)
		{
			return worklistManager.getDelegationManager()
					.getDelegationRecipients(session, itemId);
		}



		@Override
		public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(
				SessionToken session, UUID itemId)
		{
			return worklistManager.getDelegationManager()
					.getDelegationRecipientsIterator(session, itemId);
		}



		@Override
		public void delegateBack(SessionToken session, UUID itemId, String reply)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateBack(session, itemId,
					reply);
		}


		/**
		 * Copies the individual settings of a client item into the stored internal item and into
		 * its worklist, then reschedules the escalation for that worklist. The item is locked for
		 * the whole write and unlocked in finally, even if the update fails.
		 */
		protected void updateClientWorklistItem(SessionToken session,
				ClientWorklistItem clientItem)
		{
			try
			{
				// we just fetch the worklist if it exists. If our agent which
				// is subscribed to this worklist is no longer part of the org
				// model,
				// the worklist is therefore also no longer associated to this
				// manager
				// and we do not want to update the worklist.
				InternalWorklist<InternalWorklistItem> worklist = worklistManager
						.getWorklistStorage()
						.getInternalWorklistReadonly(clientItem.getWorklistID());
				// Lock the worklist item if one of the worklists is not yet locked
				InternalWorklistItem item = worklistManager.getWorklistItemStorage()
						.getAndLockInternalWorklistItem(session, clientItem.getID());
				// Everything after the successful lock runs inside try, so the unlock in finally
				// always pairs with the lock above.
				try
				{
					// Update internal worklist items federation info
					item.updateIndividualWorklistItemSettings(clientItem);
					// Update the worklist if it does exist.
					if (null != worklist)
	      {
					worklist.updateIndividualSettings(clientItem);
					}
				else
					{
        Logger logger = worklistManager.getClassSpecificJulLogger(ClientEscalationMeasures.class);
          if (logger.isLoggable(Level.WARNING))
          {
							String msg = "Trying to update worklist '%s' after (client) escalating worklist item '%s'. " +
							"The worklist does not exist any more. The corresponding agent of this worklist is not " +
							"in the organisational model. Ignoring worklist update.";
          msg = String.format(msg, clientItem.getWorklistID(), clientItem);
						logger.warning(msg);
					}
					}
					// Rescheduling happens before the item is stored, so the new escalation date
					// is already scheduled even if the storage write then fails.
					worklistManager.getEscalationManager().clientWorklistItemUpdated(clientItem);
					worklistManager.getWorklistItemStorage().updateInternalWorklistItem(session,item);
				}
				finally
				{
					worklistManager.getWorklistItemStorage().unlockInternalWorklistItem(session,clientItem.getID());
				}
				// Notify clients
				if (null != worklist)
					worklistManager.asyncNotifyClientsAboutUpdate(worklist);
			}
			catch (DataSourceException e)
			{
				// Storage and lock failures are rethrown unchecked, so the escalation plugin
				// calling these measures sees the failure.
				throw new InternalServiceException("Could not update client worklist Item due to a DataSource Exception!",e);
			}
			catch (LockException e)
			{				
				throw new InternalServiceException("Could not update client worklist Item due to a Lock Exception!", e);
			}
		}


		@Override
		public void setEscalation(SessionToken session,WorklistItem worklistItem,long escalationDate,String escalationHandlingProcedureID)
		{
			if (worklistItem instanceof ClientWorklistItem)
			{
				ClientWorklistItem item = (ClientWorklistItem) worklistItem;
				item.setIndividualEscalation(escalationDate, escalationHandlingProcedureID);
				// Need to reset the resubmission date or the item would not be
				// escalated again
				item.setResubmissionDate(0);
				updateClientWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected ClientWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}


		@Override
		public void updateIndividualSettings(SessionToken session,ClientWorklistItem worklistItem)
		{
			updateClientWorklistItem(session, worklistItem);
		}



		@Override
		public void updatePluginData(SessionToken session,
				WorklistItem worklistItem, PluginData pluginData)
		{
			if (worklistItem instanceof ClientWorklistItem)
			{
				ClientWorklistItem item = (ClientWorklistItem) worklistItem;
				item.setIndividualPluginData(pluginData);
				updateClientWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected ClientWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void updateUserAttributes(SessionToken session, WorklistItem worklistItem)
		{
			if (worklistItem instanceof ClientWorklistItem)
			{
			ClientWorklistItem item = (ClientWorklistItem) worklistItem;
				updateClientWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected ClientWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}
	}

	/**
	 * Escalation measures for the shared internal item. Changes apply to the item as a whole, and
	 * the individual per-worklist settings are adjusted where they would otherwise stop
	 * escalating.
	 */
	public static class InternalEscalationMeasures implements EscalationMeasures
	{
		private final AbstractWorklistManager worklistManager;

		public InternalEscalationMeasures(AbstractWorklistManager worklistManager)
		{
			this.worklistManager = worklistManager;
		}



		@Override
		public void setDueDate(SessionToken session,WorklistItem worklistItem,long dueDate)
		{
			if (worklistItem instanceof InternalWorklistItem)
			{
				InternalWorklistItem item = (InternalWorklistItem) worklistItem;
				long oldDueDate = item.getDueDate();
				item.setDueDate(dueDate);
				Set<IndividualWorklistItemSettings> itemSettings = item.getIndividualWorklistItemSettings();
				for (IndividualWorklistItemSettings iwis : itemSettings)
				{
					// The resubmission date is kept only if the new due date does not bring
					// anything forward: it is at or after a positive individual due date, or at or
					// after a positive old due date. For example, an old date of 100 and a new
					// date of 50 clears it; an old date of 100 and a new date of 150 keeps it. A
					// value of 0 counts as unset.
					if (!((dueDate >= iwis.getIndividualDueDate() && iwis.getIndividualDueDate() > 0) ||
							(dueDate >= oldDueDate && oldDueDate > 0)))
					{
						// Need to reset the resubmission date or the item would not be
						// escalated again
						iwis.setResubmissionDate(0);
						item.updateIndividualWorklistItemSettings(iwis);
					}
				}
				updateInternalWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected InternalWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void setPriority(SessionToken session, WorklistItem worklistItem,int priority)
		{
			if (worklistItem instanceof InternalWorklistItem)
			{
				InternalWorklistItem item = (InternalWorklistItem) worklistItem;
				int oldPriority = item.getPriority();
				item.setPriority(priority);
				Set<IndividualWorklistItemSettings> itemSettings = item.getIndividualWorklistItemSettings();
				for (IndividualWorklistItemSettings iwis : itemSettings)
				{
					// The resubmission date is cleared only if the new priority is above both the
					// individual priority and the old item priority. For example, with individual
					// 5, old 5 and new 10, it is cleared.
					if (!(priority <= iwis.getIndividualPriority() || priority <= oldPriority))
					{
						// Need to reset the resubmission date or the item would not be
						// escalated again
						iwis.setResubmissionDate(0);
						item.updateIndividualWorklistItemSettings(iwis);
					}
				}
				updateInternalWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected InternalWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void delegateWorkItem(SessionToken session, UUID itemId,
				Set<QualifiedAgent> to, String comment)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateWorkItem(session,
					itemId, to, comment);
		}



		@Override
		public void delegateBack(SessionToken session, UUID itemId, String reply)
				throws InvalidWorklistItemStateException
		{
			worklistManager.getDelegationManager().delegateBack(session, itemId,
					reply);
		}



		@Override
		public Set<QualifiedAgent> getDelegationRecipients(SessionToken session,
				UUID itemId)
		{
			return worklistManager.getDelegationManager()
					.getDelegationRecipients(session, itemId);
		}



		@Override
		public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(
				SessionToken session, UUID itemId)
		{
			return worklistManager.getDelegationManager()
					.getDelegationRecipientsIterator(session, itemId);
		}


		/**
		 * Reschedules the internal escalation first, then stores the item and its group.
		 */
		protected void updateInternalWorklistItem(SessionToken session,InternalWorklistItem item)
		{
			try
			{
				worklistManager.getEscalationManager().worklistItemUpdated(item);
				worklistManager.updateItemAndGroup(session, item, true);
			}
			catch (DataSourceException e)
			{
				throw new InternalServiceException("Could not update Worklist Item dueto a DataSource Exception!",e);
			}
			catch (LockException e)
			{
				{				
					throw new InternalServiceException("Could not update Worklist Item dueto a Lock Exception!",e);
				}
			}
		}



		@Override
		public void setEscalation(SessionToken session,WorklistItem worklistItem, long escalationDate,String escalationHandlingProcedureID)
		{
			if (worklistItem instanceof InternalWorklistItem)
			{
				InternalWorklistItem item = (InternalWorklistItem) worklistItem;
				item.setEscalation(escalationDate, escalationHandlingProcedureID);
				Set<IndividualWorklistItemSettings> itemSettings = item.getIndividualWorklistItemSettings();
				for (IndividualWorklistItemSettings iwis : itemSettings)
				{
					// The resubmission date is cleared unless the new escalation date is at or
					// after a positive individual escalation date.
					if (!(escalationDate >= iwis.getIndividualEscalationDate() && iwis.getIndividualEscalationDate() > 0))
					{
						// Need to reset the resubmission date or the item would not be
						// escalated again
						iwis.setResubmissionDate(0);
						item.updateIndividualWorklistItemSettings(iwis);
					}
				}
				updateInternalWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected InternalWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}


		/**
		 * Internal measures do not support client settings, so this always throws.
		 */
		@Override
		public void updateIndividualSettings(SessionToken session,ClientWorklistItem worklistItem)
		{
			throw new RuntimeException(String.format(
					"Expected InternalWorklistItem but got '%s'!",
					worklistItem.getClass()));
		}


		protected void updateClientWorklistItem(SessionToken session,ClientWorklistItem clientItem)
		{
			try
			{
				// we just fetch the worklist if it exists. If our agent which
				// is subscribed to this worklist is no longer part of the org
				// model,
				// the worklist is therefore also no longer associated to this manager
				// and we do not want to update the worklist.
				InternalWorklist<InternalWorklistItem> worklist = worklistManager.getWorklistStorage().getInternalWorklistReadonly(clientItem.getWorklistID());
				// Lock the worklist item if one of the worklists is not yet locked
				InternalWorklistItem item = worklistManager.getWorklistItemStorage().getAndLockInternalWorklistItem(session, clientItem.getID());
				try
				{
					// Update internal worklist items federation info
					item.updateIndividualWorklistItemSettings(clientItem);
					// Update the worklist if it does exist.
					if (null != worklist)
						worklist.updateIndividualSettings(clientItem);
					else
					{
	      Logger logger = worklistManager.getClassSpecificJulLogger(InternalEscalationMeasures.class);
	        if (logger.isLoggable(Level.WARNING))
	        {
								String msg = "Trying to update worklist '%s' after (internally) escalating worklist item '%s'. " +
								"The worklist does not exist any more. The corresponding agent of this worklist is not " +
								"in the organisational model. Ignoring worklist update.";
		        msg = String.format(msg, clientItem.getWorklistID(), clientItem);
		        logger.warning(msg);
						}
							}
					worklistManager.getEscalationManager().clientWorklistItemUpdated(clientItem);
					worklistManager.getWorklistItemStorage().updateInternalWorklistItem(session,item);
				}
				finally
				{
					// Unlock the worklist item
					worklistManager.getWorklistItemStorage().unlockInternalWorklistItem(session,clientItem.getID());
				}

				// Notify clients
				if (null != worklist)
					worklistManager.asyncNotifyClientsAboutUpdate(worklist);
			}
			catch (DataSourceException e)
			{
				throw new InternalServiceException("Could not update client worklist Item due to a DataSource Exception!",e);
			}
			catch (LockException e)
			{
				{				
					throw new InternalServiceException("Could not update client worklist Item due to a Lock Exception!",e);
				}
			}
			
		}



		@Override
		public void updatePluginData(SessionToken session,
				WorklistItem worklistItem, PluginData pluginData)
		{
			if (worklistItem instanceof InternalWorklistItem)
			{
				InternalWorklistItem item = (InternalWorklistItem) worklistItem;
				// Plugin data is stored under a fixed key, so each call replaces the previous
				// escalation data.
				item.setPluginData("EscalationData", pluginData);
				updateInternalWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected InternalWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}



		@Override
		public void updateUserAttributes(
			SessionToken 	session, 
			WorklistItem 	worklistItem)
		{
			if (worklistItem instanceof InternalWorklistItem)
			{
				InternalWorklistItem item = (InternalWorklistItem) worklistItem;
				updateInternalWorklistItem(session, item);
			}
			else
				throw new RuntimeException(String.format(
						"Expected InternalWorklistItem but got '%s'!",
						worklistItem.getClass()));
		}
	}



	/**
	 * Runs on the executor when an internal item's escalation date is reached.
	 */
	public class InternalWorklistItemEscalation implements Runnable
	{
		private final UUID itemID;



		public InternalWorklistItemEscalation(UUID itemID)
		{
			this.itemID = itemID;
		}



		@Override
		public void run()
		{
			// The escalation has been triggered, remove it from the map.
			// No need to cancel the future, it was already executed
			synchronized (internalWorklistItemEscalation)
			{
				// Unset the thread interrupted status
				if (Thread.interrupted())
				{
					// Do not execute if the escalation has been cancelled
					// already
					return;
				}
				// The task removes its own entry once it has started, so a later
				// worklistItemUpdated schedules a new escalation instead of comparing against this
				// one.
				internalWorklistItemEscalation.remove(itemID);
			}

			try
			{
SessionToken session =					worklistManager.getSessionToken();
				logger.info("Escalating Worklist Item " + itemID);


// Items are locked by ID through storage, so a concurrent change to the same item waits until this
// escalation is finished.
InternalWorklistItem item =					worklistManager.getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemID);
				try
				{
				// A null item means it was removed after this task was scheduled. The assert only
				// runs when assertions are enabled.
				if (item == null)
					{
						// This is only expected when the escalation has been
						// cancelled by another thread.
						assert Thread.interrupted();
						return;
					}


				String escalationHandlingID = item.getEscalationHandlingProcedureID();
					if (escalationHandlingID != null)
					{
					EscalationHandling escalationHandling = worklistManager.getEscalationHandling(escalationHandlingID);
					if (escalationHandling != null)
						{
						// let the escalation handling plugin process the
						// escalation
        PolicyResolution policyResolution = worklistManager.getOrgModelManager().getPolicyResolution();
						// The plugin receives internal measures, so its changes go through
						// updateInternalWorklistItem and reschedule the escalation.
						EscalationMeasures escalationMeasures = new InternalEscalationMeasures(worklistManager);

							try
							{
							long deadline = item.getEscalationDate();

							// before we deliver the escalation on, we set a new escalation date, handler and procedure to avoid Stackoverflows, if the new due date is still reached
							// (when not using the escalationMeasures provided but just calling Java code in the escalation procedure, the whole Serialization avoidance process is not in effect)
							item.setEscalation(0, null);

							escalationHandling.deadlineReached(item, item.getStaffAssignmentRule(), deadline , escalationMeasures, session ,policyResolution );
							}
							catch (RuntimeException e)
							{
							String message = String.format("Caught a runtime exception while executing escalation plug-in %s.", escalationHandlingID);
            logger.log(Level.SEVERE, message, e);
								// Runtime exceptions are logged and rethrown; finally still
								// releases the item lock.
								throw e;
							}
						}
						else
						{
							// no Plug-in found, escalate to supervisor.
							String msg = "Could not find escalation handling with ID '%s'. Escalating to supervisor.";
							msg = String.format(msg, escalationHandlingID);
							logger.info(msg);
							escalateToInstanceSupervisor(session, item, msg);
						}
					}
					else
					{
						// No escalation handling procedure, escalate to
						// supervisor
					String msg = "The worklist item with ID '%s' with activity reference '%s' " +
					"does provide an escalation but does not provide an escalation handling ID. " +
					"Escalating to supervisor.";
						msg = String.format(msg, item.getID(), item.getActivityReference());
						escalateToInstanceSupervisor(session, item, msg);
					}

					// We reset the escalation date to avoid escalation storms
				item.escalated();
					worklistManager.updateItemAndGroup(session, item, true);
				}
				finally
				{
					worklistManager.getWorklistItemStorage().unlockInternalWorklistItem(session,itemID);
				}
			}
			catch (DataSourceException e)
			{
				// Storage and lock failures are only logged; the escalation is not retried.
				logger.log(Level.WARNING,"Could not escalate Worklist Item due to DataSource exception!",e);				
			}
			catch (LockException e)
			{
				logger.log(Level.WARNING,"Could not escalate Worklist Item due to Lock exception!",e);				
			}

		}



		/**
		 * Clears the escalation and reschedules, which cancels any pending future, before handing
		 * the item to the supervisor. An item in the wrong state is logged, not rethrown.
		 */
		private void escalateToInstanceSupervisor(SessionToken session, InternalWorklistItem item, String comment)
		{
			// Need to unset escalation date to avoid stackoverflow!
			item.setEscalation(0, null);
			worklistItemUpdated(item);
			try
			{
				worklistManager.escalateToInstanceSupervisor(session, item,comment);
			}
			catch (InvalidWorklistItemStateException iwise)
			{
				if (logger.isLoggable(Level.WARNING))
				{
					String msg = "Escalating the worklist item '%s' to the instance supervisor failed due to the item being in the wrong state. " +
							"Escalation to instance supervisor has been caused by the configured escalation not working properly: " +
							"%s";
					msg = String.format(msg, item.getID(), comment);
					logger.log(Level.WARNING, msg, iwise);
				}
			}
		}
	}



	/**
	 * Runs when the individual escalation date of one item on one worklist is reached.
	 */
	public class ClientWorklistItemEscalation implements Runnable
	{
		private final UUID itemID;

		private final UUID worklistID;



		public ClientWorklistItemEscalation(UUID itemID, UUID worklistID)
		{
			this.itemID = itemID;
			this.worklistID = worklistID;
		}



		@Override
		public void run()
		{
			// The escalation has been triggered, remove it from the map.
			// No need to cancel the future, it was already executed
			synchronized (clientWorklistItemEscalation)
			{
				// Unset the thread interrupted status
				if (Thread.interrupted())
				{
					// Do not execute if the escalation has been cancelled
					// already
					return;
				}
				// Immediate escalations have never been put into the map
				Map<UUID, ScheduledFuture<?>> worklistSchedules = clientWorklistItemEscalation.get(itemID);
				if (worklistSchedules != null)
					worklistSchedules.remove(worklistID);
			}

			if (logger.isLoggable(Level.INFO))
				logger.info("Escalating Worklist Item " + itemID);


			try
			{
SessionToken session =					worklistManager.getSessionToken();

								
				// Lock the WorklistItem.
InternalWorklistItem worklistItem =					worklistManager.getWorklistItemStorage().getAndLockInternalWorklistItem(session, itemID);
				try
				{
				// The settings are assumed to exist for this worklist; if they do not, the call
				// below throws a NullPointerException.
				IndividualWorklistItemSettings itemSettings = worklistItem.getIndividualWorklistItemSettings(worklistID);

					// XXX: Check if the escalation has been fixed due to
					// unlocking and locking again

					// Get the individual escalation plugin id
					String escalationHandlingID = itemSettings.getIndividualEscalationHandlingProcedureID();
					if (escalationHandlingID != null)
					{
					EscalationHandling escalationHandling = worklistManager.getEscalationHandling(escalationHandlingID);
						if (escalationHandling != null)
						{
							// Do not deserialize the OrgModelManager
							PolicyResolution policyResolution = worklistManager.getOrgModelManager().getPolicyResolution();
						EscalationMeasures escalationMeasures = new ClientEscalationMeasures(worklistManager);
							// We need to reset the two fields before triggering
							// the procedure. Otherwise strange situations may
							// occur such as the entire escalation being aborted
							// if the triggered function generates another
							// deadline within the same nanosecond.
							long deadline = itemSettings.getIndividualEscalationDate();
							// The individual escalation is cleared before the plugin runs, so a
							// new deadline the plugin sets is not lost or overwritten afterwards.
							itemSettings.setIndividualEscalation(0, null);
							// The client measures take the item as the client of this worklist sees it.
							escalationHandling.deadlineReached(InternalClientWorklistItemProxy.create(worklistItem, worklistID), worklistItem.getStaffAssignmentRule(), deadline , escalationMeasures, session ,policyResolution );
						}
						else
						{
							if (logger.isLoggable(Level.INFO))
							{
								String msg = "Could not find Escalation Handling with ID '%s' using default Escalation Handling.";
								msg = String.format(msg, escalationHandlingID);
								logger.info(msg);
							}
							defaultEscalationHandling(session, worklistItem, itemSettings);
						}
					}
					else
					{
						defaultEscalationHandling(session, worklistItem, itemSettings);
					}

					// We reset the escalation date to avoid escalation storms
				worklistItem.escalated();
					// Only the group entry for this worklist is updated, which is what the false
					// flag and the worklist ID select here.
					worklistManager.updateItemAndGroup(session, worklistItem, false, worklistID);
					// We must notify the corresponding worklist if it exits
				InternalWorklist<InternalWorklistItem> worklist = 	worklistManager.getWorklistStorage().getInternalWorklistReadonly(worklistID);
					if (null != worklist)
						worklistManager.asyncNotifyClientsAboutUpdate(worklist);
					else if (logger.isLoggable(Level.WARNING))
					{
					String msg = "Trying to notify worklist about update due to escalation of client worklist item '%s'. " +
							"It should be on worklist '%s' but this does not exist any more. The corresponding agent of this worklist is not " +
							"in the organisational model. Ignoring notification.";
						msg = String.format(msg, worklistItem, worklistID);
						logger.warning(msg);
					}
				}
				finally
				{
					worklistManager.getWorklistItemStorage().unlockInternalWorklistItem(session,itemID);
				}

			}
			
			catch (DataSourceException e)
			{
				logger.log(Level.WARNING,"Could not escalate Client Worklist Item due to DataSourceException!",e);				
			}
			catch (LockException e)
			{
				logger.log(Level.WARNING,"Could not escalate Client Worklist Item due to Lock Exception!",e);				
		}
		}



		/**
		 * Fallback when there is no plugin: raises the priority by 1000 and sets the due date to
		 * the escalation date plus one hour (1000*60*60 = 3,600,000 ms). Both changes go through
		 * internal measures, since the item at hand is the internal item, with the session that
		 * holds its lock.
		 */
		private void defaultEscalationHandling(SessionToken session, InternalWorklistItem worklistItem, IndividualWorklistItemSettings itemSettings)
		{
			// if there is still no plugin and no escalation handling
			// then we don't know what to do ... just leave the item but
			// increase its priority and due date
			EscalationMeasures escalationMeasures = new InternalEscalationMeasures(worklistManager);
			escalationMeasures.setPriority(session, worklistItem, itemSettings.getIndividualPriority()+1000);
			escalationMeasures.setDueDate(session, worklistItem, itemSettings.getIndividualEscalationDate()+1000*60*60);
		}
	}



	public DefaultEscalationManager(AbstractWorklistManager worklistManager)
	{
		// Set Logger
		this.logger = worklistManager.getClassSpecificJulLogger(getClass());
		this.worklistManager = worklistManager;
		Adept2ThreadFactory factory = new Adept2ThreadFactory(
				"EscalationManager", this.logger);
		// A single thread runs all escalations, so escalations never run at the same time and a
		// slow plugin delays the ones that follow.
		executor = ExecutorTools.createScheduledExecutor(1, factory, true);
		internalWorklistItemEscalation = new HashMap<UUID, ScheduledFuture<?>>();
		clientWorklistItemEscalation = new HashMap<UUID, Map<UUID, ScheduledFuture<?>>>();
	}



	/**
	 * Add a new {@link InternalWorklistItem} to the escalation manager.
	 * 
	 * @param item
	 *            the item whose escalation to schedule
	 */
	@Override
	public void worklistItemAdded(InternalWorklistItem item)
	{
		// An escalation date of 0 or less means no escalation is scheduled.
		if (item.getEscalationDate() <= 0)
			// This worklist item does not provide an escalation date
			return;

		synchronized (internalWorklistItemEscalation)
		{
			long delay = convertTime(item.getEscalationDate());
			// Dates less than 200 ms away, or already past, are only logged differently; they are
			// still scheduled with that delay, which can be negative and then runs at once.
			if (delay < 200)
			{
				String msg = "Item due date '%s (%s)' has already passed for '%s' (%s)! Escalating now!";
				msg = String.format(msg,
						DateTimeFormat.formatDateTime(item.getEscalationDate()),
						item.getEscalationDate(), item.getTitle(), item.getID());
				logger.info(msg);
			}
			else
			{
				String msg = "Scheduling internal worklist item escalation for '%s' (%s) at '%s (%s)'";
				msg = String.format(msg, item.getTitle(), item.getID(),
						DateTimeFormat.formatDateTime(item.getEscalationDate()),
						item.getEscalationDate());
				logger.fine(msg);
			}
			ScheduledFuture<?> escalationHandling = executor.schedule(
					new InternalWorklistItemEscalation(item.getID()), delay,
					TimeUnit.MILLISECONDS, true, false);
			// Replaces any earlier future for this ID without cancelling it. worklistItemUpdated
			// cancels the old future before calling this method.
			internalWorklistItemEscalation.put(item.getID(), escalationHandling);
		}
	}



	/**
	 * Remove a {@link InternalWorklistItem} from the escalation manager.
	 * 
	 * @param item
	 *            to unescalate
	 */
	@Override
	public void worklistItemRemoved(InternalWorklistItem item)
	{
		// Locks the internal map first and then the client map, the same order used everywhere
		// else, so the two locks cannot deadlock.
		synchronized (internalWorklistItemEscalation)
		{
			String msg = "Remove internal worklist item escalation for '%s' (%s)";
			msg = String.format(msg, item.getTitle(), item.getID());
			logger.fine(msg);

			// Cancel internal Worklist Item escalation
			ScheduledFuture<?> scheduled = internalWorklistItemEscalation.remove(item.getID());
			if (scheduled != null)
			{
				// We can cancel the ongoing Future even if it might be executing the
				// escalation (in most cases)
				scheduled.cancel(true);
			}
			synchronized (clientWorklistItemEscalation)
			{
				// Cancel clientWorklistEscalation for the given item with a
				// given worklist id
				Map<UUID, ScheduledFuture<?>> remove = clientWorklistItemEscalation.get(item.getID());
				if (remove != null && remove.size() > 0)
				{
					// Iterate over a copy since the removal modifies the map
					for (UUID worklistID : new ArrayList<UUID>(remove.keySet()))
					{
						clientWorklistItemRemoved(worklistID, item.getID());
					}
				}
				clientWorklistItemEscalation.remove(item.getID());
			}
		}
	}



	/**
	 * Update the escalation of the given {@link InternalWorklistItem}.
	 * 
	 * @param item
	 *            to be updated
	 */
	@Override
	public void worklistItemUpdated(InternalWorklistItem item)
	{
		synchronized (internalWorklistItemEscalation)
		{
			String msg = "Update internal worklist item escalation for '%s' (%s), set escalation time to '%s (%s)'";
			msg = String.format(msg, item.getTitle(), item.getID(),
					DateTimeFormat.formatDateTime(item.getEscalationDate()),
					item.getEscalationDate());
			logger.finer(msg);

			ScheduledFuture<?> scheduled = internalWorklistItemEscalation.get(item.getID());
			if (scheduled != null)
			{
				// Reschedules only if the new delay differs from the remaining delay by more than
				// 2 s. For example, a remaining delay of 10,000 ms and a new delay of 11,500 ms
				// keeps the existing future.
				if (Math.abs(scheduled.getDelay(TimeUnit.MILLISECONDS)- convertTime(item.getEscalationDate()))> 2 * 1000)
				{
					// Escalation date sufficiently different, reschedule
					scheduled.cancel(true);
					internalWorklistItemEscalation.remove(item.getID());
					worklistItemAdded(item);
				}
				else
				{
					// do not update the escalation date if the difference from
					// previous time is smaller than 2 seconds
					msg = "Ignore worklist item '%s' (%s), the escalation time will not be set to '%s (%s)'!";
					msg = String.format(msg, item.getTitle(), item.getID(),
							DateTimeFormat.formatDateTime(item.getEscalationDate()),
							item.getEscalationDate());
					logger.finest(msg);
				}

			}
			else
			{
				// There was no previous escalation, create a new one
				worklistItemAdded(item);
			}
		}

	}



	/**
	 * A new {@link ClientWorklistItem} appeared in a {@link Worklist}. Set an
	 * escalation for it.
	 * 
	 * @param item
	 *            that appeared
	 * @param worklist
	 *            that it appeared in
	 */
	@Override
	public void worklistItemAddedToWorklist(InternalWorklistItem item,
			InternalWorklist<InternalWorklistItem> worklist)
	{
		// Items that are about to be suppressed get no client escalation.
		if (!item.isAboutToBeSuppressed())
		{
			IndividualWorklistItemSettings individualWorklistItemSettings = item.getIndividualWorklistItemSettings(worklist.getID());
			clientWorklistItemAdded(item.getID(), individualWorklistItemSettings);
		}
	}



	/**
	 * A {@link ClientWorklistItem} has been removed from the given
	 * {@link Worklist}.
	 * 
	 * @param item
	 *            to remove
	 * @param worklist
	 *            to remove the item from
	 */
	@Override
	public void worklistItemRemovedFromWorklist(InternalWorklistItem item,
			InternalWorklist<InternalWorklistItem> worklist)
	{
		clientWorklistItemRemoved(worklist.getID(), item.getID());
	}



	private void clientWorklistItemAdded(UUID itemID, IndividualWorklistItemSettings itemSettings)
	{
		if (itemSettings.getIndividualEscalationDate() <= 0)
		{
			// This worklist item does not provide an escalation date
			return;
		}

		// Dates less than 200 ms away escalate at once without being tracked, so they cannot be
		// cancelled by removal.
		if (convertTime(itemSettings.getIndividualEscalationDate()) < 200)
		{
			logger.info("Individual Item due date has already passed! Escalating now!");
			executor.execute(new ClientWorklistItemEscalation(itemID, itemSettings.getWorklistID()),true);
			return;
		}

		synchronized (clientWorklistItemEscalation)
		{
			Map<UUID, ScheduledFuture<?>> worklistSchedules = clientWorklistItemEscalation.get(itemID);

			if (worklistSchedules == null)
			{
				worklistSchedules = new HashMap<UUID, ScheduledFuture<?>>();
				clientWorklistItemEscalation.put(itemID, worklistSchedules);
			}

			ScheduledFuture<?> escalationHandling = executor.schedule(new ClientWorklistItemEscalation(itemID, itemSettings.getWorklistID()),
					convertTime(itemSettings.getIndividualEscalationDate()),TimeUnit.MILLISECONDS, true, false);
			// Replaces any earlier future for this worklist; the caller is responsible for
			// cancelling the old one.
			worklistSchedules.put(itemSettings.getWorklistID(), escalationHandling);
		}
	}



	/**
	 * Turns an absolute epoch-millisecond date into a delay from now; the result is negative for
	 * dates in the past.
	 */
	private long convertTime(long time)
	{
		// return the difference between current milliseconds and the provided
		// time.
		return time - System.currentTimeMillis();
	}



	private void clientWorklistItemRemoved(UUID worklistID, UUID worklistItemID)
	{
		synchronized (clientWorklistItemEscalation)
		{
			Map<UUID, ScheduledFuture<?>> worklistSchedules = clientWorklistItemEscalation.get(worklistItemID);
			if (worklistSchedules == null)
			{
				// We didnt schedule any escalations for the worklistItem
				return;
			}

			ScheduledFuture<?> scheduled = worklistSchedules.remove(worklistID);
			if (scheduled != null)
				// We can cancel this Future even if it has already been
				// scheduled
				scheduled.cancel(true);
			// Removes an emptied inner map, so that a non-null entry always means at least one
			// future was scheduled for the item.
			if (worklistSchedules.size() == 0)
			{
				// Remove entry in top level map, if all worklistescalations have
				// been removed
				clientWorklistItemEscalation.remove(worklistItemID);
			}
		}
	}



	/**
	 * The {@link IndividualWorklistItemSettings} of a given
	 * {@link ClientWorklistItem} have been updated. Update the escalation to
	 * fit the new settings.
	 * 
	 * @param item
	 *            the updated client worklist item
	 */
	@Override
	public void clientWorklistItemUpdated(ClientWorklistItem item)
	{
		synchronized (clientWorklistItemEscalation)
		{
			Map<UUID, ScheduledFuture<?>> worklistSchedules = clientWorklistItemEscalation.get(item.getID());
			ScheduledFuture<?> scheduled = null;
			if (worklistSchedules != null)
			{
				scheduled = worklistSchedules.get(item.getWorklistID());
			}

			if (scheduled != null)
			{
				// There already is a scheduled future.
				if (Math.abs(scheduled.getDelay(TimeUnit.MILLISECONDS) - convertTime(item.getIndividualEscalationDate())) > 2 * 1000)
				{
					// And it differs more than 2 seconds from the new setting.
					clientWorklistItemRemoved(item.getWorklistID(), item.getID());
					clientWorklistItemAdded(item.getID(), item);
				}
			}
			else
				clientWorklistItemAdded(item.getID(), item);
		}
	}
	


	/**
	 * Interrupts running escalations and waits up to 10 s. An interrupt while waiting is swallowed
	 * and the interrupt flag is not restored.
	 */
	public void shutdown()
	{
		executor.shutdownNow();
		try
		{
			if (!executor.awaitTermination(10000, TimeUnit.MILLISECONDS))
				logger.warning("Scheduler didn't terminate in time.");
		}
		catch (InterruptedException e)
		{}
	}
}

package de.bellero.adept2.core.runtimemanager.gui;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.core.runtimemanager.defaultimplementation.ComponentExecutor;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The GUI manager of a runtime manager without user interface (a server or an automatic client):
 * its components run without showing anything. It gives every activity a GUI context that only
 * names the GUI context the activity asked for and the execution session; activities that ask for
 * another context than <code>NullContext</code> are logged, since they run without their user
 * interface here.
 */
public class HeadlessGUIManager extends AbstractADEPT2Service implements GUIManager
{
	/** The ID of the GUI context of activities without user interface. */
	public static final String NULL_CONTEXT = "NullContext";

	/**
	 * The GUI context of an activity run without user interface.
	 */
	public static class HeadlessGUIContext implements GUIContext
	{
		/** The ID of the GUI context the activity asked for. */
		private final String guiContextID;

		/** The ID of the execution session. */
		private final String sessionID;

		/** Whether the context is closed. */
		private volatile boolean closed;

		/**
		 * @param guiContextID
		 *            the ID of the GUI context the activity asked for
		 * @param sessionID
		 *            the ID of the execution session
		 */
		public HeadlessGUIContext(String guiContextID, String sessionID)
		{
			// The context shows nothing. It only carries the two IDs and a closed flag.
			this.guiContextID = guiContextID;
			this.sessionID = sessionID;
		}

		/** @return the ID of the GUI context the activity asked for */
		public String getGUIContextID()
		{
			return guiContextID;
		}

		/** @return the ID of the execution session */
		public String getSessionID()
		{
			return sessionID;
		}

		/** @return whether the context is closed */
		public boolean isClosed()
		{
			return closed;
		}

		@Override
		public void close()
		{
			// Closing only marks the context, since there is nothing to release. The flag is
			// volatile, so isClosed sees it from other threads.
			closed = true;
		}

		@Override
		public String toString()
		{
			// For example "HeadlessGUIContext[NullContext, s1]", with ", closed" appended after
			// close.
			return "HeadlessGUIContext[" + guiContextID + ", " + sessionID + (closed ? ", closed" : "") + "]";
		}
	}

	/**
	 * @param configuration
	 *            the configuration of the service
	 * @param registry
	 *            the registry
	 */
	public HeadlessGUIManager(Configuration configuration, Registry registry)
	{
		super(configuration, registry, GUIManager.class);
	}

	@Override
	public GUIContext getGUIContext(SessionToken session, ActivityInstance activity, EBPInstanceReference ebpIR,
			String sessionID, ExecutionContext executionContext, ExecutionControlManager executionControlManager,
			ComponentExecutor componentExecutor)
	{
		// Every sessionActive is paired with sessionFinished in a finally block.
		sessionActive(session);
		try
		{
			String guiContextID = activity.getGUIContextID();
			// A null ID and NullContext are not logged. Checking isLoggable first avoids
			// formatting the message when INFO is off.
			if (null != guiContextID && !NULL_CONTEXT.equals(guiContextID) && logger.isLoggable(Level.INFO))
			{
				String msg = "Activity '%s' asks for the GUI context '%s' but runs without user interface here.";
				logger.info(String.format(msg, ebpIR, guiContextID));
			}
			// Each call gets a new context, even when the activity names no context ID (null is
			// kept as it is).
			return new HeadlessGUIContext(guiContextID, sessionID);
		}
		finally
		{
			sessionFinished(session);
		}
	}
}

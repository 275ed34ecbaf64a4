package de.bellero.adept2.model.runtimeenvironment.guicontext;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * A GUI context that is transferred to a client which shows the user interface of the activity
 * there.
 */
public interface TransferableGUIContext extends GUIContext, Serializable
{
	/** @return the ID of the GUI context the client is to use */
	public String getTransferredGUIContextID();

	/**
	 * Implementations are serialised to the client, so the state behind these getters must be
	 * serialisable with them.
	 */
	public String getSessionID();

	public EBPInstanceReference getEBPInstanceReference();

	public ActivityInstance getActivityInstance();

	public ExecutionContext getExecutionContext();

	public Map<String, String> getGUIContextAttributes();

	/** @return the locale of the user interface, may be null */
	public Locale getLocale();
}

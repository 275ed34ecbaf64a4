/*
 * Forwards instance state callbacks to a remote listener by posting JSON bodies to the paths of
 * InstanceStateNotificationRest. Each stub gets a random id when it is built and registers its
 * target URL under that id in a map shared between stubs. Finishing or failing an instance removes
 * that entry. Resuming hands over the URL registered under the given callback id. All five
 * callbacks end in notify, which serializes, sends and turns serialization failures and
 * server-side IlmExceptions into InternalServiceException.
 */
package de.bellero.ilm.ws.rest.core.executionmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.executionmanager.InstanceStateCallback;
import de.bellero.ilm.model.datamanagement.DataContainer;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;
import de.bellero.ilm.ws.rest.model.execution.AutoStartPendingData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFailedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceFinishedData;
import de.bellero.ilm.ws.rest.model.execution.InstanceResumedRestData;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

public class InstanceStateNotificationRestStub extends AbstractRestStub implements InstanceStateCallback {

	/**
	 * Owned by the caller and shared between stubs. instanceResumed locks on it so that its lookup
	 * and removal happen as one step, while the constructor and the finish and fail callbacks put
	 * or remove without that lock.
	 */
	protected final Map<UUID, URL> allRestStubs;

	protected final UUID id;


	public InstanceStateNotificationRestStub(URL url, Supplier<ObjectMapper> om, Map<UUID, URL> allRestStubs, LogService logService) {
		super(url, "4.0.0", om, logService);

		this.allRestStubs = allRestStubs;
		this.id = UUIDTools.createRandomUUID();
		// Registration happens in the constructor, so the URL can be looked up by this id from the
		// start until the entry is removed.
		this.allRestStubs.put(this.id, url);
	}


	@Override
	public UUID getId() {
		return this.id;
	}

	@Override
	public void instanceFinished(UUID instId, DataContainer dc) {
		InstanceFinishedData ifn = new InstanceFinishedData();
		ifn.instId = instId;
		ifn.dc = dc;

		// The entry is removed before sending, so it is gone even when notify throws.
		this.allRestStubs.remove(getId());

		notify(InstanceStateNotificationRest.PATH_FINISHED, InstanceFinishedData.class, ifn, instId);
	}

	@Override
	public void instanceSuspended(UUID instId) {
		notify(InstanceStateNotificationRest.PATH_SUSPENDED, UUID.class, instId, instId);
	}

	@Override
	public void instanceResumed(UUID instId, List<URI> newListener, UUID iscId) {
		InstanceResumedRestData ird = new InstanceResumedRestData();
		ird.instId = instId;
		ird.newListener = newListener;

		// Example: if iscId equals this stub's id, its own URL goes out and its entry stays. For
		// any other iscId, that callback's URL goes out and this stub's entry is dropped. An
		// unknown iscId yields a null notificationCallback.
		synchronized (this.allRestStubs) {
			ird.notificationCallback = this.allRestStubs.get(iscId);
			if (!getId().equals(iscId)) {
				this.allRestStubs.remove(getId());
			}
		}

		notify(InstanceStateNotificationRest.PATH_RESUMED, InstanceResumedRestData.class, ird, instId);
	}

	@Override
	public void instanceFailed(UUID instId, DataContainer dc,
							   Long errorCode, String errorMessage, String state) {

		InstanceFailedData ifn = new InstanceFailedData();
		ifn.instId = instId;
		ifn.dc = dc;
		ifn.errorCode = errorCode;
		ifn.errorMessage = errorMessage;
		ifn.state = state;

		// As with finishing, a failed instance ends this stub's registration before the send.
		this.allRestStubs.remove(getId());

		notify(InstanceStateNotificationRest.PATH_FAILED, InstanceFailedData.class, ifn, instId);

	}

	@Override
	public void autoStartPending(EbpInstanceReference activity, Long termTime, QualifiedAgent agent, List<URI> rtMgr, Boolean rtmResolved) {
		AutoStartPendingData aspn = new AutoStartPendingData();
		// Dereferences activity, so a null activity throws NullPointerException before anything is
		// sent.
		aspn.instId = activity.instanceId;
		aspn.activity = activity;
		aspn.termTime = termTime;
		aspn.agent = agent;
		aspn.rtMgr = rtMgr;
		aspn.rtmResolved = rtmResolved;

		notify(InstanceStateNotificationRest.PATH_PENDING, AutoStartPendingData.class, aspn, activity.instanceId);
	}


	/**
	 * Order matters: the body is set first, then the exceptional response is registered, then the
	 * call is made. A JSON failure is reported with instance id, path and request, and nothing is
	 * sent.
	 */
	protected <T> void notify(String path, Class<T> isnClass, T isn, UUID instId) {
		Request req = post(path);
		try {
			req.setBody(getJsonFor(isnClass, isn));
		}
		catch (IOException ioe) {
			String msg = "Creating the JSON string failed for instance state notification (ID: '%s', path: '%s') to be sent as body via '%s'.";
			msg = String.format(msg, instId, path, req);
			throw new InternalServiceException(msg, ioe);
		}

		// Maps replies in the server error family to IlmException, which getVoidResponse then
		// raises and the catch below wraps.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);

		try {
			req.getVoidResponse();
		}
		catch (IlmException ie) {
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

}

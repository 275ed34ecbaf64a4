/*
 * Forwards activity completion, suspension, reset, failure and save-point operations from web
 * callers to a wrapped ActivityTermination core service. Each method converts the session token
 * through the session factory, the activity reference through the process model factory and, where
 * present, the writing data container through the data-management transformation, then makes a
 * single core call. Only the core InvalidActivityStateException is translated, into the ilm
 * exception of the same name; every other failure propagates as it is.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ActivityTermination;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.datamanagement.WritingDataContainer;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class ActivityTerminationWebService extends AbstractSubResourceWebService<ActivityTermination> {

	/**
	 * Obtained once in the constructor from the parent's service access and used by every method
	 * to convert activity references.
	 */
	protected final ProcessModelFactory pmf;

	public ActivityTerminationWebService(ActivityTermination service, AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException {
		super(service, parent);

		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
		this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}


	/**
	 * Java evaluates arguments left to right, so the session, activity and container are all
	 * converted before the core call. A failing container conversion therefore stops the request
	 * before the core sees the activity.
	 */
	public void activityFinished(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @NotNull @Valid WritingDataContainer dc)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().activityFinished(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	public void activitySuspended(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @NotNull @Valid WritingDataContainer dc, @Size(min = 1) String sp)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().activitySuspended(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc), sp);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	/**
	 * No data container or save point is involved; only the session and activity are converted.
	 */
	public void activityReset(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().activityReset(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	/**
	 * Unlike activitySuspended and flushSavepoint, sp has no constraint here and is forwarded as
	 * given.
	 */
	public void activityResetTo(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, String sp)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().activityResetTo(Transformation.fromIlm(getSessionFactory(), session),
					de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act), sp);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	public void activityFailed(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @NotNull Long errorCode, String errorMsg, String state,
			@NotNull @Valid WritingDataContainer dc) throws ParameterException, InvalidActivityStateException {
		try {
			// The core expects the container first and the error code last, so the web order
			// (errorCode, errorMsg, state, dc) is rearranged here. errorCode must be non-null,
			// while errorMsg and state may be null.
			getService().activityFailed(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc), errorMsg, state, errorCode);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	/**
	 * Uses the same conversions and sp constraint as activitySuspended, but calls the core
	 * save-point flush.
	 */
	public void flushSavepoint(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @NotNull @Valid WritingDataContainer dc, @Size(min = 1) String sp)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().flushSavepoint(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc), sp);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

	/**
	 * Works like activityFinished, converting the same three arguments, but calls the core
	 * container flush.
	 */
	public void flushDataContainer(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @NotNull @Valid WritingDataContainer dc)
			throws ParameterException, InvalidActivityStateException {
		try {
			getService().flushDataContainer(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					de.bellero.ilm.model.datamanagement.Transformation.fromIlm(dc));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		}
	}

}

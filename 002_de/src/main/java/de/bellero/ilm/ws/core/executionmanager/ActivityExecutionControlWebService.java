/*
 * Exposes activity execution control (savepoints, suspend, reset and abort) to web callers as a
 * sub-resource of a parent web service. Each method converts the SessionToken into a service
 * session through the shared session factory and the EbpInstanceReference into a model reference
 * through the process model factory. It then replaces null flags with false, calls the wrapped
 * ActivityExecutionControl, and rewraps the ADEPT2 state exceptions as their ilm counterparts. The
 * process model factory is fetched once in the constructor, so the parent's ServiceMetaData must
 * already provide a ServiceAccess that knows it.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.executionmanager.ActivityExecutionControl;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ActivityExecutionControlWebService extends AbstractSubResourceWebService<ActivityExecutionControl> {
    /**
     * Used by every method to convert the incoming activity reference.
     */
    protected final ProcessModelFactory pmf;

    public ActivityExecutionControlWebService(final ActivityExecutionControl service,
	    final AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException {
	super(service, parent);

	final ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
	// The factory is looked up by the name "ProcessModelFactory"; if it is not known,
	// ServiceNotKnownException escapes the constructor and no instance is created.
	this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
    }

    public List<String> getSavepoints(final @NotNull @Valid SessionToken session,
	    final @NotNull @Valid EbpInstanceReference activity) throws ParameterException, InvalidActivityStateException {
	try {
	    List<String> ret = getService().getSavepoints(Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity));
	    // An empty result is turned into null, so callers get null both when the service returns
	    // null and when it finds no savepoints.
	    if (null != ret && ret.isEmpty()) {
		ret = null;
	    }
	    return ret;
	} catch (final de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
	    throw new InvalidActivityStateException(iase);
	}
    }

    public @NotNull Boolean suspendActivity(final @NotNull @Valid SessionToken session,
	    final @NotNull @Valid EbpInstanceReference activity, @Default("false") final Boolean waitForAck,
	    @Default("false") final Boolean propagate) throws ParameterException, InvalidActivityStateException {
	Boolean w4ack = waitForAck;
	Boolean resume = propagate;
	// A caller may send null despite @Default("false"), so null is replaced with false before the
	// service call.
	if (null == w4ack) {
	    w4ack = Boolean.FALSE;
	}
	if (null == resume) {
	    resume = Boolean.FALSE;
	}

	try {
	    // The propagate argument is handed to the service in its resume position.
	    return getService().suspendActivity(Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity), w4ack, resume);
	} catch (final de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
	    throw new InvalidActivityStateException(iase);
	}
    }

    public void resetActivity(final @NotNull @Valid SessionToken session,
	    final @NotNull @Valid EbpInstanceReference activity, @Default("false") final Boolean forceReset,
	    final String savepoint) throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException {
	Boolean fr = forceReset;
	if (null == fr) {
	    fr = Boolean.FALSE;
	}

	try {
	    // The flag is unboxed only after the null check, since unboxing null would throw a
	    // NullPointerException.
	    getService().resetActivity(Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity), fr.booleanValue(),
		    savepoint);
	} catch (final de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
	    throw new InvalidActivityStateException(iase);
	} catch (final de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
	    throw new InvalidInstanceStateException(iise);
	}
    }

    public String resetToPrevSavepoint(final @NotNull @Valid SessionToken session,
	    final @NotNull @Valid EbpInstanceReference activity, @Default("false") final Boolean forceReset)
	    throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException {
	Boolean fr = forceReset;
	if (null == fr) {
	    fr = Boolean.FALSE;
	}

	try {
	    // The service's answer is returned unchanged.
	    return getService().resetToPrevSavepoint(Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity), fr);
	} catch (final de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
	    throw new InvalidActivityStateException(iase);
	} catch (final de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
	    throw new InvalidInstanceStateException(iise);
	}
    }

    public void abortActivity(final @NotNull @Valid SessionToken session,
	    final @NotNull @Valid EbpInstanceReference activity, final @NotNull Long errorCode, final String errorMsg,
	    @Default("false") final Boolean force, @Default("false") final Boolean propagate)
	    throws ParameterException, InvalidActivityStateException {
	Boolean f4ee = force;
	Boolean resume = propagate;
	if (null == f4ee) {
	    f4ee = Boolean.FALSE;
	}
	if (null == resume) {
	    resume = Boolean.FALSE;
	}

	try {
	    // The service takes the message before the code, the reverse of this method's own
	    // parameter order.
	    getService().abortActivity(Transformation.fromIlm(getSessionFactory(), session),
		    de.bellero.ilm.model.processmodel.Transformation.fromIlm(pmf, activity), errorMsg, errorCode,
		    f4ee, resume);
	} catch (final de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
	    throw new InvalidActivityStateException(iase);
	}
    }
}

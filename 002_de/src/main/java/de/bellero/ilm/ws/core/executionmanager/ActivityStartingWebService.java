/*
 * Exposes selection, deselection, starting, resumption, enquiry and execution-context retrieval of
 * a wrapped ActivityStarting core service to web callers. Each operation converts the incoming
 * session token through the session factory and the activity reference through the process model
 * factory, calls the core service, and rethrows the core's checked exceptions as ilm exceptions of
 * the same name that wrap the original. Two iterator sub-services, both created with this service
 * as parent, hold the result sets of the enquiry-recipient and execution-context queries, so those
 * queries return initial iterator data rather than whole collections. The shutdown override runs
 * the parent's shutdown and then stops both iterator services.
 */
package de.bellero.ilm.ws.core.executionmanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.executionmanager.ActivityStarting;
import de.bellero.adept2.model.common.collection.MemoryBasedCopyingRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.EcInitialRemoteIteratorData;
import de.bellero.ilm.model.execution.ExecutionContext;
import de.bellero.ilm.model.execution.ExecutionContextResponse;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.execution.EcRemoteIteratorWebService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ActivityStartingWebService extends AbstractSubResourceWebService<ActivityStarting> {

	/**
	 * Holds the agent-list iterators produced by getEnquiryRecipients.
	 */
	protected final QaRemoteIteratorWebService qriws;

	/**
	 * Holds the execution-context result iterators produced by getExecutionContexts. Unlike qriws
	 * it is created in the field initializer, which runs after super returns but before the rest
	 * of the constructor body.
	 */
	protected final EcRemoteIteratorWebService eriws = new EcRemoteIteratorWebService(this);

	/**
	 * Turns each ilm EbpInstanceReference into the core EBPInstanceReference before any core call,
	 * so every operation depends on it.
	 */
	protected final ProcessModelFactory pmf;

	public ActivityStartingWebService(ActivityStarting service, AbstractSubResourceWebService<?> parent) throws ServiceNotKnownException {
		super(service, parent);

		this.qriws = new QaRemoteIteratorWebService(this);
		// The factory comes from the parent's service access, so the parent must already carry
		// service metadata when this service is built. The lookup uses the name
		// ProcessModelFactory and the expected class.
		ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
		this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
	}

	@Override
	public void shutdown() {
		// The parent's shutdown runs first, then the execution-context iterators, then the agent
		// iterators.
		super.shutdown();
		this.eriws.shutdown();
		this.qriws.shutdown();
	}

	// ------------------------------------------------------------------------

	public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {
		return this.qriws;
	}

	public EcRemoteIteratorWebService getEcRemoteIteratorWebService() {
		return this.eriws;
	}

	// ------------------------------------------------------------------------

	public void selectActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
		// Only the three listed core exceptions are translated. Any unchecked exception from the
		// conversions or the core call passes through unchanged.
		try {
			getService().selectActivity(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	/**
	 * Uses the same conversions and exception mapping as selectActivity, but calls the core
	 * deselect operation.
	 */
	public void deselectActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
		try {
			getService().deselectActivity(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}


	public void startActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @Default("PRODUCTION") ProcessConstants.ExecutionMode em)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException, AgentUnknownException {
		// A null mode is replaced by PRODUCTION here, so the core call always receives a non-null
		// mode whether or not @Default was applied.
		if (null == em) {
			em = ProcessConstants.ExecutionMode.PRODUCTION;
		}

		try {
			// Starting can also fail because the agent is unknown, so AgentUnknownException is
			// translated here in addition to the three exceptions mapped in selectActivity.
			getService().startActivity(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act), em);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		} catch (de.bellero.adept2.model.execution.AgentUnknownException aue) {
			throw new AgentUnknownException(aue);
		}
	}

	public void resumeActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException, AgentUnknownException {
		try {
			// Uses the same conversions and four-way exception mapping as startActivity, but
			// passes no execution mode.
			getService().resumeActivity(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act));
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		} catch (de.bellero.adept2.model.execution.AgentUnknownException aue) {
			throw new AgentUnknownException(aue);
		}
	}

	// ------------------------------------------------------------------------

	@Valid
	public QaInitialRemoteIteratorData getEnquiryRecipients(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, @Positive Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {
		// The core service builds the recipient iterator, and each element it yields is a list of
		// QualifiedAgent. No core exception is caught or translated in this method.
		RemoteIterator<List<QualifiedAgent>> ri = getService().getEnquiryRecipientsIterator(
				Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act));

		// The iterator is registered with qriws, and only the data returned by init is given back.
		// count is passed through unchanged and, by its constraint, must be positive when given.
		return this.qriws.init(ri, count);
	}

	public void enquireActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act,
			@NotEmpty Collection<de.bellero.ilm.base.sessionmanagement.@Valid QualifiedAgent> recipients, String question)
					throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
		try {
			// Recipients are converted element by element with the Transformation.fromIlm overload
			// that needs no session factory. question is forwarded as given and has no constraint,
			// so it may be null or empty.
			getService().enquireActivity(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act),
					CollectionTools.transformColl(recipients, Transformation::fromIlm), question);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	public void replyEnquiry(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act, String reply)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException {
		try {
			// reply is forwarded unchecked, like question in enquireActivity.
			getService().replyEnquiry(Transformation.fromIlm(getSessionFactory(), session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act), reply);
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	// ------------------------------------------------------------------------

	/**
	 * Returns the execution context of the given activity for the given session user.
	 */
	@NotNull
	@Valid
	public ExecutionContext getExecutionContext(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference act)
			throws ParameterException, InvalidActivityStateException, InvalidInstanceStateException, WrongAgentException, InvalidDataContainerException {
		// The session is converted once and reused for both the core call and the conversion of
		// the returned context, so both steps see the same core session token.
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);

		try {
			return de.bellero.ilm.model.execution.Transformation.toIlm(st,
					getService().getExecutionContext(st, de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, act)), getLogger());
		} catch (de.bellero.adept2.model.execution.InvalidActivityStateException iase) {
			throw new InvalidActivityStateException(iase);
		} catch (de.bellero.adept2.model.processmodel.InvalidInstanceStateException iise) {
			throw new InvalidInstanceStateException(iise);
		} catch (de.bellero.adept2.model.execution.WrongAgentException wae) {
			throw new WrongAgentException(wae);
		}
	}

	@Valid
	public EcInitialRemoteIteratorData getExecutionContexts(@NotNull @Valid SessionToken session, @NotEmpty Collection<@Valid EbpInstanceReference> acts, @Positive Integer count)
			throws ParameterException, InvalidDataContainerException, DataSourceException, DataConsistencyException {
		de.bellero.adept2.base.sessionmanagement.SessionToken st = Transformation.fromIlm(getSessionFactory(), session);

		// Every reference is converted before the single batched core call.
		Collection<de.bellero.adept2.model.processmodel.EBPInstanceReference> jActs = CollectionTools.transformColl(acts, a -> de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, a));

		// The core returns two maps keyed by activity: the contexts that were built and the
		// failures for each activity. Because of this split, one failing activity does not fail
		// the whole request.
		Pair<Map<EBPInstanceReference, de.bellero.adept2.model.execution.ExecutionContext>, Map<EBPInstanceReference, Throwable>> pair = getService().getExecutionContexts(st,
				jActs);

		// The capacity is the total of both maps; for example, 2 contexts plus 1 failure gives 3.
		Collection<ExecutionContextResponse> list = new ArrayList<>(pair.getFirst().size() + pair.getSecond().size());

		// Successes are appended first, in the map's iteration order, and failures follow.
		for (Map.Entry<EBPInstanceReference, de.bellero.adept2.model.execution.ExecutionContext> entry : pair.getFirst().entrySet()) {
			// A null context value produces a null element instead of being skipped. As a result,
			// the list length always equals the summed map sizes.
			ExecutionContextResponse ecr = null == entry.getValue() ? null : new ExecutionContextResponse();
			if (null != ecr) {
				ecr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				ecr.context = de.bellero.ilm.model.execution.Transformation.toIlm(st, entry.getValue(), getLogger());
			}
			list.add(ecr);
		}

		for (Map.Entry<EBPInstanceReference, Throwable> entry : pair.getSecond().entrySet()) {
			// transformNullSafe turns a null Throwable into a null IlmException, which, as above,
			// becomes a null element.
			IlmException ie = ObjectTools.transformNullSafe(entry.getValue(), t -> de.bellero.ilm.util.Transformation.toIlm(t));
			ExecutionContextResponse ecr = null == ie ? null : new ExecutionContextResponse();
			if (null != ecr) {
				ecr.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(entry.getKey());
				ecr.exception = ie;
			}
			list.add(ecr);
		}

		// The list is complete in memory before the iterator is built, so all contexts are
		// converted eagerly whatever count is.
		RemoteIterator<List<ExecutionContextResponse>> ri = new MemoryBasedCopyingRemoteIterator<>(list);

		// The result is registered with eriws, which returns its initial data; count is passed
		// through.
		return this.eriws.init(ri, count);
	}

}

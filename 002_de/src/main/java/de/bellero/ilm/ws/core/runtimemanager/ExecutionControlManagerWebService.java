/*
 * Web-service wrapper over an ExecutionControlManager of type T. Each operation converts the
 * SessionToken through the session factory and the activity's EbpInstanceReference through the
 * process model factory. It then delegates to the core manager and converts any returned core
 * state or properties back to ilm types. Activity listings return a core remote iterator, which is
 * handed to a child AsRemoteIteratorWebService with the requested count. abortActivity and
 * waitForTermination fall back to Long.MAX_VALUE when no timeout is given.
 */
package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ActivityState.State;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.common.ExecutionControlProperties;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.runtimeenvironment.ActivityState;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.InterruptException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.runtimeenvironment.AsRemoteIteratorWebService;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

public class ExecutionControlManagerWebService<T extends ExecutionControlManager> extends AbstractSubResourceWebService<T>
{
  /**
   * Child iterator service that takes the activity-state iterators produced by
   * getActivitiesIterator.
   */
  protected final AsRemoteIteratorWebService ariws;
  /**
   * Looked up once from the parent's service access and used for every EbpInstanceReference
   * conversion in this class.
   */
  protected final ProcessModelFactory pmf;

  public ExecutionControlManagerWebService(T service, AbstractSubResourceWebService<?> parent)
      throws ServiceNotKnownException
  {
    super(service, parent);
    this.ariws = new AsRemoteIteratorWebService(this);
    ServiceAccess serviceAccess = parent.getServiceMetaData().getServiceAccess();
    this.pmf = serviceAccess.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
  }

  @Override
  public void shutdown()
  {
    super.shutdown();
    // The iterator service is stopped after the base service.
    this.ariws.shutdown();
  }

  public AsRemoteIteratorWebService getAsRemoteIteratorWebService()
  {
    return this.ariws;
  }

  @Valid
  public ExecutionControlProperties getExecutionControlProperties(@NotNull @Valid SessionToken session,
      @NotNull @Valid EbpInstanceReference activity) throws ParameterException
  {
    de.bellero.adept2.model.common.ExecutionControlProperties ret = this.getService().getExecutionControlProperties(
        Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity));
    // The core properties are converted back to the ilm model through transformNullSafe; the
    // return value carries @Valid but not @NotNull, so an absent result is permitted.
    return ObjectTools.transformNullSafe(ret, de.bellero.ilm.model.common.Transformation::toIlm);
  }

  public void suspendActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity)
      throws ParameterException
  {
    // The trailing false is a fixed argument of the core call; clients of this operation cannot
    // choose it.
    this.getService().suspendActivity(Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity), false);
  }

  public void finishActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity)
      throws ParameterException
  {
    this.getService().finishActivity(Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity));
  }

  public void resetActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity)
      throws ParameterException
  {
    this.getService().resetActivity(Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity));
  }

  @NotNull
  public Boolean abortActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
      @Default("" + Long.MAX_VALUE) Long timeToRespond) throws ParameterException
  {
    // An annotation value must be a compile-time constant string, so the default is written as ""
    // + Long.MAX_VALUE, which yields "9223372036854775807". A null reaching here is set to the
    // same Long.MAX_VALUE, so both paths pass the core the same timeout.
    if (null == timeToRespond)
    {
      timeToRespond = Long.MAX_VALUE;
    }

    // As in suspendActivity, the last core argument is fixed to false; the Boolean result is
    // returned straight from the core call.
    return this.getService().abortActivity(Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity), timeToRespond, false);
  }

  public void sendSignalToActivity(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity,
      @NotNull Integer signal) throws ParameterException
  {
    // signal is passed through unchanged; apart from @NotNull, no range is checked here.
    this.getService().sendSignalToActivity(Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity), signal);
  }

  @Valid
  public ActivityState getActivityState(@NotNull @Valid SessionToken session, @NotNull @Valid EbpInstanceReference activity)
      throws ParameterException
  {
    de.bellero.adept2.model.runtimeenvironment.ActivityState ret = this.getService().getActivityState(
        Transformation.fromIlm(this.getSessionFactory(), session),
        de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity));
    return ObjectTools.transformNullSafe(ret, de.bellero.ilm.model.runtimeenvironment.Transformation::toIlm);
  }

  @Valid
  public AsInitialRemoteIteratorData getActivitiesIterator(@NotNull @Valid SessionToken session,
      @NotNull List<State> states, @Positive Integer count,
      @Default("false") Boolean allActivities)
          throws DataSourceException, DataConsistencyException, ParameterException
  {
    if (null == allActivities)
    {
      allActivities = false;
    }
    // The list is copied into an array of exactly its size for the core iterator methods; an empty
    // list gives an empty array, which is passed on as is.
    State[] stateArray = states.toArray(new State[states.size()]);

    RemoteIterator<List<SerialisablePair<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState>>> ri;
    // allActivities selects the core method: true calls getAllActivitiesIterator, while false or a
    // missing value calls getActivitiesIterator, both with the same session and states.
    if (allActivities)
    {
      ri = this.getService().getAllActivitiesIterator(
          Transformation.fromIlm(this.getSessionFactory(), session), stateArray);
    }
    else
    {
      ri = this.getService().getActivitiesIterator(
          Transformation.fromIlm(this.getSessionFactory(), session), stateArray);
    }
    // The remote iterator returned by the core manager is handed to ariws.init directly, without
    // an in-memory wrapper.
    return this.ariws.init(ri, count);
  }

  @Valid
  public ActivityState waitForTermination(@NotNull @Valid SessionToken session,
      @NotNull @Valid EbpInstanceReference activity, @Default("" + Long.MAX_VALUE) Long timeToRespond)
          throws ParameterException, InterruptException
  {
    if (null == timeToRespond)
    {
      // Same fallback as in abortActivity: a missing timeout becomes Long.MAX_VALUE.
      timeToRespond = Long.MAX_VALUE;
    }

    try
    {
      de.bellero.adept2.model.runtimeenvironment.ActivityState ret = this.getService().waitForTermination(
          Transformation.fromIlm(this.getSessionFactory(), session),
          de.bellero.ilm.model.processmodel.Transformation.fromIlm(this.pmf, activity),
          timeToRespond);
      return ObjectTools.transformNullSafe(ret, de.bellero.ilm.model.runtimeenvironment.Transformation::toIlm);
    }
    catch (InterruptedException ie)
    {
      // The checked InterruptedException is wrapped in the declared InterruptException, so the JDK
      // type does not appear in this operation's signature.
      throw new InterruptException(ie);
    }
  }
}

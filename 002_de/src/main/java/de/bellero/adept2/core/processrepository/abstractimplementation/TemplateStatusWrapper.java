/*
 * Presents an existing TemplateStatus with a different buildtime state. Every getter and setter is
 * forwarded unchanged to the wrapped status, except getBuildtimeState, which returns the state
 * fixed at construction. Because the setters forward, changes made through the wrapper land on the
 * wrapped object, while the substituted state is never written back to it.
 */
package de.bellero.adept2.core.processrepository.abstractimplementation;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.util.UUID;

/**
 * Wrapper to enable setting the buildtime state
 */
public class TemplateStatusWrapper implements TemplateStatus
{

  private static final long                                serialVersionUID = 1L;
  /**
   * Target of every call except getBuildtimeState; there is no null check, so a null value makes
   * each forwarding call throw NullPointerException.
   */
  protected final TemplateStatus                           wrapped;
  /**
   * Returned in place of the wrapped status's own buildtime state and never passed on to it.
   */
  protected final ProcessConstants.TemplateBuildtimeState  state;

  /**
   * Stores both arguments as given, with no copying or validation.
   */
  public TemplateStatusWrapper(TemplateStatus wrapped, ProcessConstants.TemplateBuildtimeState state)
  {
    this.wrapped = wrapped;
    this.state = state;
  }

  @Override
  public UUID getTemplateID()
  {
    return wrapped.getTemplateID();
  }

  @Override
  public String getStarterRule()
  {
    return wrapped.getStarterRule();
  }

  @Override
  public boolean isTopLevelUsable()
  {
    return wrapped.isTopLevelUsable();
  }

  @Override
  public ProcessConstants.TemplateUsage getUsageAsSubprocess()
  {
    return wrapped.getUsageAsSubprocess();
  }

  @Override
  public boolean isOutdated(boolean subprocessScope)
  {
    // The scope flag is passed through, so top-level and subprocess answers come from the wrapped
    // status.
    return wrapped.isOutdated(subprocessScope);
  }

  @Override
  public String getOutdatedComment(boolean subprocessScope)
  {
    return wrapped.getOutdatedComment(subprocessScope);
  }

  @Override
  public boolean isInstantiable(boolean subprocessScope)
  {
    return wrapped.isInstantiable(subprocessScope);
  }

  @Override
  public String getInstantiableComment(boolean subprocessScope)
  {
    return wrapped.getInstantiableComment(subprocessScope);
  }

  @Override
  public boolean isDerivable()
  {
    return wrapped.isDerivable();
  }

  @Override
  public String getDerivableComment()
  {
    return wrapped.getDerivableComment();
  }

  @Override
  public boolean areInstancesMigratableTo(boolean subprocessScope)
  {
    return wrapped.areInstancesMigratableTo(subprocessScope);
  }

  @Override
  public String getInstancesMigratableToComment(boolean subprocessScope)
  {
    return wrapped.getInstancesMigratableToComment(subprocessScope);
  }

  @Override
  public boolean areInstancesChangeable(boolean subprocessScope)
  {
    return wrapped.areInstancesChangeable(subprocessScope);
  }

  @Override
  public String getInstancesChangeableComment(boolean subprocessScope)
  {
    return wrapped.getInstancesChangeableComment(subprocessScope);
  }

  /**
   * The only method that does not delegate: wrapped.getBuildtimeState() is never consulted, so the
   * two values can differ.
   */
  @Override
  public ProcessConstants.TemplateBuildtimeState getBuildtimeState()
  {
    return state;
  }

  @Override
  public void setStarterRule(String starterRule)
  {
    // Writes go straight to the wrapped status; the wrapper keeps no copy, so later reads through
    // either object see the same value.
    wrapped.setStarterRule(starterRule);
  }

  @Override
  public void setTopLevelUsage(boolean useAsTopLevel)
  {
    wrapped.setTopLevelUsage(useAsTopLevel);
  }

  @Override
  public void setSubprocessUsage(ProcessConstants.TemplateUsage usage)
  {
    wrapped.setSubprocessUsage(usage);
  }

  @Override
  public void release() throws InvalidTemplateStateException
  {
    // If releasing changes the wrapped status's buildtime state, getBuildtimeState here still
    // returns the value fixed at construction.
    wrapped.release();
  }

  @Override
  public void setOutdated(boolean outdated, boolean subprocessScope, String comment)
      throws InvalidTemplateStateException
  {
    // Any InvalidTemplateStateException from the wrapped status propagates unchanged.
    wrapped.setOutdated(outdated, subprocessScope, comment);
  }

  @Override
  public void setDerivable(boolean derivable, String comment) throws InvalidTemplateStateException
  {
    wrapped.setDerivable(derivable, comment);
  }

  @Override
  public void setInstantiable(boolean instantiable, boolean subprocessScope, String comment)
      throws InvalidTemplateStateException
  {
    wrapped.setInstantiable(instantiable, subprocessScope, comment);
  }

  @Override
  public void setInstancesMigratableTo(boolean instancesMigratableTo, boolean subprocessScope, String comment)
      throws InvalidTemplateStateException
  {
    wrapped.setInstancesMigratableTo(instancesMigratableTo, subprocessScope, comment);
  }

  @Override
  public void setInstancesChangeable(boolean instancesChangeable, boolean subprocessScope, String comment)
      throws InvalidTemplateStateException
  {
    wrapped.setInstancesChangeable(instancesChangeable, subprocessScope, comment);
  }

}

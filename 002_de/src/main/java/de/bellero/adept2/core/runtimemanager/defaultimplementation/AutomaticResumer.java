package de.bellero.adept2.core.runtimemanager.defaultimplementation;

/**
 * A client that resumes suspended automatic activities; registered at a resuming runtime
 * manager.
 */
public interface AutomaticResumer
{
}

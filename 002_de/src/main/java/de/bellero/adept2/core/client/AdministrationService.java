package de.bellero.adept2.core.client;

/**
 * The client service of an administrating client running in the server process, e.g. the server
 * console.
 */
public interface AdministrationService extends ADEPT2ClientService
{
}

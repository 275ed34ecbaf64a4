package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.model.communication.ProxyAllow;

/**
 * The mail service under its former name. It offers exactly the operations of
 * {@link de.bellero.adept2.base.mailservice.MailService}, whose documentation applies: the last argument of each
 * operation tells whether the body is HTML.
 *
 * @deprecated use {@link de.bellero.adept2.base.mailservice.MailService}
 */
@Deprecated
@ProxyAllow
public interface MailService extends de.bellero.adept2.base.mailservice.MailService
{
}

/*
 * Exposes the client's own account settings (password, mail address and preferred locale) as
 * web-service calls on top of a wrapped ClientAdministration. Every method turns the incoming ILM
 * session token into the adept2 session with Transformation.fromIlm and the shared session
 * factory, then delegates to getService(). It rethrows each adept2 exception it catches as the ILM
 * exception of the same name, keeping the original as the cause. Returned agents are converted
 * back with Transformation.toIlm, and locales cross the boundary as language-tag strings.
 */
package de.bellero.ilm.ws.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.ClientAdministration;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.sessionmanagement.RichAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;

import java.util.Locale;

import javax.validation.Valid;
import javax.validation.constraints.Email;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class ClientAdministrationWebService extends AbstractSubResourceWebService<ClientAdministration> {

	/**
	 * The parent is handed to the superclass; the session factory used by every method is reached
	 * through getSessionFactory() from there.
	 */
	public ClientAdministrationWebService(ClientAdministration service, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
	}

	/**
	 * Three adept2 exceptions are translated one-to-one; ParameterException is declared but not
	 * caught here, so any thrown inside the try leaves unchanged.
	 */
	public void changePassword(@NotNull @Valid SessionToken session, @NotNull String oldPassword, @NotEmpty String newPassword)
			throws AuthenticationException, PasswordPolicyException, DataSourceException, ParameterException {
		try {
			getService().changePassword(Transformation.fromIlm(getSessionFactory(), session), oldPassword, newPassword);
		} catch (de.bellero.adept2.base.security.AuthenticationException ae) {
			throw new AuthenticationException(ae);
		} catch (de.bellero.adept2.base.security.PasswordPolicyException ppe) {
			throw new PasswordPolicyException(ppe);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public String getMailAddress(@NotNull @Valid SessionToken session) throws DataSourceException, ParameterException {
		try {
			return getService().getMailAddress(Transformation.fromIlm(getSessionFactory(), session));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/**
	 * The changed agent comes back from the service as an adept2 RichAgent and is converted to the
	 * ILM type before returning.
	 */
	public @Valid @NotNull RichAgent changeMailAddress(@NotNull @Valid SessionToken session, @Email String mailAddress)
			throws DataSourceException, ParameterException {
		try {
			return Transformation
					.toIlm(getService().changeMailAddress(Transformation.fromIlm(getSessionFactory(), session), mailAddress));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public String getPreferredLocale(@NotNull @Valid SessionToken session) throws DataSourceException, ParameterException {
		try {
			Locale ret = getService().getPreferredLocale(Transformation.fromIlm(getSessionFactory(), session));
			// A null locale from the service gives a null result instead of a
			// NullPointerException; otherwise the tag form is returned, for example Locale.GERMANY
			// becomes "de-DE".
			return ObjectTools.transformNullSafe(ret, l -> l.toLanguageTag());
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	public @Valid @NotNull RichAgent changePreferredLocale(@NotNull @Valid SessionToken session, String langTag)
			throws DataSourceException, ParameterException {
		// A null tag stays null and is passed on as a null locale; otherwise Locale.forLanguageTag
		// parses it, e.g. "de-DE" gives German/Germany, and it does not throw on an ill-formed tag
		// but drops that subtag and all after it.
		Locale l = ObjectTools.transformNullSafe(langTag, Locale::forLanguageTag);
		try {
			return Transformation
					.toIlm(getService().changePreferredLocale(Transformation.fromIlm(getSessionFactory(), session), l));
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

}

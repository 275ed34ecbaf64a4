/*
 * Obtains activation data for a licence and checks it against that licence. getActivationData
 * builds a request from the session and licence, passes it to contactActivationServer, and parses
 * the reply into ActivationData. verifyActivation then compares the licence IDs of the two.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.util.logging.Logger;

public class DefaultActivationHandler {


	final Logger	logger;


	DefaultActivationHandler(Logger logger) {
		this.logger = logger;
	}


	ActivationData getActivationData(SessionToken session, LicenceInformation licence)
			throws InvalidLicenceException, IOException {

		ActivationData ret = null;
		// An activation interval of zero or less means no activation is needed, so the method
		// returns null without contacting the server.
		if (0 < licence.getActivationInterval()) {

			String actResponse = contactActivationServer(prepareActivation(session, licence));
			ret = getActivationData(session, actResponse);
		}

		return ret;

	}

	String prepareActivation(SessionToken session, LicenceInformation licence) {
		return "";
	}

	ActivationData getActivationData(SessionToken session, String activationData) throws InvalidLicenceException {
		return null;
	}

	boolean verifyActivation(ActivationData activation, LicenceInformation licence) {
		// Both arguments must be non-null. The activation matches only when it carries the same
		// licence ID as the licence.
		ArgChecks.notNull(activation, "activation");
		ArgChecks.notNull(licence, "licence");

		return activation.getLicenceID() == licence.getLicenceID();
	}

	protected String contactActivationServer(String activationRequest) throws IOException {
		return "";
	}

}

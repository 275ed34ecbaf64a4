/*
 * Serializable payload with a required mail receiver and a notify flag whose @Default annotation
 * declares true. It also holds an optional update configuration that is validated only when
 * present.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.ilm.base.sessionmanagement.RichAgent;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class MailNotificationData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public RichAgent mailReceiver;
	@Default("true")
	public Boolean mailNotify;
	@Valid
	public WorklistUpdateConfiguration conf;

}

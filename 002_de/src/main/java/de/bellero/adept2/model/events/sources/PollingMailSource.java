package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.model.events.MailEvent;

/**
 * An event source polling a folder of a mail store, raising a mail event for each message found.
 */
@ConfigurationDescription(properties = {
		@Property(name = "PollTime", type = Property.Type.LONG, defaultNull = true, description = "The time span between two polls in milliseconds (required, possibly given by the activity)."),
		@Property(name = "StartPoint", type = Property.Type.LONG, defaultValue = "0", description = "The time (milliseconds since 1970) of the first poll; a time in the past starts polling at once."),
		@Property(name = "KeepConnection", type = Property.Type.BOOLEAN, defaultValue = "false", description = "Whether the connection to the mail store is kept between two polls."),
		@Property(name = "Protocol", defaultNull = true, description = "The protocol of the mail store, e.g. pop3 or imap (required)."),
		@Property(name = "Host", defaultValue = "localhost", description = "The host of the mail store."),
		@Property(name = "Port", type = Property.Type.INT, defaultValue = "-1", description = "The port of the mail store, -1 for the default port of the protocol."),
		@Property(name = "Timeout", type = Property.Type.INT, defaultValue = "0", description = "The socket timeout in milliseconds, 0 for the default of the protocol."),
		@Property(name = "UserName", defaultNull = true, description = "The user name at the mail store."),
		@Property(name = "Password", defaultNull = true, description = "The password at the mail store."),
		@Property(name = "Folder", defaultValue = "INBOX", description = "The folder that is polled.") })
public interface PollingMailSource extends EventSource<MailEvent>
{
	/** Polls the folder once and passes an event for each message found to the handlers. */
	public void checkForAndHandleEvent();
}

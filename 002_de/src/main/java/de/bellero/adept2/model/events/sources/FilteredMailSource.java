package de.bellero.adept2.model.events.sources;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;

/**
 * A mail source that raises events only for the messages passing all of its filters; an unset filter is not checked.
 */
@ConfigurationDescription(properties = {
		@Property(name = "SubjectFilter", defaultNull = true, description = "A regular expression the subject has to match."),
		@Property(name = "ToFilter", defaultNull = true, description = "A regular expression one of the recipients has to match."),
		@Property(name = "FromFilter", defaultNull = true, description = "A regular expression one of the senders has to match."),
		@Property(name = "BodyFilter", defaultNull = true, description = "A regular expression the text content has to match."),
		@Property(name = "FlagAnsweredFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag ANSWERED."),
		@Property(name = "FlagDeletedFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag DELETED."),
		@Property(name = "FlagDraftFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag DRAFT."),
		@Property(name = "FlagFlaggedFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag FLAGGED."),
		@Property(name = "FlagRecentFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag RECENT."),
		@Property(name = "FlagSeenFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag SEEN."),
		@Property(name = "FlagUserFilter", type = Property.Type.BOOLEAN, defaultNull = true, description = "The required value of the flag USER.") })
public interface FilteredMailSource extends PollingMailSource
{
}

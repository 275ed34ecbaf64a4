/*
 * Extends the base mail service so that every mail passing through internalSendMail gets a
 * configured header and footer around its body and the configured global cc and bcc recipients.
 * All five settings are read once in the constructor into final fields and shared by every send.
 * Each send rewrites the body, adds the global addresses and then hands the same Email object to
 * the base class for delivery.
 */
package de.bellero.adept2.base.mailservice.simplemailservice;

import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.mail.Email;
import de.bellero.adept2.model.mail.SerialisedEmail;
import de.bellero.adept2.util.StringTools;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>The extended mail service supports a global cc, bcc list. In addition, a global header and footer are supported.</p>
 * 
 */
@ConfigurationDescription(properties = { @Property(name = ExtendedMailService.CFG_SEPARATOR, defaultValue = ";", description = "The separator used for the recipients."),
                                         @Property(name = ExtendedMailService.CFG_GLOBAL_CC, description = "The gloabl cc recipients."),
                                         @Property(name = ExtendedMailService.CFG_GLOBAL_BCC, description = "The global bcc recipients."),
                                         @Property(name = ExtendedMailService.CFG_GLOBAL_HEADER, description = "The global header."),
                                         @Property(name = ExtendedMailService.CFG_GLOBAL_FOOTER, description = "The global footer.") })
public class ExtendedMailService extends BaseMailService
{

    // These keys are used both for configuration lookups and in the ConfigurationDescription
    // annotation, so renaming one changes both.
    protected static final String CFG_GLOBAL_CC = "GlobalCC";
    protected static final String CFG_GLOBAL_BCC = "GlobalBCC";
    protected static final String CFG_GLOBAL_HEADER = "GlobalHeader";
    protected static final String CFG_GLOBAL_FOOTER = "GlobalFooter";

    // Key of the separator; the annotation declares ";" as its default.
    protected static final String CFG_SEPARATOR = "RecipientSeparator";

    // Passed to String.split, which treats it as a regular expression, so characters such as "|"
    // or "." act as regex syntax rather than literal separators.
    private final String separator;
    // Stays null when the setting is absent or empty; the same holds for globalBCC.
    private final String[] globalCC;
    private final String[] globalBCC;
    private final String header;
    private final String footer;

    public ExtendedMailService(Configuration configuration, Registry registry) throws ConfigurationException
    {
        super(configuration, registry);

        // The separator must be read first because the cc and bcc splits below depend on it.
        separator = configuration.getString(ExtendedMailService.CFG_SEPARATOR);
        logger.finest(String.format("The following character will be used as recipient separator: %s", separator));
        String cc = configuration.getString(ExtendedMailService.CFG_GLOBAL_CC);
        // With separator ";" the value "a@x;b@y" becomes ["a@x", "b@y"]. Spaces around the
        // addresses are kept.
        globalCC = cc != null && cc.length() > 0 ? cc.split(separator) : null;
        logger.finest(String.format("The following recipients will be used for cc: %s", Arrays.toString(globalCC)));
        String bcc = configuration.getString(ExtendedMailService.CFG_GLOBAL_BCC);
        globalBCC = bcc != null && bcc.length() > 0 ? bcc.split(separator) : null;
        logger.finest(String.format("The following recipients will be used for bcc: %s", Arrays.toString(globalBCC)));
        header = configuration.getString(ExtendedMailService.CFG_GLOBAL_HEADER);
        logger.finest(String.format("The following header will be used: %s", header));
        footer = configuration.getString(ExtendedMailService.CFG_GLOBAL_FOOTER);
        logger.finest(String.format("The following footer will be used: %s", footer));
    }


    /**
     * @see de.bellero.adept2.base.mailservice.simplemailservice.BaseMailService#internalSendMail(de.bellero.adept2.model.mail.Email, java.util.Map,
     *      int)
     */
    @Override
    protected SerialisedEmail internalSendMail(Email mail, Map<String, String> addAttributes, int retriesLeft)
    {
        // The wrapped body is written back with html or text according to the mail's current flag,
        // so its content type does not change.
        String body = getBody(mail.getText());

        if (mail.isHtml())
        {
            mail.html(body);
        }
        else
        {
            mail.text(body);
        }

        // add global addresses
        set(globalCC, mail::cc);
        set(globalBCC, mail::bcc);

        // The base class receives the Email that now carries the global recipients and the wrapped
        // body.
        return super.internalSendMail(mail, addAttributes, retriesLeft);
    }

    // Joins header, body and footer with nothing in between. For example, header "Hi\n", body "X"
    // and footer "\nBye" give "Hi\nX\nBye". A header or footer is left out when
    // StringTools.hasValue rejects it.
    private String getBody(String body)
    {
        StringBuilder sb = new StringBuilder();
        if (StringTools.hasValue(header)) sb.append(header);
        sb.append(body);
        if (StringTools.hasValue(footer)) sb.append(footer);

        return sb.toString();
    }

}

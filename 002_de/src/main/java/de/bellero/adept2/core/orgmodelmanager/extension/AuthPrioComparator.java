package de.bellero.adept2.core.orgmodelmanager.extension;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This comparator can be used to order {@link OrgModelExtension}s according to their authentication priority. The higher the priority, the
 * earlier the extension will be used for an authentication attempt.
 */
public class AuthPrioComparator implements Comparator<OrgModelExtension>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(OrgModelExtension o1, OrgModelExtension o2) {
        // Subtraction sorts higher priorities first but overflows for values far apart, for
        // example Integer.MAX_VALUE and a negative priority.
        return o2.getAuthenticationPriority() - o1.getAuthenticationPriority();
    }
}

/*
 * Remote-interface exception mapped to the XML type PolicyResolutionException; the second
 * constructor hands the internal policy-resolution exception of the same simple name to the
 * IlmException constructor.
 */
package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicyResolutionException")
public class PolicyResolutionException extends IlmException {

    private static final long serialVersionUID = 1L;

    public PolicyResolutionException() {
    }

    public PolicyResolutionException(@NotNull de.bellero.adept2.core.orgmodelmanager.PolicyResolutionException pre) {
        super(pre);
    }

}

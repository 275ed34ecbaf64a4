/*
 * Remote-interface exception mapped to the XML type OrgModelException; the second constructor
 * hands an internal org-model exception of the same simple name to IlmException.
 */
package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "OrgModelException")
public class OrgModelException extends IlmException {

    private static final long serialVersionUID = 1L;

    public OrgModelException() {
    }

    public OrgModelException(@NotNull de.bellero.adept2.core.orgmodelmanager.OrgModelException ome) {
        super(ome);
    }

}

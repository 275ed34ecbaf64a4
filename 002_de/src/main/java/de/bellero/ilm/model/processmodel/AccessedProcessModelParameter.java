/*
 * Extends a process model parameter with one access type, which bean validation rejects when null
 * and the XML binding marks as a required element.
 */
package de.bellero.ilm.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AccessedProcessModelParameter")
public class AccessedProcessModelParameter extends ProcessModelParameter {

    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public ActivityConstants.AccessType accessType;

}

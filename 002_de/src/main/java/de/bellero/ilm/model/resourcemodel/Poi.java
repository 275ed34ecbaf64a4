/*
 * Wraps the one UDT value a POI represents; the field is required but has no @Valid, so validation
 * does not descend into the value.
 */
package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.datamanagement.UdtValue;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Poi")
public class Poi implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * A value of the UDT the POI should represent.
     */
    @NotNull
    @XmlElement(required = true)
    public UdtValue udtValue;
}

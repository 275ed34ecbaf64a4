package de.bellero.ilm.model.resourcemodel;

import de.bellero.ilm.model.datamanagement.UdtValue;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An UDT value together with the reference of its UDT.
 */
@XmlType(name = "IdentifiedUdtValue")
public class IdentifiedUdtValue extends UdtValue
{
    /**
     * Fixed serial version; udtRef is required here, unlike in the base UdtValue.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The reference to the UDT of this value.
     */
    @NotNull
    @XmlElement(required = true)
    public String udtRef;
}

/*
 * Attribute holding a single POI; @Valid makes validating the attribute also check the POI and,
 * through it, that its UDT value is present.
 */
package de.bellero.ilm.model.resourcemodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PoiAttribute")
public class PoiAttribute extends Attribute
{
    private static final long serialVersionUID = 1L;

    /**
     * The Poi this attribute contains
     */
    @NotNull
    @XmlElement(required = true)
    @Valid
    public Poi poi;
}

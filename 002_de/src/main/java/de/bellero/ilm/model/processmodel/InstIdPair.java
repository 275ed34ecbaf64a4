/*
 * Pairs a required instance UUID with a required log UUID; both are public and checked only when a
 * bean validator runs.
 */
package de.bellero.ilm.model.processmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InstIdPair")
public class InstIdPair implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public UUID               instId;

    @NotNull
    @XmlElement(required = true)
    public UUID               logId;

}

/*
 * A light-weight process that may carry a template, validated when present, and a template id;
 * neither field is required.
 */
package de.bellero.ilm.model.processmodel;

import java.util.UUID;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EmbeddedProcess")
public class EmbeddedProcess extends LightWeightProcess {

    private static final long serialVersionUID = 1L;

    @Valid
    public Template           templ;

    public UUID               templId;

}

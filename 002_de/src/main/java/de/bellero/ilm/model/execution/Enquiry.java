/*
 * Models a question from one originating agent to a non-empty set of recipient agents, plus
 * optional reply text and replier fields.
 */
package de.bellero.ilm.model.execution;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Simple representation of an {@linkplain de.bellero.adept2.model.execution.Enquiry}.
 * @see de.bellero.adept2.model.execution.Enquiry
 */
@XmlType(name = "Enquiry")
public class Enquiry implements Serializable
{

    private static final long      serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    @Valid
    public QualifiedAgent          originator;

    @XmlElement(required = true)
    @NotEmpty
    public List<@Valid QualifiedAgent> recipients;

    @NotNull
    @XmlElement(required = true)
    public String                      question;

    public String                      reply;

    @Valid
    public QualifiedAgent          replier;
}

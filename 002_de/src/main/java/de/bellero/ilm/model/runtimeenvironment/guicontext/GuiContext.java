package de.bellero.ilm.model.runtimeenvironment.guicontext;

import de.bellero.ilm.model.execution.ActivityInstance;
import de.bellero.ilm.model.execution.ExecutionContext;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A wrapper for an arbitrary (serialisable) GUI context object of an activity
 * instance.
 */
@XmlType(name="GuiContext")
public class GuiContext implements Serializable
{
    /**
     * Fixed serial version; change it when the serialised form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The activity instance.
     */
    @NotNull @XmlElement(required=true) @Valid
    public ActivityInstance actInstance;

    /**
     * The process instance containing the activity instance.
     */
    @NotNull @XmlElement(required=true) @Valid
    public EbpInstanceReference ebpInstRef;

    /**
     * The session ID bound to the activity instance.
     */
    @NotBlank @XmlElement(required=true)
    public String sessionId;

    /**
     * The execution context.
     */
    @NotNull @XmlElement(required=true) @Valid
    public ExecutionContext executionContext;

    /**
     * The transferred GUI context's ID.
     */
    @NotBlank @XmlElement(required=true)
    public String transferredGuiContextId;

    /**
     * The GUI context attributes.
     */
    @XmlElementWrapper(nillable=true)
    public Map<@NotBlank String, String> guiContextAttributes;

    /**
     * The GUI context's locale in IETF BCP 47 format.
     */
    public String langTag;
}

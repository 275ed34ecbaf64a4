package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;

import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * If a session action was tried to be submitted to an incorrect runtime manager.
 */
@XmlType(name="WrongRuntimeManagerException")
public class WrongRuntimeManagerException extends IlmException
{
    /**
     * Fixed serial version; change it when the serialised form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The EBP instance the session action was tried on.
     */
    @NotNull @XmlElement(required=true) @Valid
    public EbpInstanceReference ebpInstRef;

    /**
     * The URIs of the expected runtime managers.
     */
    public List<URI> expRuntimeMgr;

    /**
     * Default constructor for JAXB.
     */
    public WrongRuntimeManagerException()
    {
        // default constructor for JAXB
    }

    /**
     * Creates a new instance of this class from Advanced Flex Process Automation
     * API.
     * @param wrme An ADEPT<sub>Flex</sub> exception.
     */
    public WrongRuntimeManagerException(@NotNull de.bellero.adept2.model.runtimeenvironment.WrongRuntimeManagerException wrme)
    {
        // The source exception is passed to the base class, which handles the common exception
        // data.
        super(wrme);
        this.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(wrme.getEBPInstanceReference());
        // A null array of expected runtime managers stays null rather than becoming an empty list,
        // so the field is optional unlike ebpInstRef.
        this.expRuntimeMgr = ObjectTools.transformNullSafe(wrme.getExpectedRuntimeManager(), ArrayTools::toList);
    }
}

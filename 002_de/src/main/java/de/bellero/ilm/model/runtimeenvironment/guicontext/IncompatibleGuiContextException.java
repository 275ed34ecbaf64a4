package de.bellero.ilm.model.runtimeenvironment.guicontext;

import de.bellero.ilm.util.IlmException;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * If a transfer GUI context object provided by a GUI manager is incompatible, that
 * is, it is not <code>Serializable</code> or it does not extend
 * {@link de.bellero.adept2.model.runtimeenvironment.guicontext.TransferableGUIContext}.
 */
@XmlType(name="IncompatibleGuiContextException")
public class IncompatibleGuiContextException extends IlmException
{
    /**
     * Fixed serial version; change it when the serialised form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The class name of the incompatible GUI context.
     */
    @NotNull @XmlElement(required=true)
    public String guiContextClass;

    /**
     * Default constructor for JAXB.
     */
    public IncompatibleGuiContextException()
    {
        // default constructor for JAXB
    }

    /**
     * Used when serialisation of the GUI context failed; the cause is kept. guiContextClass is not
     * set by this constructor.
     */
    public IncompatibleGuiContextException(String msg, Throwable t)
    {
        // The third argument is passed as null.
        super(msg, t, null);
    }
}

package de.bellero.ilm.model.datamanagement;

import de.bellero.ilm.util.IlmException;

import java.util.UUID;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlType;

/**
 * The class <code>InvalidDataContainerException</code> indicates that required properties for the use of a
 * <code>{@link DataContainer}</code> are missing.
 */
@XmlType(name = "InvalidDataContainerException")
public class InvalidDataContainerException
        extends IlmException {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** Name of invalid parameter. */
    public String invalidParamName;

    /** The instance ID. */
    public UUID instId;

    /** The node ID. */
    public Integer nodeId;

    /** The node iteration. */
    public Integer nodeIteration;

    /**
     * Constructs default instance.
     */
    public InvalidDataContainerException() {
        super();
    }

    /**
     * Constructs new instance with given exception data defined by parameters.
     *
     * @param idce
     *            the underlying ADEPT2 exception
     */
    public InvalidDataContainerException(@NotNull de.bellero.adept2.model.datamanagement.InvalidDataContainerException idce) {
        super(idce);

        this.invalidParamName = idce.getInvalidParameterName();
        this.instId           = idce.getInstanceID();
        // Integer.MIN_VALUE from ADEPT2 marks an unset node id and becomes null here.
        this.nodeId           = (Integer.MIN_VALUE != idce.getNodeID()) ? idce.getNodeID() : null;
        // Integer.MIN_VALUE marks an unset iteration and becomes null here.
        this.nodeIteration    = (Integer.MIN_VALUE != idce.getNodeIteration()) ? idce.getNodeIteration() : null;
    }
}

package de.bellero.ilm.util;

import de.bellero.adept2.model.communication.webservice.ReplacingException;

import javax.validation.constraints.NotEmpty;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is the JAX-WS and JAXB transferable super class for all BelleRo® ADEPT2™
 * exceptions without exclusive JAX-WS and JAXB support. In order to transfer an unknown
 * exception via JAX-WS and JAXB, it will be wrapped by this class.
 *
 */

@XmlType(name = "WrappingException")
public class WrappingException extends IlmException implements ReplacingException
{
    
    /**
     * Cross-platform compatible serial version UID.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The qualified class name of the concrete wrapped exception.
     */
    @NotEmpty
    @XmlElement( required = true )
    public String wrappedExceptionClass;
    
    /**
     * Default constructor.
     */
    public WrappingException()
    {
    }
    
    /**
     * Constructor.
     * 
     * @param wrapped The wrapped exception.
     */
    public WrappingException( Throwable wrapped )
    {
        // Requires a non-null wrapped exception, since its class is read on the next line.
        super( wrapped );
        // The binary name from getName(), e.g. a$B for nested classes, so it can be loaded again
        // by name.
        this.wrappedExceptionClass = wrapped.getClass().getName();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see de.bellero.adept2.model.communication.webservice.ReplacingException#getReplacedExceptionClassName()
     */
    @Override
    public String getReplacedExceptionClassName()
    {
        // Lets the receiver find the original exception type by name.
        return wrappedExceptionClass;
    }
    
}

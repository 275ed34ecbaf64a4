package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.util.IlmException;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A tuple of the activity that was accessed and the returned SessionContext or the exception that occurred on this activity.
 * <br>
 * Either context or exception is set.
 */
@XmlType(name = "SessionContextResponse")
public class SessionContextResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Always required, even when the response only carries an exception.
	 */
	@NotNull
	@XmlElement(required = true)
	@Valid
	public EbpInstanceReference activity;
	/**
	 * Validation does not enforce the either-or rule; both may be null or both set.
	 */
	@Valid
	public IncompleteSessionContext context;
	@Valid
	public IlmException exception;
}

package de.bellero.ilm.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;
import de.bellero.ilm.base.configuration.AbortServiceException;
import de.bellero.ilm.base.security.AuthenticationException;
import de.bellero.ilm.base.security.PasswordPolicyException;
import de.bellero.ilm.base.service.AbortTransactionException;
import de.bellero.ilm.core.orgmodelmanager.OrgModelException;
import de.bellero.ilm.core.orgmodelmanager.PolicyResolutionException;
import de.bellero.ilm.core.resmodelmanager.XPathEvaluationException;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.datamanagement.InvalidDataContainerException;
import de.bellero.ilm.model.execution.AgentUnknownException;
import de.bellero.ilm.model.execution.InvalidActivityStateException;
import de.bellero.ilm.model.execution.WrongAgentException;
import de.bellero.ilm.model.processmodel.InvalidInstanceStateException;
import de.bellero.ilm.model.processmodel.InvalidTemplateStateException;
import de.bellero.ilm.model.runtimeenvironment.UnknownSessionException;
import de.bellero.ilm.model.runtimeenvironment.WrongRuntimeManagerException;
import de.bellero.ilm.model.runtimeenvironment.guicontext.IncompatibleGuiContextException;
import de.bellero.ilm.model.scripts.ScriptException;

import java.util.Optional;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * the root of our ilm exception classes<br>
 * in clients, you need not catch the children's abstract ones, but choose only the specific types that you want to handle
 */
@XmlType(name = "IlmException")
@XmlSeeAlso({
	// JAXB sees these subclasses only through this list; it must stay in step with the Jackson
	// list below.
	AbortServiceException.class,
	AbortTransactionException.class,
	AuthenticationException.class,
	OrgModelException.class,
	PasswordPolicyException.class,
	PolicyResolutionException.class,
	XPathEvaluationException.class,
	DataConsistencyException.class,
	InvalidDataContainerException.class,
	AgentUnknownException.class,
	InvalidActivityStateException.class,
	InvalidInstanceStateException.class,
	InvalidTemplateStateException.class,
	IncompatibleGuiContextException.class,
	UnknownSessionException.class,
	WrongRuntimeManagerException.class,
	ScriptException.class,
	DataSourceException.class,
	InterruptException.class,
	LockException.class,
	ParameterException.class,
	PlainTextException.class,
	WrappingException.class,
	WrongAgentException.class
})
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "subClass",
	visible = true )
@JsonSubTypes({
	// Each entry must also appear in the JAXB list above, and its simple name is the subClass
	// value Jackson dispatches on.
	@JsonSubTypes.Type(AbortServiceException.class),
	@JsonSubTypes.Type(AbortTransactionException.class),
	@JsonSubTypes.Type(AuthenticationException.class),
	@JsonSubTypes.Type(OrgModelException.class),
	@JsonSubTypes.Type(PasswordPolicyException.class),
	@JsonSubTypes.Type(PolicyResolutionException.class),
	@JsonSubTypes.Type(XPathEvaluationException.class),
	@JsonSubTypes.Type(DataConsistencyException.class),
	@JsonSubTypes.Type(InvalidDataContainerException.class),
	@JsonSubTypes.Type(AgentUnknownException.class),
	@JsonSubTypes.Type(InvalidActivityStateException.class),
	@JsonSubTypes.Type(InvalidInstanceStateException.class),
	@JsonSubTypes.Type(InvalidTemplateStateException.class),
	@JsonSubTypes.Type(IncompatibleGuiContextException.class),
	@JsonSubTypes.Type(UnknownSessionException.class),
	@JsonSubTypes.Type(WrongRuntimeManagerException.class),
	@JsonSubTypes.Type(ScriptException.class),
	@JsonSubTypes.Type(DataSourceException.class),
	@JsonSubTypes.Type(InterruptException.class),
	@JsonSubTypes.Type(LockException.class),
	@JsonSubTypes.Type(ParameterException.class),
	@JsonSubTypes.Type(PlainTextException.class),
	@JsonSubTypes.Type(WrappingException.class),
	@JsonSubTypes.Type(WrongAgentException.class)
})
public class IlmException extends Exception implements StackSuppressingException {

	// Serialized form version for the exception root.
	private static final long serialVersionUID = 1L;

	/** For technical reasons, every object sent to the client has to have a sub class identifying attribute. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = this.getClass().getSimpleName();

	/** the exception's message text */
	@NotBlank
	@XmlElement(required = true)
	public String message;
	/** the class name of the cause of {@link #getCause()} */
	public String causeClass;
	/** the id that is also output in the server-side log about the stack trace */
	public UUID serverLogId;
	/** whether the stack trace should be deactivated, for cleaner output */
	@NotNull
	@XmlElement(required = true)
	public Boolean suppressStack;

	/**
	 * default constructor needed for JAXB
	 */
	public IlmException() {
		// Leaves message null, so getMessage falls back to the Throwable message, also null here.
		super();
		// Set explicitly so the required flag is never null after unmarshalling defaults.
		suppressStack = false;
	}

	/**
	 * constructor for sub classes to build a server-side {@link IlmException} with only a message<br>
	 * fills the fields of both this {@link IlmException} and its {@link Exception} component
	 * 
	 * @param message the intended exception message
	 */
	protected IlmException(String message) {
		// No cause and no stack trace are given, so the trace stays the one captured at
		// construction.
		this(message, null, null);
	}

	/**
	 * constructor for sub classes to build a server-side {@link IlmException} with a replaced exception,
	 * taking over its message, cause and stack trace
	 * 
	 * @param replaced the exception to masquerade
	 */
	protected IlmException(Throwable replaced) {
		// Throws NullPointerException if replaced is null; the replaced exception itself is not
		// kept as cause, only its own cause.
		this(replaced.getMessage(), replaced.getCause(), replaced.getStackTrace());
	}

	/**
	 * general constructor for sub classes to build a server-side {@link IlmException} with all class-internal fields<br>
	 * fills the fields of both this {@link IlmException} and its {@link Exception} component
	 * 
	 * @param message the intended exception message
	 * @param cause the exception which caused the throwing of this one (to pass it on)
	 * @param stackTrace the stack trace of the replaced exception (to deliver it)
	 */
	protected IlmException(String message, Throwable cause, StackTraceElement[] stackTrace) {
		// Fills the Throwable fields too, so standard logging and getCause work alongside the
		// bound fields.
		super(message, cause);
		this.message = message;
		// Records the class of the cause's cause, not of the cause; with a null cause or a cause
		// without its own cause this stays null.
		this.causeClass = Optional.ofNullable(cause).map(c -> c.getCause()).map(c -> c.getClass()).map(c -> c.getName()).orElse(null);
		// Stack traces are shown by default; callers switch them off through setSuppressStack.
		suppressStack = false;
		// A null trace keeps the one filled in when this exception was built.
		if (null != stackTrace) {
			this.setStackTrace(stackTrace);
		}
	}

	/*
	 * getters and setters
	 */

	@Override
	public UUID getLogId() {
		// Exposes the id shared with the server log so client and server entries can be matched.
		return serverLogId;
	}

	@Override
	public void setLogId(UUID id) {
		this.serverLogId = id;
	}

	@Override
	public void setSuppressStack(boolean suppressStack) {
		// Only changes what getStackTrace returns; the stored trace is kept.
		this.suppressStack = suppressStack;
	}

	@Override
	public String getMessage() {
		// The bound field wins, so a message set by unmarshalling is returned even though the
		// Throwable message is empty.
		String ret = message;
		if (null == ret) {
			ret = super.getMessage();
		}
		return ret;
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		StackTraceElement[] ret;
		// When suppressed, an empty array is returned instead of null so callers can iterate
		// safely.
		if (suppressStack) {
			ret = new StackTraceElement[0];
		} else {
			ret = super.getStackTrace();
		}
		return ret;
	}

	@Override
	@XmlTransient
	@JsonIgnore
	public String getLocalizedMessage() {
		// Overridden only to hide it from both bindings; message is already transferred as its own
		// field.
		return super.getLocalizedMessage();
	}

	@Override
	@XmlTransient
	@JsonIgnore
	public Throwable getCause() {
		// Hidden from both bindings; only causeClass crosses the wire, so a received exception has
		// no cause object.
		return super.getCause();
	}

}

package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Used to pass a {@link ActivityExecSuspendedData}, {@link ActivityExecResumedData}, {@link ActivityExecResumedRestData}, {@link ActivityExecResumedSseData}, {@link ActivityExecSignalledData} or {@link ActivityExecFailedData}
 * as parameter. Concrete instance can be found out via {@link #subClass} field
 *
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
	// Every concrete subtype must be listed here, or Jackson cannot map its subClass name back to
	// a class on deserialization.
	@JsonSubTypes.Type(ActivityExecSuspendedData.class),
	@JsonSubTypes.Type(ActivityExecResumedData.class),
	@JsonSubTypes.Type(ActivityExecResumedRestData.class),
	@JsonSubTypes.Type(ActivityExecResumedSseData.class),
	@JsonSubTypes.Type(ActivityExecSignalledData.class),
	@JsonSubTypes.Type(ActivityExecFailedData.class)
})
public class ActivityExecData implements Serializable
{

	// Bump this only when the serialized layout must become incompatible; all subclasses keep
	// their own value too.
	private static final long	serialVersionUID		= 1L;	

	// Implicit class name used by Jackson for de/serialization
	@NotBlank
	public String				subClass			= this.getClass().getSimpleName();

	// The reference is validated in depth, so an invalid nested field fails the whole request.
	@NotNull @Valid
	public EbpInstanceReference	ebpInstRef;

	// Blank or whitespace-only session ids are rejected, not only null ones.
	@NotBlank
	public String sessionId;
}

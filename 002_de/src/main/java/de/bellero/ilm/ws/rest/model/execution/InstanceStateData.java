/*
 * Abstract base for instance state payloads, each carrying a required instance UUID. Jackson maps
 * the subClass property onto the subtypes listed below, so a payload must name a concrete class.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true )
@JsonSubTypes( {
		@JsonSubTypes.Type( InstanceFinishedData.class ),
		@JsonSubTypes.Type( InstanceResumedData.class ),
		@JsonSubTypes.Type( InstanceResumedRestData.class ),
		@JsonSubTypes.Type( InstanceResumedSseData.class ),
		@JsonSubTypes.Type( AutoStartPendingData.class )
} )
public abstract class InstanceStateData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Set from the runtime class, e.g. "AutoStartPendingData", which is also the type name that
	// Jackson reads back.
	@NotBlank
	public String subClass = getClass().getSimpleName();

	@NotNull
	public UUID instId;
}

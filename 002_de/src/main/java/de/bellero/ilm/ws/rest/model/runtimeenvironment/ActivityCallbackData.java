package de.bellero.ilm.ws.rest.model.runtimeenvironment;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Used to pass a {@link ActivityRestCallbackData} or {@link ActivitySseCallbackData}
 * as parameter. Concrete instance can be found out via {@link #subClass} field.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(ActivityRestCallbackData.class), @JsonSubTypes.Type(ActivitySseCallbackData.class) })
public abstract class ActivityCallbackData implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	// Implicit class name used by Jackson for de/serialization
	@NotBlank
	public String				subClass			= this.getClass().getSimpleName();

	// Validated in depth, so an invalid nested reference rejects the whole callback.
	@NotNull @Valid
	public EbpInstanceReference	activity;
}

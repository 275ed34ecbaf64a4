/*
 * Base JSON payload that names an activity instance through act, which is required and validated
 * in depth; Jackson resolves the concrete subtype from the subClass property.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true )
@JsonSubTypes( {
		@JsonSubTypes.Type( ActivityRefWithDcData.class ),
		@JsonSubTypes.Type( ActivityRefWithFailureData.class ),
		@JsonSubTypes.Type( ActivityRefWithSpData.class )
} )
public class ActivityReferenceData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Defaults to the runtime simple class name, e.g. "ActivityRefWithSpData" for that subtype,
	// which matches Jackson's default type name; a blank value fails validation.
	@NotBlank
	public String subClass = getClass().getSimpleName();

	@NotNull
	@Valid
	public EbpInstanceReference act;
}

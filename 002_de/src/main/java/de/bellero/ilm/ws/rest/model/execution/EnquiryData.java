/*
 * JSON payload for an enquiry about an activity instance, with optional free text. The subClass
 * property, which defaults to the runtime simple class name, lets Jackson choose EnquiryRecData
 * when the payload names it.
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
		@JsonSubTypes.Type( EnquiryRecData.class )
} )
public class EnquiryData implements Serializable {

	private static final long serialVersionUID = 1L;

	// A null or empty value fails validation.
	@NotBlank
	public String subClass = getClass().getSimpleName();

	@NotNull
	@Valid
	public EbpInstanceReference act;

	public String text;
}

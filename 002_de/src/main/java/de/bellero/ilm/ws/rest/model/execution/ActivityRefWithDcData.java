/*
 * Activity reference that also carries a data container, which must be present and is validated in
 * depth; Jackson picks ActivityRefWithDcSpData or ActivityRefWithFailureData from the existing
 * subClass property.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.datamanagement.WritingDataContainer;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true )
@JsonSubTypes( {
		@JsonSubTypes.Type( ActivityRefWithDcSpData.class ),
		@JsonSubTypes.Type( ActivityRefWithFailureData.class )
} )
public class ActivityRefWithDcData extends ActivityReferenceData {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public WritingDataContainer dc;
}

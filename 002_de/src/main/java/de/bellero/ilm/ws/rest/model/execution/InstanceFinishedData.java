/*
 * Finished instance state with an optional data container that is validated when present;
 * InstanceFailedData is listed as a subtype, so a payload naming it deserialises to that class.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.model.datamanagement.DataContainer;

import javax.validation.Valid;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true )
@JsonSubTypes( {
		@JsonSubTypes.Type( InstanceFailedData.class )
} )
public class InstanceFinishedData extends InstanceStateData {

	private static final long serialVersionUID = 1L;

	@Valid
	public DataContainer dc;

}

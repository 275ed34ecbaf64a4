/*
 * Input for creating an instance, with an optional data container validated when present, an
 * execution mode and rtMgr URIs. From subClass, Jackson resolves the REST variant, which adds a
 * callback URL, or the SSE variant, which adds a connection ID.
 */
package de.bellero.ilm.ws.rest.model.execution;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.ilm.model.datamanagement.DataContainer;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true )
@JsonSubTypes( {
		@JsonSubTypes.Type( InstanceCreationRestData.class ),
		@JsonSubTypes.Type( InstanceCreationSseData.class )
} )
public class InstanceCreationData implements Serializable {

	private static final long serialVersionUID = 1L;

	// Starts as the runtime simple name, e.g. "InstanceCreationSseData" for the SSE variant.
	@NotBlank
	public String subClass = getClass().getSimpleName();

	@Valid
	public DataContainer dc;

	public ProcessConstants.ExecutionMode execMode;

	public List<URI> rtMgr;

}

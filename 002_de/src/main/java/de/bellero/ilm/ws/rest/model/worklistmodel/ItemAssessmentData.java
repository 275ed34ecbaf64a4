/*
 * Serializable payload around one worklist item. The item and the list of worklists are required,
 * and no list element may be null. Preconditions and resource instances are optional, and the
 * resource instances are validated when present.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.resourcemodel.ResourceInstance;
import de.bellero.ilm.model.worklistmodel.PlainWorklist;
import de.bellero.ilm.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ItemAssessmentData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public WorklistItem item;
	public List<String> preconditions;
	public List<@Valid ResourceInstance> resInsts;
	@NotNull
	public List<@NotNull @Valid PlainWorklist> worklists;
}

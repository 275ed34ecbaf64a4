/*
 * Serializable payload naming a rejected item, its worklist and a list of further worklists. All
 * three are required, and each worklist, including every list element, is validated.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.PlainWorklist;
import de.bellero.ilm.model.worklistmodel.WorklistItem;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class ItemReassessmentData implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	@Valid
	public WorklistItem rejItem;
	@NotNull.List({ @NotNull, @NotNull })
	@Valid
	public PlainWorklist rejWorklist;
	@NotNull
	public List<@NotNull @Valid PlainWorklist> worklists;
}

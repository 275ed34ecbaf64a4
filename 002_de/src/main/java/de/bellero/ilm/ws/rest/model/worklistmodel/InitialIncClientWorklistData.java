/*
 * Client variant of InitialIncWorklistData holding ClientWorklistItem entries. Besides the flat
 * item list behind the abstract accessors, it requires a client worklist id and a nested update
 * configuration, which is validated in turn.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class InitialIncClientWorklistData extends InitialIncWorklistData<ClientWorklistItem> {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Long clientWorklistId;
	@NotNull
	@Valid
	public WorklistUpdateConfiguration wuConf;
	public List<@Valid ClientWorklistItem> itemsFlat;

	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}

	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) {
		this.itemsFlat = itemsFlat;
	}
}

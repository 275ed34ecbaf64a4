/*
 * Carries the first page of a client worklist. Next to the items it adds a required client
 * worklist id and an update configuration. The items are kept in itemsFlat, which the abstract
 * accessors use directly.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InitialIncClientWorklistData")
public class InitialIncClientWorklistData extends InitialIncWorklistData<ClientWorklistItem> {
	private static final long	serialVersionUID	= 1L;
	@NotNull
	@XmlElement(required = true)
	public Long clientWorklistId;
	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistUpdateConfiguration wuConf;
	public List<@Valid ClientWorklistItem> itemsFlat;

	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}

	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsAbstractFlat) {
		itemsFlat = itemsAbstractFlat;
	}

}

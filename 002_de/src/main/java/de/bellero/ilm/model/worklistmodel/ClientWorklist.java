/*
 * Worklist of ClientWorklistItem entries for one client, identified by clientWorklistId, with a
 * required update configuration that is validated in depth. The item accessors inherited from
 * Worklist read and replace the itemsFlat list reference directly, without copying it.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ClientWorklist")
public class ClientWorklist
		extends Worklist<ClientWorklistItem> {
	private static final long						serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	public Long										clientWorklistId;
	
	@NotNull
	@XmlElement(
		required = true)
	@Valid
	public WorklistUpdateConfiguration				wuConf;
	
	public List<@Valid ClientWorklistItem>			itemsFlat;
	
	
	@Override
	public List<ClientWorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}
	
	@Override
	public void setItemsFlatAbstract(List<ClientWorklistItem> itemsFlat) {
		this.itemsFlat = itemsFlat;
	}
}

/*
 * WorklistItemUpdate carrying one ClientWorklistItem. The required item is validated in depth, and
 * the generic getItemAbstract and setItemAbstract accessors read and write this same field.
 */
package de.bellero.ilm.model.worklistmodel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ClientWorklistItemUpdate")
public class ClientWorklistItemUpdate
		extends WorklistItemUpdate<ClientWorklistItem> {
	private static final long	serialVersionUID	= 1L;
	
	@NotNull
	@XmlElement(
		required = true)
	@Valid
	public ClientWorklistItem	item;
	
	
	@Override
	public ClientWorklistItem getItemAbstract() {
		return item;
	}
	
	@Override
	public void setItemAbstract(ClientWorklistItem item) {
		this.item = item;
	}
}

/*
 * Worklist of AdministrativeWorklistItem entries kept in the public itemsFlat list. The abstract
 * accessors declared by Worklist just return and replace that same list reference.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AdminWorklist")
public class AdminWorklist
		extends Worklist<AdministrativeWorklistItem> {
	private static final long	serialVersionUID	= 1L;
	
	public List<@Valid AdministrativeWorklistItem> itemsFlat;
	
	
	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}
	
	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsFlat) {
		this.itemsFlat = itemsFlat;
	}
}

/*
 * Carries the first page of an administrative worklist, keeping its items in itemsFlat. The
 * abstract accessors read and assign that field directly.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InitialIncAdminWorklistData")
public class InitialIncAdminWorklistData extends InitialIncWorklistData<AdministrativeWorklistItem> {
	private static final long	serialVersionUID	= 1L;
	public List<@Valid AdministrativeWorklistItem>	itemsFlat;

	@Override
	public List<AdministrativeWorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}

	@Override
	public void setItemsFlatAbstract(List<AdministrativeWorklistItem> itemsAbstractFlat) {
		// Stores the given list reference itself, so later changes to that list show here.
		this.itemsFlat = itemsAbstractFlat;
	}

}

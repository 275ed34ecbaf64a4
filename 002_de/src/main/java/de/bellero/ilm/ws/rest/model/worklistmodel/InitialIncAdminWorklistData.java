/*
 * Concrete InitialIncWorklistData for AdministrativeWorklistItem entries. The abstract flat-list
 * accessors read and write the public itemsFlat field, and bean validation cascades into each
 * element of that list.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InitialIncAdminWorklistData")
public class InitialIncAdminWorklistData extends InitialIncWorklistData<AdministrativeWorklistItem> {

	private static final long serialVersionUID = 1L;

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

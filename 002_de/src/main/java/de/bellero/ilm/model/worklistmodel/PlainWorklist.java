/*
 * A worklist of generic WorklistItem entries, kept in itemsFlat and reached directly through the
 * abstract accessors.
 */
package de.bellero.ilm.model.worklistmodel;

import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PlainWorklist")
public class PlainWorklist extends Worklist<WorklistItem> {
	private static final long serialVersionUID = 1L;
	public List<@Valid WorklistItem> itemsFlat;

	@Override
	public List<WorklistItem> getItemsFlatAbstract() {
		return itemsFlat;
	}

	@Override
	public void setItemsFlatAbstract(List<@Valid WorklistItem> itemsFlat) {
		this.itemsFlat = itemsFlat;
	}
}

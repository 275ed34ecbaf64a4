/*
 * Carries a page of entities for an initial remote iterator transfer, backing the content
 * accessors that InitialRemoteIteratorData declares with the entities field.
 */
package de.bellero.ilm.model.orgmodel;

import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntityInitialRemoteIteratorData")
public class EntityInitialRemoteIteratorData extends InitialRemoteIteratorData<Entity>
{
	private static final long serialVersionUID = 1L;

	public List<Entity> entities;

	@Override
	public List<Entity> getContentAbstract()
	{
		return entities;
	}

	@Override
	public void setContentAbstract(List<Entity> content)
	{
		this.entities = content;
	}
}

/*
 * Carries a page of entities for a remote iterator transfer, backing the content accessors that
 * RemoteIteratorData declares with the entities field.
 */
package de.bellero.ilm.model.orgmodel;

import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntityRemoteIteratorData")
public class EntityRemoteIteratorData extends RemoteIteratorData<Entity>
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

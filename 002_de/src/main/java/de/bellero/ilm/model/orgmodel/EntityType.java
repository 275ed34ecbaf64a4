/*
 * Kinds of org-model entity; Transformation maps each to the core enum by constant name.
 */
package de.bellero.ilm.model.orgmodel;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EntityType")
public enum EntityType
{
	AGENT,
	ORG_POSITION,
	ORG_UNIT,
	ORG_GROUP,
	PROJECT_GROUP,
	ABILITY,
	ROLE,
	SUBSTITUTION_RULE,
}

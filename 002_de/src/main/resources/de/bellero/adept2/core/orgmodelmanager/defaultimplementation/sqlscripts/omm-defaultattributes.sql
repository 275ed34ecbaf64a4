-- Describes the default attributes of the entity types of the org model in their meta data
-- tables (run after omm-create.sql). The hidden attributes (hashalg, the references of the 1:M
-- relations) have no meta data. dataType is the name of the org model DataType.

INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('userName', 'STRING', 255, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('password', 'STRING', 255, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('firstName', 'STRING', 50, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('lastName', 'STRING', 50, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('email', 'STRING', 200, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AgentMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('locale', 'STRING', 20, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_OrgPositionMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_OrgPositionMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_OrgPositionMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_OrgUnitMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_OrgUnitMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_OrgUnitMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_OrgGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_OrgGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_OrgGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_ProjectGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_ProjectGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_ProjectGroupMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_AbilityMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_AbilityMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_AbilityMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_RoleMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_RoleMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);
INSERT INTO OM_RoleMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('name', 'STRING', 255, NULL, NULL, FALSE, FALSE);

INSERT INTO OM_SubstitutionRuleMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('id', 'INTEGER', NULL, NULL, NULL, FALSE, TRUE);
INSERT INTO OM_SubstitutionRuleMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES ('enabled', 'INTEGER', NULL, NULL, NULL, FALSE, FALSE);


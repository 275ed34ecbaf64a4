/*
 * Empty root of a large type hierarchy with no fields of its own. Its XmlSeeAlso list, which
 * includes PropertyDefinitionType and RecordBaseType (both extend it here), makes building a JAXB
 * context from this class pull in every listed class. An element declared as this type can then
 * hold any of the listed subclasses, told apart by xsi:type.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RegisteredObject")
@XmlSeeAlso({
        StatusType.class,
        DocumentPropertiesType.class,
        CatalogPartType.class,
        IdClassNamePairType.class,
        CirculationInfoType.class,
        ClassDefinitionTinyType.class,
        StreamType.class,
        FileroLoginInformationType.class,
        FileroSystemInformationType.class,
        GroupType.class,
        HandlerClassDefinitionType.class,
        MsgDomainType.class,
        LocaleSettingType.class,
        LocationDefType.class,
        UserDefType.class,
        OfficeTemplateType.class,
        PermissionType.class,
        KeyValuePairsWIdType.class,
        StreamMetaDataType.class,
        UserObjectDescBaseType.class,
        UserObjectHistoryChangeType.class,
        UserObjectHistoryEntryType.class,
        LoginContextType.class,
        TextStreamType.class,
        SearchInfoExType.class,
        CommunicationBaseApiType.class,
        RuleSetBaseType.class,
        RecordBaseType.class,
        AttributeBaseType.class,
        ArchiveDescBaseType.class,
        IconInfoType.class,
        FieldDefinitionTinyType.class,
        DocPoolEntryType.class,
        MethodDefinitionType.class,
        ParameterDefinitionType.class,
        PropertyDefinitionType.class,
        MsgFileType.class,
        IdVersionPairType.class
})
public class RegisteredObjectType
        implements Serializable
{

}

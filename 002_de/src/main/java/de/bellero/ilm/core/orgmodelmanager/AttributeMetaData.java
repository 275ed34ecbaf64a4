package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.ilm.model.orgmodel.EntityType;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Meta data for one attribute from the organizational model that gives some insight into the structure/characteristics of this attribute.
 *
 */
@XmlType(name = "AttributeMetaData")
public class AttributeMetaData implements Serializable {

    /**
     * The fields stay public, with boxed types and no-arg construction, so JAXB can bind them
     * directly; the NotNull constraints cover the nulls that boxing allows. Only mapping may
     * legitimately stay null.
     */
    private static final long     serialVersionUID = 1L;

    /** Entity type the attribute belongs to. */
    @NotNull
    @XmlElement(required = true)
    public EntityType             type;

    /** Name of the attribute. */
    @NotBlank
    @XmlElement(required = true)
    public String                 name;

    /** Data type of the attribute. */
    @NotNull
    @XmlElement(required = true)
    public DataType           dataType;

    /** A size hint for restricting the length of the attribute value. */
    @NotNull
    @XmlElement(required = true)
    public Integer                sizeHint;

    /** Value mapping for the attribute; null, if there is none. */
    public OmMapping mapping;

    /** Flag that tells whether the attribute is imported from another organizational model, i.e. it's not part of the local organizational model. */
    @NotNull
    @XmlElement(required = true)
    public Boolean                isImported;

    /** Flag that tells whether the attribute is required and must be set while instantiation of the entity (true) or not. */
    @NotNull
    @XmlElement(required = true)
    public Boolean                isMandatory;

    /** Flag that tells whether the attribute/property is hidden or read-only. */
    @NotNull
    @XmlElement(required = true)
    public Boolean                isReadOnly;

}

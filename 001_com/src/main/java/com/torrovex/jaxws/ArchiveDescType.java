package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArchiveDesc complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArchiveDesc">
 *   &lt;complexContent>
 *     &lt;extension base="ArchiveDescBase">
 *       &lt;sequence>
 *         &lt;element name="ParentID" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="Type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Captions" type="ArrayOf_captions_Item_PairOf_CaptionsKey_StringType" minOccurs="0"/>
 *         &lt;element name="SortChildrenByIdentifier" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="SortChildrenAscending" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="ChildrenDisplayOrder" type="ArrayOf_childrenDisplayOrder_Item_Long" minOccurs="0"/>
 *         &lt;element name="AutoGroups" type="ArrayOf_autoGroups" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArchiveDesc", propOrder = {
    "parentID",
    "type",
    "name",
    "captions",
    "sortChildrenByIdentifier",
    "sortChildrenAscending",
    "childrenDisplayOrder",
    "autoGroups"
})
public class ArchiveDescType
    extends ArchiveDescBaseType
    implements Serializable
{

    // These fields follow the base class elements in the XML, since a schema extension appends its
    // sequence after the base sequence.
    @XmlElement(name = "ParentID")
    protected long parentID;
    // Type, Name, Captions, ChildrenDisplayOrder and AutoGroups are optional and may be null after
    // unmarshalling; callers should check before use.
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "Name")
    protected String name;
    // A wrapper object, not a Java map or list; null means the element was absent, which is
    // distinct from an empty wrapper.
    @XmlElement(name = "Captions")
    protected ArrayOfCaptionsItemPairOfCaptionsKeyStringType captions;
    // Primitive booleans are always written and default to false, so an absent element reads the
    // same as an explicit false.
    @XmlElement(name = "SortChildrenByIdentifier")
    protected boolean sortChildrenByIdentifier;
    // Defaults to false when unset, which gives a descending sort if this flag is read as the sort
    // direction.
    @XmlElement(name = "SortChildrenAscending")
    protected boolean sortChildrenAscending;
    // Optional wrapper of long ids; null means no explicit order was sent.
    @XmlElement(name = "ChildrenDisplayOrder")
    protected ArrayOfChildrenDisplayOrderItemLongType childrenDisplayOrder;
    // Optional; null omits the element from the message.
    @XmlElement(name = "AutoGroups")
    protected ArrayOfAutoGroupType autoGroups;

    /**
     * Gets the value of the parentID property.
     * 
     */
    public long getParentID() {
        return parentID;
    }

    /**
     * Sets the value of the parentID property.
     * 
     */
    public void setParentID(long value) {
        // A parent of 0 cannot be told apart from an unset one, because the field is a primitive
        // long.
        this.parentID = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the captions property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfCaptionsItemPairOfCaptionsKeyStringType }
     *     
     */
    public ArrayOfCaptionsItemPairOfCaptionsKeyStringType getCaptions() {
        return captions;
    }

    /**
     * Sets the value of the captions property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfCaptionsItemPairOfCaptionsKeyStringType }
     *     
     */
    public void setCaptions(ArrayOfCaptionsItemPairOfCaptionsKeyStringType value) {
        this.captions = value;
    }

    /**
     * Gets the value of the sortChildrenByIdentifier property.
     * 
     */
    public boolean isSortChildrenByIdentifier() {
        return sortChildrenByIdentifier;
    }

    /**
     * Sets the value of the sortChildrenByIdentifier property.
     * 
     */
    public void setSortChildrenByIdentifier(boolean value) {
        this.sortChildrenByIdentifier = value;
    }

    /**
     * Gets the value of the sortChildrenAscending property.
     * 
     */
    public boolean isSortChildrenAscending() {
        return sortChildrenAscending;
    }

    /**
     * Sets the value of the sortChildrenAscending property.
     * 
     */
    public void setSortChildrenAscending(boolean value) {
        this.sortChildrenAscending = value;
    }

    /**
     * Gets the value of the childrenDisplayOrder property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfChildrenDisplayOrderItemLongType }
     *     
     */
    public ArrayOfChildrenDisplayOrderItemLongType getChildrenDisplayOrder() {
        return childrenDisplayOrder;
    }

    /**
     * Sets the value of the childrenDisplayOrder property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfChildrenDisplayOrderItemLongType }
     *     
     */
    public void setChildrenDisplayOrder(ArrayOfChildrenDisplayOrderItemLongType value) {
        this.childrenDisplayOrder = value;
    }

    /**
     * Gets the value of the autoGroups property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public ArrayOfAutoGroupType getAutoGroups() {
        return autoGroups;
    }

    /**
     * Sets the value of the autoGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfAutoGroupType }
     *     
     */
    public void setAutoGroups(ArrayOfAutoGroupType value) {
        this.autoGroups = value;
    }

}

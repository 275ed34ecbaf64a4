package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Search complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Search", propOrder = {
    "result"
})
@XmlSeeAlso({
    // Listing the concrete subclasses lets JAXB build instances of this abstract type from
    // xsi:type, since SearchType itself cannot be instantiated.
    GlobalSearchType.class,
    ClassSearchType.class,
    FieldSearchType.class
})
public abstract class SearchType
    extends PersistentObjectType
    implements Serializable
{

    // nillable allows an entry to be written as xsi:nil, so the list can hold null Strings
    // alongside values.
    @XmlElement(nillable = true)
    protected List<String> result;
    // The attributes below use wrapper types, so null means the attribute is left out of the XML
    // rather than sent as 0 or false.
    @XmlAttribute(name = "adminTime")
    protected String adminTime;
    // The Boolean getters below may return null; unboxing them into boolean without a check throws
    // NullPointerException.
    @XmlAttribute(name = "tinyResultSet")
    protected Boolean tinyResultSet;
    @XmlAttribute(name = "findDeleted")
    protected Boolean findDeleted;
    // hits and id are Long, unlike the primitive fields in the request classes, so their absence
    // can be detected.
    @XmlAttribute(name = "hits")
    protected Long hits;
    @XmlAttribute(name = "id")
    protected Long id;
    @XmlAttribute(name = "lang")
    protected String lang;
    @XmlAttribute(name = "showAll")
    protected Boolean showAll;
    @XmlAttribute(name = "searchExpression")
    protected String searchExpression;
    // searchTime is stored as the raw attribute text; no date parsing happens here.
    @XmlAttribute(name = "searchTime")
    protected String searchTime;

    /**
     * Gets the value of the result property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the result property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResult().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getResult() {
        // Lazy creation keeps getResult from returning null; an element-free search yields an
        // empty list.
        if (result == null) {
            result = new ArrayList<String>();
        }
        // Returns the live list; there is no setter, so contents are changed through this
        // reference.
        return this.result;
    }

    /**
     * Gets the value of the adminTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAdminTime() {
        return adminTime;
    }

    /**
     * Sets the value of the adminTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAdminTime(String value) {
        this.adminTime = value;
    }

    /**
     * Gets the value of the tinyResultSet property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isTinyResultSet() {
        return tinyResultSet;
    }

    /**
     * Sets the value of the tinyResultSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setTinyResultSet(Boolean value) {
        this.tinyResultSet = value;
    }

    /**
     * Gets the value of the findDeleted property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFindDeleted() {
        return findDeleted;
    }

    /**
     * Sets the value of the findDeleted property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFindDeleted(Boolean value) {
        this.findDeleted = value;
    }

    /**
     * Gets the value of the hits property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getHits() {
        return hits;
    }

    /**
     * Sets the value of the hits property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setHits(Long value) {
        this.hits = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setId(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the lang property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLang() {
        return lang;
    }

    /**
     * Sets the value of the lang property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLang(String value) {
        this.lang = value;
    }

    /**
     * Gets the value of the showAll property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isShowAll() {
        return showAll;
    }

    /**
     * Sets the value of the showAll property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setShowAll(Boolean value) {
        this.showAll = value;
    }

    /**
     * Gets the value of the searchExpression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchExpression() {
        return searchExpression;
    }

    /**
     * Sets the value of the searchExpression property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchExpression(String value) {
        this.searchExpression = value;
    }

    /**
     * Gets the value of the searchTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchTime() {
        return searchTime;
    }

    /**
     * Sets the value of the searchTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchTime(String value) {
        this.searchTime = value;
    }

}

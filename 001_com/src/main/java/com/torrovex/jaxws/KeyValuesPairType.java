package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KeyValuesPair complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KeyValuesPair">
 *   &lt;complexContent>
 *     &lt;extension base="{http://filero.com}PersistentObject">
 *       &lt;sequence>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="values" type="{http://filero.com}PairOfvaluesKeyString" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *         &lt;element name="keyIsDeleteable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValuesPair", propOrder = {
    "key",
    "values",
    "keyIsDeleteable"
})
@XmlSeeAlso({
    // Registers the subtype so JAXB can bind it wherever a KeyValuesPair is expected.
    PairOfenumValListKeyKeyValuesPairType.class
})
public class KeyValuesPairType
    extends PersistentObjectType
    implements Serializable
{

    // A boxed Long because the element is optional; null leaves it out.
    protected Long key;
    // Nillable list entries: a null item is written as an xsi:nil element.
    @XmlElement(nillable = true)
    protected List<PairOfvaluesKeyStringType> values;
    // An optional Boolean; null means absent, which is not the same as false.
    protected Boolean keyIsDeleteable;

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setKey(Long value) {
        this.key = value;
    }

    /**
     * Gets the value of the values property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the values property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PairOfvaluesKeyStringType }
     * 
     * 
     */
    public List<PairOfvaluesKeyStringType> getValues() {
        // Created on first access; the live list is returned and changes go straight into the
        // object.
        if (values == null) {
            values = new ArrayList<PairOfvaluesKeyStringType>();
        }
        return this.values;
    }

    /**
     * Gets the value of the keyIsDeleteable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isKeyIsDeleteable() {
        // May return null when the element was absent, so unboxing it directly can throw.
        return keyIsDeleteable;
    }

    /**
     * Sets the value of the keyIsDeleteable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setKeyIsDeleteable(Boolean value) {
        this.keyIsDeleteable = value;
    }

}

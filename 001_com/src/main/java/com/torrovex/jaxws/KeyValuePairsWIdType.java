package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KeyValuePairsWId complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="KeyValuePairsWId">
 *   &lt;complexContent>
 *     &lt;extension base="{http://filero.com}RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="values" type="{http://filero.com}KeyValuePair" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyValuePairsWId", propOrder = {
    "id",
    "values"
})
public class KeyValuePairsWIdType
    extends RegisteredObjectType
    implements Serializable
{

    // Primitive long, always written, and defaults to 0 when never set.
    protected long id;
    // Nillable, so a list entry that is null is written as an xsi:nil element instead of being
    // skipped.
    @XmlElement(nillable = true)
    protected List<KeyValuePairType> values;

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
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
     * {@link KeyValuePairType }
     * 
     * 
     */
    public List<KeyValuePairType> getValues() {
        // Creates the list lazily, so this getter never returns null and an empty list marshals to
        // no elements. There is no setter; callers change the returned live list in place.
        if (values == null) {
            values = new ArrayList<KeyValuePairType>();
        }
        return this.values;
    }

}

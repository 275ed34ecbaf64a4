package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SetReferenceFieldDefResult" type="StatusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"setReferenceFieldDefResult"})
@XmlRootElement(name = "SetReferenceFieldDefResponse")
public class SetReferenceFieldDefResponse implements Serializable {

    // The explicit name keeps the capitalised element name SetReferenceFieldDefResult. Without it,
    // JAXB would take the element name from the lower-case field name, which would no longer match
    // the schema.
    @XmlElement(name = "SetReferenceFieldDefResult", required = true)
    protected StatusType setReferenceFieldDefResult;

    /**
     * Gets the value of the setReferenceFieldDefResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetReferenceFieldDefResult() {
        // Returns null until a result has been set or unmarshalled.
        return setReferenceFieldDefResult;
    }

    /**
     * Sets the value of the setReferenceFieldDefResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetReferenceFieldDefResult(StatusType value) {
        this.setReferenceFieldDefResult = value;
    }

}

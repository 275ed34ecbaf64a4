package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SetStringFieldDefResult" type="statusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "setStringFieldDefResult"
})
@XmlRootElement(name = "SetStringFieldDefResponse")
public class SetStringFieldDefResponse implements Serializable {
    // The result element name is capitalised to match the schema. The explicit name is needed
    // because the Java field name starts in lower case.
    @XmlElement(name = "SetStringFieldDefResult", required = true)
    protected StatusType setStringFieldDefResult;

    /**
     * Gets the value of the setStringFieldDefResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetStringFieldDefResult() {
        return setStringFieldDefResult;
    }

    /**
     * Sets the value of the setStringFieldDefResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetStringFieldDefResult(StatusType value) {
        this.setStringFieldDefResult = value;
    }

}

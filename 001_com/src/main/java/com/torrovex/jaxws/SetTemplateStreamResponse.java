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
 *         &lt;element name="SetTemplateStreamResult" type="statusType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "setTemplateStreamResult"
})
@XmlRootElement(name = "SetTemplateStreamResponse")
public class SetTemplateStreamResponse implements Serializable {
    @XmlElement(name = "SetTemplateStreamResult", required = true)
    protected StatusType setTemplateStreamResult;

    /**
     * Gets the value of the setTemplateStreamResult property.
     *
     * @return possible object is
     * {@link StatusType }
     */
    public StatusType getSetTemplateStreamResult() {
        return setTemplateStreamResult;
    }

    /**
     * Sets the value of the setTemplateStreamResult property.
     *
     * @param value allowed object is
     *              {@link StatusType }
     */
    public void setSetTemplateStreamResult(StatusType value) {
        this.setTemplateStreamResult = value;
    }

}

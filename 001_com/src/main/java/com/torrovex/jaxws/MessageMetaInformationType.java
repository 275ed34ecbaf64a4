package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MessageMetaInformation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MessageMetaInformation">
 *   &lt;complexContent>
 *     &lt;extension base="MsgFile">
 *       &lt;sequence>
 *         &lt;element name="flag" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *         &lt;element name="pngFlag" type="{http://www.w3.org/2001/XMLSchema}base64Binary" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageMetaInformation", propOrder = {
    "flag",
    "pngFlag"
})
public class MessageMetaInformationType
    extends MsgFileType
    implements Serializable
{

    // Optional base64 content; null means absent, while an empty array is emitted as an empty
    // element.
    protected byte[] flag;
    // Held as raw bytes exactly as received; no image format is checked here.
    protected byte[] pngFlag;

    /**
     * Gets the value of the flag property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getFlag() {
        return flag;
    }

    /**
     * Sets the value of the flag property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setFlag(byte[] value) {
        this.flag = value;
    }

    /**
     * Gets the value of the pngFlag property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getPngFlag() {
        return pngFlag;
    }

    /**
     * Sets the value of the pngFlag property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setPngFlag(byte[] value) {
        this.pngFlag = value;
    }

}

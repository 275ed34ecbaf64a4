package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;p&gt;Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "className",
    "icon",
    "iconFileName"
})
@XmlRootElement(name = "SetClassIcon")
public class SetClassIcon
    implements Serializable
{

    // Elements are written in propOrder sequence, not field order, so reordering propOrder changes
    // the XML this class emits.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Marked required, but JAXB does not check it on marshal; a null className simply omits the
    // element.
    @XmlElement(required = true)
    protected String className;
    // The icon bytes travel as base64 inside the XML, so message size grows by about a third over
    // the raw file.
    @XmlElement(required = true)
    protected byte[] icon;
    // Required like the other strings here; the setter accepts null without any check.
    @XmlElement(required = true)
    protected String iconFileName;

    /**
     * Gets the value of the ticket property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the className property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the value of the className property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassName(String value) {
        this.className = value;
    }

    /**
     * Gets the value of the icon property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getIcon() {
        return icon;
    }

    /**
     * Sets the value of the icon property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setIcon(byte[] value) {
        this.icon = value;
    }

    /**
     * Gets the value of the iconFileName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIconFileName() {
        return iconFileName;
    }

    /**
     * Sets the value of the iconFileName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIconFileName(String value) {
        this.iconFileName = value;
    }

}

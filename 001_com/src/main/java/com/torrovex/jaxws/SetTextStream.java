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
 *         &lt;element ref="ticket"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="attributeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="stream" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "ticket",
        "id",
        "attributeName",
        "fileName",
        "stream"
})
@XmlRootElement(name = "SetTextStream")
public class SetTextStream implements Serializable {
    // The ticket is sent as base64 and held by reference.
    @XmlElement(required = true)
    protected byte[] ticket;
    // Id is a primitive long that defaults to 0 when absent. Note that it comes second here, after
    // ticket, unlike in SetTemplateStream.
    protected long id;
    @XmlElement(required = true)
    protected String attributeName;
    @XmlElement(required = true)
    protected String fileName;
    // Despite its name, the stream is a plain XML string, not base64Binary. Content must be valid
    // XML characters, because some control characters cannot be carried.
    @XmlElement(required = true)
    protected String stream;

    /**
     * Gets the value of the ticket property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * Sets the value of the ticket property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    /**
     * Gets the value of the id property.
     */
    public long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(long value) {
        this.id = value;
    }

    /**
     * Gets the value of the attributeName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the value of the attributeName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAttributeName(String value) {
        this.attributeName = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the stream property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getStream() {
        return stream;
    }

    /**
     * Sets the value of the stream property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setStream(String value) {
        this.stream = value;
    }

}

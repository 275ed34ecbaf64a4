package com.torrovex.jaxws;

import java.io.Serializable;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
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
 *         &lt;element name="ticket" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="attributeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="stream" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ticket", "id", "attributeName", "fileName", "stream"})
@XmlRootElement(name = "SetStream")
public class SetStream implements Serializable {

    // The ticket travels as base64 in the same way as in the other requests. The array is stored
    // and returned without being copied.
    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive id defaults to 0 when no value is set, and it is always written.
    protected long id;
    @XmlElement(required = true)
    protected String attributeName;
    @XmlElement(required = true)
    protected String fileName;
    // A DataHandler mapped as base64Binary allows the content to be sent as an MTOM/XOP attachment
    // when MTOM is enabled, and inline base64 otherwise. The data is read from the handler only
    // when the message is marshalled, so its source has to stay readable until the call is sent.
    @XmlElement(required = true)
    @XmlSchemaType(name = "base64Binary")
    protected DataHandler stream;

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
     * DataHandler
     */
    public DataHandler getStream() {
        // Gives back the handler itself. Its stream may be readable only once.
        return stream;
    }

    /**
     * Sets the value of the stream property.
     *
     * @param value allowed object is
     *              DataHandler
     */
    public void setStream(DataHandler value) {
        this.stream = value;
    }

}

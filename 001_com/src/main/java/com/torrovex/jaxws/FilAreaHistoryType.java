package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FilAreaHistory complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilAreaHistory", propOrder = {
    "streamId"
})
public class FilAreaHistoryType
    extends FilAreaItemType
    implements Serializable
{

    // The stream id is required, and it is the only element this subclass adds to the inherited
    // item fields.
    @XmlElement(required = true)
    protected String streamId;

    /**
     * Ruft den Wert der streamId-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * Legt den Wert der streamId-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStreamId(String value) {
        this.streamId = value;
    }

}

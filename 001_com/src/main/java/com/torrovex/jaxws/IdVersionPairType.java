package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IdVersionPair complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="IdVersionPair">
 *   &lt;complexContent>
 *     &lt;extension base="{http://filero.com}RegisteredObject">
 *       &lt;sequence>
 *         &lt;element name="fid" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdVersionPair", propOrder = {
    "fid",
    "version"
})
public class IdVersionPairType
    extends RegisteredObjectType
    implements Serializable
{

    // Primitive long, so an object that was never set still carries 0 and is always written out as
    // the required fid element.
    protected long fid;
    // Also a primitive, so the version cannot be absent on the wire; unset means 0.
    protected long version;

    /**
     * Gets the value of the fid property.
     * 
     */
    public long getFid() {
        return fid;
    }

    /**
     * Sets the value of the fid property.
     * 
     */
    public void setFid(long value) {
        this.fid = value;
    }

    /**
     * Gets the value of the version property.
     * 
     */
    public long getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     */
    public void setVersion(long value) {
        this.version = value;
    }

}

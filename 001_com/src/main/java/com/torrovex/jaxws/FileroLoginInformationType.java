package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FileroLoginInformation complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileroLoginInformation", propOrder = {
    "areaColorApplication",
    "areaColorSystem",
    "loginText",
    "companyLogo"
})
public class FileroLoginInformationType
    extends RegisteredObjectType
    implements Serializable
{

    // All four element names are capitalised and differ from the Java field names.
    @XmlElement(name = "AreaColorApplication")
    protected String areaColorApplication;
    @XmlElement(name = "AreaColorSystem")
    protected String areaColorSystem;
    @XmlElement(name = "LoginText")
    protected String loginText;
    // JAXB binds byte[] to base64 binary, so the logo travels encoded as text in the XML.
    @XmlElement(name = "CompanyLogo")
    protected byte[] companyLogo;

    /**
     * Ruft den Wert der areaColorApplication-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAreaColorApplication() {
        return areaColorApplication;
    }

    /**
     * Legt den Wert der areaColorApplication-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAreaColorApplication(String value) {
        this.areaColorApplication = value;
    }

    /**
     * Ruft den Wert der areaColorSystem-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAreaColorSystem() {
        return areaColorSystem;
    }

    /**
     * Legt den Wert der areaColorSystem-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAreaColorSystem(String value) {
        this.areaColorSystem = value;
    }

    /**
     * Ruft den Wert der loginText-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLoginText() {
        return loginText;
    }

    /**
     * Legt den Wert der loginText-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLoginText(String value) {
        this.loginText = value;
    }

    /**
     * Ruft den Wert der companyLogo-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getCompanyLogo() {
        // This returns the stored array itself, so changing it changes this object.
        return companyLogo;
    }

    /**
     * Legt den Wert der companyLogo-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setCompanyLogo(byte[] value) {
        // The array is stored by reference; the caller should not modify it afterwards.
        this.companyLogo = value;
    }

}

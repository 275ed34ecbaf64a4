package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java-Klasse für FileroSystemInformation complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileroSystemInformation", propOrder = {
    "product",
    "fileronamespace",
    "cacheVersion",
    "serverIP",
    "serverName",
    "serverDateTime",
    "major",
    "minor",
    "point",
    "build",
    "buildDate",
    "buildTime",
    "lastPatchLevel",
    "patches",
    "flessengerEnabled",
    "fipostEnabled"
})
public class FileroSystemInformationType
    extends RegisteredObjectType
    implements Serializable
{

    // Every object-typed element of this type is required by the schema, yet the fields can still
    // be null in Java if they are never set.
    @XmlElement(required = true)
    protected String product;
    @XmlElement(required = true)
    protected String fileronamespace;
    @XmlElement(required = true)
    protected String cacheVersion;
    // The address is a plain string; nothing here checks its format.
    @XmlElement(required = true)
    protected String serverIP;
    @XmlElement(required = true)
    protected String serverName;
    // An xs:dateTime taken from the server; nothing here converts it to the local time zone.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar serverDateTime;
    // The version parts are strings, so compare them as text or parse them first; "10" sorts
    // before "9" when compared as text.
    @XmlElement(required = true)
    protected String major;
    @XmlElement(required = true)
    protected String minor;
    @XmlElement(required = true)
    protected String point;
    @XmlElement(required = true)
    protected String build;
    // Date and time arrive as free strings, not as xs:dateTime, so no format is enforced here.
    @XmlElement(required = true)
    protected String buildDate;
    @XmlElement(required = true)
    protected String buildTime;
    @XmlElement(required = true)
    protected String lastPatchLevel;
    // The patches arrive as a wrapper type around a list of string items.
    @XmlElement(required = true)
    protected ArrayOfpatchesItemStringType patches;
    // The two primitive booleans default to false, so a missing element cannot be told apart from
    // an explicit false.
    protected boolean flessengerEnabled;
    protected boolean fipostEnabled;

    /**
     * Ruft den Wert der product-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProduct() {
        return product;
    }

    /**
     * Legt den Wert der product-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProduct(String value) {
        this.product = value;
    }

    /**
     * Ruft den Wert der fileronamespace-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFileronamespace() {
        return fileronamespace;
    }

    /**
     * Legt den Wert der fileronamespace-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFileronamespace(String value) {
        this.fileronamespace = value;
    }

    /**
     * Ruft den Wert der cacheVersion-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCacheVersion() {
        return cacheVersion;
    }

    /**
     * Legt den Wert der cacheVersion-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCacheVersion(String value) {
        this.cacheVersion = value;
    }

    /**
     * Ruft den Wert der serverIP-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerIP() {
        return serverIP;
    }

    /**
     * Legt den Wert der serverIP-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerIP(String value) {
        this.serverIP = value;
    }

    /**
     * Ruft den Wert der serverName-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Legt den Wert der serverName-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerName(String value) {
        this.serverName = value;
    }

    /**
     * Ruft den Wert der serverDateTime-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getServerDateTime() {
        return serverDateTime;
    }

    /**
     * Legt den Wert der serverDateTime-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setServerDateTime(XMLGregorianCalendar value) {
        this.serverDateTime = value;
    }

    /**
     * Ruft den Wert der major-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMajor() {
        return major;
    }

    /**
     * Legt den Wert der major-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMajor(String value) {
        this.major = value;
    }

    /**
     * Ruft den Wert der minor-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMinor() {
        return minor;
    }

    /**
     * Legt den Wert der minor-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMinor(String value) {
        this.minor = value;
    }

    /**
     * Ruft den Wert der point-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPoint() {
        return point;
    }

    /**
     * Legt den Wert der point-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPoint(String value) {
        this.point = value;
    }

    /**
     * Ruft den Wert der build-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuild() {
        return build;
    }

    /**
     * Legt den Wert der build-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuild(String value) {
        this.build = value;
    }

    /**
     * Ruft den Wert der buildDate-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildDate() {
        return buildDate;
    }

    /**
     * Legt den Wert der buildDate-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildDate(String value) {
        this.buildDate = value;
    }

    /**
     * Ruft den Wert der buildTime-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBuildTime() {
        return buildTime;
    }

    /**
     * Legt den Wert der buildTime-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBuildTime(String value) {
        this.buildTime = value;
    }

    /**
     * Ruft den Wert der lastPatchLevel-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastPatchLevel() {
        return lastPatchLevel;
    }

    /**
     * Legt den Wert der lastPatchLevel-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastPatchLevel(String value) {
        this.lastPatchLevel = value;
    }

    /**
     * Ruft den Wert der patches-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfpatchesItemStringType }
     *     
     */
    public ArrayOfpatchesItemStringType getPatches() {
        return patches;
    }

    /**
     * Legt den Wert der patches-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfpatchesItemStringType }
     *     
     */
    public void setPatches(ArrayOfpatchesItemStringType value) {
        this.patches = value;
    }

    /**
     * Ruft den Wert der flessengerEnabled-Eigenschaft ab.
     * 
     */
    public boolean isFlessengerEnabled() {
        // This never returns null, unlike the Boolean getters of the other types.
        return flessengerEnabled;
    }

    /**
     * Legt den Wert der flessengerEnabled-Eigenschaft fest.
     * 
     */
    public void setFlessengerEnabled(boolean value) {
        this.flessengerEnabled = value;
    }

    /**
     * Ruft den Wert der fipostEnabled-Eigenschaft ab.
     * 
     */
    public boolean isFipostEnabled() {
        return fipostEnabled;
    }

    /**
     * Legt den Wert der fipostEnabled-Eigenschaft fest.
     * 
     */
    public void setFipostEnabled(boolean value) {
        this.fipostEnabled = value;
    }

}

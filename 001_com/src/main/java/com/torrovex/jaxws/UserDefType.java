package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for UserDef complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserDef", propOrder = {
    "lastName",
    "firstName",
    "businessPhone",
    "mobilePhone",
    "email",
    "office",
    "country",
    "creationDate",
    "creationTime",
    "floor",
    "roomNumber",
    "loginname",
    "password",
    "disabled",
    "licenseDisabled",
    "deleted",
    "fieldSearchDisabled",
    "forcePwdChange",
    "dn",
    "pwdExpires",
    "sysPwdExpiresFlag",
    "pwdLifespan",
    "sysPwdLifespanFlag",
    "pwdNotificationPeriod",
    "sysPwdNotificationPeriodFlag",
    "initials",
    "lockBox",
    "postalStreet",
    "postalCity",
    "federalState",
    "postalCode",
    "privatePhone",
    "pagerNumber",
    "privateMobilePhone",
    "privateEmail",
    "faxMachineNumber",
    "voIPNumber",
    "remarks",
    "dateOfBirth",
    "companyPosition",
    "companySection",
    "companyName",
    "user01",
    "user02",
    "user03",
    "user04",
    "user05",
    "user06",
    "user07",
    "user08",
    "user09",
    "user10",
    "actAsImpersonate",
    "impersonateAllowed",
    "extId",
    "alternateNames"
})
public class UserDefType
    extends RegisteredObjectType
    implements Serializable
{

    // Fields are read and written directly by JAXB (FIELD access), so the getters and setters are
    // bypassed during marshalling. The declaration names must match the propOrder entries, or JAXB
    // rejects the class when building the context.
    protected String lastName;
    protected String firstName;
    protected String businessPhone;
    protected String mobilePhone;
    protected String email;
    protected String office;
    protected String country;
    // Only the xs:date part is written, so any time-of-day or fractional seconds set on this
    // calendar are not carried in the XML.
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar creationDate;
    // Kept as a plain String next to the date-only creationDate, so no format is checked here and
    // any text passes through unchanged.
    protected String creationTime;
    protected String floor;
    protected String roomNumber;
    protected String loginname;
    // Marshalled like every other non-null String field, as its own element in the order given by
    // propOrder.
    protected String password;
    // The wrapper Boolean fields use null to mean "absent", and a null field produces no element.
    // Unboxing one of them into a boolean throws NullPointerException when it is null.
    protected Boolean disabled;
    protected Boolean licenseDisabled;
    protected Boolean deleted;
    protected Boolean fieldSearchDisabled;
    protected Boolean forcePwdChange;
    protected String dn;
    protected Boolean pwdExpires;
    protected Boolean sysPwdExpiresFlag;
    // A null Long omits the element, while 0L is written as an explicit zero, so the two values
    // are not interchangeable.
    protected Long pwdLifespan;
    protected Boolean sysPwdLifespanFlag;
    // Null and zero differ here in the same way as for pwdLifespan.
    protected Long pwdNotificationPeriod;
    protected Boolean sysPwdNotificationPeriodFlag;
    protected String initials;
    protected String lockBox;
    protected String postalStreet;
    protected String postalCity;
    protected String federalState;
    protected String postalCode;
    // Because the element is nillable, a null entry inside this list is written as an element with
    // xsi:nil="true" instead of being dropped. A null or empty list writes no elements at all.
    @XmlElement(nillable = true)
    protected List<String> privatePhone;
    @XmlElement(nillable = true)
    protected List<String> pagerNumber;
    @XmlElement(nillable = true)
    protected List<String> privateMobilePhone;
    @XmlElement(nillable = true)
    protected List<String> privateEmail;
    @XmlElement(nillable = true)
    protected List<String> faxMachineNumber;
    @XmlElement(nillable = true)
    protected List<String> voIPNumber;
    protected String remarks;
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar dateOfBirth;
    protected String companyPosition;
    protected String companySection;
    protected String companyName;
    protected String user01;
    protected String user02;
    protected String user03;
    protected String user04;
    protected String user05;
    protected String user06;
    protected String user07;
    protected String user08;
    protected String user09;
    protected String user10;
    protected Boolean actAsImpersonate;
    protected Boolean impersonateAllowed;
    protected String extId;
    // Null entries are written as xsi:nil elements here too. Order is kept as given, and
    // duplicates are not removed.
    @XmlElement(nillable = true)
    protected List<String> alternateNames;
    // Written as a required XML attribute, not an element, so it is not listed in propOrder. As a
    // primitive long it defaults to 0 and is always written, even if never set.
    @XmlAttribute(name = "id", required = true)
    protected long id;

    /**
     * Gets the value of the lastName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets the value of the lastName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLastName(String value) {
        // Each setter stores the reference it is given and accepts null, which clears the element
        // from the output.
        this.lastName = value;
    }

    /**
     * Gets the value of the firstName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets the value of the firstName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFirstName(String value) {
        this.firstName = value;
    }

    /**
     * Gets the value of the businessPhone property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBusinessPhone() {
        return businessPhone;
    }

    /**
     * Sets the value of the businessPhone property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBusinessPhone(String value) {
        this.businessPhone = value;
    }

    /**
     * Gets the value of the mobilePhone property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMobilePhone() {
        return mobilePhone;
    }

    /**
     * Sets the value of the mobilePhone property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMobilePhone(String value) {
        this.mobilePhone = value;
    }

    /**
     * Gets the value of the email property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the value of the email property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Gets the value of the office property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOffice() {
        return office;
    }

    /**
     * Sets the value of the office property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOffice(String value) {
        this.office = value;
    }

    /**
     * Gets the value of the country property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets the value of the country property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCountry(String value) {
        this.country = value;
    }

    /**
     * Gets the value of the creationDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the value of the creationDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setCreationDate(XMLGregorianCalendar value) {
        // The caller's XMLGregorianCalendar is kept by reference, and that type is mutable, so
        // later changes made by the caller show up in this object.
        this.creationDate = value;
    }

    /**
     * Gets the value of the creationTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreationTime() {
        return creationTime;
    }

    /**
     * Sets the value of the creationTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreationTime(String value) {
        this.creationTime = value;
    }

    /**
     * Gets the value of the floor property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFloor() {
        return floor;
    }

    /**
     * Sets the value of the floor property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFloor(String value) {
        this.floor = value;
    }

    /**
     * Gets the value of the roomNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRoomNumber() {
        return roomNumber;
    }

    /**
     * Sets the value of the roomNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRoomNumber(String value) {
        this.roomNumber = value;
    }

    /**
     * Gets the value of the loginname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLoginname() {
        return loginname;
    }

    /**
     * Sets the value of the loginname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLoginname(String value) {
        this.loginname = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the disabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * Sets the value of the disabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisabled(Boolean value) {
        this.disabled = value;
    }

    /**
     * Gets the value of the licenseDisabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isLicenseDisabled() {
        return licenseDisabled;
    }

    /**
     * Sets the value of the licenseDisabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setLicenseDisabled(Boolean value) {
        this.licenseDisabled = value;
    }

    /**
     * Gets the value of the deleted property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDeleted() {
        return deleted;
    }

    /**
     * Sets the value of the deleted property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDeleted(Boolean value) {
        this.deleted = value;
    }

    /**
     * Gets the value of the fieldSearchDisabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isFieldSearchDisabled() {
        return fieldSearchDisabled;
    }

    /**
     * Sets the value of the fieldSearchDisabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setFieldSearchDisabled(Boolean value) {
        this.fieldSearchDisabled = value;
    }

    /**
     * Gets the value of the forcePwdChange property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isForcePwdChange() {
        return forcePwdChange;
    }

    /**
     * Sets the value of the forcePwdChange property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setForcePwdChange(Boolean value) {
        this.forcePwdChange = value;
    }

    /**
     * Gets the value of the dn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDn() {
        return dn;
    }

    /**
     * Sets the value of the dn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDn(String value) {
        this.dn = value;
    }

    /**
     * Gets the value of the pwdExpires property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isPwdExpires() {
        return pwdExpires;
    }

    /**
     * Sets the value of the pwdExpires property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setPwdExpires(Boolean value) {
        this.pwdExpires = value;
    }

    /**
     * Gets the value of the sysPwdExpiresFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSysPwdExpiresFlag() {
        return sysPwdExpiresFlag;
    }

    /**
     * Sets the value of the sysPwdExpiresFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSysPwdExpiresFlag(Boolean value) {
        this.sysPwdExpiresFlag = value;
    }

    /**
     * Gets the value of the pwdLifespan property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getPwdLifespan() {
        return pwdLifespan;
    }

    /**
     * Sets the value of the pwdLifespan property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setPwdLifespan(Long value) {
        this.pwdLifespan = value;
    }

    /**
     * Gets the value of the sysPwdLifespanFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSysPwdLifespanFlag() {
        return sysPwdLifespanFlag;
    }

    /**
     * Sets the value of the sysPwdLifespanFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSysPwdLifespanFlag(Boolean value) {
        this.sysPwdLifespanFlag = value;
    }

    /**
     * Gets the value of the pwdNotificationPeriod property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getPwdNotificationPeriod() {
        return pwdNotificationPeriod;
    }

    /**
     * Sets the value of the pwdNotificationPeriod property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setPwdNotificationPeriod(Long value) {
        this.pwdNotificationPeriod = value;
    }

    /**
     * Gets the value of the sysPwdNotificationPeriodFlag property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSysPwdNotificationPeriodFlag() {
        return sysPwdNotificationPeriodFlag;
    }

    /**
     * Sets the value of the sysPwdNotificationPeriodFlag property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSysPwdNotificationPeriodFlag(Boolean value) {
        this.sysPwdNotificationPeriodFlag = value;
    }

    /**
     * Gets the value of the initials property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInitials() {
        return initials;
    }

    /**
     * Sets the value of the initials property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInitials(String value) {
        this.initials = value;
    }

    /**
     * Gets the value of the lockBox property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLockBox() {
        return lockBox;
    }

    /**
     * Sets the value of the lockBox property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLockBox(String value) {
        this.lockBox = value;
    }

    /**
     * Gets the value of the postalStreet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPostalStreet() {
        return postalStreet;
    }

    /**
     * Sets the value of the postalStreet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPostalStreet(String value) {
        this.postalStreet = value;
    }

    /**
     * Gets the value of the postalCity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPostalCity() {
        return postalCity;
    }

    /**
     * Sets the value of the postalCity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPostalCity(String value) {
        this.postalCity = value;
    }

    /**
     * Gets the value of the federalState property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFederalState() {
        return federalState;
    }

    /**
     * Sets the value of the federalState property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFederalState(String value) {
        this.federalState = value;
    }

    /**
     * Gets the value of the postalCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Sets the value of the postalCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPostalCode(String value) {
        this.postalCode = value;
    }

    /**
     * Gets the value of the privatePhone property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privatePhone property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivatePhone().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivatePhone() {
        // Lazy creation means the getter never returns null. Calling it, though, replaces a null
        // field with an empty list, and an empty list still marshals to no elements.
        if (privatePhone == null) {
            // There is no setter, so this list is changed only through the reference returned
            // here.
            privatePhone = new ArrayList<String>();
        }
        return this.privatePhone;
    }

    /**
     * Gets the value of the pagerNumber property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pagerNumber property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPagerNumber().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPagerNumber() {
        if (pagerNumber == null) {
            pagerNumber = new ArrayList<String>();
        }
        return this.pagerNumber;
    }

    /**
     * Gets the value of the privateMobilePhone property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privateMobilePhone property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivateMobilePhone().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivateMobilePhone() {
        if (privateMobilePhone == null) {
            privateMobilePhone = new ArrayList<String>();
        }
        return this.privateMobilePhone;
    }

    /**
     * Gets the value of the privateEmail property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the privateEmail property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrivateEmail().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getPrivateEmail() {
        if (privateEmail == null) {
            privateEmail = new ArrayList<String>();
        }
        return this.privateEmail;
    }

    /**
     * Gets the value of the faxMachineNumber property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the faxMachineNumber property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFaxMachineNumber().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFaxMachineNumber() {
        if (faxMachineNumber == null) {
            faxMachineNumber = new ArrayList<String>();
        }
        return this.faxMachineNumber;
    }

    /**
     * Gets the value of the voIPNumber property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the voIPNumber property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getVoIPNumber().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getVoIPNumber() {
        if (voIPNumber == null) {
            voIPNumber = new ArrayList<String>();
        }
        return this.voIPNumber;
    }

    /**
     * Gets the value of the remarks property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemarks() {
        return remarks;
    }

    /**
     * Sets the value of the remarks property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemarks(String value) {
        this.remarks = value;
    }

    /**
     * Gets the value of the dateOfBirth property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Sets the value of the dateOfBirth property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setDateOfBirth(XMLGregorianCalendar value) {
        this.dateOfBirth = value;
    }

    /**
     * Gets the value of the companyPosition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCompanyPosition() {
        return companyPosition;
    }

    /**
     * Sets the value of the companyPosition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCompanyPosition(String value) {
        this.companyPosition = value;
    }

    /**
     * Gets the value of the companySection property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCompanySection() {
        return companySection;
    }

    /**
     * Sets the value of the companySection property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCompanySection(String value) {
        this.companySection = value;
    }

    /**
     * Gets the value of the companyName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * Sets the value of the companyName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCompanyName(String value) {
        this.companyName = value;
    }

    /**
     * Gets the value of the user01 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser01() {
        return user01;
    }

    /**
     * Sets the value of the user01 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser01(String value) {
        this.user01 = value;
    }

    /**
     * Gets the value of the user02 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser02() {
        return user02;
    }

    /**
     * Sets the value of the user02 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser02(String value) {
        this.user02 = value;
    }

    /**
     * Gets the value of the user03 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser03() {
        return user03;
    }

    /**
     * Sets the value of the user03 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser03(String value) {
        this.user03 = value;
    }

    /**
     * Gets the value of the user04 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser04() {
        return user04;
    }

    /**
     * Sets the value of the user04 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser04(String value) {
        this.user04 = value;
    }

    /**
     * Gets the value of the user05 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser05() {
        return user05;
    }

    /**
     * Sets the value of the user05 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser05(String value) {
        this.user05 = value;
    }

    /**
     * Gets the value of the user06 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser06() {
        return user06;
    }

    /**
     * Sets the value of the user06 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser06(String value) {
        this.user06 = value;
    }

    /**
     * Gets the value of the user07 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser07() {
        return user07;
    }

    /**
     * Sets the value of the user07 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser07(String value) {
        this.user07 = value;
    }

    /**
     * Gets the value of the user08 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser08() {
        return user08;
    }

    /**
     * Sets the value of the user08 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser08(String value) {
        this.user08 = value;
    }

    /**
     * Gets the value of the user09 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser09() {
        return user09;
    }

    /**
     * Sets the value of the user09 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser09(String value) {
        this.user09 = value;
    }

    /**
     * Gets the value of the user10 property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser10() {
        return user10;
    }

    /**
     * Sets the value of the user10 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser10(String value) {
        this.user10 = value;
    }

    /**
     * Gets the value of the actAsImpersonate property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isActAsImpersonate() {
        return actAsImpersonate;
    }

    /**
     * Sets the value of the actAsImpersonate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setActAsImpersonate(Boolean value) {
        this.actAsImpersonate = value;
    }

    /**
     * Gets the value of the impersonateAllowed property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isImpersonateAllowed() {
        return impersonateAllowed;
    }

    /**
     * Sets the value of the impersonateAllowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setImpersonateAllowed(Boolean value) {
        this.impersonateAllowed = value;
    }

    /**
     * Gets the value of the extId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExtId() {
        return extId;
    }

    /**
     * Sets the value of the extId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExtId(String value) {
        this.extId = value;
    }

    /**
     * Gets the value of the alternateNames property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the alternateNames property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAlternateNames().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getAlternateNames() {
        // Same lazy rule as the other list getters: the caller gets the live list, and any
        // additions made through it are kept in this object.
        if (alternateNames == null) {
            alternateNames = new ArrayList<String>();
        }
        return this.alternateNames;
    }

    /**
     * Gets the value of the id property.
     * 
     */
    public long getId() {
        // Returns 0 when the value was never set, because a primitive cannot tell "unset" apart
        // from zero.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     */
    public void setId(long value) {
        this.id = value;
    }

}

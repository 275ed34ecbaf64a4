package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds principal-selection options to ReferenceDefinitionType. These elements follow the inherited
 * content, in propOrder order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrincipalDefinition", propOrder = {
    "allowGroups",
    "allowUsers",
    "onlyActiveUsers",
    "useCurrentUser"
})
public class PrincipalDefinitionType
    extends ReferenceDefinitionType
    implements Serializable
{

    // Nullable Boolean options. Null means the element is absent, not false, so callers must check
    // for null before unboxing.
    protected Boolean allowGroups;
    protected Boolean allowUsers;
    // Stored independently of allowUsers. This class does not check that the options are
    // consistent with each other.
    protected Boolean onlyActiveUsers;
    protected Boolean useCurrentUser;

    /**
     * Gets the value of the allowGroups property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAllowGroups() {
        return allowGroups;
    }

    /**
     * Sets the value of the allowGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAllowGroups(Boolean value) {
        this.allowGroups = value;
    }

    /**
     * Gets the value of the allowUsers property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAllowUsers() {
        return allowUsers;
    }

    /**
     * Sets the value of the allowUsers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAllowUsers(Boolean value) {
        this.allowUsers = value;
    }

    /**
     * Gets the value of the onlyActiveUsers property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isOnlyActiveUsers() {
        return onlyActiveUsers;
    }

    /**
     * Sets the value of the onlyActiveUsers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setOnlyActiveUsers(Boolean value) {
        this.onlyActiveUsers = value;
    }

    /**
     * Gets the value of the useCurrentUser property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isUseCurrentUser() {
        return useCurrentUser;
    }

    /**
     * Sets the value of the useCurrentUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setUseCurrentUser(Boolean value) {
        this.useCurrentUser = value;
    }

}

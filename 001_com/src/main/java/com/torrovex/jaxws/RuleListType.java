package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RuleList complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuleList", propOrder = {
    "rules"
})
public class RuleListType
    extends RuleSetBaseType
    implements Serializable
{

    // The Rules element is optional here, so getRules returns null when it is absent rather than
    // an empty holder.
    @XmlElement(name = "Rules")
    protected ArrayOfRuleSetBaseType rules;

    /**
     * Gets the value of the rules property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfRuleSetBaseType }
     *     
     */
    public ArrayOfRuleSetBaseType getRules() {
        // No lazy creation: callers must check for null before reading the wrapped rules.
        return rules;
    }

    /**
     * Sets the value of the rules property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfRuleSetBaseType }
     *     
     */
    public void setRules(ArrayOfRuleSetBaseType value) {
        this.rules = value;
    }

}

package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfRuleSetBase complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRuleSetBase", propOrder = {
    "ruleSetBase"
})
@SuppressWarnings({"serial"})
public class ArrayOfRuleSetBaseType implements Serializable {

    @XmlElement(name = "RuleSetBase", nillable = true)
    protected List<RuleSetBaseType> ruleSetBase;

    /**
     * Gets the value of the ruleSetBase property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ruleSetBase property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRuleSetBase().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RuleSetBaseType }
     * 
     * 
     */
    public List<RuleSetBaseType> getRuleSetBase() {
        if (ruleSetBase == null) {
            ruleSetBase = new ArrayList<RuleSetBaseType>();
        }
        return this.ruleSetBase;
    }

}

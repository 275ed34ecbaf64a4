/*
 * Request body that fetches one record by numeric id under a given rule set, with a byte ticket
 * and a status. JAXB maps it to the GetRecordApi element through its fields, in the order given by
 * propOrder.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "id",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "GetRecordApi")
public class GetRecordApi implements Serializable{

    @XmlElement(required = true)
    protected byte[] ticket;
    // A primitive long has no null state, so it is written as an element even when never set, with
    // the value 0.
    protected long id;
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    @XmlElement(required = true)
    protected StatusType status;

    /**
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getTicket() {
        return ticket;
    }

    /**
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setTicket(byte[] value) {
        // Stores the given array by reference, not a copy.
        this.ticket = value;
    }

    /**
     * Obtiene el valor de la propiedad id.
     * 
     */
    public long getId() {
        return id;
    }

    public void setId(long value) {
        this.id = value;
    }

    public RuleSetBaseType getRuleSet() {
        return ruleSet;
    }

    public void setRuleSet(RuleSetBaseType value) {
        this.ruleSet = value;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType value) {
        this.status = value;
    }

}

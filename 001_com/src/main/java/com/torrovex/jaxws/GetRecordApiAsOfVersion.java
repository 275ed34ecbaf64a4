/*
 * Request body for fetching a record by id as of a given version number, under a rule set, with a
 * byte ticket and a status. JAXB reads and writes the fields directly, in the propOrder sequence.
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
    "version",
    "ruleSet",
    "status"
})
@XmlRootElement(name = "GetRecordApiAsOfVersion")
public class GetRecordApiAsOfVersion implements Serializable{

    @XmlElement(required = true)
    protected byte[] ticket;
    // Both id and version are primitive longs, so neither can be absent: values that are unset or
    // missing from the XML stay 0 and are still written out.
    protected long id;
    protected long version;
    @XmlElement(required = true)
    protected RuleSetBaseType ruleSet;
    @XmlElement(required = true)
    protected StatusType status;

    public byte[] getTicket() {
        return ticket;
    }


    public void setTicket(byte[] value) {
        this.ticket = value;
    }


    public long getId() {
        return id;
    }


    public void setId(long value) {
        this.id = value;
    }


    public long getVersion() {
        return version;
    }

 
    // Plain assignment with no range check, so any long is accepted, including 0 or a negative
    // value.
    public void setVersion(long value) {
        this.version = value;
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

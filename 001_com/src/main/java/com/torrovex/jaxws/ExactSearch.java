/*
 * JAXB maps this class to the root element ExactSearch, whose children are written in propOrder
 * sequence. With field access, JAXB binds the fields directly, and the accessors are only for Java
 * callers. Four fields are objects that may be null, two are primitives that always hold a value,
 * and ticket is a byte array.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type</p>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ticket",
    "type",
    "expr",
    "attributesToMatch",
    "baseSearchId",
    "tiny",
    "status"
})
@XmlRootElement(name = "ExactSearch")
public class ExactSearch implements Serializable {

    // JAXB binds a byte[] to xs:base64Binary by default, so the ticket travels as base64 text.
    @XmlElement(required = true)
    protected byte[] ticket;
    @XmlElement(required = true)
    protected String type;
    @XmlElement(required = true)
    protected String expr;
    @XmlElement(required = true)
    protected ArrayOfMatchingAttributeType attributesToMatch;
    // baseSearchId and tiny are primitives and can never be null. When their elements are absent
    // on input they stay 0 and false, and they are written on every output.
    protected long baseSearchId;
    protected boolean tiny;
    @XmlElement(required = true)
    protected StatusType status;

    // The getter returns the stored array itself, so a caller that changes its bytes changes this
    // request.
    public byte[] getTicket() {
        return ticket;
    }

    public void setTicket(byte[] value) {
        this.ticket = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getExpr() {
        return expr;
    }

    public void setExpr(String value) {
        this.expr = value;
    }

    public ArrayOfMatchingAttributeType getAttributesToMatch() {
        return attributesToMatch;
    }

    public void setAttributesToMatch(ArrayOfMatchingAttributeType value) {
        this.attributesToMatch = value;
    }

    public long getBaseSearchId() {
        return baseSearchId;
    }

    public void setBaseSearchId(long value) {
        this.baseSearchId = value;
    }

    public boolean isTiny() {
        return tiny;
    }

    public void setTiny(boolean value) {
        this.tiny = value;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType value) {
        this.status = value;
    }

}

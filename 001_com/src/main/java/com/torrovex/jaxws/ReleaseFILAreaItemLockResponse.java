/*
 * Response wrapper marshalled as a ReleaseFILAreaItemLockResponse root element holding a single
 * status result.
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
        "releaseFILAreaItemLockResult"
})
@XmlRootElement(name = "ReleaseFILAreaItemLockResponse")
public class ReleaseFILAreaItemLockResponse
        implements Serializable
{

    // The element name is given explicitly, so renaming the field would not change the XML.
    // Changing this name would stop existing messages from binding to the field.
    @XmlElement(name = "ReleaseFILAreaItemLockResult", required = true)
    protected StatusType releaseFILAreaItemLockResult;


    public StatusType getReleaseFILAreaItemLockResult() {
        return releaseFILAreaItemLockResult;
    }


    public void setReleaseFILAreaItemLockResult(StatusType value) {
        this.releaseFILAreaItemLockResult = value;
    }

}

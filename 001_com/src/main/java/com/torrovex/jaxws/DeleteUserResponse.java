/*
 * JAXB maps this class to the root element DeleteUserResponse, whose only child is
 * DeleteUserResult. With field access, JAXB reads and writes deleteUserResult directly, without
 * calling the accessors.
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
    "deleteUserResult"
})
@XmlRootElement(name = "DeleteUserResponse")
public class DeleteUserResponse implements Serializable {

    // required only marks the element as mandatory in the schema. The setter still accepts null.
    @XmlElement(name = "DeleteUserResult", required = true)
    protected StatusType deleteUserResult;

    public StatusType getDeleteUserResult() {
        return deleteUserResult;
    }

    public void setDeleteUserResult(StatusType value) {
        this.deleteUserResult = value;
    }

}

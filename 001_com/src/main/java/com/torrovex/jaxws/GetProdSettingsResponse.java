/*
 * Response body for the product-settings lookup: a list of key/value pairs followed by a status,
 * bound to XML through the fields.
 */
package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getProdSettingsResult",
    "status"
})
@XmlRootElement(name = "GetProdSettingsResponse")
public class GetProdSettingsResponse implements Serializable{

    // Each list entry becomes one repeated GetProdSettingsResult element, named with the capital G
    // given here rather than the field name.
    @XmlElement(name = "GetProdSettingsResult", required = true)
    protected List<KeyValuePairType> getProdSettingsResult;
    @XmlElement(required = true)
    protected StatusType status;

    public List<KeyValuePairType> getGetProdSettingsResult() {
        // Creates the list on first access so callers never see null. With no setter, callers add
        // to the returned live list directly.
        if (getProdSettingsResult == null) {
            getProdSettingsResult = new ArrayList<KeyValuePairType>();
        }
        return this.getProdSettingsResult;
    }

    public StatusType getStatus() {
        return status;
    }

    public void setStatus(StatusType value) {
        this.status = value;
    }

}

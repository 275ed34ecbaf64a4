package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfExplainRecordApiMetaInformationResultItemString complex type: a list of "ExplainRecordApiMetaInformationResultItem" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfExplainRecordApiMetaInformationResultItemString", propOrder = {
    "explainRecordApiMetaInformationResultItem"
})
public class ArrayOfExplainRecordApiMetaInformationResultItemStringType
    implements Serializable
{

    // For strings, nil and empty differ: a nil element unmarshals to null, while an empty element
    // unmarshals to an empty string. Writing back keeps the same distinction.
    @XmlElement(name = "ExplainRecordApiMetaInformationResultItem", nillable = true)
    protected List<String> explainRecordApiMetaInformationResultItem;

    /**
     * Gets the value of the explainRecordApiMetaInformationResultItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the explainRecordApiMetaInformationResultItem property.
     * 
     */
    public List<String> getExplainRecordApiMetaInformationResultItem() {
        // With none of these elements in the input, the field stays null until this call.
        if (explainRecordApiMetaInformationResultItem == null) {
            explainRecordApiMetaInformationResultItem = new ArrayList<String>();
        }
        // Changes through the returned list change what is marshalled next.
        return this.explainRecordApiMetaInformationResultItem;
    }

}

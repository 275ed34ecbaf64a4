package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfRecordApiMetaInfo complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRecordApiMetaInfo", propOrder = {
    "recordApiMetaInfo"
})
@SuppressWarnings({"serial"})
public class ArrayOfRecordApiMetaInfoType implements Serializable {

    // JAXB reads and writes this field directly under field access. RecordApiMetaInfo is nillable,
    // so a null entry is written as an element marked xsi:nil, and reading such XML puts null in
    // the list, so code consuming the metadata should guard each entry.
    @XmlElement(name = "RecordApiMetaInfo", nillable = true)
    protected List<RecordApiMetaInfoType> recordApiMetaInfo;

    /**
     * Gets the value of the recordApiMetaInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recordApiMetaInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecordApiMetaInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiMetaInfoType }
     * 
     * 
     */
    public List<RecordApiMetaInfoType> getRecordApiMetaInfo() {
        // The list is created on first access, so callers never see null.
        if (recordApiMetaInfo == null) {
            recordApiMetaInfo = new ArrayList<RecordApiMetaInfoType>();
        }
        return this.recordApiMetaInfo;
    }

}

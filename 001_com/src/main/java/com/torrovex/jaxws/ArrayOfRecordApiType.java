package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfRecordApi complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRecordApi", propOrder = {
    "recordApi"
})
@SuppressWarnings({"serial"})
public class ArrayOfRecordApiType implements Serializable {

    // Field access binds this list without the getter. Because RecordApi is nillable, null entries
    // travel as elements marked xsi:nil and come back as nulls, so code walking the records should
    // check each one.
    @XmlElement(name = "RecordApi", nillable = true)
    protected List<RecordApiType> recordApi;

    /**
     * Gets the value of the recordApi property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the recordApi property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRecordApi().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RecordApiType }
     * 
     * 
     */
    public List<RecordApiType> getRecordApi() {
        // The list is created on first access, so this getter never returns null and can be added
        // to immediately.
        if (recordApi == null) {
            recordApi = new ArrayList<RecordApiType>();
        }
        return this.recordApi;
    }

}

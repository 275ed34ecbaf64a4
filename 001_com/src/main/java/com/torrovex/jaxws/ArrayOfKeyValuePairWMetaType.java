package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfKeyValuePairWMeta complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfKeyValuePairWMeta", propOrder = {
    "keyValuePairWMeta"
})
@SuppressWarnings({"serial"})
public class ArrayOfKeyValuePairWMetaType implements Serializable {

    // JAXB fills this field directly because access is by field. Since the element is nillable, a
    // null entry becomes a KeyValuePairWMeta element marked xsi:nil on output, and the same marker
    // read back yields a null list entry that callers must handle.
    @XmlElement(name = "KeyValuePairWMeta", nillable = true)
    protected List<KeyValuePairWMetaType> keyValuePairWMeta;

    /**
     * Gets the value of the keyValuePairWMeta property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyValuePairWMeta property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyValuePairWMeta().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link KeyValuePairWMetaType }
     * 
     * 
     */
    public List<KeyValuePairWMetaType> getKeyValuePairWMeta() {
        // The list is created on first access, so callers get an empty list rather than null.
        if (keyValuePairWMeta == null) {
            keyValuePairWMeta = new ArrayList<KeyValuePairWMetaType>();
        }
        return this.keyValuePairWMeta;
    }

}

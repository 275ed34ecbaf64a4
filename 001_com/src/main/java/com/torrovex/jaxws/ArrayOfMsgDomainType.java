package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfMsgDomain complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMsgDomain", propOrder = {
    "msgDomain"
})
@SuppressWarnings({"serial"})
public class ArrayOfMsgDomainType implements Serializable {

    // JAXB writes and reads this field directly under field access. MsgDomain is nillable, so a
    // null entry becomes an element marked xsi:nil on output, and the same marker read back gives
    // a null entry that readers must handle.
    @XmlElement(name = "MsgDomain", nillable = true)
    protected List<MsgDomainType> msgDomain;

    /**
     * Gets the value of the msgDomain property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the msgDomain property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMsgDomain().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MsgDomainType }
     * 
     * 
     */
    public List<MsgDomainType> getMsgDomain() {
        // The list is created on first access, so callers always get a list rather than null.
        if (msgDomain == null) {
            msgDomain = new ArrayList<MsgDomainType>();
        }
        return this.msgDomain;
    }

}

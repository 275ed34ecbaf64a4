package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfOfficeTemplate complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOfficeTemplate", propOrder = {
    "officeTemplate"
})
@SuppressWarnings({"serial"})
public class ArrayOfOfficeTemplateType implements Serializable {

    // Field access binds this list directly. Because OfficeTemplate is nillable, null entries are
    // written as elements marked xsi:nil and come back as nulls on unmarshalling, so code
    // iterating the templates should check each entry before use.
    @XmlElement(name = "OfficeTemplate", nillable = true)
    protected List<OfficeTemplateType> officeTemplate;

    /**
     * Gets the value of the officeTemplate property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the officeTemplate property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOfficeTemplate().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OfficeTemplateType }
     * 
     * 
     */
    public List<OfficeTemplateType> getOfficeTemplate() {
        // The list is created on first access, so this getter never returns null and the returned
        // list can be added to.
        if (officeTemplate == null) {
            officeTemplate = new ArrayList<OfficeTemplateType>();
        }
        return this.officeTemplate;
    }

}

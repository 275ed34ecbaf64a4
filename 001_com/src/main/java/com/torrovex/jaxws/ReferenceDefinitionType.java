/*
 * Extends a field definition with settings for a field that refers to other objects: its required
 * target type, an optional default and filter, autocomplete tuning, display and sorting flags, and
 * a list of field links. JAXB binds all fields directly in propOrder sequence after the inherited
 * elements. XmlSeeAlso registers PrincipalDefinitionType alongside it.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceDefinition", propOrder = {
        "defaultValue",
        "type",
        "filter",
        "autoCompleteMinLength",
        "autoCompleteMaxMatches",
        "autoCompleteDelay",
        "type4Root",
        "displayType",
        "autocompleteT2",
        "type1EmptyValue",
        "caseInsensitiveSort",
        "fieldLinks"
})
@XmlSeeAlso({
        PrincipalDefinitionType.class
})
public class ReferenceDefinitionType
        extends FieldDefinitionType
        implements Serializable {

    // When a plain String or wrapper field is null, its element is simply left out of the XML.
    protected String defaultValue;
    // Only type is required here, and its setter still accepts null.
    @XmlElement(required = true)
    protected String type;
    protected String filter;
    // Wrapping in JAXBElement keeps three cases distinct: a null field means no element, a
    // JAXBElement marked nil means an element sent with xsi:nil, and otherwise the Long value is
    // carried. XmlElementRef resolves by element name and namespace, so a matching element
    // declaration has to be known to the JAXB context.
    @XmlElementRef(name = "autoCompleteMinLength", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Long> autoCompleteMinLength;
    // This uses the same wrapping as autoCompleteMinLength. To set a value, a caller must build a
    // JAXBElement with the element's QName rather than pass a Long.
    @XmlElementRef(name = "autoCompleteMaxMatches", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Long> autoCompleteMaxMatches;
    @XmlElementRef(name = "autoCompleteDelay", namespace = "http://filero.com", type = JAXBElement.class, required = false)
    protected JAXBElement<Long> autoCompleteDelay;
    protected String type4Root;
    // This is an Integer wrapper, so null means absent, and this class attaches no meaning to
    // particular numbers.
    protected Integer displayType;
    protected Boolean autocompleteT2;
    protected Boolean type1EmptyValue;
    protected Boolean caseInsensitiveSort;
    protected ArrayOffieldLinksItemStringType fieldLinks;


    public String getDefaultValue() {
        return defaultValue;
    }


    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }


    public String getType() {
        return type;
    }


    public void setType(String value) {
        this.type = value;
    }


    public String getFilter() {
        return filter;
    }


    public void setFilter(String value) {
        this.filter = value;
    }


    public JAXBElement<Long> getAutoCompleteMinLength() {
        return autoCompleteMinLength;
    }


    public void setAutoCompleteMinLength(JAXBElement<Long> value) {
        this.autoCompleteMinLength = value;
    }


    public JAXBElement<Long> getAutoCompleteMaxMatches() {
        return autoCompleteMaxMatches;
    }


    public void setAutoCompleteMaxMatches(JAXBElement<Long> value) {
        this.autoCompleteMaxMatches = value;
    }


    public JAXBElement<Long> getAutoCompleteDelay() {
        return autoCompleteDelay;
    }


    public void setAutoCompleteDelay(JAXBElement<Long> value) {
        this.autoCompleteDelay = value;
    }


    public String getType4Root() {
        return type4Root;
    }


    public void setType4Root(String value) {
        this.type4Root = value;
    }


    public Integer getDisplayType() {
        return displayType;
    }


    public void setDisplayType(Integer value) {
        this.displayType = value;
    }


    // Returns the Boolean as stored, possibly null, so test it with Boolean.TRUE.equals before
    // relying on it.
    public Boolean isAutocompleteT2() {
        return autocompleteT2;
    }


    public void setAutocompleteT2(Boolean value) {
        this.autocompleteT2 = value;
    }


    public Boolean isType1EmptyValue() {
        return type1EmptyValue;
    }


    public void setType1EmptyValue(Boolean value) {
        this.type1EmptyValue = value;
    }


    public Boolean isCaseInsensitiveSort() {
        return caseInsensitiveSort;
    }


    public void setCaseInsensitiveSort(Boolean value) {
        this.caseInsensitiveSort = value;
    }


    public ArrayOffieldLinksItemStringType getFieldLinks() {
        return fieldLinks;
    }


    public void setFieldLinks(ArrayOffieldLinksItemStringType value) {
        this.fieldLinks = value;
    }

}

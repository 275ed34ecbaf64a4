/*
 * Extends the integer definition with radio-button display options and a list of selectable
 * values. JAXB binds each field directly and writes them after the inherited elements, in the
 * propOrder sequence.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RadioBtnDefinition", propOrder = {
        "enumValList",
        "includeValueInDisplay",
        "arrangeHorizontal",
        "explanatoryTextLeft",
        "checkBoxBeforeLabel",
        "optionsNumber"
})
public class RadioBtnDefinitionType
        extends IntegerDefinitionType
        implements Serializable {

    // No XmlElement names are given, so each element takes its field name, such as enumValList.
    protected ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType enumValList;
    // All flags are Boolean wrappers, so null means the element was absent, which stays distinct
    // from an explicit false.
    protected Boolean includeValueInDisplay;
    protected Boolean arrangeHorizontal;
    protected Boolean explanatoryTextLeft;
    protected Boolean checkBoxBeforeLabel;
    // This is a wrapper Long, so a missing optionsNumber stays null instead of zero.
    protected Long optionsNumber;


    
    public ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType getEnumValList() {
        return enumValList;
    }


    
    public void setEnumValList(ArrayOfKeyValuesPairPairOfenumValListKeyKeyValuesPairType value) {
        this.enumValList = value;
    }


    
    // Standard bean introspection does not treat an is-prefix on a Boolean (not boolean) return as
    // a property getter. JAXB is unaffected because it uses the fields.
    public Boolean isIncludeValueInDisplay() {
        return includeValueInDisplay;
    }

    public void setIncludeValueInDisplay(Boolean value) {
        this.includeValueInDisplay = value;
    }

    public Boolean isArrangeHorizontal() {
        return arrangeHorizontal;
    }


    public void setArrangeHorizontal(Boolean value) {
        this.arrangeHorizontal = value;
    }


    public Boolean isExplanatoryTextLeft() {
        return explanatoryTextLeft;
    }


    public void setExplanatoryTextLeft(Boolean value) {
        this.explanatoryTextLeft = value;
    }


    public Boolean isCheckBoxBeforeLabel() {
        return checkBoxBeforeLabel;
    }


    public void setCheckBoxBeforeLabel(Boolean value) {
        this.checkBoxBeforeLabel = value;
    }

    public Long getOptionsNumber() {
        return optionsNumber;
    }


    public void setOptionsNumber(Long value) {
        this.optionsNumber = value;
    }

}

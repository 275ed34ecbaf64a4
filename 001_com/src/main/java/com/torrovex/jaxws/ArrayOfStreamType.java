package com.torrovex.jaxws;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ArrayOfStream complex type: a list of "Stream" elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStream", propOrder = {
    "stream"
})
public class ArrayOfStreamType
    implements Serializable
{

    // Elements may be written as nil, so the list can hold null entries. Code that reads getStream
    // must expect them.
    @XmlElement(name = "Stream", nillable = true)
    protected List<StreamType> stream;

    /**
     * Gets the value of the stream property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the stream property.
     * 
     */
    public List<StreamType> getStream() {
        // Created lazily, so a message without Stream elements still gives an empty list.
        // getStream never returns null.
        if (stream == null) {
            stream = new ArrayList<StreamType>();
        }
        return this.stream;
    }

}

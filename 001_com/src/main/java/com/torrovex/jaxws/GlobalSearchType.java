/*
 * Declares the XML type GlobalSearch as a SearchType subclass that adds no fields. @XmlSeeAlso
 * makes JAXB also bind ExactSearchType and UniqueSearchType whenever this class is bound.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GlobalSearch")
@XmlSeeAlso({ ExactSearchType.class, UniqueSearchType.class })
public class GlobalSearchType extends SearchType implements Serializable {

}

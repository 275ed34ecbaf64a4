/**
 * Places all JAXB types in this package into one shared XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/filter")
package de.bellero.ilm.model.filter;

import javax.xml.bind.annotation.XmlSchema;

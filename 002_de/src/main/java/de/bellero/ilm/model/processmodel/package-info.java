/**
 * Sets the XML namespace that JAXB uses for the types of the processmodel package.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/processmodel")
package de.bellero.ilm.model.processmodel;

import javax.xml.bind.annotation.XmlSchema;

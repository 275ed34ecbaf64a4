/**
 * Sets the XML namespace used by every JAXB type in this package.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/datamanagement")
package de.bellero.ilm.model.graphical;

import javax.xml.bind.annotation.XmlSchema;

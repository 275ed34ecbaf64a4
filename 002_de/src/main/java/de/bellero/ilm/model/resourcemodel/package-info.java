/**
 * Places every JAXB type in this package under one XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/resourcemodel")
package de.bellero.ilm.model.resourcemodel;

import javax.xml.bind.annotation.XmlSchema;

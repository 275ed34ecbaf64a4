/**
 * Puts every JAXB-bound worklist model type of this package into one XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/worklistmodel")
package de.bellero.ilm.model.worklistmodel;

import javax.xml.bind.annotation.XmlSchema;

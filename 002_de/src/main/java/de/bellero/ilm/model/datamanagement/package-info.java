/**
 * Sets the default JAXB XML namespace for the data management model types.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/datamanagement")
package de.bellero.ilm.model.datamanagement;

import javax.xml.bind.annotation.XmlSchema;

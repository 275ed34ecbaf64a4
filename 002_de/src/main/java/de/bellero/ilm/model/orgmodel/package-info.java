/**
 * Puts these types in the org model XML namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/orgmodel")
package de.bellero.ilm.model.orgmodel;

import javax.xml.bind.annotation.XmlSchema;

/**
 * Binds the XML types of this package to one namespace.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/core/orgmodelmanager")
package de.bellero.ilm.core.orgmodelmanager;

import javax.xml.bind.annotation.XmlSchema;

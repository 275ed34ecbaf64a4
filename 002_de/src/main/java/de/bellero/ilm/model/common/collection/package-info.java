/**
 * Sets the default JAXB XML namespace for types in this collection package.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/common/collection")
package de.bellero.ilm.model.common.collection;

import javax.xml.bind.annotation.XmlSchema;

/**
 * Sets the default XML namespace that JAXB binding uses for this package's types.
 */
@XmlSchema(namespace = "http://vendor.example/ilm/model/common")
package de.bellero.ilm.model.common;

import javax.xml.bind.annotation.XmlSchema;

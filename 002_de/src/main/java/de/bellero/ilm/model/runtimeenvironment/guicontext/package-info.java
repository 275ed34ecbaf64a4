/**
 * Sets the XML namespace JAXB uses for this package's GUI context types.
 */
@XmlSchema(namespace = "http://bellero.de/ilm/model/runtimeenvironment/guicontext")
package de.bellero.ilm.model.runtimeenvironment.guicontext;

import javax.xml.bind.annotation.XmlSchema;

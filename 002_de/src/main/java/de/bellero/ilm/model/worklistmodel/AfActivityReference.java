/*
 * AfEbpReference subtype that adds an optional executable component name, a required GUI context
 * id and a required flag telling whether view-only mode is supported.
 */
package de.bellero.ilm.model.worklistmodel;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AfActivityReference")
public class AfActivityReference
		extends AfEbpReference {
	private static final long	serialVersionUID	= 1L;
	
	public String				executableComponentName;
	
	@NotNull
	@XmlElement(
		required = true)
	public String				guiContextId;
	
	@NotNull
	@XmlElement(
		required = true)
	public Boolean				supportsViewOnly;
}

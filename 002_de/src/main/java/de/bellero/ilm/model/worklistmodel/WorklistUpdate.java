package de.bellero.ilm.model.worklistmodel;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * This class contains the updates that change the worklist from the source revision to the target revision
 */
@XmlType(name = "WorklistUpdate")
public class WorklistUpdate extends WorklistUpdateNotification {

	/**
	 * Serialized form version; the subClass name sent for this type comes from the runtime class,
	 * so a rename changes the wire value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * all updates for the worklist, starting from the revision in {@link #sourceRevision}
	 */
	@NotNull
	@XmlElement(required = true)
	public List<@Valid ClientWorklistItemUpdate> itemUpdates;
	
	/**
	 * user-specific selection of configured attributes.
	 */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

}

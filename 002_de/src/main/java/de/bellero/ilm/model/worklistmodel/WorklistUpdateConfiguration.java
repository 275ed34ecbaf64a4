package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration of the worklist updates a client wants to receive.
 */
@XmlType(name = "WorklistUpdateConfiguration")
public class WorklistUpdateConfiguration implements Serializable {

	/**
	 * Serialized form version for the client's update configuration.
	 */
	private static final long serialVersionUID = 1L;

	/** the minimum update mode that the agent client accepts */
	@NotNull
	@XmlElement(required = true)
	public Integer updateModeThreshold;

	/**
	 * the updateInterval-values the client wants to have (suggestions), per update mode
	 */
	@XmlElementWrapper(nillable = true)
	public HashMap<@NotNull Integer, @NotNull Long> updateIntervals;

	/**
	 * if only notifications should be sent and no updates generated
	 */
	@NotNull
	@XmlElement(required = true)
	public Boolean notifyOnly;

	/** Optional filter used by a user on all items they want to have updates for. */
	public PredefinedFilter worklistFilter;

	/** configured attribute names */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

}

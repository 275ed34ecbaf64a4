/*
 * REST form of the worklist update settings. The mode threshold and notify flag are required,
 * while the filter and user attributes are optional. It also holds a list of priority/interval
 * records, which Transformation converts to a priority-to-interval map and back.
 */
package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.model.worklistmodel.PredefinedFilter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public class WorklistUpdateConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	public Integer updateModeThreshold;
	public List<@Valid UpdateInterval> updateIntervals;
	@NotNull
	public Boolean notifyOnly;
	public PredefinedFilter worklistFilter;
	public Map<@NotBlank String, String> userAttributes;

	/**
	 * Both fields are required, and in the core model each record becomes one map entry keyed by
	 * priority.
	 */
	public static class UpdateInterval {

		@NotNull
		public Integer priority;

		@NotNull
		public Long interval;
	}
}

package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.model.common.plugindata.ErrorHandlingProcessData.ErrorHandlingParameter;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.ArgChecks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The filters telling whether a template can handle the failures of activities (see
 * {@link ErrorHandlingParameter}): the execution fills its input parameters with the data of the
 * failed activity, and it has to be instantiable.
 */
public final class ErrorHandlingFilters {

	/**
	 * Never instantiated; all members are static.
	 */
	private ErrorHandlingFilters() {
		// static helpers only
	}

	/**
	 * Returns the filter of templates having the input parameters the execution fills in any case,
	 * with their data types; the parameters filled only if present (the supervisor, the logical
	 * instance ID and the error count) may be missing.
	 * 
	 * @param factory
	 *            The filter factory.
	 * @return The filter on {@link Template}s.
	 */
	public static Filter getTemplateFilter(FilterFactory factory) {
		ArgChecks.notNull(factory, "factory");

		// All filters are and-combined, so a template must have every one of these parameters.
		// Adding one here excludes templates that lack it.
		List<Filter> filters = new ArrayList<>();
		filters.add(new InputParameterFilter(ErrorHandlingParameter.EBP_TYPE, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.EC_NAME, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.INSTANCE_ID, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.INSTANCE_NAME, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.IS_ACTIVITY, AdeptDataType.BOOLEAN));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.ITERATION_ID, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.NODE_ID, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.NODE_NAME, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.NODE_STAFF_ASSIGNMENT_RULE, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.PERFORMING_AGENT_AGENT_ID, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.PERFORMING_AGENT_ORG_POSITION_ID, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.TEMPLATE_ID, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.TEMPLATE_NAME, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.ERROR_CODE, AdeptDataType.INTEGER));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.ERROR_STATE, AdeptDataType.STRING));
		filters.add(new InputParameterFilter(ErrorHandlingParameter.ERROR_MESSAGE, AdeptDataType.STRING));
		// If the parameter names a user defined type, that type name must match as well.
		filters.add(new InputParameterFilter(ErrorHandlingParameter.DATA_CONTEXT, AdeptDataType.USERDEFINED));
		return factory.createAndFilter(filters.toArray(new Filter[filters.size()]));
	}

	/**
	 * Returns the filter of the status of templates that can be instantiated as top level process.
	 * 
	 * @param factory
	 *            The filter factory.
	 * @return The filter on {@link TemplateStatus}es.
	 */
	public static Filter getTemplateStatusFilter(FilterFactory factory) {
		ArgChecks.notNull(factory, "factory");
		// An and-filter of a single filter matches exactly what TopLevelInstantiableFilter
		// matches.
		return factory.createAndFilter(new TopLevelInstantiableFilter());
	}

	/**
	 * Matches the templates having an input parameter with the name and data type (and the user
	 * defined type, if given) of an error handling parameter.
	 */
	private static final class InputParameterFilter implements Filter, Serializable {

		/**
		 * Kept fixed so serialized filters stay readable as long as the fields do not change.
		 */
		private static final long serialVersionUID = 1L;

		/** The parameter. */
		private final ErrorHandlingParameter parameter;

		/** Its data type. */
		private final AdeptDataType dataType;

		InputParameterFilter(ErrorHandlingParameter parameter, AdeptDataType dataType) {
			this.parameter = parameter;
			this.dataType = dataType;
		}

		@Override
		public boolean matches(Object object) {
			// Objects other than templates never match instead of causing an exception.
			if (!(object instanceof Template)) {
				return false;
			}
			// Only parameters with read access count. A parameter with a matching name but a
			// different type does not stop the search.
			for (ProcessModelParameter param : ((Template) object).getParameters(AccessType.READ)) {
				// A null udtName accepts any user defined type name.
				if (this.parameter.parameterName.equals(param.getName()) && this.dataType == param.getDataType()
						&& (this.parameter.udtName == null || this.parameter.udtName.equals(param.getUDTName()))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Matches the template status of templates instantiable as top level process.
	 */
	private static final class TopLevelInstantiableFilter implements Filter, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean matches(Object object) {
			// Objects other than a TemplateStatus never match.
			return (object instanceof TemplateStatus) && ((TemplateStatus) object).isInstantiable(false);
		}
	}
}

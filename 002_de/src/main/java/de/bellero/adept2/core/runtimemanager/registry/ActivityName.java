package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;

import java.util.Objects;

/**
 * The names identifying an activity for the runtime registry (executable component, operation, activity and
 * configuration name) and the prefixes of its configuration entries:
 * <ul>
 * <li>configuration prefixes (below <code>ActivityConfiguration</code>): <code>confName#</code>,
 * <code>[confName]$ec#</code>, <code>[confName]$ec$op#</code>, <code>[confName]$ec$op$activity#</code>;</li>
 * <li>override prefixes (below <code>ActivityOverride</code>): <code>ec#</code>, <code>ec$op#</code>,
 * <code>ec$op$activity#</code>.</li>
 * </ul>
 */
public class ActivityName
{
	/** The separator of the names within a prefix. */
	static final char SEPARATOR = '$';

	/** The end of a prefix. */
	static final char END = '#';

	/** The name of the executable component. */
	final String ecName;

	/** The name of the operation. */
	final String operationName;

	/** The name of the activity. */
	final String activityName;

	/** The configuration name, {@code null} if the activity has none. */
	final String confName;

	/** The prefix of the configuration entries of the configuration name, {@code null} without configuration name. */
	final String confNamePrfx;

	/** The prefix of the configuration entries of the executable component. */
	final String confECPrfx;

	/** The prefix of the configuration entries of the operation. */
	final String confOpPrfx;

	/** The prefix of the configuration entries of the activity. */
	final String confActPrfx;

	/** The prefix of the attribute overrides of the executable component. */
	final String ovrdECPrfx;

	/** The prefix of the attribute overrides of the operation. */
	final String ovrdOpPrfx;

	/** The prefix of the attribute overrides of the activity. */
	final String ovrdActPrfx;

	/** The prefixes overriding an attribute defined by the executable component, most specific first. */
	final String[] ovrdECPrfxs;

	/** The prefixes overriding an attribute defined by the operation, most specific first. */
	final String[] ovrdOpPrfxs;

	/** The prefixes overriding an attribute defined by the activity. */
	final String[] ovrdActPrfxs;

	/**
	 * @param activity
	 *            the activity
	 */
	public ActivityName(ActivityInstance activity)
	{
		this.ecName = activity.getExecutableComponentName();
		this.operationName = activity.getOperationName();
		this.activityName = activity.getActivityName();
		String conf = activity.getConfigurationName();
		// An empty configuration name counts as none, so "" and null give the same prefixes and
		// equal names.
		this.confName = (null == conf || conf.isEmpty()) ? null : conf;

		String base = null == confName ? "" : confName;
		// With conf "c", ec "e", op "o", activity "a" the prefixes are "c#", "c$e#", "c$e$o#" and
		// "c$e$o$a#". Without a configuration name they are null, "$e#", "$e$o#" and "$e$o$a#".
		this.confNamePrfx = null == confName ? null : confName + END;
		this.confECPrfx = base + SEPARATOR + ecName + END;
		this.confOpPrfx = base + SEPARATOR + ecName + SEPARATOR + operationName + END;
		this.confActPrfx = base + SEPARATOR + ecName + SEPARATOR + operationName + SEPARATOR + activityName + END;

		// Override prefixes never contain the configuration name: "e#", "e$o#", "e$o$a#".
		this.ovrdECPrfx = ecName + END;
		this.ovrdOpPrfx = ecName + SEPARATOR + operationName + END;
		this.ovrdActPrfx = ecName + SEPARATOR + operationName + SEPARATOR + activityName + END;

		// An attribute defined by the component can be overridden at activity, operation or
		// component level. One defined by the operation can be overridden at activity or operation
		// level. One defined by the activity can be overridden only at activity level.
		this.ovrdECPrfxs = new String[] { ovrdActPrfx, ovrdOpPrfx, ovrdECPrfx };
		this.ovrdOpPrfxs = new String[] { ovrdActPrfx, ovrdOpPrfx };
		this.ovrdActPrfxs = new String[] { ovrdActPrfx };
	}

	/**
	 * @param prefix
	 *            an override prefix of this activity
	 * @return the entity type the prefix overrides on
	 * @throws IllegalArgumentException
	 *             if it is no override prefix of this activity
	 */
	public ActivityModelEntityType getOverridingType(String prefix)
	{
		// Exact comparison of the whole prefix. Each of the three adds a separator and a name to
		// the previous one, so they always differ and the order of the checks does not matter.
		// Configuration prefixes are rejected.
		if (ovrdActPrfx.equals(prefix))
			return ActivityModelEntityType.ATD;
		if (ovrdOpPrfx.equals(prefix))
			return ActivityModelEntityType.OPERATION;
		if (ovrdECPrfx.equals(prefix))
			return ActivityModelEntityType.ECD;
		throw new IllegalArgumentException(String.format("'%s' is no override prefix of activity '%s'.", prefix, this));
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof ActivityName))
			return false;
		ActivityName other = (ActivityName) obj;
		// Only the four names count; the prefixes are derived from them.
		return Objects.equals(ecName, other.ecName) && Objects.equals(operationName, other.operationName)
				&& Objects.equals(activityName, other.activityName) && Objects.equals(confName, other.confName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(ecName, operationName, activityName, confName);
	}

	/** @return e.g. <code>confName$ec$op$activity</code> (without configuration name: <code>$ec$op$activity</code>) */
	@Override
	public String toString()
	{
		// Equals confActPrfx without the trailing '#', e.g. "c$e$o$a".
		return (null == confName ? "" : confName) + SEPARATOR + ecName + SEPARATOR + operationName + SEPARATOR
				+ activityName;
	}
}

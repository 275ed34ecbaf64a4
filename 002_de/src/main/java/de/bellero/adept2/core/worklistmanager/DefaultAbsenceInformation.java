package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

/**
 * Default implementation of the absence information of an agent.
 */
public class DefaultAbsenceInformation implements WorklistUpdateManager.AbsenceInformation
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent absentee;
	/**
	 * The period is stored as given; neither the order of fromDate and toDate nor their unit is
	 * checked here.
	 */
	private final long fromDate;
	private final long toDate;
	private final String substitutionRule;

	/**
	 * @param absentee the absent agent
	 * @param fromDate begin of the absence
	 * @param toDate end of the absence
	 * @param substitutionRule the rule that selects the substitutes
	 */
	public DefaultAbsenceInformation(QualifiedAgent absentee, long fromDate, long toDate, String substitutionRule)
	{
		this.absentee = absentee;
		this.fromDate = fromDate;
		this.toDate = toDate;
		this.substitutionRule = substitutionRule;
	}

	@Override
	public QualifiedAgent getAbsentee()
	{
		return absentee;
	}

	@Override
	public long getFromDate()
	{
		return fromDate;
	}

	@Override
	public long getToDate()
	{
		return toDate;
	}

	@Override
	public String getSubstitutionRule()
	{
		return substitutionRule;
	}

	@Override
	public String toString()
	{
		// Prints the raw numbers, e.g. "AbsenceInformation[a, 100-200, r]". A null absentee or
		// rule prints as "null".
		return "AbsenceInformation[" + absentee + ", " + fromDate + "-" + toDate + ", " + substitutionRule + "]";
	}
}

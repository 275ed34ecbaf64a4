package de.bellero.adept2.core.runtimemanager.registry;

import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The logger of one activity execution: it writes to the logger of the executable component (its parent, whose
 * handlers it uses) and marks each record with the activity, as prefix of the message or, for the CSV format, in the
 * logger name of the record.
 */
public class ExecCompLogger extends Logger
{
	/** The activity. */
	private final EBPInstanceReference activity;

	/** Whether the CSV format is used. */
	private final boolean csv;

	/** The prefix of the messages. */
	private final String prefix;

	/**
	 * @param base
	 *            the logger of the executable component
	 * @param activity
	 *            the activity
	 * @param csv
	 *            whether the records are written in CSV format
	 */
	public ExecCompLogger(Logger base, EBPInstanceReference activity, boolean csv)
	{
		// The name is the base name, "::" and the string form of the activity. No resource bundle
		// is used.
		super(base.getName() + "::" + activity, null);
		this.activity = activity;
		this.csv = csv;
		this.prefix = String.format("[%s/%d/%d] ", activity.getInstanceID(), activity.getNodeID(),
				activity.getNodeIteration());
		// With the base as parent, its handlers are used. A null level makes the effective level
		// that of the base.
		setParent(base);
		setUseParentHandlers(true);
		setLevel(null);
	}

	/** @return the activity of this logger */
	public EBPInstanceReference getActivity()
	{
		return activity;
	}

	@Override
	public void log(LogRecord record)
	{
		// The prefix is not added twice if a record is logged again. For instance "i1", node 4,
		// iteration 2 gives "[i1/4/2] ".
		if (!csv && null != record.getMessage() && !record.getMessage().startsWith(prefix))
			record.setMessage(prefix + record.getMessage());
		// The name is set in both formats. In CSV output it is the only mark of the activity.
		record.setLoggerName(getName());
		super.log(record);
	}
}

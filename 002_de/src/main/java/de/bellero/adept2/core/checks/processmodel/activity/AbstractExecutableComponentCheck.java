package de.bellero.adept2.core.checks.processmodel.activity;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Base class for executable component checks.
 * <p/>
 * Implements the methods of the {@link ExecutableComponentCheck} interface using template
 * methods which again delegate to the method {@link #performCheckSpi(AbstractActivity)}.
 * Also provides a range of utility methods to be used within this method.
 *
 */
public abstract class AbstractExecutableComponentCheck implements ExecutableComponentCheck {

	/**
	 * Per-call state is kept in ThreadLocals, so one check instance can run on several threads at
	 * the same time. This state is only valid during performCheck.
	 */
	protected final Logger								logger;
	private final String								ecName;
	private final String								checkID;
	private final ThreadLocal<ResultType>	result;
	private final ThreadLocal<CheckReport>	checkReport;
	private final ThreadLocal<URI>				affectedNode;

	public AbstractExecutableComponentCheck( String ecName, String checkID, LogService logService ) {
		this.logger = logService.getClassSpecificJulLogger( getClass() );
		this.ecName = ecName;
		this.checkID = checkID;

		result = new ThreadLocal<>();
		checkReport = new ThreadLocal<>();
		affectedNode = new ThreadLocal<>();
	}

	@Override
	public String getCheckID() {
		return checkID;
	}

	@Override
	public String getExecutableComponentName() {
		return ecName;
	}

	@Override
	public final boolean performCheck( AbstractActivity activity, CheckReport checkReport, URI affectedNode ) {
		ArgChecks.notNull( activity, "activity" );
		ArgChecks.notNull( checkReport, "checkReport" );
		ArgChecks.notNull( affectedNode, "affectedNode" );
		// The state is always cleared in the finally block, even if performCheckSpi throws. This
		// stops a report or node from leaking into a later call on a pooled thread.
		try {
			this.result.set( ResultType.OK );
			this.checkReport.set( checkReport );
			this.affectedNode.set( affectedNode );
			this.performCheckSpi( activity );
			// Only FAILURE fails the check. Any WARNING or INFO entries are in the report, but the
			// method still returns true.
			return this.result.get() != ResultType.FAILURE;
		} finally {
			this.affectedNode.remove();
			this.checkReport.remove();
			this.result.remove();
		}
	}

	/**
	 * Subclasses need to perform data integrity checks and report the details to the report provided by this
	 * the template method {@link #performCheck(AbstractActivity, de.bellero.adept2.util.CheckReport, java.net.URI)}.
	 * <p/>
	 * In order to report problems, you can use the
	 * {@link #addReportEntry(de.bellero.adept2.util.CheckReport.ResultType, String, de.bellero.adept2.model.common.i18n.LocalisedString...)}
	 * method.
	 *
	 * @param activity the activity for which the check is to be made
	 */
	protected abstract void performCheckSpi( AbstractActivity activity );

	/**
	 * Checks whether a parameter with the given key and access type is present on the activity.
	 *
	 * @param activity
	 *          the activity to check
	 * @param parameterName
	 *          the parameter name/key/ID to check
	 * @param accessType
	 *          the access type
	 * @return true if a parameter with the specified characteristics is present
	 */
	protected final boolean checkParameterPresent( AbstractActivity activity, String parameterName, AccessType accessType ) {
		Parameter param = activity.getParameter( parameterName, accessType );
		if ( param == null ) {
			// Any access type other than READ is reported as an output parameter.
			String msg = AccessType.READ == accessType ? "ProcModelChecks.MissingInputParameter"
					: "ProcModelChecks.MissingOutputParameter";
			addReportEntry( ResultType.FAILURE, msg, nonLoc( parameterName ) );
			return false;
		}

		return true;
	}

	/**
	 * Checks whether a parameter with the specified properties is present on the activity.
	 *
	 * @param activity
	 *          the activity to check
	 * @param parameterName
	 *          the parameter name/key/ID to check
	 * @param accessType
	 *          the access type
	 * @param isPresenceOptional
	 *          indicates whether the parameter must be present, i.e.,
	 *          if this parameter is not present on the activity, an error
	 *          is generated if false is passed
	 * @param isAccessOptional
	 *          indicates whether this parameter must be set as optional
	 *          or required (if null, no check is performed)
	 * @param allowedDataTypes
	 *          the allowed data type of the parameter
	 * @return true if a parameter with the specified name and access type is present;
	 *         false otherwise
	 */
	protected final boolean checkParameter( AbstractActivity activity, String parameterName, AccessType accessType, boolean isPresenceOptional, Boolean isAccessOptional, AdeptDataType... allowedDataTypes ) {
		Parameter param = activity.getParameter( parameterName, accessType );
		if ( param == null ) {
			if ( !isPresenceOptional ) {
				String msg = AccessType.READ == accessType ? "ProcModelChecks.MissingInputParameter"
						: "ProcModelChecks.MissingOutputParameter";
				addReportEntry( ResultType.FAILURE, msg, nonLoc( parameterName ) );
			}
			// A parameter that may be absent and is absent still returns false, but adds no report
			// entry. Callers must not treat false alone as an error.
			return false;
		}

		// A null isAccessOptional skips the optional/required check completely.
		if ( isAccessOptional != null ) {
			if ( param.isOptional() != isAccessOptional ) {
				String msg;
				if ( param.isOptional() ) {
					msg = AccessType.READ == accessType ? "ProcModelChecks.OptionalInputParameter"
							: "ProcModelChecks.OptionalOutputParameter";
				} else {
					msg = AccessType.READ == accessType ? "ProcModelChecks.NoOptionalInputParameter"
							: "ProcModelChecks.NoOptionalOutputParameter";
				}
				addReportEntry( ResultType.FAILURE, msg, param );
			}
		}

		// An empty allowedDataTypes list rejects every data type. The method still returns true
		// after an access or type mismatch; the failure only appears through the report.
		if ( !Arrays.asList( allowedDataTypes ).contains( param.getDataType() ) ) {
			String msg = AccessType.READ == accessType ? "ProcModelChecks.TypeOfInputParameter"
					: "ProcModelChecks.TypeOfOutputParameter";
			addReportEntry( ResultType.FAILURE, msg, param, nonLoc( ( Object[] ) allowedDataTypes ) );
		}

		return true;
	}

	/**
	 * Checks whether the given parameter matches the specified access type and data type
	 *
	 * @param param
	 *          the parameter to check
	 * @param accessType
	 *          the expected access type of the parameter
	 * @param allowedDataTypes
	 *          the allowed data type of the parameter
	 * @return true if the given parameter matches all allowed types;
	 *         false otherwise
	 */
	protected final boolean checkParameter( Parameter param, AccessType accessType, AdeptDataType... allowedDataTypes ) {
		if ( !Arrays.asList( allowedDataTypes ).contains( param.getDataType() ) ) {
			String msg = AccessType.READ == accessType ? "ProcModelChecks.TypeOfInputParameter"
					: "ProcModelChecks.TypeOfOutputParameter";
			addReportEntry( ResultType.FAILURE, msg, param, nonLoc( ( Object[] ) allowedDataTypes ) );
			return false;
		}

		return true;
	}

	/**
	 * Checks whether a string field is either set as a CE (configuration entry) or IP (input parameter mapping).
	 *
	 * @param activity
	 *          the activity to check
	 * @param parameterName
	 *          the name of the internal string field
	 * @return false if the activity does not have the indicated string field value either set as CE or IP
	 *         (<code>true</code> otherwise)
	 */
	protected final boolean checkDualStringInputParameter( AbstractActivity activity, String parameterName ) {
		Parameter param = activity.getParameter( parameterName, AccessType.READ );
		// The configuration entry and the input parameter share the same name here. Either one can
		// supply the value.
		String fieldValue = activity.getConfiguration().getString( parameterName );
		if ( param == null ) {
			if ( fieldValue == null ) {
				addReportEntry( ResultType.FAILURE, "ProcModelChecks.MissingIPAndCE",
						nonLoc( parameterName ) );
				return false;
			}
		} else {

			if ( param.getDataType() != AdeptDataType.STRING ) {
				addReportEntry( ResultType.FAILURE, "ProcModelChecks.InputParameterDataType", param,
						nonLoc( AdeptDataType.STRING ) );
			}
			// An optional input parameter may deliver nothing at run time, so a missing configuration
			// value is a failure. A required parameter makes a configuration value that is also set
			// redundant, which is only a warning.
			if ( param.isOptional() ) {
				if ( fieldValue == null ) {
					addReportEntry( ResultType.FAILURE, "ProcModelChecks.ConfigurationEntryMustBeSet",
							param, nonLoc( parameterName ) );
				}
			} else {
				if ( fieldValue != null ) {
					addReportEntry( ResultType.WARNING,
							"ProcModelChecks.ConfigurationFieldIsNotRequired", param,
							nonLoc( parameterName ) );
				}
			}

		}
		return true;
	}

	/**
	 * Checks whether an integer field is either set as a CE (configuration entry) or IP (input parameter mapping).
	 *
	 * @param activity
	 *          the activity to check
	 * @param parameterName
	 *          the name of the internal long field
	 *
	 * @return false if the activity does not have the indicated long field value either set as CE or IP
	 *         (<code>true</code> otherwise)
	 */
	protected final boolean checkDualIntegerInputParameter( AbstractActivity activity, String parameterName ) {
		return checkDualIntegerInputParameter( activity, parameterName, parameterName );
	}

	/**
	 * Checks whether an integer field is either set as a CE (configuration entry) or IP (input parameter mapping).
	 * Similar to {@link #checkDualIntegerInputParameter(AbstractActivity, String) } but with configuration entry
	 * name being different from the parameter name.
	 *
	 * @param activity
	 *          the activity to check
	 * @param parameterName
	 *          the name of the internal long field
	 * @param confEntryName
	 *          the name of the field in the configuration entry
	 *
	 * @return false if the activity does not have the indicated long field value either set as CE or IP
	 *         (<code>true</code> otherwise)
	 */
	protected final boolean checkDualIntegerInputParameter( AbstractActivity activity, String parameterName, String confEntryName ) {
		Parameter param = activity.getParameter( parameterName, AccessType.READ );
		// The configuration value is parsed as a long even though the parameter must be INTEGER,
		// so any value in long range passes this step. An unparsable value is reported, but it
		// still counts as present further down.
		String fieldValue = activity.getConfiguration().getString( confEntryName );

		if ( fieldValue != null ) {
			try {
				Long.parseLong( fieldValue );
			} catch ( NumberFormatException ex ) {
				// value of the conf entry cannot be parsed into a long
				addReportEntry( ResultType.FAILURE, "ProcModelChecks.ConfigurationEntryCannotBeParsed",
						nonLoc( confEntryName ) );
			}
		}

		if ( param == null ) {
			if ( fieldValue == null ) {
				addReportEntry( ResultType.FAILURE, "ProcModelChecks.MissingIPAndCE",
						nonLoc( confEntryName ) );
				return false;
			}
		} else {

			if ( param.getDataType() != AdeptDataType.INTEGER ) {
				addReportEntry( ResultType.FAILURE, "ProcModelChecks.InputParameterDataType", param,
						nonLoc( AdeptDataType.INTEGER ) );
			}
			if ( param.isOptional() ) {
				if ( fieldValue == null ) {
					addReportEntry( ResultType.FAILURE, "ProcModelChecks.ConfigurationEntryMustBeSet",
							param, nonLoc( confEntryName ) );
				}
			} else {
				if ( fieldValue != null ) {
					addReportEntry( ResultType.WARNING,
							"ProcModelChecks.ConfigurationFieldIsNotRequired", param,
							nonLoc( confEntryName ) );
				}
			}

		}
		return true;
	}

	/**
	 * Checks whether exactly one of the given Activity Configuration Fields is present.
	 *
	 * @param activity
	 *          the activity to check
	 * @param fieldNames
	 *          the allowed field names
	 * @return true if exactly one of the given fields is present; false (with a FAILURE being reported) if none
	 *         or more than one of them is present
	 */
	protected final boolean checkOneOfATCFieldsPresent( AbstractActivity activity, String... fieldNames ) {
		boolean onePresent = false;
		for ( String fieldName : fieldNames ) {
			// The null checks run inside the loop, so with an empty fieldNames the activity is
			// never checked and the "must be present" failure is reported.
			ArgChecks.notNull( activity, "activity" );
			ArgChecks.notNull( fieldName, "fieldName" );
			String value = activity.getConfiguration().getString( fieldName );
			if ( value != null ) {
				// The second field found makes the method report and return straight away, so
				// later fields are not looked at.
				if ( onePresent ) {
					addReportEntry( ResultType.FAILURE, "ProcModelChecks.OneOfConfigurationEntriesMayBePresent",
							createFieldList( fieldNames ) );
					return false;
				}
				onePresent = true;
			}
		}
		if ( !onePresent ) {
			addReportEntry( ResultType.FAILURE, "ProcModelChecks.OneOfConfigurationEntriesMustBePresent",
					createFieldList( fieldNames ) );
			return false;
		}
		return true;
	}

	private static final LocalisedString createFieldList( String... fieldNames ) {
		// For example, fields a and b are listed as 'a', 'b'.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for ( String fieldName : fieldNames ) {
			if ( first ) {
				first = false;
			} else {
				sb.append( ", " );
			}
			sb.append( "'" ).append( fieldName ).append( "'" );
		}
		return nonLoc( sb.toString() );
	}

	/**
	 * Checks whether an Activity Configuration Field is present on a passed parameter.
	 *
	 * @param param
	 *          the parameter to check
	 * @param accessType
	 *          access type of given parameter (only used for error messages)
	 * @param fieldName
	 *          the name of the field to look for
	 * @return false if the field is not present on the parameter
	 */
	protected final boolean checkATPCFieldPresent( Parameter param, AccessType accessType, String fieldName ) {
		ArgChecks.notNull( param, "param" );
		ArgChecks.notNull( fieldName, "fieldName" );
		String value = param.getConfiguration().getString( fieldName );
		if ( value == null ) {
			String msg = AccessType.READ == accessType ? "ProcModelChecks.MissingConfigurationValueInputParam"
					: "ProcModelChecks.MissingConfigurationValueOutputParam";
			addReportEntry( ResultType.FAILURE, msg, param, nonLoc( fieldName ) );
			return false;
		}
		return true;
	}

	/**
	 * Returns the check report to be augmented with results of checks done in this instance
	 *
	 * @return the check report to be augmented with results of checks done in this instance
	 */
	protected final CheckReport getCheckReport() {
		return this.checkReport.get();
	}

	/**
	 * Returns the node affected by this check
	 *
	 * @return the node affected by this check
	 */
	protected final URI getAffectedNode() {
		return this.affectedNode.get();
	}

	/**
	 * Adds an report entry that will be associated with this check, using the underlying
	 * {@link LocalisedCheckReport#addLocalisedReportEntry(CheckReport, String, ResultType, URI[], String, Provider, LocalisedString...)}
	 *
	 * @param resultType
	 *          the result type of the report entry
	 * @param msgKey
	 *          the message key as used by the underlying <code>addLocalisedReportEntry</code> method
	 * @param msgParams
	 *          the message params to use when passed the message to the underlying <code>addLocalisedReportEntry</code> method
	 */
	protected final void addReportEntry( ResultType resultType, String msgKey, LocalisedString... msgParams ) {
		// The report is never null during performCheck, because it is checked there. The null
		// branch only covers calls made outside that call.
		CheckReport report = this.getCheckReport();
		Level level;

		if ( null != report ) {
			LocalisedCheckReport.addLocalisedReportEntry( report, getCheckID(), resultType,
					ArrayTools.toArray( new URI[] { this.affectedNode.get() } ),
					msgKey, GlobalMessagesLoader.getProvider(), msgParams );
			// With a report, the entry is the main output, so the log level is lowered. Without
			// one, the log is the only output and the levels are raised. OK adds an entry but is
			// not logged when a report exists.
			switch ( resultType ) {
				case FAILURE:
					level = Level.FINE;
					break;
				case WARNING:
					level = Level.FINER;
					break;
				case INFO:
					level = Level.FINEST;
					break;
				default:
					level = null;
			}
		} else {
			switch ( resultType ) {
				case FAILURE:
					level = Level.WARNING;
					break;
				case WARNING:
					level = Level.INFO;
					break;
				case INFO:
					level = Level.FINE;
					break;
				default:
					level = Level.FINER;
			}
		}

		if ( null != level ) {
			if ( this.logger.isLoggable( level ) ) {
				String msg = LocalisedCheckReport.getLocalisedMessage( msgKey, Locale.ROOT, GlobalMessagesLoader
						.getProvider(), report, msgParams );
				this.logger.log( level, msg );
			}
		}

		// This depends on ResultType declaring its constants from least to most severe, so the
		// stored result only ever moves toward FAILURE.
		if ( this.result.get().ordinal() < resultType.ordinal() ) {
			this.result.set( resultType );
		}
	}

	/**
	 * Checks whether the field that has the given name is not <code>null</code> either set as a CE (configuration entry),
	 * IP (input parameter mapping) or PC (process configuration). Does only produce FAILURE report messages of type
	 * ProcModelChecks.MissingConfigurationValueFromActivity;
	 *
	 * @param conf
	 *          the <code>ActivityConfiguration</code> to check
	 * @param entryName
	 *          the name of the field to check
	 *
	 * @return false if the field does not have a configuration entry
	 */
	protected boolean checkConfEntrySet( ActivityConfiguration conf, String entryName ) {
		return checkConfEntrySet( conf, entryName, null, null );
	}

	/**
	 * Checks whether the field that has the given name is not <code>null</code> either set as a CE (configuration entry),
	 * IP (input parameter mapping) or PC (process configuration). Does only produce FAILURE report messages of type
	 * ProcModelChecks.MissingConfigurationValueFromActivity, ProcModelChecks.MissingConfigurationEntryInput or
	 * ProcModelChecks.MissingConfigurationEntryOutput depending on the access type;
	 *
	 * @param conf
	 *          the <code>ActivityConfiguration</code> to check
	 * @param entryName
	 *          the name of the field to check
	 * @param accessType
	 *          the access type of the <code>param</code> parameter (may be <code>null</code>)
	 * @param param
	 *          the affected parameter, may be <code>null</code> if the configuration entry being tested does not
	 *          belong to a specific parameter
	 *
	 * @return false if the field does not have a configuration entry
	 */
	protected boolean checkConfEntrySet( ActivityConfiguration conf, String entryName, AccessType accessType, Parameter param ) {
		// This method always returns false when the entry is not set. The second condition is the
		// negation of the first and so is always true here.
		if ( this.isConfEntrySet( conf, entryName ) ) {
			return true;
		} else if ( conf.getString( entryName ) == null && conf.fromInputParameter( entryName ) == null
				&& conf.fromProcessConfiguration( entryName ) == null ) {

			String msg;
			if ( null == accessType ) {
				msg = "ProcModelChecks.MissingConfigurationValueFromActivity";
			} else if ( AccessType.READ == accessType ) {
				msg = "ProcModelChecks.MissingConfigurationEntryInput";
			} else {
				msg = "ProcModelChecks.MissingConfigurationEntryOutput";
			}
			this.addReportEntry( ResultType.FAILURE, msg, param, nonLoc( entryName ) );

		}
		return false;
	}

	/**
	 * Returns whether the field with the given name is not <code>null</code> either set as a CE (configuration entry),
	 * IP (input parameter mapping) or PC (process configuration).
	 *
	 * @param conf
	 *          the <code>ActivityConfiguration</code> to check
	 * @param entryName
	 *          the name of the field to check
	 *
	 * @return false if the field does not have a configuration entry
	 */
	protected boolean isConfEntrySet( ActivityConfiguration conf, String entryName ) {
		ArgChecks.notNull( conf, "conf" );
		ArgChecks.notNull( entryName, "entryName" );

		// A value taken from an input parameter or process configuration counts as set, even
		// though it cannot be read until run time.
		return conf.getString( entryName ) != null || conf.fromInputParameter( entryName ) != null
				|| conf.fromProcessConfiguration( entryName ) != null;
	}

	/**
	 * Checks whether the configuration entry that has the given name is also determinable with the passed conf. Does only
	 * produce INFO report messages of type ProcModelChecks.ValueFromActivityIsNotAvailable; This
	 * method reports INFO if <code>conf</code>'s configuration entry is set (see
	 * {@link #isConfEntrySet(ActivityConfiguration, java.lang.String)}), but no value is available because the passed
	 * <code>conf</code> conf entry is set to an IP or PC and thus cannot be retrieved without the process instance
	 * read-objects. Thereby, this check has two parts: (1) check whether a conf entry with given name is set or not to
	 * return false and (2) a convenience part to do the report message if the value is not available yet.
	 *
	 * @param conf
	 *          the entry to check
	 * @param entryName
	 *          the name of the configuration entry to check (access)
	 *
	 * @return true if the given name is determinable with given  conf. See above explanation
	 */
	protected boolean checkConfValueAvailable( ActivityConfiguration conf, String entryName ) {
		return this.checkConfValueAvailable( conf, entryName, null, null );
	}

	/**
	 * Checks whether the configuration entry that has the given name is also determinable with the passed conf. See
	 * {@link #checkConfValueAvailable(ActivityConfiguration, java.lang.String)} for more information.
	 *
	 * @param conf
	 *          the entry to check
	 * @param entryName
	 *          the name of the configuration entry to check (access)
	 * @param accessType
	 *          the access type of the <code>param</code> parameter (may be <code>null</code>)
	 * @param param
	 *          the affected parameter, may be <code>null</code> if the configuration entry being tested does not belong to a
	 *          specific parameter
	 *
	 * @return true if the given name is determinable with given  conf. See above
	 *         {@link #checkConfValueAvailable(ActivityConfiguration, java.lang.String)} for more information
	 */
	protected boolean checkConfValueAvailable( ActivityConfiguration conf, String entryName, AccessType accessType, Parameter param ) {
		ArgChecks.notNull( conf, "conf" );
		ArgChecks.notNull( entryName, "entryName" );

		// check whether config entry is set at all. otherwise, the absence of the value cannot be explained by an IP/PC
		if ( !this.isConfEntrySet( conf, entryName ) ) {
			return false;
		}

		// Only a directly configured string counts as available. Entries taken from an input
		// parameter or process configuration produce INFO, not FAILURE.
		if ( !this.isConfValueAvailable( conf, entryName ) ) {
			String msg;
			if ( null == accessType ) {
				msg = "ProcModelChecks.ValueFromActivityIsNotAvailable";
			} else if ( AccessType.READ == accessType ) {
				msg = "ProcModelChecks.ValueFromInputParameterIsNotAvailable";
			} else {
				msg = "ProcModelChecks.ValueFromOutputParameterIsNotAvailable";
			}
			this.addReportEntry( ResultType.INFO, msg, param, nonLoc( entryName ) );
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns whether the given entry name is determinable with the passed conf. See
	 * {@link #checkConfValueAvailable(ActivityConfiguration, java.lang.String)} for more
	 * information.
	 *
	 * @param conf
	 *          the entry to check
	 * @param entryName
	 *          the name of the configuration entry to check (access)
	 *
	 * @return true if the given name is determinable with given conf
	 */
	private boolean isConfValueAvailable( ActivityConfiguration conf, String entryName ) {
		ArgChecks.notNull( conf, "conf" );
		ArgChecks.notNull( entryName, "entryName" );
		return conf.getString( entryName ) != null;
	}

	/**
	 * Checks whether the configuration entry with the given data type is also determinable with the passed conf. Does only
	 * produce INFO report messages if {@link #checkConfValueAvailable(ActivityConfiguration, java.lang.String)} fails
	 * The configuration entry is checked whether it matches the given data type. If the conf fits, but the data type of the
	 * entry does not fit, a FAILURE is reported that the type is unexpected.
	 *
	 * @param conf
	 *          the entry to check
	 * @param entryName
	 *          the name of the configuration entry to check (access)
	 * @param dataType
	 *          the expected ADEPT data type of the configuration entry
	 *
	 * @return true if the value with given name and data is determinable with given conf
	 */
	protected boolean checkConfValueAvailable( ActivityConfiguration conf, String entryName, AdeptDataType dataType ) {
		return this.checkConfValueAvailable( conf, entryName, dataType, null, null );
	}

	/**
	 * Checks whether the configuration entry with the given data type is also determinable with the passed conf. Does only
	 * produce INFO report messages if {@link #checkConfValueAvailable(ActivityConfiguration, java.lang.String)} fails
	 * The configuration entry is checked whether it matches the given data type. If the conf fits, but the data type of the
	 * entry does not fit, a FAILURE is reported that the type is unexpected.
	 *
	 * @param conf
	 *          the entry to check
	 * @param entryName
	 *          the name of the configuration entry to check (access)
	 * @param dataType
	 *          the expected ADEPT data type of the configuration entry
	 * @param accessType
	 *          the access type of the <code>param</code> parameter (may be <code>null</code>)
	 * @param param
	 *          the affected parameter, may be <code>null</code> if the configuration entry being tested does not belong to a
	 *          specific parameter
	 *
	 * @return true if the value with given name and data is determinable with given conf
	 */
	protected boolean checkConfValueAvailable( ActivityConfiguration conf, String entryName, AdeptDataType dataType, AccessType accessType, Parameter param ) {
		boolean matchesType;

		if ( !this.checkConfValueAvailable( conf, entryName, accessType, param ) ) {
			return false;
		}

		// A data type not listed throws an AssertionError instead of being reported. Each new
		// AdeptDataType needs a case here.
		switch ( dataType ) {
			case BOOLEAN:
				// This relies on the typed getter returning null when the string cannot be
				// converted to that type, so a null result is taken as a type mismatch.
				matchesType = conf.getBoolean( entryName ) != null;
				break;
			case INTEGER:
				matchesType = conf.getInteger( entryName ) != null;
				break;
			case FLOAT:
				matchesType = conf.getFloat( entryName ) != null;
				break;
			case STRING:
				matchesType = conf.getString( entryName ) != null;
				break;
			case URI:
				matchesType = conf.getURI( entryName ) != null;
				break;
			case DATE:
				matchesType = conf.getDate( entryName ) != null;
				break;
			case USERDEFINED:
				matchesType = conf.getUDT( entryName ) != null;
				break;

			default:
				String msg = String.format( "%s not yet supported in this method", dataType );
				throw new AssertionError( msg );
		}

		if ( !matchesType ) {
			String msg;
			if ( null == accessType ) {
				msg = "ProcModelChecks.ConfigurationEntryActivityUnexpectedDataType";
			} else if ( AccessType.READ == accessType ) {
				msg = "ProcModelChecks.ConfigurationEntryInputParameterUnexpectedDataType";
			} else {
				msg = "ProcModelChecks.ConfigurationEntryOutputParameterUnexpectedDataType";
			}
			this.addReportEntry( ResultType.FAILURE, msg, param, nonLoc( dataType ), nonLoc( entryName ) );
		}
		return matchesType;
	}

}

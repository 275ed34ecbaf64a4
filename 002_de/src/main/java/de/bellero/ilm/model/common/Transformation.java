package de.bellero.ilm.model.common;

import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.NetworkTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Converts between the ILM model types of this package and the client API types of the common
 * model. Several ILM and client types share simple names, so client types are always written fully
 * qualified.
 */
public class Transformation {

	/**
	 * Transforms an ILMs map of configuration definitions to a {@link ConfigurationDescription}
	 * 
	 * @param cmf
	 * @param confEntries
	 * @return
	 */
	public static ConfigurationDescription fromIlm(CommonModelFactory cmf, Map<String, ConfigurationDescEntry> confEntries) {

		ConfigurationDescription ret = null;
		// An empty map yields null rather than an empty description, so callers must handle null.
		if (!confEntries.isEmpty()) {

			// Keys are kept as they are; only the values are converted entry by entry.
			Map<String, ConfigurationEntry> entries = CollectionTools.<String, ConfigurationDescEntry, String, ConfigurationEntry> transformMap(confEntries, Function.identity(), e -> fromIlm(cmf, e));
			ret = cmf.createConfigurationDescription(entries);

		}

		return ret;

	}

	/**
	 * Transform a server-side {@link ConfigurationDescEntry} to a common model {@link ConfigurationEntry}.
	 * 
	 * @param cmf
	 * @param confEntry the entry to transform
	 * @return the new entry
	 */
	protected static ConfigurationEntry fromIlm(CommonModelFactory cmf, ConfigurationDescEntry confEntry) {

		Map<String, String> locData = null;
		// Starts from null, so the container holds at most the "Description" localisation of this
		// entry.
		locData = de.bellero.ilm.model.common.i18n.Transformation.addLocalisationData("Description", confEntry.locDesc, locData);
		PluginDataContainer pdc = de.bellero.ilm.model.common.i18n.Transformation.createLocPdc(cmf, locData);
		// The entry name and the stored description are passed to the factory.
		return cmf.createConfigurationEntry(confEntry.name, confEntry.desc, confEntry.type, confEntry.optional, ArrayTools.toArray(confEntry.restrictions, String.class), pdc,
				confEntry.userAttributes);

	}

	/**
	 * Transforms an {@link AfConfiguration} to a {@link Configuration} for client API.
	 * 
	 * @param cmf
	 * @param conf
	 * @return the created configuration. If {@code conf} was of type {@link ActivityConfiguration} a {@link de.bellero.adept2.model.common.ActivityConfiguration} will be returned.
	 */
	public static Configuration fromIlm(CommonModelFactory cmf, AfConfiguration conf) {

		Configuration ret = null;
		// Checked before the null branch because an ActivityConfiguration carries the extra
		// input-parameter and process-configuration mappings that the plain path would drop. A
		// null conf skips both branches and yields null.
		if (conf instanceof ActivityConfiguration) {

			ret = fromIlm(cmf, (ActivityConfiguration) conf);

		} else if (null != conf) {

			Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());

			// Source origins are optional; the factory overload without them is used when the ILM
			// side sent none.
			if (null != conf.sourceOrigins) {

				ret = cmf.createConfiguration(conf.values, fixed, conf.sourceOrigins);

			} else {

				ret = cmf.createConfiguration(conf.values, fixed);

			}

		}

		return ret;

	}

	/**
	 * Transforms an {@link ActivityConfiguration} to a {@link de.bellero.adept2.model.common.ActivityConfiguration} for client API. Client and server side classes have the same name, so
	 * attention to fully qualified names is mandatory.
	 * 
	 * @param cmf
	 * @param conf
	 * @return the created configuration
	 */
	public static de.bellero.adept2.model.common.ActivityConfiguration fromIlm(CommonModelFactory cmf, ActivityConfiguration conf) {

		// Unlike the AfConfiguration overload, conf must not be null here.
		Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());
		de.bellero.adept2.model.common.ActivityConfiguration ret;
		if (null != conf.sourceOrigins) {

			ret = cmf.createActivityConfiguration(conf.values, conf.fromInputParameter, conf.fromProcessConfiguration, fixed, conf.sourceOrigins);

		} else {

			ret = cmf.createActivityConfiguration(conf.values, conf.fromInputParameter, conf.fromProcessConfiguration, fixed);

		}

		return ret;

	}

	/**
	 * Transforms an {@link AfConfiguration} to a {@link de.bellero.adept2.model.common.ActivityConfiguration} for client API. Client and server side classes have the same name, so attention
	 * to fully qualified names is mandatory.
	 * 
	 * @param cmf
	 * @param conf
	 * @param confExt
	 * @return the created configuration
	 */
	public static de.bellero.adept2.model.common.ActivityConfiguration fromIlm(CommonModelFactory cmf, AfConfiguration conf, ActivityConfExtension confExt) {

		Set<String> fixed = CollectionTools.transformColl(conf.fixed, Function.identity());
		de.bellero.adept2.model.common.ActivityConfiguration ret;
		if (null != conf.sourceOrigins) {

			// The activity-specific mappings come from the separate extension object, while
			// values, fixed entries and origins come from conf.
			ret = cmf.createActivityConfiguration(conf.values, confExt.fromInputParameter, confExt.fromProcessConfiguration, fixed, conf.sourceOrigins);

		} else {

			ret = cmf.createActivityConfiguration(conf.values, confExt.fromInputParameter, confExt.fromProcessConfiguration, fixed);

		}

		return ret;

	}

	/**
	 * Creates two maps containing name and type and name and value. The type map also contains entries for parameters without value. Both maps are {@code null} if {@code params} is
	 * {@code null} or empty.
	 * 
	 * @param params
	 * @return a pair of {@code null} maps, if {@code params} is {@code null} or empty. Otherwise a pair of both maps (for type and value)
	 */
	public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> createParamMaps(List<ParameterValue> params) {

		// Parse parameter values
		Map<String, AdeptDataType> types = null;
		Map<String, Serializable> values = null;
		// Parameters without a value still get a type entry, so the type map may have more keys
		// than the value map.
		if (null != params && !params.isEmpty()) {

			types = new HashMap<>(params.size());
			values = new HashMap<>(params.size());
			for (ParameterValue pv : params) {

				types.put(pv.name, pv.type);
				if (null != pv.value) {

					Serializable value;
					// Each type is parsed from its string form; a type not listed here stores null
					// under the name, which is different from leaving the name out.
					switch (pv.type) {

					case INTEGER:
						value = ConfigurationTools.parseInteger(pv.value);
						break;

					case FLOAT:
						value = ConfigurationTools.parseFloat(pv.value);
						break;

					case STRING:
						value = pv.value;
						break;

					case BOOLEAN:
						value = ConfigurationTools.parseBoolean(pv.value);
						break;

					case DATE:
						value = ConfigurationTools.parseDate(pv.value);
						break;

					case URI:
						value = ConfigurationTools.parseURI(pv.value);
						break;

					case USERDEFINED:
						// The UDT name travels next to the parsed payload because the payload
						// alone does not say which user-defined type it is.
						value = new ADEPT2UDTValue(pv.udtName, ConfigurationTools.parseUDT(pv.value));
						break;

					default:
						value = null;
					}

					values.put(pv.name, value);

				}

			}

		}

		// Both maps are null together when params is null or empty.
		return new Pair<>(types, values);

	}

	/**
	 * Transforms an ILMs {@link ExecutionControlProperties} to a {@link de.bellero.adept2.model.common.ExecutionControlProperties} of client API.
	 * 
	 * @param ecp
	 * @return
	 */
	public static de.bellero.adept2.model.common.ExecutionControlProperties fromIlm(ExecutionControlProperties ecp) {

		return new de.bellero.adept2.model.common.ExecutionControlProperties(ecp.suspensible, ecp.resettable, ecp.closable);

	}

	/**
	 * Transforms user attributes of a client API {@link UserAttributeContainer} to ILM user attributes.
	 * 
	 * @param uac
	 * @param ilmField setter for the ILM field
	 */
	public static void toIlm(UserAttributeContainer uac, Consumer<Map<String, String>> ilmField) {

		de.bellero.ilm.util.Transformation.toIlm(uac.getUserAttributes(), ilmField);

	}

	/**
	 * Transforms a client API {@link de.bellero.adept2.model.common.ActivityConfiguration} to an ILM {@link ActivityConfiguration}.
	 * 
	 * @param conf
	 * @return
	 */
	public static ActivityConfiguration toIlm(de.bellero.adept2.model.common.ActivityConfiguration conf) {

		ActivityConfiguration ret = fillConfiguration(conf, new ActivityConfiguration());

		// All entries are visited, but only those with a mapping end up in either map.
		Collection<String> allEntries = conf.getAllEntries();
		ret.fromInputParameter = new HashMap<>(allEntries.size());
		ret.fromProcessConfiguration = new HashMap<>(allEntries.size());

		for (String entry : allEntries) {

			String value = conf.fromInputParameter(entry);
			if (StringTools.hasValue(value)) {
				ret.fromInputParameter.put(entry, value);
				// An entry mapped from an input parameter is never also recorded as mapped from
				// the process configuration; the input parameter wins.
				continue;
			}

			value = conf.fromProcessConfiguration(entry);
			if (StringTools.hasValue(value)) {
				ret.fromProcessConfiguration.put(entry, value);
			}

		}

		// Empty maps are replaced by null, matching the ILM convention used in fillConfiguration.
		if (ret.fromInputParameter.isEmpty()) {
			ret.fromInputParameter = null;
		}

		if (ret.fromProcessConfiguration.isEmpty()) {
			ret.fromProcessConfiguration = null;
		}

		return ret;

	}

	/**
	 * Transforms a client API {@link de.bellero.adept2.model.common.ActivityConfiguration} to an ILM {@link AfConfiguration} and an {@link ActivityConfExtension}.
	 * 
	 * @param conf
	 * @return
	 */
	public static Pair<AfConfiguration, ActivityConfExtension> toIlmExt(de.bellero.adept2.model.common.ActivityConfiguration conf) {

		AfConfiguration ret1 = fillConfiguration(conf, new AfConfiguration());

		ActivityConfExtension ret2 = new ActivityConfExtension();
		Collection<String> allEntries = conf.getAllEntries();

		ret2.fromInputParameter = new HashMap<>(allEntries.size());
		ret2.fromProcessConfiguration = new HashMap<>(allEntries.size());

		// Same precedence as in toIlm: an input-parameter mapping hides any process-configuration
		// mapping of the entry.
		for (String entry : allEntries) {

			String value = conf.fromInputParameter(entry);
			if (StringTools.hasValue(value)) {
				ret2.fromInputParameter.put(entry, value);
				continue;
			}

			value = conf.fromProcessConfiguration(entry);
			if (StringTools.hasValue(value)) {
				ret2.fromProcessConfiguration.put(entry, value);
			}
		}

		if (ret2.fromInputParameter.isEmpty()) {
			ret2.fromInputParameter = null;
		}

		if (ret2.fromProcessConfiguration.isEmpty()) {
			ret2.fromProcessConfiguration = null;
		}

		return new Pair<>(ret1, ret2);

	}

	/**
	 * Transforms a client API {@link Configuration} to an ILM {@link AfConfiguration}.
	 * 
	 * @param conf
	 * @return
	 */
	public static AfConfiguration toIlm(Configuration conf) {

		AfConfiguration ret = null;
		// Checked first so that activity configurations keep their extra mappings; null conf
		// yields null.
		if (conf instanceof de.bellero.adept2.model.common.ActivityConfiguration) {

			ret = toIlm((de.bellero.adept2.model.common.ActivityConfiguration) conf);

		} else if (null != conf) {

			ret = fillConfiguration(conf, new AfConfiguration());

		}

		return ret;

	}

	/**
	 * Transforms a client API {@link Configuration} to an ILM {@link AfConfiguration}. Fills the configuration fields common to all ILM configurations of {@code ret} from {@code conf}.
	 * 
	 * @param <T>
	 * @param <I>
	 * @param conf
	 * @param ret
	 * @return
	 */
	protected static <T extends Configuration, I extends AfConfiguration> I fillConfiguration(T conf, I ret) {

		Collection<String> allEntries = conf.getAllEntries();
		// With no entries, the fields of ret are left untouched rather than set to empty
		// collections.
		if (!allEntries.isEmpty()) {

			ret.values = new HashMap<>(allEntries.size());
			ret.fixed = new ArrayList<>(allEntries.size());
			ret.sourceOrigins = new HashMap<>(allEntries.size());

			for (String entry : allEntries) {

				// Every value is stored as a string, whatever its configured type.
				ret.values.put(entry, conf.getString(entry));

				if (conf.isFixed(entry)) {
					ret.fixed.add(entry);
				}

				String origin = conf.getConfigurationID(entry);
				// Only entries with a non-empty configuration ID get an origin, so sourceOrigins
				// may cover fewer keys than values.
				if (StringTools.hasValue(origin)) {
					ret.sourceOrigins.put(entry, origin);
				}

			}

			// Empty collections are turned into null so the ILM object omits the field instead of
			// sending an empty one.
			if (ret.values.isEmpty()) {
				ret.values = null;
			}

			if (ret.fixed.isEmpty()) {
				ret.fixed = null;
			}

			if (ret.sourceOrigins.isEmpty()) {
				ret.sourceOrigins = null;
			}

		}

		return ret;

	}

	/**
	 * Transforms a client API {@link ConfigurationDescription} to a map of ILM {@link ConfigurationDescEntry}.
	 * 
	 * @param confDesc
	 * @return
	 */
	public static Map<String, ConfigurationDescEntry> toIlm(ConfigurationDescription confDesc) {

		Map<String, ConfigurationDescEntry> ret = null;
		// Null or empty descriptions both yield null instead of an empty map.
		if (null != confDesc && !confDesc.getEntries().isEmpty()) {

			// A TreeMap is used so the entries come out sorted by name.
			ret = CollectionTools.transformMap(confDesc.getEntries(), i -> new TreeMap<>(), Function.identity(), Transformation::toIlm);

		}

		return ret;

	}

	/**
	 * Transforms a client API {@link ConfigurationEntry} to an ILM {@link ConfigurationDescEntry}.
	 * 
	 * @param entry
	 * @return
	 */
	protected static ConfigurationDescEntry toIlm(ConfigurationEntry entry) {

		ConfigurationDescEntry ret = new ConfigurationDescEntry();
		ret.name = entry.getName();
		ret.desc = entry.getDescription();
		// The localised descriptions are written into locDesc through the setter lambda.
		de.bellero.ilm.model.common.i18n.Transformation.toIlm(entry, "Description", t -> ret.locDesc = t);
		ret.type = entry.getDataType();
		ret.optional = entry.isOptional();
		String[] r = entry.getRestrictions();
		// Restrictions stay null when absent or empty.
		if (null != r && 0 < r.length) {
			ret.restrictions = ArrayTools.toList(r);
		}
		toIlm(entry, u -> ret.userAttributes = u);
		return ret;

	}

	/**
	 * Creates an ILM {@link ParameterValue} from an {@link AdeptDataType} and the value given in the argument matching this type.
	 * 
	 * @param name
	 * @param type
	 * @param udtName
	 * @param isNull indicates, whether the actual value is null
	 * @param intValue the value, if type is AdeptDataType.INTEGER
	 * @param floatValue the value, if type is AdeptDataType.FLOAT
	 * @param stringValue the value, if type is AdeptDataType.STRING
	 * @param booleanValue the value, if type is AdeptDataType.BOOLEAN
	 * @param dateValue the value, if type is AdeptDataType.DATE
	 * @param uriValue the value, if type is AdeptDataType.URI
	 * @param udtValue the value, if type is AdeptDataType.USERDEFINED
	 * @return
	 */
	public static ParameterValue toIlm(String name, AdeptDataType type, String udtName, boolean isNull, long intValue, double floatValue, String stringValue, boolean booleanValue,
			Date dateValue, URI uriValue, byte[] udtValue) {

		ParameterValue ret = new ParameterValue();
		ret.name = name;
		ret.type = type;
		// The UDT name is recorded only for user-defined types; it is ignored for all others.
		if (AdeptDataType.USERDEFINED == type && null != udtName) {
			ret.udtName = udtName;
		}

		// When isNull is set, value stays unset and all typed arguments are ignored.
		if (!isNull) {

			switch (type) {
			case INTEGER:
				ret.value = ConfigurationTools.toString(intValue);
				break;

			case FLOAT:
				ret.value = ConfigurationTools.toString(floatValue);
				break;

			case STRING:
				ret.value = stringValue;
				break;

			case BOOLEAN:
				ret.value = ConfigurationTools.toString(booleanValue);
				break;

			case DATE:
				ret.value = ConfigurationTools.toString(dateValue);
				break;

			case URI:
				ret.value = ConfigurationTools.toString(uriValue);
				break;

			case USERDEFINED:
				ret.value = ConfigurationTools.toString(udtValue);
				break;

			// Unlisted types leave value unset, just like a null value.
			default:

			}

		}

		return ret;

	}

	/**
	 * Fill an ILM parameter based on the client API parameter.
	 * 
	 * @param <T>
	 * @param <I>
	 * @param param
	 * @param ret
	 * @return the filled parameter
	 */
	public static <T extends Parameter, I extends SimpleParameter> I fillParameter(T param, I ret) {

		return fillParameter(param.getName(), param.getDataType(), param.getUDTName(), ret);

	}

	/**
	 * Fill an ILM parameter based on the provided parameters.
	 * 
	 * @param <I>
	 * @param name
	 * @param type
	 * @param udtName
	 * @param ret
	 * @return the filled parameter
	 */
	protected static <I extends SimpleParameter> I fillParameter(String name, AdeptDataType type, String udtName, I ret) {

		ret.name = name;
		ret.type = type;
		// As in the ParameterValue builder, a UDT name is copied only for user-defined types.
		if (AdeptDataType.USERDEFINED == type && null != udtName) {
			ret.udtName = udtName;
		}

		return ret;

	}

	/**
	 * Transforms an client API {@link de.bellero.adept2.model.common.ExecutionControlProperties} to an ILM {@link ExecutionControlProperties}.
	 * 
	 * @param ecp
	 * @return
	 */
	public static ExecutionControlProperties toIlm(de.bellero.adept2.model.common.ExecutionControlProperties ecp) {

		ExecutionControlProperties ret = new ExecutionControlProperties();
		ret.suspensible = ecp.isSuspensible();
		ret.resettable = ecp.isResettable();
		ret.closable = ecp.isClosable();
		return ret;

	}

	/**
	 * Transforms an client API {@link de.bellero.adept2.model.common.LicenceInformation} to an ILM {@link LicenceInformation}.
	 * 
	 * @param licInf
	 * @return
	 */
	public static LicenceInformation toIlm(de.bellero.adept2.model.common.LicenceInformation licInf) {

		LicenceInformation ret = new LicenceInformation();
		ret.licenceId = licInf.getLicenceID();
		ret.customerId = licInf.getCustomerID();
		ret.distributorId = licInf.getDistributorID();
		ret.licenceType = licInf.getLicenceType();
		ret.licensee = licInf.getLicensee();
		List<String> list = licInf.getMailAddresses();
		// Optional list fields are copied only when non-empty, leaving null otherwise.
		if (null != list && 0 < list.size()) {
			ret.mailAddresses = new ArrayList<>(list);
		}
		ret.releaseName = licInf.getRelaseName();
		ret.edition = licInf.getEdition();
		ret.actInterval = licInf.getActivationInterval();
		ret.timeLimit = licInf.getTimeLimit();
		ret.transactionLimit = licInf.getTransactionLimit();
		ret.knownUserLimit = licInf.getKnownUserLimit();
		ret.usingUserLimit = licInf.getUsingUserLimit();
		byte[] ipAddressLimit = licInf.getIpAddressLimit();
		// The address limit is turned into its string form together with the mask from the same
		// licence.
		if (null != ipAddressLimit) {
			ret.ipAddressLimit = NetworkTools.getIp4AddressString(ipAddressLimit, licInf.getIPAddressMask());
		}
		String[] arr = licInf.getProcessTypeLimit();
		if (null != arr && 0 < arr.length) {
			ret.processTypeLimit = ArrayTools.toList(arr);
		}
		Map<String, String> map = licInf.getAdditions();
		if (null != map && 0 < map.size()) {
			ret.additions = new HashMap<>(map);
		}
		arr = licInf.getAdditionalFeatures();
		if (null != arr && 0 < arr.length) {
			ret.addFeatures = ArrayTools.toList(arr);
		}

		return ret;

	}

}

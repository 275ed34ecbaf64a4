package de.bellero.ilm.model.common.i18n;

import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.types.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Transformation of data to and from ILM to ADEPT2 internationalised localisation data.
 */
public class Transformation {

    /**
     * Add the passed localisation data to the provided localisations.
     *
     * @param key
     *            the key of the parameter to transform
     * @param localisations
     *            the localisation data
     * @param locData
     *            the localised data to add the given data to
     * @return the localised data with added localisation data
     */
    public static Map<String, String> addLocalisationData(String key, Map<String, String> localisations,
                    Map<String, String> locData) {
        // The passed map is filled in place and returned, so callers see the new entries in their
        // own instance.
        Map<String, String> ret = locData;
        if (null != localisations && !localisations.isEmpty()) {
            // A map is only created when there is something to add; with null or empty
            // localisations the result may stay null.
            if (null == ret) {
                ret = new HashMap<>();
            }

            Locale loc;
            for (Map.Entry<String, String> entry : localisations.entrySet()) {
                // Incoming keys are BCP 47 tags and are stored as "<key>.<locale>" with the locale in
                // Locale.toString form (as toIlm reads them), e.g. "en-US" for key "Name" becomes
                // "Name.en_US". Tags that map to the same locale overwrite each other.
                loc = Locale.forLanguageTag(entry.getKey());
                ret.put(key.concat(".").concat(loc.toString()), entry.getValue());
            }
        }
        return ret;
    }

    /**
     * Creates the supported plugins and their plugin data for the process localisation plugin.
     *
     * @param cmf
     *            the common model factory of the ADEPT2 system
     * @param locData
     *            the localisation data to transform into plugin data
     * @return the supported plugins and their plugin data
     */
    public static Pair<Map<String, Set<String>>, Map<String, PluginData>> createLocPlugin(
                    CommonModelFactory cmf, Map<String, String> locData) {

        Map<String, Set<String>> suppPlugins = null;
        Map<String, PluginData> pluginData = null;

        // Both maps stay null for null or empty data, so the pair then holds two nulls rather than
        // empty maps.
        if (null != locData && !locData.isEmpty()) {
            suppPlugins = new HashMap<>(1);
            // The plugin name and its single supported entry are the same "ProcessLocalisation"
            // string that toIlm looks up.
            suppPlugins.put("ProcessLocalisation", Collections.singleton("ProcessLocalisation"));

            pluginData = new HashMap<>(1);
            pluginData.put("ProcessLocalisation", cmf.createPluginData("ProcessLocalisation", locData));
        }
        return new Pair<>(suppPlugins, pluginData);
    }

    /**
     * Creates the plugin data container for the passed localisation data.
     *
     * @param cmf
     *            the common model factory of the ADEPT2 system
     * @param locData
     *            the localisation data to transform into plugin data
     * @return the plugin data container as defined by ADEPT2 for the passed localisation data
     */
    public static PluginDataContainer createLocPdc(CommonModelFactory cmf, Map<String, String> locData) {
        PluginDataContainer ret = null;
        Pair<Map<String, Set<String>>, Map<String, PluginData>> pair
                                        = createLocPlugin(cmf, locData);
        // Null is returned instead of an empty container when there is no localisation data.
        if (null != pair.getFirst() && null != pair.getSecond()) {
            ret = cmf.createPluginDataContainer(pair.getFirst(), pair.getSecond());
        }
        return ret;
    }

    /**
     * Transforms ADEPT2 plugin data for internationalised localisation data to ILM.
     *
     * @param pdc
     *            the plugin data to convert
     * @param locKey
     *            the key of the data to convert
     * @param ilmField
     *            the ILM field to fill with this localisation data
     */
    public static void toIlm(PluginDataContainer pdc, String locKey, Consumer<Map<String, String>> ilmField) {
        // pdc must not be null; only the "ProcessLocalisation" plugin is read.
        PluginData pd = pdc.getPluginData("ProcessLocalisation");
        if (null != pd) {
            Map<String, String> pdm = pd.getPluginData();
            if (null != pdm && !pdm.isEmpty()) {
                Map<String, String> ilmLoc = new HashMap<>();
                for (Map.Entry<String, String> entry : pdm.entrySet()) {
                    String keyWithLoc = entry.getKey();
                    // Only entries named "<locKey>.<locale>" match. For locKey "name", the key
                    // "name.de_DE" gives the locale string "de_DE", which is then stored as
                    // "de-DE".
                    if (keyWithLoc.startsWith(locKey.concat("."))) {
                        String locString = keyWithLoc.substring(locKey.length() + 1);
                        Locale loc = LocaleTools.parseLocaleString(locString);
                        ilmLoc.put(loc.toLanguageTag(), entry.getValue());
                    }
                }
                // The consumer is not called when nothing matches, so the ILM field keeps its
                // previous value.
                if (!ilmLoc.isEmpty()) {
                    ilmField.accept(ilmLoc);
                }
            }
        }
    }

}

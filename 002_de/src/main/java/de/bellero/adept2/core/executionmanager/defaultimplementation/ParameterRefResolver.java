package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.LocalisationUdt;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LocaleTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides methods for resolving system data from call backs of plug-ins.
 * <p>
 * The methods of the plug-ins that should receive resolved system data values need to be annotated with the {@link SystemDataConsumer}
 * annotation. The annotation also specifies which formatter shall automatically be applied to the message string.
 */
public final class ParameterRefResolver
{
    private static final Logger                       logger = LoggerTools.getLogger(ParameterRefResolver.class);

    /**
     * Creates a dynamic proxy for the given object that transparently resolves references to system data in method invocations.
     *
     * @param object The object to wrap. All choices for the {@code iface} Class must be implemented by the object itself.
     * @param iface The interface Class that the proxy should implement. Only the results of methods annotated with
     *            {@code SystemDataConsumer} are resolved. If a method not annotated with {@code SystemDataConsumer} is called, it is
     *            simply forwarded to the wrapped object with no further processing.
     * @param data The data container that contains the system data that the method invocations should resolve.
     * @param session The session to use for retrieving system data from the container.
     * @param pluginRegistry The provider of the model viewer classes for plug-in data.
     * @param formatterFactory The factory creating the formatters requested by the {@code SystemDataConsumer} annotations.
     * @return A Proxy implementing {@code iface} and forwarding all calls to {@code object}.
     */
    public static <T> T getProxy(T object, Class<T> iface, InputDataContainer data, SessionToken session,
                    ModelViewerProvider pluginRegistry, SystemDataFormatterFactory formatterFactory)
    {
        ArgChecks.notNull(object, "object");
        ArgChecks.notNull(iface, "iface");
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(pluginRegistry, "pluginRegistry");
        ArgChecks.notNull(formatterFactory, "formatterFactory");

        // The handler holds the session and data container, so the proxy resolves against exactly
        // this data for its whole lifetime.
        InvocationHandler ih = new ResolverInvocationHandler(object, data, session, pluginRegistry, formatterFactory);

        // Create the proxy object, which will implement the defined interfaces
        return (T) Proxy.newProxyInstance(object.getClass().getClassLoader(), new Class[]
        { iface }, ih);
    }

    /**
     * InvocationHandler used for the dynamic proxy object returned by
     * {@linkplain ParameterRefResolver#getProxy(Object, Class, InputDataContainer, SessionToken, ModelViewerProvider, SystemDataFormatterFactory)}.
     */
    private static class ResolverInvocationHandler implements InvocationHandler
    {
        private final InputDataContainer          data;
        private final SessionToken                session;
        private final Object                      object;
        private final ModelViewerProvider         modelViewerProvider;
        private SystemDataFormatterFactory        formatterFactory;

        private final Map<String,LocalisationUdt> localisationCache;

        public ResolverInvocationHandler(Object object, InputDataContainer data, SessionToken session, ModelViewerProvider modelViewerProvider,
                        SystemDataFormatterFactory formatterFactory)
        {
            ArgChecks.notNull(session, "session");
            ArgChecks.notNull(object, "object");
            ArgChecks.notNull(modelViewerProvider, "modelViewerProvider");
            ArgChecks.notNull(formatterFactory, "formatterFactory");

            this.session = session;
            this.object = object;
            this.data = data;
            this.modelViewerProvider = modelViewerProvider;

            // The cache is shared by all calls through this proxy and may be filled from several
            // threads, hence the synchronized map.
            localisationCache = Collections.synchronizedMap(new HashMap<>());
            this.formatterFactory = formatterFactory;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
        {
            try
            {
                // the method needs to be annotated with SystemDataConsumer, otherwise we don't resolve anything
                SystemDataConsumer consumer = method.getAnnotation(SystemDataConsumer.class);
                // Methods without the annotation fall through to the plain forward at the end,
                // returning the result unchanged.
                if (consumer != null)
                {
                    if (method.getReturnType() == String.class)
                    {
                        String parameterisedString = (String) method.invoke(object, args);
                        SystemDataFormatter formatter;
                        try
                        {
                            // An unknown formatter does not fail the call; it degrades to the
                            // basic formatter so the string is still resolved.
                            formatter = formatterFactory.createFormatter(consumer.formatter());
                        }
                        catch (UnknownFormatterException ex)
                        {
                            String msg = "The SystemDataFormatter %s could not be instantiated! Using BasicSystemDataFormatter as fallback.";
                            msg = String.format(msg, consumer.formatter());
                            logger.log(Level.SEVERE, msg, ex);

                            formatter = new BasicSystemDataFormatter();
                        }
                        return getFormattedReplacedString(session, data, formatter, parameterisedString);
                    }

                    // Checked before Map so that a return type implementing both is treated as
                    // single plug-in data.
                    if (PluginData.class.isAssignableFrom(method.getReturnType()))
                    {
                        PluginData pluginData = (PluginData) method.invoke(object, args);
                        if (pluginData == null)
                            return null;
                        else
                            return resolvePluginData(pluginData);
                    }

                    if (Map.class.isAssignableFrom(method.getReturnType()))
                    {
                        @SuppressWarnings("unchecked")
                        Map<String,PluginData> pluginDatas = (Map<String,PluginData>) method.invoke(object, args);
                        if (pluginDatas == null)
                            return null;

                        // A new map is returned so the wrapped object's map is never modified;
                        // null values are handed to resolvePluginData as they are.
                        Map<String,PluginData> newPluginDatas = new HashMap<>(pluginDatas.size());

                        for (Map.Entry<String,PluginData> entry : pluginDatas.entrySet())
                        {
                            newPluginDatas.put(entry.getKey(), resolvePluginData(entry.getValue()));
                        }

                        return newPluginDatas;
                    }

                    // Other return types of annotated methods are only logged and then forwarded
                    // unresolved.
                    String msg = "The return type of the system data consumer '%s' is not"
                                    + "a String / plug-in data map, as it must be! Ignoring consumer.";
                    msg = String.format(msg, method);
                    logger.info(msg);
                }

                return method.invoke(object, args);
            }
            catch (IllegalAccessException ex)
            {
                String msg = "The system data consuming method '%s' of the wrapped object could not be accessed!";
                msg = String.format(msg, method);

                throw new IllegalStateException(msg, ex);
            }
            catch (InvocationTargetException ex)
            {
                String msg = "The system data consuming method '%s' of the wrapped object raised an exception!";
                msg = String.format(msg, method);

                throw new IllegalStateException(msg, ex);
            }
        }

        private PluginData resolvePluginData(PluginData pluginData)
        {
            Map<String,String> attributes = pluginData.getPluginData();
            Class<?> viewerClass = modelViewerProvider.getModelViewerClass(pluginData.getPluginID());
            if (viewerClass != null)
            {
                // With a viewer class the attributes are resolved by ParameterResolvingMap and
                // copied into a plain map.
                attributes = new HashMap<>(new ParameterResolvingMap(session, data, viewerClass, attributes, formatterFactory));
            }
            else
            {
                // The attributes are copied first, so setValue below changes only the copy, never
                // the original plug-in data.
                attributes = new HashMap<>(attributes);

                for (Map.Entry<String,String> entry : attributes.entrySet())
                {
                    String value = entry.getValue();

                    if ("ProcessLocalisation".equals(pluginData.getPluginID()))
                    {
                        String key = entry.getKey();
                        // The locale is the part after the last dot: for "title.de_DE" it is
                        // "de_DE". A key without a dot gives 0 here, so loc stays null and the
                        // root locale is used.
                        int locBegin = key.lastIndexOf('.') + 1;
                        Locale loc = null;
                        if (locBegin > 0)
                        {
                            String locString = key.substring(locBegin);
                            loc = LocaleTools.parseLocaleString(locString);
                        }
                        value = ParameterRefResolver.getFormattedReplacedString(session, data, new BasicSystemDataFormatter(), value, loc,
                                        localisationCache);
                    }
                    else
                    {
                        value = ParameterRefResolver.getFormattedReplacedString(session, data, new BasicSystemDataFormatter(), value);
                    }

                    entry.setValue(value);
                }
            }
            return new DefaultPluginData(pluginData.getPluginID(), attributes);
        }
    }

    private ParameterRefResolver()
    {
        // empty constructor because all methods are static
    }

    /**
     * Searches {@code parameterisedString} for parameter{@link ParameterRef references}, retrieves the values of those parameters via
     * {@code data}, and inserts them into the string via {@link SystemDataFormatter#format(String, Map, Locale)}.
     *
     * @param session A session token used for retrieving parameter values from {@code data}.
     * @param data The data container from which parameter values are to be taken. Needs to support {@link InputDataContainer#isNull(SessionToken, String)}.
     * @param formatter The formatter to format the string with, cannot be {@code null}.
     * @param parameterisedString The string containing the parameter mark up.
     * @return A formatted String containing the replaced values.
     */
    public static String getFormattedReplacedString(SessionToken session, InputDataContainer data, SystemDataFormatter formatter,
                    String parameterisedString)
    {
        // Without a locale or cache, the root locale is used and localisations are read fresh each
        // time.
        return getFormattedReplacedString(session, data, formatter, parameterisedString, null, null);
    }

    /**
     * Searches {@code parameterisedString} for parameter{@link ParameterRef references}, retrieves the values of those parameters via
     * {@code data}, and inserts them into the string via {@link SystemDataFormatter#format(String, Map, Locale)}.
     *
     * @param session A session token used for retrieving parameter values from {@code data}.
     * @param data The data container from which parameter values are to be taken. Needs to support {@link InputDataContainer#isNull(SessionToken, String)}.
     * @param formatter The formatter to format the string with, cannot be {@code null}.
     * @param parameterisedString The string containing the parameter mark up.
     * @param locale The Locale of the result.
     * @param localisationCache The cache for localisations from {@code data}, to speed up the resolving of localisation data; {@code null} means do not use a
     *            cache.
     * @return A formatted String containing the replaced values.
     */
    public static String getFormattedReplacedString(SessionToken session, InputDataContainer data, SystemDataFormatter formatter,
                    String parameterisedString, Locale locale, Map<String,LocalisationUdt> localisationCache)
    {
        ArgChecks.notNull(formatter, "formatter");

        // A null string yields null instead of an error; the formatter is still required.
        if (parameterisedString == null)
            return null;

        if (locale == null)
            locale = Locale.ROOT;

        Map<String,Serializable> values = new HashMap<>();

        for (ParameterRef ref : SystemDataTools.findParameterReferences(parameterisedString))
        {
            String parameterName = ref.getName();
            try
            {
                // A null container or a null parameter maps the name to null, so the formatter
                // always sees every referenced name.
                if ((data == null) || data.isNull(session, parameterName))
                {
                    values.put(parameterName, null);
                }
                else
                {
                    switch (ref.getDataType())
                    {
                        case INTEGER:
                            values.put(parameterName, data.retrieveInteger(session, parameterName));
                            break;

                        case FLOAT:
                            values.put(parameterName, data.retrieveFloat(session, parameterName));
                            break;

                        case STRING:
                            values.put(parameterName, data.retrieveString(session, parameterName));
                            break;

                        case DATE:
                            values.put(parameterName, data.retrieveDate(session, parameterName));
                            break;

                        case BOOLEAN:
                            values.put(parameterName, data.retrieveBoolean(session, parameterName));
                            break;

                        case URI:
                            values.put(parameterName, data.retrieveURI(session, parameterName));
                            break;

                        case USERDEFINED:
                            // User-defined types other than localisation data are not added to the
                            // values at all.
                            if ("LocalisationData".equals(ref.getUdtName()))
                            {
                                try
                                {
                                    LocalisationUdt locData;
                                    if (localisationCache != null)
                                    {
                                        // The explicit lock keeps the check, retrieval and put
                                        // atomic, so one parameter is read and parsed at most once
                                        // per cache.
                                        synchronized (localisationCache)
                                        {
                                            if (localisationCache.containsKey(parameterName))
                                            {
                                                locData = localisationCache.get(parameterName);
                                            }
                                            else
                                            {
                                                UDTValue locDataUdt = data.retrieveUDT(session, parameterName);
                                                locData = new LocalisationUdt(locDataUdt);
                                                localisationCache.put(parameterName, locData);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        UDTValue locDataUdt = data.retrieveUDT(session, parameterName);
                                        locData = new LocalisationUdt(locDataUdt);
                                    }
                                    // Only the localisation for the requested locale is inserted,
                                    // not the whole localisation object.
                                    values.put(parameterName, locData.getLocalisationDirect(locale));
                                }
                                catch (IOException ioe)
                                {
                                    String msg = "The referenced parameter '%s' needs localisation but the localisation cannot be retrieved.";
                                    msg = String.format(msg, parameterName);

                                    logger.log(Level.INFO, msg, ioe);
                                    values.put(parameterName, null);
                                }
                                catch (XMLFormatException xmlfe)
                                {
                                    String msg = "The referenced parameter '%s' needs localisation but the localisation cannot be retrieved.";
                                    msg = String.format(msg, parameterName);

                                    logger.log(Level.INFO, msg, xmlfe);
                                    values.put(parameterName, null);
                                }
                            }
                            break;

                        default:
                            throw new AssertionError("unhandled data type: " + ref.getDataType());
                    }
                }
            }
            catch (NoSuchParameterException ex)
            {
                // A missing parameter is tolerated and resolves to null; a type mismatch below is
                // treated as an error instead.
                String msg = "The referenced parameter '%s' is missing from the provided data container!";
                msg = String.format(msg, parameterName);
                logger.info(msg);

                values.put(parameterName, null);
            }
            catch (InvalidDataTypeException ex)
            {
                String msg = "The referenced parameter '%s' has a different data type (%s) than the value in the provided data container!";
                msg = String.format(msg, parameterName, ref.getDataType());

                throw new IllegalStateException(msg, ex);
            }
        }
        return formatter.format(parameterisedString, values, locale);
    }
}

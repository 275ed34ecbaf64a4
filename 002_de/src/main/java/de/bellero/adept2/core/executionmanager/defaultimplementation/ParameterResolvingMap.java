/*
 * Wraps a string attribute map so that reads return values with their parameter references
 * replaced, while writes, removals and size queries go straight to the wrapped map. get looks up
 * the raw value and follows the dotted key through the viewer class's complex methods to the class
 * that describes the attribute. It then takes the formatter named by that class's system data
 * consumer for the last key segment and hands the value to ParameterRefResolver. values and the
 * entries from entrySet resolve through get, whereas keySet, containsValue and remove see the raw,
 * unresolved strings.
 */
package de.bellero.adept2.core.executionmanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.systemdata.BasicSystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatter;
import de.bellero.adept2.model.common.systemdata.SystemDataFormatterFactory;
import de.bellero.adept2.model.common.systemdata.UnknownFormatterException;
import de.bellero.adept2.model.common.viewer.ModelViewerTools;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.util.LoggerTools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * A map for name-value pairs which resolves Parameters itself.
 * <p>
 * This class has a string formatted data packet in it's Map, which can use
 * ParameterRefs in it's string values. It is then ensured, that the returned
 * values were resolved.
 * </p>
 * <p>
 * This class is not synchronized!
 * </p>
 */
public class ParameterResolvingMap implements Map<String, String> {
    /**
     * Stored as passed, so writes through this wrapper reach the caller's map, and the caller's
     * later changes show up here.
     */
    private final Map<String, String> attributes;
    private final InputDataContainer data;
    private final SessionToken session;
    private final SystemDataFormatterFactory factory;
    private final Class<?> viewerClass;

    public ParameterResolvingMap(SessionToken session, InputDataContainer data, Class<?> viewerClass,
            Map<String, String> attributes, SystemDataFormatterFactory factory) {
        super();
        this.session = session;
        this.data = data;
        this.viewerClass = viewerClass;
        this.attributes = attributes;
        this.factory = factory;
    }

    @Override
    public String get(Object key) {
        // A null from the backing map, for an absent key or a null value, is returned unchanged
        // without any resolution.
        String result = this.attributes.get(key);
        if (result != null) {
            // The viewer class used to look up consumers is the one reached by following the key's
            // dotted path, not necessarily the top-level viewer class.
            Class<?> attributeViewerClass = getModelViewerForAttribute(this.viewerClass, this, (String) key);
            ModelViewerTools<?> mvt = new ModelViewerTools<>(attributeViewerClass, this.attributes);
            String keyString = (String) key;
            int dotIndex = keyString.lastIndexOf('.');
            // Only the part after the last dot is used as the consumer key; for "a.b.c" this
            // gives "c", and a key without a dot is used whole.
            String attributeKey = dotIndex != -1 ? keyString.substring(dotIndex + 1) : keyString;
            SystemDataFormatter formatter = null;
            SystemDataConsumer consumer = mvt.getSystemDataConsumerAttributes().get(attributeKey);
            if (consumer != null) {
                try {
                    formatter = this.factory.createFormatter(consumer.formatter());
                }
                catch (UnknownFormatterException ex) {
                    String msg =
                            "The SystemDataFormatter %s could not be instantiated! Using BasicSystemDataFormatter as fallback.";
                    msg = String.format(msg, consumer.formatter());
                    LoggerTools.getLogger(ParameterResolvingMap.class).log(Level.SEVERE, msg, ex);
                }
            }
            // Falls back to the basic formatter both when no consumer is declared for the key and
            // when the factory could not create the named formatter.
            if (formatter == null) {
                formatter = new BasicSystemDataFormatter();
            }

            result = ParameterRefResolver.getFormattedReplacedString(this.session, this.data, formatter, result);
        }

        return result;
    }

    /**
     * Walks the path one segment at a time: a segment naming a complex method of the current
     * viewer class moves on to that method's return type, and the first segment that is not
     * complex ends the walk with the class reached so far. For "order.items[2].price", if "order"
     * and "items" are complex, the walk returns the element class of items, and "price" stays on
     * it.
     */
    private static Class<?> getModelViewerForAttribute(Class<?> viewerClass, Map<String, String> attributes,
            String attribute) {
        if (attribute.indexOf('.') == -1) {
            // non-complex parameter, data element is directly retrieved
            return viewerClass;
        }
        else {
            String[] attributePath = attribute.split("\\.");
            Class<?> lastComplexViewer = viewerClass;
            Class<?> returnType;
            for (int i = 0; i < attributePath.length; i++) {
                ModelViewerTools<?> mvt = new ModelViewerTools<>(lastComplexViewer, attributes);
                String currentAttribute = attributePath[i];
                // An indexed segment such as "items[2]" is cut to "items" before looking up the
                // complex method.
                if (currentAttribute.endsWith("]")) {
                    currentAttribute = currentAttribute.substring(0, currentAttribute.indexOf('['));
                }
                if (mvt.getComplexMethods().containsKey(currentAttribute)) {
                    Method method = mvt.getComplexMethods().get(currentAttribute);
                    returnType = method.getReturnType();
                    // For array-valued complex attributes the element type becomes the next
                    // viewer, so indexed paths continue into the element's attributes.
                    if (returnType.isArray()) {
                        returnType = returnType.getComponentType();
                    }
                    lastComplexViewer = returnType;
                }
                else {
                    return lastComplexViewer;
                }

            }

            return lastComplexViewer;
        }
    }

    public void clear() {
        this.attributes.clear();
    }

    public boolean containsKey(Object key) {
        return this.attributes.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return this.attributes.containsValue(value);
    }

    /**
     * Builds a new snapshot on each call; the entries hold only keys and resolve values when read,
     * and the set is unmodifiable.
     */
    public Set<Entry<String, String>> entrySet() {
        Set<Entry<String, String>> entrySet = new HashSet<Entry<String, String>>();
        for (Entry<String, String> entry : this.attributes.entrySet()) {
            entrySet.add(new ResolvingEntry(entry.getKey()));
        }

        return Collections.unmodifiableSet(entrySet);
    }

    public boolean isEmpty() {
        return this.attributes.isEmpty();
    }

    public Set<String> keySet() {
        return this.attributes.keySet();
    }

    /**
     * Returns the previous value resolved through get, not the raw string that was stored.
     */
    public String put(String key, String value) {
        String oldValue = this.get(key);

        this.attributes.put(key, value);

        return oldValue;
    }

    public void putAll(Map<? extends String, ? extends String> t) {
        this.attributes.putAll(t);
    }

    /**
     * Unlike put, returns the raw unresolved value.
     */
    public String remove(Object key) {
        return this.attributes.remove(key);
    }

    public int size() {
        return this.attributes.size();
    }

    /**
     * Resolves every value eagerly into a new list, so later map changes are not reflected in it.
     */
    public Collection<String> values() {
        Collection<String> result = new ArrayList<String>(this.attributes.size());
        for (String key : this.attributes.keySet()) {
            result.add(this.get(key));
        }

        return result;
    }

    /**
     * Keeps only the key, so getValue reflects the map's value at the time of the call, or null if
     * the key was removed.
     */
    private final class ResolvingEntry implements Entry<String, String> {
        private final String key;

        ResolvingEntry(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return ParameterResolvingMap.this.get(this.key);
        }

        public String setValue(String value) {
            // Entries are read-only; any attempt to set a value throws.
            throw new AssertionError("setValue called");
        }

    }
}

/*
 * Turns caption and screen-info requests given as language-tag strings into Locale arrays and
 * hands them to the Locale-based overloads, which subclasses provide. Lookups by schema attribute
 * first check that the attribute belongs to this class by comparing class names, then look it up
 * by name. The typed single- and multi-valued variants reuse that check and only cast the result.
 * The nested attribute base class converts language tags the same way.
 */
package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.FileroSchema;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Abstract base class for {@link FileroClass} implementations.
 */
public abstract class AbstractFileroClass implements FileroClass {

    @Override
    public String getCaption(String... preferredLocales) {
        ArgChecks.noNulls(preferredLocales, "preferredLocales");
        ArgChecks.notEmpty(preferredLocales, "preferredLocales");
        // Each tag is parsed with Locale.forLanguageTag and the array keeps the caller's order of
        // preference, e.g. {"de-DE", "en"} becomes [de_DE, en].
        Locale[] locales = Stream.of(preferredLocales).map(Locale::forLanguageTag).toArray(Locale[]::new);
        return getCaption(locales);
    }

    @Override
    public FileroClass.Attribute<?> getAttribute(FileroSchema.Attribute<?> attribute) {
        // Classes are matched by name only; on a mismatch the IllegalArgumentException names both
        // classes, and no lookup is made.
        if (!getName().equals(attribute.fileroClass().name())) {
            String msg = "The FILERO class '%s' of the given attribute '%s' does not match this class '%s'.";
            msg = String.format(msg, attribute.fileroClass().name(), attribute.name(), getName());
            throw new IllegalArgumentException(msg);
        }
        return getAttribute(attribute.name());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> FileroClass.Attribute<T> getAttribute(FileroSchema.SinglevaluedAttribute<T> attribute) {
        // Widening to the wildcard type makes the next call resolve to the checked Attribute<?>
        // overload; without it the call would pick this method again and recurse.
        FileroSchema.Attribute<?> attr = attribute;
        // The cast is unchecked, so nothing verifies at runtime that the attribute's values are of
        // type T.
        return (FileroClass.Attribute<T>) getAttribute(attr);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> FileroClass.Attribute<List<T>> getAttribute(FileroSchema.MultivaluedAttribute<T> attribute) {
        FileroSchema.Attribute<?> attr = attribute;
        // Multivalued attributes are exposed with List<T> values, so the same checked lookup is
        // cast to that type.
        return (FileroClass.Attribute<List<T>>) getAttribute(attr);
    }

    /**
     * Abstract base class for {@link FileroClass.Attribute} implementations.
     * 
     * @param <T>
     *            the type of values of this attribute
     */
    public static abstract class AbstractAttribute<T> implements FileroClass.Attribute<T> {

        @Override
        public String getCaption(String... preferredLocales) {
            ArgChecks.noNulls(preferredLocales, "preferredLocales");
            ArgChecks.notEmpty(preferredLocales, "preferredLocales");
            Locale[] locales = Stream.of(preferredLocales).map(Locale::forLanguageTag).toArray(Locale[]::new);
            return getCaption(locales);
        }

        @Override
        public String getScreenInfo(String... preferredLocales) {
            ArgChecks.noNulls(preferredLocales, "preferredLocales");
            ArgChecks.notEmpty(preferredLocales, "preferredLocales");
            Locale[] locales = Stream.of(preferredLocales).map(Locale::forLanguageTag).toArray(Locale[]::new);
            return getScreenInfo(locales);
        }

    }

}

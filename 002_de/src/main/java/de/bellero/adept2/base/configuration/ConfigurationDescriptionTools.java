/*
 * Checks a class's ConfigurationDescription annotations in two ways: the annotations themselves,
 * and a component's runtime configuration against them. validateConfigurationDescription walks the
 * superclass chain and rejects empty, duplicate or redefined property names. It checks each
 * restriction string's syntax with validateRestrictions and tests parseable defaults with
 * validatePropertyValue. validateConfiguration visits the hierarchy from getParentClasses and
 * checks or defaults every non-documentation property, then runs each described class's
 * ConfigurationValidator. validatePropertyValue returns a shared result code that both callers
 * turn into exceptions: -1 for an unparseable value, a restriction index for a failed restriction,
 * and -2 for success.
 */
package de.bellero.adept2.base.configuration;

import de.bellero.adept2.model.common.RestrictionType;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.configuration.PropertiesFileConfiguration;
import de.bellero.adept2.util.reflection.ReflectionTools;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.SubsetConfiguration;

/**
 * <p>
 * This class provides several functions to work with {@link ConfigurationDescription}s.
 * </p>
 *
 */
public final class ConfigurationDescriptionTools {

   private static final Logger logger = LoggerTools.getLogger(ConfigurationDescriptionTools.class);

   /**
    * Parses range restriction data: an optional opening bracket, a lower bound, the
    * case-insensitive word "to", an upper bound and an optional closing bracket. For example "[0
    * to 10)" gives group 1 "[", group 2 "0", group 3 "10" and group 4 ")". The reluctant bound
    * groups keep the surrounding whitespace out of the tokens.
    */
   private static final Pattern RANGE_PATTERN = Pattern.compile("^(\\(|\\[)?\\s*(.+?)\\s*to\\s*(.+?)\\s*(\\)|\\])?\\s*$",
         Pattern.CASE_INSENSITIVE);
   /**
    * Parses length restriction data as either one number or "x", or two such tokens joined by
    * "to". For example "5" yields group 1 "5" and a null group 2, while "x to 10" yields "x" and
    * "10".
    */
   private static final Pattern LENGTH_PATTERN =
         Pattern.compile("^(\\d+|x)\\s*(?:to\\s*(\\d+|x))?$", Pattern.CASE_INSENSITIVE);

   /**
    * Matches a whole default value of the form "${arflow:confVar...}" with at least one character
    * before the closing brace and no brace inside.
    */
   private static final Pattern CONFVAR_PATTERN = Pattern.compile("^\\$\\{arflow:confVar[^\\}]+\\}$");

   /**
    * Validates the configuration description of the given class and its ancestor classes. For further informations
    * see the exceptions.
    *
    * @param implementingClass
    *           The class to validate.
    * @throws IllegalConfigurationDescriptionException
    *            If the given configuration description or its default values are invalid.
    */
   public static void validateConfigurationDescription(Class<?> implementingClass)
         throws IllegalConfigurationDescriptionException {
      if (implementingClass == null) {
         String msg = "The parameter 'implementingClass' must not be null!";
         throw new NullArgumentException(msg);
      }

      // Classes are pushed while walking from the implementing class upward, so popping yields the
      // top-most described ancestor first. Ancestors therefore register their property names
      // before subclasses, and a clash is reported against the ancestor.
      Stack<Class<?>> describedClasses = new Stack<>();

      Class<?> cls = implementingClass;
      // Follows getSuperclass until null, so interfaces are never visited here, and classes
      // without the annotation are skipped.
      do {
         ConfigurationDescription desc = cls.getAnnotation(ConfigurationDescription.class);
         if (null != desc) {
            describedClasses.push(cls);
         }
         cls = cls.getSuperclass();
      } while (null != cls);

      // A hierarchy with no description at all is not an error; it is only logged and the method
      // returns without checks.
      if (describedClasses.isEmpty()) {
         String msg =
               "The component implementation '%s' and its ancestor classes do not have any ConfigurationDescriptions. Skipping configuration validation.";
         msg = String.format(msg, implementingClass.getName());
         logger.log(Level.INFO, msg);
         return;
      }

      // Store all name / class combinations for retrieving the class in case of
      // redefinition.
      Map<String, Class<?>> propertyNames = new HashMap<>();

      // Pops until the stack is empty, handling one described class per pass, from ancestor down
      // to the implementing class.
      for (; !describedClasses.isEmpty(); ) {
         Class<?> describedClass = describedClasses.pop();

         ConfigurationDescription desc = describedClass.getAnnotation(ConfigurationDescription.class);

         for (Property property : desc.properties()) {
            // Documentation-only properties take no part in any of the checks below, including the
            // name checks.
            if (!property.documentationOnly()) {
               if (property.name().length() <= 0) {
                  String msg =
                        "The configuration description of '%s' contains a property with an empty string as name!";
                  msg = String.format(msg, describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               // A name already in the map means either a duplicate inside the same class, when
               // the stored class equals the current one, or a redefinition of an ancestor's
               // property.
               if (propertyNames.containsKey(property.name())) {
                  if (propertyNames.get(property.name()) == describedClass) {
                     String msg =
                           "The configuration description of '%s' contains at least two properties with the same name: '%s'!";
                     msg = String.format(msg, describedClass.getName(), property.name());
                     throw new IllegalConfigurationDescriptionException(msg);
                  }

                  String msg =
                        "The configuration description of '%s' contains the property name '%s' that was already defined in its ancestor class '%s'! Properties cannot be redefined!";
                  msg = String.format(msg, describedClass.getName(), property.name(),
                        propertyNames.get(property.name()).getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               } else {
                  propertyNames.put(property.name(), describedClass);
               }

               // Restriction syntax is checked before the default value is tested, because
               // validatePropertyValue parses restrictions without checking their form.
               validateRestrictions(property, describedClass);

               // Only optional properties have their default checked; a required property's
               // default is not used by validateConfiguration, which throws when the value is
               // missing.
               if (!property.isRequired()) {
                  String defaultValue = property.defaultValue();

                  if (CONFVAR_PATTERN.matcher(defaultValue).matches()) {
                     // Default values referring to configuration variables are not validated.
                     continue;
                  }

                  if (defaultValue.length() == 0 && property.defaultNull()) {
                     // An empty default with defaultNull stands for null and is not validated.
                     continue;
                  }

                  // The result code is -1 if the default cannot be parsed as the property type, a
                  // restriction index if a restriction fails, and -2 if the default is valid.
                  int result = validatePropertyValue(property, defaultValue);

                  if (result == -1) {
                     String msg =
                           "The configuration description of '%s' has an illegal default value for its property '%s': '%s' (value of type %s expected)!";
                     msg = String.format(msg, describedClass.getName(), property.name(), defaultValue, property.type());
                     throw new IllegalConfigurationDescriptionException(msg);
                  }

                  // A non-negative result is an index into property.restrictions(), used to quote
                  // the restriction the default failed.
                  if (result >= 0) {
                     String msg =
                           "The configuration description of '%s' has an illegal " + " default value for its property '%s': '%s' (didn't match the restriction '%s')!";
                     msg = String.format(msg, describedClass.getName(), property.name(), defaultValue,
                           property.restrictions()[result]);
                     throw new IllegalConfigurationDescriptionException(msg);
                  }
               }
            }
         }

         // The returned validator is discarded; the call only proves that the declared validator
         // class can be created and initialised, and otherwise throws
         // IllegalConfigurationDescriptionException.
         getValidatorInstance(describedClass, null);
      }
   }

   /**
    * Checks the syntax of each restriction string of one property, of the form "type: data" or
    * "type/options: data". It throws IllegalConfigurationDescriptionException on the first bad
    * restriction and returns normally when all are well-formed or the array is empty.
    */
   private static void validateRestrictions(Property property, Class<?> describedClass) {
      for (String restriction : property.restrictions()) {
         // Only the first colon splits type from data, so the data part may itself contain colons,
         // as a regex often does.
         int index = restriction.indexOf(':');

         if (index == -1) {
            String msg =
                  "The restriction '%s' of the property '%s' in the configuration description of '%s' must be of the"
                        + " form: '<restrictionType>: <restrictionData>' "
                        + "or '<restrictionType>/<restrictionOptions>: <restrictionData>'!";
            msg = String.format(msg, restriction, property.name(), describedClass.getName());
            throw new IllegalConfigurationDescriptionException(msg);
         }

         // For "oneOf/i: a, b" this gives the type token "oneOf/i" and the data "a, b"; the
         // options are split off below.
         String resTypeToken = restriction.substring(0, index).trim();
         String resOptions = null;
         String resData = restriction.substring(index + 1).trim();

         index = resTypeToken.indexOf('/');

         if (index > -1) {
            resOptions = resTypeToken.substring(index + 1).trim();
            resTypeToken = resTypeToken.substring(0, index).trim();

            // A slash with nothing after it, as in "pattern/: ...", counts the same as no options
            // at all.
            if (resOptions.length() <= 0) {
               resOptions = null;
            }
         }

         // A null from getTypeFor is treated as an unsupported type name and reported below.
         RestrictionType resType = RestrictionType.getTypeFor(resTypeToken);

         if (resType == null) {
            String msg =
                  "The restriction type '%s' in the restriction '%s' of the property '%s' in the configuration "
                        + "description of '%s' is not supported!";
            msg = String.format(msg, resTypeToken, restriction, property.name(), describedClass.getName());
            throw new IllegalConfigurationDescriptionException(msg);
         }

         // Each case accepts only its own options and checks its data; the default branch is
         // reached only for a RestrictionType constant that has no case here.
         switch (resType) {
            case ONEOF:
               // For oneOf the only accepted option is "i", in either case, which
               // validatePropertyValue reads as a case-insensitive comparison.
               if (resOptions != null && !resOptions.equalsIgnoreCase("i")) {
                  String msg =
                        "The options of the restriction '%s' of the property '%s' in the configuration description "
                              + "of '%s' must either be 'i' or empty / omitted!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               break;

            case PATTERN:
               if (resOptions != null && !resOptions.equalsIgnoreCase("i")) {
                  String msg =
                        "The options of the restriction '%s' of the property '%s' in the configuration description "
                              + "of '%s' must either be 'i' or empty / omitted!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               // Compiling the pattern here surfaces a malformed regex at description time, so
               // validatePropertyValue can compile it later without a syntax check.
               try {
                  Pattern.compile(resData);
               } catch (PatternSyntaxException ex) {
                  String msg =
                        "'%s' in the restriction '%s' of the property '%s' in the configuration description of '%s' is"
                              + " no valid pattern!";
                  msg = String.format(msg, resData, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               break;

            case RANGE:
               if (resOptions != null) {
                  String msg =
                        "The restriction '%s' of the property '%s' in the configuration description of '%s' does "
                              + "not support any options!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               // Range restrictions require a number type because their bounds are compared
               // numerically against the parsed value.
               if (!property.type().isNumberType()) {
                  String msg =
                        "The range restriction '%s' of the property '%s' in the configuration description of '%s' can "
                              + "only be used on number types!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               Matcher matcher = RANGE_PATTERN.matcher(resData);
               if (!matcher.matches()) {
                  String msg =
                        "The range restriction '%s' of the property '%s' in the configuration description of '%s' must "
                              + "be of the form: 'range: <( or [><number or x>, <number or x><) or ]>'!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }
               // Group 2 is the lower bound and group 3 the upper bound; either may be "x",
               // meaning unbounded on that side.
               String minValueToken = matcher.group(2);
               String maxValueToken = matcher.group(3);

               // INT and LONG bounds must be whole numbers that fit in a long, and every other
               // number type uses doubles.
               if (property.type() == Property.Type.INT || property.type() == Property.Type.LONG) {
                  try {
                     // With "x" the bound becomes the extreme long, so "x to 5" checks as
                     // Long.MIN_VALUE to 5. "10 to 5" fails the ordering check below, while "5 to
                     // 5" passes.
                     long minValue = minValueToken.equalsIgnoreCase("x") ? Long.MIN_VALUE
                           : Long.parseLong(minValueToken);
                     long maxValue = maxValueToken.equalsIgnoreCase("x") ? Long.MAX_VALUE
                           : Long.parseLong(maxValueToken);

                     if (maxValue < minValue) {
                        String msg =
                              "The maximum value %d in the range restriction '%s' of the property '%s' in the "
                                    + "configuration description of '%s' must be greater than or equal to the minimum "
                                    + "value %d!";
                        msg = String.format(msg, maxValue, restriction, property.name(), describedClass.getName(),
                              minValue);
                        throw new IllegalConfigurationDescriptionException(msg);
                     }
                  } catch (NumberFormatException ex) {
                     String msg =
                           "For the property type %s the boundaries in the range restriction '%s' of the property "
                                 + "'%s' in the configuration description of '%s' must either be x or a whole number "
                                 + "between %s and %s!";
                     msg = String.format(msg, property.type(), restriction, property.name(), describedClass.getName(),
                           Long.MIN_VALUE, Long.MAX_VALUE);
                     throw new IllegalConfigurationDescriptionException(msg);
                  }
               } else {
                  try {
                     // -Double.MAX_VALUE, not Double.MIN_VALUE, is the lowest finite double, so
                     // "x" as a lower bound admits every negative value.
                     double minValue = minValueToken.equalsIgnoreCase("x") ? -Double.MAX_VALUE
                           : Double.parseDouble(minValueToken);
                     double maxValue = maxValueToken.equalsIgnoreCase("x") ? Double.MAX_VALUE
                           : Double.parseDouble(maxValueToken);

                     if (maxValue < minValue) {
                        String msg =
                              "The maximum value %s in the range restriction '%s' of the property '%s' in the "
                                    + "configuration description of '%s' must be greater than or equal to the minimum "
                                    + "value %s!";
                        msg = String.format(msg, maxValue, restriction, property.name(), describedClass.getName(),
                              minValue);
                        throw new IllegalConfigurationDescriptionException(msg);
                     }
                  } catch (NumberFormatException ex) {
                     String msg =
                           "For the property type %s the boundaries in the range restriction '%s' of the property '%s"
                                 + "' in the configuration description of '%s' must either be x or a floating point "
                                 + "number between %s and %s!";
                     msg = String.format(msg, property.type(), restriction, property.name(), describedClass.getName(),
                           Double.MIN_VALUE, Double.MAX_VALUE);
                     throw new IllegalConfigurationDescriptionException(msg);
                  }
               }

               break;

            case LENGTH:
               if (resOptions != null) {
                  String msg =
                        "The restriction '%s' of the property '%s' in the configuration description "
                              + "of '%s' does not support any options!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               // The matcher variable from the range case is reused here, because both cases share
               // the switch scope.
               matcher = LENGTH_PATTERN.matcher(resData);

               if (!matcher.matches()) {
                  String msg =
                        "The length restriction '%s' of the property '%s' in the configuration description of '%s' must"
                              + " be of the form: 'length: <fixedLength>' or 'length: <minLength or x> to <maxLength or"
                              + " x>'!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName());
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               minValueToken = matcher.group(1);
               // Without a "to" part the single token is both limits, so "length: 5" means exactly
               // 5 characters.
               maxValueToken = matcher.group(2) != null ? matcher.group(2) : minValueToken;

               try {
                  // An "x" minimum means length 0 and an "x" maximum means Integer.MAX_VALUE. "x
                  // to 3" therefore allows 0 to 3 characters, and "7 to 3" is rejected as max
                  // below min.
                  int minL = minValueToken.equalsIgnoreCase("x") ? 0 : Integer.parseInt(minValueToken);
                  int maxL = maxValueToken.equalsIgnoreCase("x") ? Integer.MAX_VALUE : Integer.parseInt(maxValueToken);

                  if (maxL < minL) {
                     String msg =
                           "The maximum length %d in the length restriction '%s' of the property '%s' in the "
                                 + "configuration description of '%s' must be greater than or equal to the minimum "
                                 + "length %d!";
                     msg = String.format(msg, maxL, restriction, property.name(), describedClass.getName(), minL);
                     throw new IllegalConfigurationDescriptionException(msg);
                  }
               } catch (NumberFormatException ex) {
                  String msg =
                        "The limits in the length restriction '%s' of the property '%s' in the configuration "
                              + "description of '%s' must either be x or a whole number between %s and %s!";
                  msg = String.format(msg, restriction, property.name(), describedClass.getName(), Integer.MIN_VALUE,
                        Integer.MAX_VALUE);
                  throw new IllegalConfigurationDescriptionException(msg);
               }

               break;

            // Reaching this branch means the switch and RestrictionType have different constant
            // sets.
            default:
               throw new IllegalStateException("Support for " + resTypeToken + " not yet implemented.");
         }
      }
   }

   /**
    * Parses the value as the property's type, then tests the restrictions in array order and stops
    * at the first failure. It returns -1 if parsing yields null, the index of the first failing
    * restriction, or -2 if every restriction holds. It expects restrictions already accepted by
    * validateRestrictions, since it does not check for a missing colon, an unknown type or a
    * malformed range.
    */
   private static int validatePropertyValue(Property property, String propertyValue) {
      Object parsedValue = null;

      switch (property.type()) {
         case BOOLEAN:
            parsedValue = parseBooleanPropertyValue(propertyValue);
            break;

         case INT:
            parsedValue = parseIntPropertyValue(propertyValue);
            break;

         case LONG:
            parsedValue = parseLongPropertyValue(propertyValue);
            break;

         case FLOAT:
            parsedValue = parseFloatPropertyValue(propertyValue);
            break;

         case DOUBLE:
            parsedValue = parseDoublePropertyValue(propertyValue);
            break;

         case STRING:
            parsedValue = propertyValue;
            break;

         case URI:
            parsedValue = parseURIPropertyValue(propertyValue);
            break;

         default:
            // Property type not handled above
            throw new IllegalStateException("Unsupported property type encountered: " + property.type());
      }

      // Each parse helper signals a value it cannot use with null, which becomes the "wrong type"
      // code.
      if (parsedValue == null) {
         return -1;
      }

      // The parsed value feeds only the range checks; oneOf, pattern and length work on the raw
      // string.
      for (int i = 0; i < property.restrictions().length; i++) {
         String restriction = property.restrictions()[i];
         // The type, options and data are split the same way as in validateRestrictions, so both
         // methods read the same restriction the same way.
         int index = restriction.indexOf(':');
         String resTypeToken = restriction.substring(0, index).trim();
         String resOptions = null;
         String resData = restriction.substring(index + 1).trim();

         index = resTypeToken.indexOf('/');

         if (index > -1) {
            resOptions = resTypeToken.substring(index + 1).trim();
            resTypeToken = resTypeToken.substring(0, index).trim();

            if (resOptions.length() <= 0) {
               resOptions = null;
            }
         }

         RestrictionType resType = RestrictionType.getTypeFor(resTypeToken);
         Matcher matcher;

         switch (resType) {
            case ONEOF:
               // Any option at all switches to case-insensitive matching; validateRestrictions has
               // already limited options to "i".
               boolean ignoreCase = resOptions != null;
               boolean found = false;
               // Items are split on commas with any surrounding whitespace removed, so "a , b"
               // yields "a" and "b". The value itself is compared untrimmed.
               String[] items = resData.split("\\s*,\\s*");

               for (String item : items) {
                  if (ignoreCase) {
                     if (propertyValue.equalsIgnoreCase(item)) {
                        found = true;
                        break;
                     }
                  } else if (propertyValue.equals(item)) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  return i;
               }

               break;

            // The pattern must match the whole value (matches(), not find()), and the "i" option
            // adds CASE_INSENSITIVE.
            case PATTERN:
               ignoreCase = resOptions != null;

               int patternFlags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
               Pattern pattern = Pattern.compile(resData, patternFlags);

               if (!pattern.matcher(propertyValue).matches()) {
                  return i;
               }

               break;

            case RANGE:
               matcher = RANGE_PATTERN.matcher(resData);
               // find() is called only to fill the groups; the data already matched RANGE_PATTERN
               // in validateRestrictions.
               matcher.find();

               String minValueToken = matcher.group(2);
               String maxValueToken = matcher.group(3);
               // A missing bracket counts as inclusive, and only "(" or ")" makes a bound
               // exclusive. For "(0 to 10]", 0 fails, while 0.5 and 10 pass.
               boolean minInclusive = matcher.group(1) == null || matcher.group(1).equals("[");
               boolean maxInclusive = matcher.group(4) == null || matcher.group(4).equals("]");


               // Whole-number types compare as longs and the other number types as doubles,
               // matching the bound parsing in validateRestrictions.
               if (property.type() == Property.Type.INT || property.type() == Property.Type.LONG) {
                  long value = ((Number) parsedValue).longValue();

                  if (!minValueToken.equalsIgnoreCase("x")) {
                     long minValue = Long.parseLong(minValueToken);

                     if (minInclusive) {
                        if (value < minValue) {
                           return i;
                        }
                     } else {
                        if (value <= minValue) {
                           return i;
                        }
                     }
                  }

                  if (!maxValueToken.equalsIgnoreCase("x")) {
                     long maxValue = Long.parseLong(maxValueToken);

                     if (maxInclusive) {
                        if (value > maxValue) {
                           return i;
                        }
                     } else {
                        if (value >= maxValue) {
                           return i;
                        }
                     }
                  }
               } else {
                  // For the double branch with "[1.5 to 2.5)", 2.5 fails the exclusive upper bound
                  // and 1.5 passes the inclusive lower one.
                  double value = ((Number) parsedValue).doubleValue();

                  if (!minValueToken.equalsIgnoreCase("x")) {
                     double minValue = Double.parseDouble(minValueToken);

                     if (minInclusive) {
                        if (value < minValue) {
                           return i;
                        }
                     } else {
                        if (value <= minValue) {
                           return i;
                        }
                     }
                  }

                  if (!maxValueToken.equalsIgnoreCase("x")) {
                     double maxValue = Double.parseDouble(maxValueToken);

                     if (maxInclusive) {
                        if (value > maxValue) {
                           return i;
                        }
                     } else {
                        if (value >= maxValue) {
                           return i;
                        }
                     }
                  }
               }

               break;

            case LENGTH:
               // As with range, the data is known to match LENGTH_PATTERN, so find() succeeds and
               // fills the groups.
               matcher = LENGTH_PATTERN.matcher(resData);
               matcher.find();

               minValueToken = matcher.group(1);
               maxValueToken = matcher.group(2) != null ? matcher.group(2) : minValueToken;

               // The limits are derived exactly as in validateRestrictions. "3 to x" accepts "abc"
               // and rejects "ab".
               int minLength = minValueToken.equalsIgnoreCase("x") ? 0 : Integer.parseInt(minValueToken);
               int maxLength = maxValueToken.equalsIgnoreCase("x") ? Integer.MAX_VALUE : Integer.parseInt(maxValueToken);

               if (propertyValue.length() < minLength || propertyValue.length() > maxLength) {
                  return i;
               }

               break;

            default:
               // This should not happen
               throw new IllegalStateException("Support for " + resTypeToken + " not yet implemented.");
         }
      }

      // -2 is the success code; callers check only for -1 and for non-negative indices.
      return -2;
   }

   /**
    * Checks the given configuration against the configuration descriptions of the given class and its ancestor
    * classes (without interfaces). If a value is missing the default is written.
    *
    * @param instConf
    *           The configuration to check.
    * @param implementingClass
    *           The implementing class of the component instance.
    * @param instanceName
    *           The name of the instance used when throwing {@link ConfigurationException}s.
    * @return The given configuration.
    * @throws ConfigurationException
    *            If the configuration is invalid.
    */
   public static Configuration validateConfiguration(Configuration instConf, Class<?> implementingClass, String instanceName)
         throws ConfigurationException {
      // Delegates with includeIfaces set to false, so only the class and its superclasses are
      // checked.
      return validateConfiguration(instConf, implementingClass, false, instanceName);
   }

   /**
    * Checks the given configuration against the configuration description of the given class type and all of its
    * ancestor classes. Optionally the method also checks the configuration descriptions of all interfaces. For further informations
    * see the exceptions.
    *
    * @param instConf
    *           The configuration to check.
    * @param implementingClass
    *           The implementing class of the component instance.
    * @param includeIfaces
    *           Whether to check the interfaces, too.
    * @param instanceName
    *           The name of the instance used when throwing {@link ConfigurationException}s.
    * @return The given configuration.
    * @throws ConfigurationException
    *            If the configuration is invalid.
    */
   public static Configuration validateConfiguration(Configuration instConf, Class<?> implementingClass, boolean includeIfaces, String instanceName)
         throws ConfigurationException {
      // Validates each non-documentation property of every described class in the hierarchy, in
      // the order getParentClasses returns. Present values are checked and missing optional ones
      // get their default written into instConf. After a class's properties, its
      // ConfigurationValidator runs on the whole configuration. The same instConf object is
      // returned, possibly with defaults added.
      if (instConf == null) {
         throw new NullArgumentException("The parameter 'instanceConfiguration' must not be null!");
      }

      if (implementingClass == null) {
         throw new NullArgumentException("The parameter 'implementingClass' must not be null!");
      }

      // Classes without the annotation are visited but contribute nothing. With includeIfaces
      // true, annotated interfaces are checked as well.
      for (Class<?> cls : getParentClasses(implementingClass, includeIfaces)) {
         ConfigurationDescription desc = cls.getAnnotation(ConfigurationDescription.class);

         if (desc != null) {
            for (Property property : desc.properties()) {
               if (!property.documentationOnly()) {
                  // The raw object is read first to tell an absent key (null) from a present one.
                  // String values are read again through getString, and other objects become their
                  // toString form.
                  Object propertyObject = instConf.getProperty(property.name());
                  String propertyValue = null;

                  if (propertyObject instanceof String) {
                     propertyValue = instConf.getString(property.name());
                  } else if (propertyObject != null) {
                     propertyValue = propertyObject.toString();
                  }

                  if (propertyValue != null) {
                     // An empty string is rejected only for required STRING properties. An
                     // optional STRING property, or a property of another type, goes on to
                     // validatePropertyValue.
                     if (property.type() == Property.Type.STRING && property.isRequired() && propertyValue.length() <= 0) {
                        String msg =
                              "The configuration of the component instance '%s' (with the implementing class '%s') has an illegal "
                                    + "value for its property '%s': '%s' (required property value of type %s must not be the empty string)!";
                        msg = String.format(msg, instanceName, implementingClass.getName(), property.name(), propertyValue,
                              property.type());
                        throw new ConfigurationException(msg);
                     }

                     // Walks down from composite and subset wrappers to the configuration that
                     // actually supplies the key, so the error message can name its properties
                     // file.
                     Configuration currentConf = instConf;

                     // Each pass either selects the source of the key in a CompositeConfiguration
                     // or moves from a SubsetConfiguration to its parent. The loop stops once the
                     // current object is neither.
                     while (currentConf instanceof CompositeConfiguration || currentConf instanceof SubsetConfiguration) {
                        if (currentConf instanceof CompositeConfiguration) {
                           try {
                              currentConf = ((CompositeConfiguration) currentConf).getSource(property.name());
                           } catch (IllegalArgumentException iae) {
                              // We might have ran into the issue that there are multiple sources containing the same
                              // key. In this case, choose the first configuration containing it

                              CompositeConfiguration comp = (CompositeConfiguration) currentConf;

                              for (int i = 0; i < comp.getNumberOfConfigurations(); i++) {
                                 if (comp.getConfiguration(i).containsKey(property.name())) {
                                    currentConf = comp.getConfiguration(i);
                                    break;
                                 }
                              }
                           }
                        } else {
                           // A subset resolves to its parent, after which the parent may be a
                           // composite again and is searched in the next pass.
                           currentConf = ((SubsetConfiguration) currentConf).getParent();
                        }
                     }

                     StringBuilder msg = new StringBuilder();

                     if (currentConf instanceof PropertiesFileConfiguration) {
                        URL fileUrl = ((PropertiesFileConfiguration) currentConf).getFileUrl();
                        // The file URL is formatted in first, then any "%" it contains is doubled.
                        // The whole builder is used as a format string later, and a raw "%" from
                        // the URL would break that second format call.
                        msg.append(String.format("The configuration (configuration file: '%s') ", fileUrl).replace("%", "%%"));
                     } else {
                        msg.append("The configuration ");
                     }

                     msg.append(
                           "of the component instance '%s' (with the implementing class '%s') has an illegal value "
                                 + "for its property '%s': '%s' ");

                     // Parsing and restriction checks happen only now, after the empty-string rule
                     // above.
                     int result = validatePropertyValue(property, propertyValue);

                     // Both branches add the suffix that matches the result code and give the
                     // fifth argument to fill it: the expected type for -1 and the failing
                     // restriction for an index.
                     if (result == -1) {
                        msg.append("(value of type %s expected)!");
                        String m = String.format(msg.toString(), instanceName, implementingClass.getName(),
                              property.name(), propertyValue, property.type());
                        throw new ConfigurationException(m);
                     }

                     if (result >= 0) {
                        msg.append("(didn't match the restriction '%s')!");
                        String m = String.format(msg.toString(), instanceName, implementingClass.getName(),
                              property.name(), propertyValue, property.restrictions()[result]);
                        throw new ConfigurationException(m);
                     }
                  } else {
                     // A missing required property fails with PropertyNotSetException, whatever
                     // default it declares.
                     if (property.isRequired()) {
                        String msg =
                              "The configuration of the component instance '%s' (with the implementing class '%s') is "
                                    + "missing a value for its property '%s'!";
                        msg = String.format(msg, instanceName, implementingClass.getName(), property.name());
                        throw new PropertyNotSetException(msg);
                     }

                     String defaultValue = property.defaultValue();

                     // The defaultNull flag has an effect only when the default is empty; in that
                     // case null is written instead of the empty string.
                     if (defaultValue.length() == 0 && property.defaultNull()) {
                        defaultValue = null;
                     }

                     // Set the default value
                     Configuration writtenConf = instConf;
                     // Builds the full key in the root configuration by prefixing each
                     // SubsetConfiguration's prefix while climbing to the parent. For a subset "b"
                     // of a subset "a", the builder goes "." → ".b." → ".a.b.". Dropping the first
                     // dot gives "a.b.", and appending name "p" gives "a.b.p". Without subsets it
                     // ends as just "p".
                     StringBuilder confKey = new StringBuilder(".");

                     while (writtenConf instanceof SubsetConfiguration) {
                        confKey.insert(0, ((SubsetConfiguration) writtenConf).getPrefix());
                        confKey.insert(0, '.');
                        writtenConf = ((SubsetConfiguration) writtenConf).getParent();
                     }

                     // Removes the leading dot left by the last insertion, or the single initial
                     // dot when there was no subset.
                     confKey.deleteCharAt(0);

                     // In a composite, the default goes to the first child that is not its
                     // in-memory configuration. If every child checked is the in-memory one, the
                     // last child checked receives it, and with no children the composite itself
                     // does.
                     if (writtenConf instanceof CompositeConfiguration) {
                        CompositeConfiguration comp = (CompositeConfiguration) writtenConf;

                        for (int i = 0; i < comp.getNumberOfConfigurations(); i++) {
                           writtenConf = comp.getConfiguration(i);

                           if (writtenConf != comp.getInMemoryConfiguration()) {
                              break;
                           }
                        }
                     }

                     confKey.append(property.name());

                     // Writing the default into the backing configuration makes it visible through
                     // instConf, so the validator run below already sees defaulted values.
                     writtenConf.setProperty(confKey.toString(), defaultValue);
                  }
               }
            }

            // A new validator is created and initialised with the instance name for each described
            // class on every call.
            ConfigurationValidator validator = getValidatorInstance(cls, instanceName);

            // A ConfigurationException from the validator is rethrown unchanged. Any other
            // exception is wrapped in a ConfigurationException that names the instance and
            // implementing class.
            try {
               validator.validate(instConf);
            } catch (ConfigurationException ex) {
               throw ex;
            } catch (Exception ex) {
               String msg =
                     "An exception occured while validating the configuration of the component instance '%s' (with the implementing"
                           + " class '%s'). This may indicate an error in the configuration.";
               msg = String.format(msg, instanceName, implementingClass.getName());
               throw new ConfigurationException(msg, ex);
            }
         }
      }

      return instConf;
   }

   /**
    * Creates the validator class declared in the class's ConfigurationDescription through its
    * no-argument constructor, then calls init with the instance name and class. Any exception from
    * creation or init is wrapped in IllegalConfigurationDescriptionException. Callers pass only
    * classes that carry the annotation.
    */
   private static ConfigurationValidator getValidatorInstance(Class<?> implementingClass, String instanceName)
         throws IllegalConfigurationDescriptionException {
      ConfigurationDescription desc = implementingClass.getAnnotation(ConfigurationDescription.class);
      ConfigurationValidator validator = null;

      try {
         validator = (ConfigurationValidator) desc.validator().newInstance();
         validator.init(instanceName, implementingClass);
      } catch (Exception ex) {
         String msg = "The validator defined in the configuration description of '%s' is not instantiatable!";
         msg = String.format(msg, implementingClass.getName());
         throw new IllegalConfigurationDescriptionException(msg, ex);
      }

      return validator;
   }

   /**
    * Returns the result of ConfigurationTools.parseBoolean unchanged; validatePropertyValue treats
    * a null result as a type mismatch.
    */
   static Boolean parseBooleanPropertyValue(String propertyValue) {
      return ConfigurationTools.parseBoolean(propertyValue);
   }

   /**
    * Parses as a long, then narrows to int and keeps the result only if the round trip is exact.
    */
   static Integer parseIntPropertyValue(String propertyValue) {
      Long retL = ConfigurationTools.parseInteger(propertyValue);
      Integer ret = null;

      if (retL != null) {
         ret = retL.intValue();

         // A value outside the int range changes when narrowed. For example 3000000000 becomes
         // -1294967296 as an int, so the result is null and the value counts as the wrong type.
         if (ret.longValue() != retL.longValue()) {
            ret = null;
         }
      }

      return ret;
   }

   /**
    * INT and LONG share ConfigurationTools.parseInteger, and LONG uses the long result without
    * narrowing.
    */
   static Long parseLongPropertyValue(String propertyValue) {
      return ConfigurationTools.parseInteger(propertyValue);
   }

   /**
    * FLOAT parses through ConfigurationTools.parseFloat as a double, then narrows with the
    * overflow check below.
    */
   static Float parseFloatPropertyValue(String propertyValue) {
      Double retD = ConfigurationTools.parseFloat(propertyValue);
      Float ret = null;

      if (retD != null) {
         ret = retD.floatValue();

         // A double outside the float range is rejected, e.g. 1e300 becomes null because its
         // float value is infinite, while 0.1 is kept.
         if (ret.isInfinite() != retD.isInfinite()) {
            ret = null;
         }
      }

      return ret;
   }

   /**
    * DOUBLE uses the double from ConfigurationTools.parseFloat unchanged.
    */
   static Double parseDoublePropertyValue(String propertyValue) {
      return ConfigurationTools.parseFloat(propertyValue);
   }

   /**
    * URI values are parsed only by ConfigurationTools.parseURI; any restrictions then apply to the
    * original string.
    */
   static URI parseURIPropertyValue(String propertyValue) {
      return ConfigurationTools.parseURI(propertyValue);
   }

   /**
    * Collects the classes in cls's hierarchy, in the order ReflectionTools visits them, into a
    * list. Interfaces are left out unless includeIfaces is true.
    */
   static List<Class<?>> getParentClasses(Class<?> cls, boolean includeIfaces) {
      // The accumulator starts as null, so the first visit creates the list and later visits add
      // to the same list passed back in.
      ReflectionTools.ClassVisitor<List<Class<?>>> visitor = ReflectionTools.ClassVisitor.visitAllWith((c, r) ->  {
         if (null == r) {
            r = new ArrayList<>();
         }

         // The same flag also goes to visitClassHierarchy below; this filter additionally keeps
         // interfaces out of the list when the flag is false.
         if (includeIfaces || !c.isInterface()) {
            r.add(c);
         }

         return r;
      });

      return ReflectionTools.visitClassHierarchy(cls, visitor, includeIfaces);
   }

   /**
    * The constructor is private so the class, which holds only static helpers, cannot be
    * instantiated.
    */
   private ConfigurationDescriptionTools() {

   }

}

/*
 * Decodes filter comparisons from DOM elements. The first child element holds an operator token
 * and the next sibling holds the operand, and the two are paired as a ComparisonOperator and a
 * typed value in a SerialisablePair. Each typed method combines one of three operator readers with
 * a conversion for its operand. All three readers delegate identically to
 * ComparisonOperator.toComparisonOperator, so the reader chosen does not restrict which operators
 * are accepted. Enumeration comparisons reduce to a single boolean flag.
 */
package de.bellero.adept2.xml1.model.filter;

import static de.bellero.adept2.util.xml.XMLHelperTools.getElement;
import static de.bellero.adept2.util.xml.XMLHelperTools.nextElement;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FLTUnmarshaller {

    public static SerialisablePair<ComparisonOperator, Boolean> unmarshalBooleanComparison(Node node) {
        // Operator and operand are read by position, not by tag name, so the operator must come
        // first.
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalEqualityComparator(child);
        child = nextElement(child);
        Boolean ret2 = BasicUnmarshaller.unmarshalBoolean(child);
        return new SerialisablePair<ComparisonOperator, Boolean>(ret1, ret2);
    }

    /**
     * Integer and long comparisons differ only in how the operand is converted.
     */
    public static SerialisablePair<ComparisonOperator, Integer> unmarshalIntComparison(Node node) {
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalNumberComparator(child);
        child = nextElement(child);
        Integer ret2 = BasicUnmarshaller.unmarshalInteger(child);
        return new SerialisablePair<ComparisonOperator, Integer>(ret1, ret2);
    }

    public static SerialisablePair<ComparisonOperator, Long> unmarshalLongComparison(Node node) {
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalNumberComparator(child);
        child = nextElement(child);
        Long ret2 = BasicUnmarshaller.unmarshalLong(child);
        return new SerialisablePair<ComparisonOperator, Long>(ret1, ret2);
    }

    public static SerialisablePair<ComparisonOperator, String> unmarshalStringComparison(Node node) {
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalComparisonOperator(child);
        child = nextElement(child);
        // The operand is the raw text content with no conversion, so whitespace inside the element
        // is kept.
        String ret2 = child.getTextContent();
        return new SerialisablePair<ComparisonOperator, String>(ret1, ret2);
    }

    public static SerialisablePair<ComparisonOperator, Long> unmarshalDateComparison(Node node) {
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalComparisonOperator(child);
        child = nextElement(child);
        // The date is reduced to a Long through getTime, so date and long comparisons share one
        // value type.
        Long ret2 = BasicUnmarshaller.unmarshalDate(child).getTime();
        return new SerialisablePair<ComparisonOperator, Long>(ret1, ret2);
    }

    public static SerialisablePair<ComparisonOperator, UUID> unmarshalUUIDComparison(Node node) {
        Element child = getElement(node.getFirstChild());
        ComparisonOperator ret1 = unmarshalEqualityComparator(child);
        child = nextElement(child);
        UUID ret2 = BasicUnmarshaller.unmarshalUUID(child);
        return new SerialisablePair<ComparisonOperator, UUID>(ret1, ret2);
    }

    /**
     * "in" gives true and "ni" gives false. Any other text, including an empty or
     * whitespace-padded token, keeps the initial true and is therefore treated like "in".
     */
    public static boolean unmarshalEnumerationComparator(Node node) {
        boolean ret = true;

        if ("in".equals(node.getTextContent())) {
            ret = true;
        } else if ("ni".equals(node.getTextContent())) {
            ret = false;
        }
        return ret;
    }

    /**
     * The text content is passed as is, so whitespace around the token reaches
     * toComparisonOperator unchanged.
     */
    private static ComparisonOperator unmarshalEqualityComparator(Node node) {
        return ComparisonOperator.toComparisonOperator(node.getTextContent());
    }

    private static ComparisonOperator unmarshalNumberComparator(Node node) {
        return ComparisonOperator.toComparisonOperator(node.getTextContent());
    }

    private static ComparisonOperator unmarshalComparisonOperator(Node node) {
        return ComparisonOperator.toComparisonOperator(node.getTextContent());
    }

}

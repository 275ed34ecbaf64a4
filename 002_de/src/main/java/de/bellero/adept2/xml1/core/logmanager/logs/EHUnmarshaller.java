/*
 * Turns an XML execution-log filter into a parameterized where-clause string and an ordered
 * argument array. unmarshalExecutionLogFilterDisjunction reads each element child of the node as
 * one conjunction. For each filter element it writes a "{c:column op}" placeholder and appends the
 * matching value to one shared argument list, so placeholders and arguments stay in the same
 * order. Operators go through getLogCompOperatorFor. String comparisons go through
 * unmarshalLogStringComparison, which rewrites wildcards for LIKE, and state-change filters are
 * read by unmarshalStateComparison. The conjunctions are then joined with AND inside each group
 * and OR between groups.
 */
package de.bellero.adept2.xml1.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.filter.FLTUnmarshaller;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EHUnmarshaller {

    /**
     * Reads a state-change comparison. The first element child is the enumeration comparator, and
     * its boolean result picks "in" (true) or "not in" (false). Every following sibling's text is
     * parsed as a StateChange constant name. Because the do-while reads before it tests, at least
     * one value element must follow the comparator.
     */
    protected static Pair<Boolean, List<ExecutionHistory.StateChange>> unmarshalStateComparison(Node node) {
        Element child = XMLHelperTools.getElement(node.getFirstChild());
        boolean positive = FLTUnmarshaller.unmarshalEnumerationComparator(child);
        child = XMLHelperTools.nextElement(child);
        List<ExecutionHistory.StateChange> changes = new ArrayList<>();
        do {
            changes.add(ExecutionHistory.StateChange.valueOf(child.getTextContent()));
            child = XMLHelperTools.nextElement(child);
        } while (child != null);

        return Pair.pair(positive, changes);
    }

    /**
     * Maps a filter operator to the operator text used inside a log placeholder. LIKE becomes "~",
     * MATCHES is rejected with IllegalArgumentException, and every other operator keeps its
     * toString() form.
     */
    protected static String getLogCompOperatorFor(ComparisonOperator op) {
        String ret;
        switch (op) {
        case LIKE:
            ret = "~";
            break;
        case MATCHES:
            String msg = "'%s' is not supported as comparison operator within the execution log.";
            throw new IllegalArgumentException(String.format(msg, op.toString()));
        default:
            ret = op.toString();
        }

        return ret;
    }

    public static Pair<String, Serializable[]> unmarshalExecutionLogFilterDisjunction(Node node) {
        List<List<String>> disjunctions = new ArrayList<>();
        List<Serializable> args = new ArrayList<>();
        List<String> conj;
        // The first %s is the column name and the second is the operator text, so a LIKE on nodeID
        // gives "{c:nodeID ~}".
        String colCompTempl = "{c:%s %s}";

        // iterate over all conjunctions
        for (Element disjElem = XMLHelperTools.getElement(node.getFirstChild()); disjElem != null; disjElem = XMLHelperTools.nextElement(disjElem)) {

            // Within a conjunction the filters must appear in the fixed order checked below,
            // because child only moves forward. For example, a filterNodeID followed by a
            // filterTimestamp stops the timestamp loop from ever matching. That timestamp element
            // and every element after it are then ignored, and the same happens after any unknown
            // tag.
            conj = new ArrayList<>();
            Element child = XMLHelperTools.getElement(disjElem.getFirstChild());
            Pair<ComparisonOperator, Long> dateComp;
            Pair<ComparisonOperator, UUID> uuidComp;
            Pair<ComparisonOperator, Integer> intComp;
            Pair<ComparisonOperator, Long> longComp;

            // filterTimestamp
            while (XMLHelperTools.hasTagName(child, "filterTimestamp")) {
                dateComp = FLTUnmarshaller.unmarshalDateComparison(child);
                conj.add(String.format(colCompTempl, "timestamp", getLogCompOperatorFor(dateComp.getFirst())));
                // The date comparison carries epoch milliseconds as a long, which is wrapped in
                // java.sql.Timestamp so it binds as a timestamp argument.
                args.add(new Timestamp(dateComp.getSecond()));
                child = XMLHelperTools.nextElement(child);
            }

            // filterInstanceLogID
            while (XMLHelperTools.hasTagName(child, "filterInstanceLogID")) {
                uuidComp = FLTUnmarshaller.unmarshalUUIDComparison(child);
                conj.add(String.format(colCompTempl, "instanceLogID", getLogCompOperatorFor(uuidComp.getFirst())));
                args.add(uuidComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterNodeID
            while (XMLHelperTools.hasTagName(child, "filterNodeID")) {
                intComp = FLTUnmarshaller.unmarshalIntComparison(child);
                conj.add(String.format(colCompTempl, "nodeID", getLogCompOperatorFor(intComp.getFirst())));
                args.add(intComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterIteration
            while (XMLHelperTools.hasTagName(child, "filterIteration")) {
                intComp = FLTUnmarshaller.unmarshalIntComparison(child);
                conj.add(String.format(colCompTempl, "iteration", getLogCompOperatorFor(intComp.getFirst())));
                args.add(intComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterStateChange
            if (XMLHelperTools.hasTagName(child, "filterStateChange")) {
                // Only one filterStateChange element is read, since this is an if, not a while. A
                // positive comparator builds one parenthesized OR group of EQUALS placeholders:
                // values A and B give "({c:stateChange op} OR {c:stateChange op})". A negative one
                // adds a separate NOTEQUALS placeholder per value, and those are ANDed with the
                // rest of the conjunction. In both cases the argument is the state's getCode(),
                // not the enum itself.
                Pair<Boolean, List<ExecutionHistory.StateChange>> changes = unmarshalStateComparison(child);
                if (changes.getFirst()) {
                    // in(...)
                    StringBuilder sb = new StringBuilder();
                    sb.append("(");
                    List<ExecutionHistory.StateChange> sc = changes.getSecond();
                    for (int i = 0; i < sc.size(); i++) {
                        sb.append(String.format(colCompTempl, "stateChange", ComparisonOperator.EQUALS.toString()));
                        args.add(sc.get(i).getCode());
                        if (i + 1 < sc.size())
                            sb.append(" OR ");
                    }
                    sb.append(")");
                    conj.add(sb.toString());
                } else {
                    // not in(...)
                    for (ExecutionHistory.StateChange sc : changes.getSecond()) {
                        conj.add(String.format(colCompTempl, "stateChange", ComparisonOperator.NOTEQUALS.toString()));
                        args.add(sc.getCode());
                    }
                }
                child = XMLHelperTools.nextElement(child);
            }

            // filterAgentID
            while (XMLHelperTools.hasTagName(child, "filterAgentID")) {
                longComp = FLTUnmarshaller.unmarshalLongComparison(child);
                conj.add(String.format(colCompTempl, "agentID", getLogCompOperatorFor(longComp.getFirst())));
                args.add(longComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterOrgPositionID
            while (XMLHelperTools.hasTagName(child, "filterOrgPositionID")) {
                longComp = FLTUnmarshaller.unmarshalLongComparison(child);
                conj.add(String.format(colCompTempl, "agentOrgPositionID", getLogCompOperatorFor(longComp.getFirst())));
                args.add(longComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterClientDelay
            while (XMLHelperTools.hasTagName(child, "filterClientDelay")) {
                longComp = FLTUnmarshaller.unmarshalLongComparison(child);
                // filterClientDelay is compared against the clientTimestamp column, and its long
                // value is passed through unchanged as the argument.
                conj.add(String.format(colCompTempl, "clientTimestamp", getLogCompOperatorFor(longComp.getFirst())));
                args.add(longComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            Pair<ComparisonOperator, String> strComp;

            // filterArbitraryString
            while (XMLHelperTools.hasTagName(child, "filterArbitraryString")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "arbitraryString", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterNodeName
            while (XMLHelperTools.hasTagName(child, "filterNodeName")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "nodeName", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterInstanceName
            while (XMLHelperTools.hasTagName(child, "filterInstanceName")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "instanceName", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterTemplateName
            while (XMLHelperTools.hasTagName(child, "filterTemplateName")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "templateName", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterSupportsViewOnly
            if (XMLHelperTools.hasTagName(child, "filterSupportsViewOnly")) {
                // At most one supportsViewOnly comparison is read per conjunction, and its Boolean
                // value becomes the argument.
                Pair<ComparisonOperator, Boolean> bo = FLTUnmarshaller.unmarshalBooleanComparison(child);
                conj.add(String.format(colCompTempl, "supportsViewOnly", getLogCompOperatorFor(bo.getFirst())));
                args.add(bo.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterErrorMessage
            while (XMLHelperTools.hasTagName(child, "filterErrorMessage")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "message", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterErrorState
            while (XMLHelperTools.hasTagName(child, "filterErrorState")) {
                strComp = unmarshalLogStringComparison(child);
                conj.add(String.format(colCompTempl, "state", getLogCompOperatorFor(strComp.getFirst())));
                args.add(strComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // filterErrorCode
            while (XMLHelperTools.hasTagName(child, "filterErrorCode")) {
                longComp = FLTUnmarshaller.unmarshalLongComparison(child);
                conj.add(String.format(colCompTempl, "code", getLogCompOperatorFor(longComp.getFirst())));
                args.add(longComp.getSecond());
                child = XMLHelperTools.nextElement(child);
            }

            // Every conjunction is added even when no filter element matched, and an empty one
            // later renders as "()".
            disjunctions.add(conj);
        }

        // Conjunctions [a, b] and [c] join as "((a AND b) OR (c))". With no conjunction elements
        // at all the result is just "()".
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < disjunctions.size(); i++) {
            whereClause.append("(");
            conj = disjunctions.get(i);
            for (int j = 0; j < conj.size(); j++) {
                whereClause.append(conj.get(j));
                if (j + 1 < conj.size())
                    whereClause.append(" AND ");
            }
            whereClause.append(")");
            if (i + 1 < disjunctions.size())
                whereClause.append(" OR ");
        }
        whereClause.append(")");

        // convert for access via DB:
        return Pair.pair(whereClause.toString(), args.toArray(new Serializable[args.size()]));
    }

    /**
     * Fetches a plain string comparison and, only for LIKE, turns glob wildcards into SQL LIKE
     * wildcards. "*" becomes "%" and "?" becomes "_", so "task*?" becomes "task%_". Values with
     * any other operator are kept verbatim.
     */
    private static Pair<ComparisonOperator, String> unmarshalLogStringComparison(Element child) {
        Pair<ComparisonOperator, String> compPair = FLTUnmarshaller.unmarshalStringComparison(child);

        ComparisonOperator operator = compPair.getFirst();
        String value = compPair.getSecond();
        if (operator == ComparisonOperator.LIKE) {
            value = value.replace('*', '%');
            value = value.replace('?', '_');
        }

        return Pair.pair(operator, value);
    }

}

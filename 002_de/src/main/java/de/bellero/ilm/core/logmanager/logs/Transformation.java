/*
 * Converts log manager entries into this package's own entry and error types. It also turns a list
 * of execution-log filters into one parameterised condition string plus an ordered argument array.
 * The two entry converters copy field by field; execution entries get error data only when an
 * error code is present, built by the protected three-argument toIlm, which the LogEntry variant
 * also calls. fromIlm builds one AND group per filter and joins the groups with OR. Each
 * comparison's value goes into one shared list in the order its placeholder is written, so string
 * and array must stay in step. getLogCompOperatorFor maps operators to log syntax, and
 * getLogCompOperatorForString rewrites wildcard characters for LIKE.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.logmanagement.LogEntry;
import de.bellero.adept2.model.logmanagement.Schema;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.ilm.model.filter.ComparisonFilter;
import de.bellero.ilm.model.filter.IntegerComparison;
import de.bellero.ilm.model.filter.LongComparison;
import de.bellero.ilm.model.filter.StringComparison;
import de.bellero.ilm.model.filter.UUIDComparison;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/**
 * Helper class used to convert values from the BelleRo ILM model to other value-types and vice-versa.
 */
public class Transformation
{

    /**
     * Transform an execution history entry as gathered using the connected Arista Flow BPM installation into 
     * {@link ExecutionHistoryEntry} as used within the ILM.
     * 
     * @param entry the entry to be transformed
     * @return entry in the ILM-specific format
     */
    public static ExecutionHistoryEntry toIlm( de.bellero.adept2.core.logmanager.logs.ExecutionHistoryEntry entry )
    {
        // The id, timestamp, instance log id and state change are assigned directly; every other
        // optional column goes through transformNullSafe with the identity function, so the value
        // itself is stored.
        ExecutionHistoryEntry ret = new ExecutionHistoryEntry();
        ret.id               = entry.getId();
        ret.timestamp        = entry.getTimestamp();
        ret.instLogId        = entry.getInstanceLogID();
        ret.nodeId           = ObjectTools.transformNullSafe( entry.getNodeID(), Function.identity() );
        ret.nodeIteration    = ObjectTools.transformNullSafe( entry.getNodeIteration(), Function.identity() );
        ret.stateChange      = entry.getStateChange();
        ret.agentId          = ObjectTools.transformNullSafe( entry.getAgentID(), Function.identity() );
        ret.agentOrgPosId    = ObjectTools.transformNullSafe( entry.getAgentOrgPosID(), Function.identity() );
        ret.clientDelay      = ObjectTools.transformNullSafe( entry.getClientDelay(), Function.identity() );
        ret.arbitraryString  = ObjectTools.transformNullSafe( entry.getArbitraryString(), Function.identity() );
        ret.templateName     = ObjectTools.transformNullSafe( entry.getTemplateName(), Function.identity() );
        ret.instanceName     = ObjectTools.transformNullSafe( entry.getInstanceName(), Function.identity() );
        ret.nodeName         = ObjectTools.transformNullSafe( entry.getNodeName(), Function.identity() );
        ret.supportsViewOnly = ObjectTools.transformNullSafe( entry.getSupportViewOnly(), Function.identity() );
        // The null check must come first because longValue() on a missing code would throw a
        // NullPointerException; entries without a code keep errorData at its default.
        if ( null != entry.getErrorCode() )
            ret.errorData = Transformation.toIlm( entry.getErrorCode().longValue(), entry.getErrorState(), entry.getErrorMessage() );
        // The array of execution manager URIs becomes a list, since the target field is a List.
        ret.execMgrUris = ArrayTools.transformToList( entry.getExecutionManagerURIs(), Function.identity() );
        return ret;
    }

    /**
     * Transform a work history entry as gathered using the connected Arista Flow BPM installation into 
     * {@link WorkHistoryEntry} as used within the ILM.
     * 
     * @param entry the entry to be transformed
     * @return entry in the ILM-specific format
     */
    public static WorkHistoryEntry toIlm( de.bellero.adept2.core.logmanager.logs.WorkHistoryEntry entry )
    {
        // Unlike the execution variant, every field here is assigned directly, with no
        // transformNullSafe step and no error data.
        WorkHistoryEntry ret = new WorkHistoryEntry();
        ret.id               = entry.getId();
        ret.instLogId        = entry.getInstanceLogID();
        ret.nodeId           = entry.getNodeID();
        ret.nodeIteration    = entry.getNodeIteration();
        ret.activationTime   = entry.getActivationTime();
        ret.completionTime   = entry.getCompletionTime();
        ret.agentId          = entry.getAgentID();
        ret.agentOrgPosId    = entry.getAgentOrgPosID();
        ret.templateName     = entry.getTemplateName();
        ret.instanceName     = entry.getInstanceName();
        ret.nodeName         = entry.getNodeName();
        ret.supportsViewOnly = entry.getSupportViewOnly();
        ret.execMgrUris      = ArrayTools.transformToList( entry.getExecutionManagerURIs(), Function.identity() );
        return ret;
    }

    /**
     * Extract the error data present in an errorneous log entry.
     * 
     * @return ilm-specific error data
     */
    public static ErrorData toIlm( LogEntry entry )
    {
        // Column names are looked up through the error sub-schema of the execution history schema,
        // so the keys used to read the entry follow that schema instead of being written out here.
        Schema errorInfoSchema = ExecutionHistory.SCHEMA.getColumn( "error" ).getSubSchema();
        // Reads code, state and message from the entry and hands them to the three-argument toIlm.
        return Transformation.toIlm( entry.getLong( errorInfoSchema.getColumn( "code" ).getName() ), entry.getString( errorInfoSchema.getColumn( "state" ).getName() ), entry.getString( errorInfoSchema.getColumn( "message" ).getName() ) );
    }

    /**
     * Transform a error values as provided by a {@link LogEntry} into an {@link ErrorData} 
     * 
     * @param code the error's code
     * @param state the error's state
     * @param message the error's message
     * @return {@link ErrorData}
     */
    protected static ErrorData toIlm( long code, String state, String message )
    {
        // Only copies the values: null state or message is stored as given, and no check is made
        // on the code.
        ErrorData ret = new ErrorData();
        ret.errorCode = code;
        ret.errorState = state;
        ret.errorMessage = message;
        return ret;
    }
    
    /**
     * Parse the disjoint {@link ExecLogFilter}s based on the ILM model into a condition string of well formatted
     * column comparisons as required for the corresponding Arista Flow BPM methods.
     * 
     * @param disjointFilter
     * @return pair of the condition suitable for appending to a base-row of an execution log and the required parameters 
     */
    public static Pair<String, Serializable[]> fromIlm( List<ExecLogFilter> disjointFilter )
    {
        // disj holds one list of comparison strings per filter. values collects the parameters of
        // all filters in the order their placeholders are appended.
        List<List<String>> disj = new ArrayList<List<String>>();
        List<Serializable> values = new ArrayList<Serializable>();
        // The template holds only the column name and operator, never the value; for example,
        // formatting with "timestamp" and "~" gives "{c:timestamp ~}", while the value goes into
        // values.
        final String colCompTempl = "{c:%s %s}";
        for ( ExecLogFilter filter : disjointFilter )
        {
            // Comparisons within one filter are ANDed; a filter whose sub-filters are all null
            // leaves this list empty and later yields "()" in the clause.
            List<String> conj = new ArrayList<String>();
            
            // Each sub-filter is optional and skipped when null; a list with several comparisons
            // adds one conjunct and one value per comparison.
            if ( null != filter.timestampFilter )
            {
                for ( LongComparison c : filter.timestampFilter )
                {
                    Pair<ComparisonOperator, Long> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    conj.add( String.format( colCompTempl, "timestamp", getLogCompOperatorFor( pair.getFirst() ) ) );
                    // The Long from the comparison is read as milliseconds and passed on as a
                    // java.sql.Timestamp instead of a raw number.
                    values.add( new Timestamp( pair.getSecond() ) );
                }
            }
            
            if ( null != filter.instLogIdFilter )
            {
                for ( UUIDComparison c : filter.instLogIdFilter )
                {
                    // Instance log ids use the equality-only conversion, while numeric fields use
                    // fromIlmNu and text fields fromIlmStr.
                    Pair<ComparisonOperator, UUID> pair = de.bellero.ilm.model.filter.Transformation.fromIlmEq( c );
                    conj.add( String.format( colCompTempl, "instanceLogID", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.nodeIdFilter )
            {
                for ( IntegerComparison c : filter.nodeIdFilter )
                {
                    Pair<ComparisonOperator, Integer> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    conj.add( String.format( colCompTempl, "nodeID", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.nodeIterationFilter )
            {
                for ( IntegerComparison c : filter.nodeIterationFilter )
                {
                    Pair<ComparisonOperator, Integer> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    // Column names in the log differ from the filter field names, here "iteration"
                    // for nodeIterationFilter.
                    conj.add( String.format( colCompTempl, "iteration", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.stateChangeFilter )
            {
                // The boolean selects the form. When it is true, one parenthesised OR of equality
                // tests is built; for changes A and B this gives "({c:stateChange X} OR
                // {c:stateChange X})" with A's code then B's code appended, X being the EQUALS
                // string.
                Pair<Boolean, List<ExecutionHistory.StateChange>> pair = Transformation.fromIlmSc( filter.stateChangeFilter );
                if ( pair.getFirst() )
                {    
                    StringBuilder sb = new StringBuilder();
                    sb.append( "(" );
                    List<ExecutionHistory.StateChange> changes = pair.getSecond();
                    for ( int i = 0; changes.size() > i; ++i )
                    {
                        // EQUALS is written directly; getLogCompOperatorFor would produce the same
                        // toString result for it.
                        sb.append( String.format( colCompTempl, "stateChange", ComparisonOperator.EQUALS.toString() ) );
                        values.add( changes.get( i ).getCode() );
                        // The separator goes only between items, so the last comparison is not
                        // followed by " OR ".
                        if ( changes.size() > i + 1 )
                            sb.append( " OR " );
                    }
                    // The parentheses keep the OR group together inside the surrounding AND list;
                    // an empty change list with the true flag yields "()".
                    sb.append( ")" );
                    conj.add( sb.toString() );
                }
                else
                {
                    // When the flag is false, each state change becomes its own NOTEQUALS
                    // conjunct, so the row must differ from every listed change.
                    for ( ExecutionHistory.StateChange change : pair.getSecond() )
                    {
                        conj.add( String.format( colCompTempl, "stateChange", ComparisonOperator.NOTEQUALS.toString() ) );
                        values.add( change.getCode() );
                    }
                }
            }
            
            if ( null != filter.agentIdFilter )
            {
                for ( LongComparison c : filter.agentIdFilter )
                {
                    Pair<ComparisonOperator, Long> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    conj.add( String.format( colCompTempl, "agentID", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.orgPosIdFilter )
            {
                for ( LongComparison c : filter.orgPosIdFilter )
                {
                    Pair<ComparisonOperator, Long> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    // Organisational position ids are compared against the log column
                    // "agentOrgPositionID".
                    conj.add( String.format( colCompTempl, "agentOrgPositionID", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.clientDelayFilter )
            {
                for ( LongComparison c : filter.clientDelayFilter )
                {
                    Pair<ComparisonOperator, Long> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    // The client delay filter is compared against the log column
                    // "clientTimestamp".
                    conj.add( String.format( colCompTempl, "clientTimestamp", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.arbitraryStringFilter )
            {
                for ( StringComparison c : filter.arbitraryStringFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    conj.add( String.format( colCompTempl, "arbitraryString", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.nodeNameFilter )
            {
                for ( StringComparison c : filter.nodeNameFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    conj.add( String.format( colCompTempl, "nodeName", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.instanceNameFilter )
            {
                for ( StringComparison c : filter.instanceNameFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    conj.add( String.format( colCompTempl, "instanceName", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.templateNameFilter )
            {
                for ( StringComparison c : filter.templateNameFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    conj.add( String.format( colCompTempl, "templateName", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }
            
            if ( null != filter.supportsViewOnlyFilter )
            {
                // supportsViewOnly holds a single comparison rather than a list, so at most one
                // conjunct and one value are added.
                Pair<ComparisonOperator, Boolean> pair = de.bellero.ilm.model.filter.Transformation.fromIlmEq( filter.supportsViewOnlyFilter );
                conj.add( String.format( colCompTempl, "supportsViewOnly", getLogCompOperatorFor( pair.getFirst() ) ) );
                values.add( pair.getSecond() );
            }
            
            if ( null != filter.errorMessageFilter )
            {
                for ( StringComparison c : filter.errorMessageFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    // The error filters use the log columns "message", "state" and "code".
                    conj.add( String.format( colCompTempl, "message", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }
            }

            if ( null != filter.errorStateFilter )
            {
                for ( StringComparison c : filter.errorStateFilter )
                {
                    Pair<ComparisonOperator, String> pair = de.bellero.ilm.model.filter.Transformation.fromIlmStr( c );
                    conj.add( String.format( colCompTempl, "state", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }                   
            }
            
            if ( null != filter.errorCodeFilter )
            {
                for ( LongComparison c : filter.errorCodeFilter )
                {
                    Pair<ComparisonOperator, Long> pair = de.bellero.ilm.model.filter.Transformation.fromIlmNu( c );
                    conj.add( String.format( colCompTempl, "code", getLogCompOperatorFor( pair.getFirst() ) ) );
                    values.add( pair.getSecond() );
                }                   
            }
            
            // The conjunct list is added even when empty, so the number of groups always equals
            // the number of filters.
            disj.add( conj );
        }
        
        // Assembly trace: one filter with nodeID and agentID comparisons, plus one with a
        // timestamp comparison, gives "(({c:nodeID op} AND {c:agentID op}) OR ({c:timestamp
        // op}))". Its values are node, agent, timestamp.
        StringBuilder whereClause = new StringBuilder();

        // The outer parentheses let the caller append the condition to a base row as a single
        // term; an empty filter list yields "()".
        whereClause.append( "(" );
        for ( int i = 0; i < disj.size(); ++i )
        {
            whereClause.append( "(" );
            List<String> conj = disj.get( i );
            for ( int j = 0; j < conj.size(); ++j )
            {
                whereClause.append( conj.get( j ) );
                if ( conj.size() > j + 1 )
                    whereClause.append( " AND " );
            }
            whereClause.append( ")" );
            if ( disj.size() > i + 1 )
                whereClause.append( " OR " );
        }
        whereClause.append( ")" );
        
        // The value array follows placeholder order exactly, which is the order the columns were
        // checked above within each filter, filter after filter.
        return new Pair<String, Serializable[]>( whereClause.toString(), values.toArray( new Serializable[values.size()] ) );
    }
    
    /**
     * Transform the state-change filter into a pair of the operator's meaning and the Arista Flow part's state-changes.
     * 
     * @param filter
     * @return pair consisting of a boolean indicating whether if applies to all provided state-changes, and a list of state-changes 
     */
    protected static Pair<Boolean, List<ExecutionHistory.StateChange>> fromIlmSc( ComparisonFilter<de.bellero.ilm.model.filter.ComparisonOperator.Collection, ArrayList<ExecutionHistory.StateChange>> filter )
    {
        // The collection operator is reduced to a boolean that fromIlm reads as "match any of
        // these changes" when true and "match none of them" when false.
        boolean equal = de.bellero.ilm.model.filter.Transformation.fromIlm(filter.getOperatorAbstract());
        // The state-change list is passed on as the filter holds it.
        return new SerialisablePair<Boolean, List<ExecutionHistory.StateChange>>( equal, filter.getValueAbstract() );
    }

    /**
     * Transform the comparison operator into the string form used within the execution log conditions.
     * 
     * @param op
     * @return counter-part as string
     */
    protected static String getLogCompOperatorFor( ComparisonOperator op )
    {
        String ret;
        // The log syntax uses "~" for LIKE. MATCHES has no counterpart and throws
        // IllegalArgumentException, which aborts the whole fromIlm call. Every other operator uses
        // its toString form.
        switch ( op )
        {
            case LIKE:
                ret = "~";
                break;
            case MATCHES:
                throw new IllegalArgumentException( String.format( "'%s' is not supported as comparison operator within the execution log.", op.toString() ) );
            default:
                ret = op.toString();
                break;
        }
        return ret;
    }

    /**
     * Parse an ILM-specific pair-represenation of operation and value into the same, but Arista Flow-specific, form.
     * @param pair
     * @return Arista Flow-specific representation
     */
    protected static SerialisablePair<ComparisonOperator, String> getLogCompOperatorForString( SerialisablePair<ComparisonOperator, String> pair )
    {
        // Pairs with any operator other than LIKE are returned unchanged, as the same instance.
        SerialisablePair<ComparisonOperator, String> ret = pair;
        if ( ComparisonOperator.LIKE == pair.getFirst() )
        {
            // convert '*' and '?' into the SQL wildcards '%' and '_'
            String value = pair.getSecond();
            // For LIKE the value must be non-null. For example, "inv*2?" becomes "inv%2_".
            value = value.replace( '*', '%' );
            value = value.replace( '?', '_' );
            // A new pair is built rather than changing the argument, so the caller's pair keeps
            // its original wildcards.
            ret = new SerialisablePair<ComparisonOperator, String>( pair.getFirst(), value );
        }
        return ret;
    }
    
}

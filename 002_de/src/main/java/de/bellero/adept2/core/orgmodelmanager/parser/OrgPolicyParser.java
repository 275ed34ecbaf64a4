package de.bellero.adept2.core.orgmodelmanager.parser;

import java.util.logging.Logger;

import de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation.DefaultOrgPolicyParser;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

/**
 * Parses org policies into their syntax tree ({@link EntityExpression}). Problems are reported as
 * entries of an {@link OrgPolicyReport}; a policy with errors gives no tree.
 */
public abstract class OrgPolicyParser {

	/**
	 * @param logger the logger for the parser
	 * @return a parser that checks policies without an org model (syntax and the rules of the
	 *         entity types and functions only)
	 */
	public static OrgPolicyParser getInstance(Logger logger) {
		// With no org model (null), attributes cannot be checked against one, whatever syntaxOnly
		// says.
		return new DefaultOrgPolicyParser(null, logger);
	}

	/**
	 * Parses a policy checking its syntax only; parameter references are allowed and a full report
	 * is made.
	 *
	 * @param orgPolicy the policy
	 * @param report receives the problems found
	 * @param tokenInfos receives where the parts of the policy were found, may be <code>null</code>
	 * @return the syntax tree or <code>null</code> if the policy has errors
	 */
	public EntityExpression parse(String orgPolicy, OrgPolicyReport report, TokenInfoContainer tokenInfos) {
		// The flags are fixed here: syntax only, a full report listing every problem, and
		// parameter references allowed.
		return parse(orgPolicy, report, true, false, false, tokenInfos);
	}

	/**
	 * Parses a policy.
	 *
	 * @param orgPolicy the policy
	 * @param report receives the problems found
	 * @param syntaxOnly whether only the syntax is checked; else the attributes are checked against
	 *            the org model as well (if the parser has access to one)
	 * @param binaryReport whether only a single error is reported if the policy is invalid (else
	 *            every problem with the columns it refers to)
	 * @param rejectParameterReferences whether references to parameters are errors
	 * @param tokenInfos receives where the parts of the policy were found, may be <code>null</code>
	 * @return the syntax tree or <code>null</code> if the policy has errors
	 */
	public abstract EntityExpression parse(String orgPolicy, OrgPolicyReport report, boolean syntaxOnly, boolean binaryReport,
			boolean rejectParameterReferences, TokenInfoContainer tokenInfos);
}

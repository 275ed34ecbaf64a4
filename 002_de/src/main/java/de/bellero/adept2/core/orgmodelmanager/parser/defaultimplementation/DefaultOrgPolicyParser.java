/*
 * Turns an org policy string into a tree of entity expressions and selections, and reports what is
 * wrong with it. Each parse call builds a fresh Run, which first splits the whole text into tokens
 * with inclusive character ranges, ending in one EOF token, and then descends the grammar from
 * orExpr with a shared read position. Problems go through error, which marks the run failed and,
 * unless a binary report is wanted, adds an entry with the token ranges and lets parsing go on.
 * syntaxError also ends the run by throwing, and in binary mode every problem does. A failed run
 * returns null; the source ranges of the built nodes go to the token info container if one is
 * given.
 */
package de.bellero.adept2.core.orgmodelmanager.parser.defaultimplementation;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.AttributeMetaData;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.ComplexSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.DynamicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.NavFunctionInstance;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.orgmodelmanager.parser.Selection;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfo;
import de.bellero.adept2.core.orgmodelmanager.parser.TokenInfoContainer;
import de.bellero.adept2.core.orgmodelmanager.parser.TransitivityType;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefReplacer;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.DataType;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.NavFunction;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.Range;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport.ResultType;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

/**
 * The parser of org policies. The grammar (keywords and entity type, function and attribute names
 * are case-insensitive):
 *
 * <pre>
 * policy      := orExpr
 * orExpr      := andExpr { "OR" andExpr }                      (union)
 * andExpr     := primary { ("AND" | "EXCEPT") primary }        (intersection, difference)
 * primary     := "(" orExpr ")" | paramRef | atomic
 * atomic      := EntityType [ "(" [ selOr ] ")" ] { "." function [ "+" | "*" ] "(" [ selOr ] ")" }
 * selOr       := selAnd { "|" selAnd }
 * selAnd      := selPrimary { "&amp;" selPrimary }
 * selPrimary  := "(" selOr ")" | [ EntityType "." ] attribute operator value
 * operator    := "=" | "!=" | "&lt;&gt;" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~=" | "!~="
 *              | "LIKE" | "ILIKE" | "NOT" "LIKE" | "NOT" "ILIKE"
 * value       := 'string' | number | "NULL" | "TIMESTAMP" 'yyyy-mm-ddThh:mm:ssZ' | paramRef
 * paramRef    := "%" typeLetter [ "(" udtName ")" ] ":" name "%"
 * </pre>
 *
 * The entity types are written by their policy tokens (e.g. <code>OrgPosition</code>), the
 * functions by their names (e.g. <code>getOrgUnit</code>); <code>+</code> applies a function
 * transitively, <code>*</code> transitively and reflexively. <code>~=</code> and <code>!~=</code>
 * compare ignoring the case, as do <code>ILIKE</code> and <code>NOT ILIKE</code>. Strings are
 * enclosed in single quotes; a quote within a string is doubled. A parameter reference in place of
 * a whole expression stands for a parameter whose value is a policy. A parameter reference names
 * the data type by a letter (<code>i</code> INTEGER, <code>f</code> FLOAT, <code>s</code> STRING,
 * <code>d</code> DATE, ...), e.g. <code>%i:orgPositionID%</code>.
 * <p>
 * Besides the syntax the parser checks that the functions can be applied to the entity types, and
 * that the operators can compare with the values. Unless only the syntax is to be checked, it also
 * checks the attributes against the org model of its org model manager.
 */
public class DefaultOrgPolicyParser extends OrgPolicyParser {

	/** the kinds of tokens */
	private enum Kind {
		/**
		 * EOF is appended exactly once, after the last real token, and next never moves past it.
		 */
		IDENT, STRING, NUMBER, PARAM_REF, SYMBOL, EOF
	}

	/** a token of a policy */
	private static class Token {
		/**
		 * Keywords such as OR, AND, NOT, NULL and TIMESTAMP are not a kind of their own; they are
		 * IDENT tokens matched by isKeyword.
		 */
		final Kind kind;
		final String text;
		/**
		 * begin and end are inclusive character offsets into the policy, so the identifier
		 * OrgPosition at offset 0 has begin 0 and end 10.
		 */
		final int begin;
		final int end;
		/**
		 * The parsed value: a Long or Double for NUMBER, the unquoted text for STRING, the
		 * ParameterRef for PARAM_REF, otherwise null.
		 */
		final Object value;

		Token(Kind kind, String text, int begin, int end, Object value) {
			this.kind = kind;
			this.text = text;
			this.begin = begin;
			this.end = end;
			this.value = value;
		}

		boolean isSymbol(String s) {
			// Symbols match case-sensitively, while keywords match any case but only on
			// identifiers.
			return Kind.SYMBOL == kind && text.equals(s);
		}

		boolean isKeyword(String k) {
			return Kind.IDENT == kind && text.equalsIgnoreCase(k);
		}
	}

	/** thrown to end parsing at a syntax error */
	private static class SyntaxError extends Exception {
		private static final long serialVersionUID = 1L;

		SyntaxError() {
			// No message, no suppression and no stack trace: the exception only unwinds the
			// descent, because the message has already gone into the report by then.
			super(null, null, false, false);
		}
	}

	/** the two-character symbols */
	private static final String[] SYMBOLS_2 = { "!=", "<>", "<=", ">=", "~=" };

	/** the org model manager for the attribute checks, may be <code>null</code> */
	private final OrgModelManager orgModelManager;

	private final Logger logger;

	/**
	 * @param orgModelManager the org model manager for the attribute checks; <code>null</code> for
	 *            a parser that checks the syntax only
	 */
	public DefaultOrgPolicyParser(OrgModelManager orgModelManager) {
		this(orgModelManager, LoggerTools.getLogger(DefaultOrgPolicyParser.class));
	}

	/**
	 * @param orgModelManager the org model manager for the attribute checks; <code>null</code> for
	 *            a parser that checks the syntax only
	 * @param logger the logger
	 */
	public DefaultOrgPolicyParser(OrgModelManager orgModelManager, Logger logger) {
		this.orgModelManager = orgModelManager;
		// A null logger falls back to the class logger, so the logger is never null when Run uses
		// it.
		this.logger = null == logger ? LoggerTools.getLogger(DefaultOrgPolicyParser.class) : logger;
	}

	@Override
	public EntityExpression parse(String orgPolicy, OrgPolicyReport report, boolean syntaxOnly, boolean binaryReport,
			boolean rejectParameterReferences, TokenInfoContainer tokenInfos) {
		// Attributes are checked only when more than syntax is wanted and a manager exists, so
		// checkAttribute never runs with a null orgModelManager. A new Run per call keeps tokens,
		// position and failure state apart between calls.
		Run run = new Run(orgPolicy, report, !syntaxOnly && null != orgModelManager, binaryReport, rejectParameterReferences,
				tokenInfos);
		return run.parse();
	}

	/**
	 * The state of parsing one policy.
	 */
	private class Run {

		private final String policy;
		private final OrgPolicyReport report;
		private final boolean checkAttributes;
		private final boolean binaryReport;
		private final boolean rejectParamRefs;
		private final TokenInfoContainer tokenInfos;

		/**
		 * Filled completely by tokenize before any grammar method runs; pos is the index of the
		 * next unread token.
		 */
		private final List<Token> tokens = new ArrayList<>();
		private int pos;
		/**
		 * Set by every error, including those that do not stop parsing, and makes parse return
		 * null.
		 */
		private boolean failed;
		/**
		 * Created on the first attribute check and reused for the rest of this run.
		 */
		private SessionToken session;

		Run(String policy, OrgPolicyReport report, boolean checkAttributes, boolean binaryReport, boolean rejectParamRefs,
				TokenInfoContainer tokenInfos) {
			// A null policy becomes empty text, which yields only the EOF token, so primary
			// reports "An entity type or '(' expected instead of 'end of the org policy'".
			this.policy = null == policy ? "" : policy;
			this.report = report;
			this.checkAttributes = checkAttributes;
			this.binaryReport = binaryReport;
			this.rejectParamRefs = rejectParamRefs;
			this.tokenInfos = tokenInfos;
		}

		EntityExpression parse() {
			EntityExpression ret = null;
			try {
				tokenize();
				ret = orExpr();
				// Text left over after a complete expression is an error, e.g. "OrgPosition )"
				// reports the stray ')'.
				Token t = peek();
				if (Kind.EOF != t.kind) {
					syntaxError("Unexpected '" + t.text + "' after the end of the org policy.", t);
				}
			}
			catch (SyntaxError se) {
				ret = null;
			}
			// failed can be set without an exception, by errors that let parsing go on, so the
			// result is discarded here as well. In binary mode error throws before adding
			// anything, so the single summary entry below is the only one in the report.
			if (failed) {
				ret = null;
				if (binaryReport && null != report) {
					report.addEntry(ResultType.ERROR, String.format("The org policy '%s' is invalid.", policy));
				}
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format("The org policy '%s' is invalid.", policy));
				}
			}
			return ret;
		}

		// ------------------------------------------------------------------ reporting

		private void error(String message, Token... at) throws SyntaxError {
			failed = true;
			// In binary mode every error, even one about attributes or functions, ends parsing at
			// once.
			if (binaryReport) {
				// a single entry is enough: stop at the first problem
				throw new SyntaxError();
			}
			if (null != report) {
				// One range per token given, e.g. an operator that cannot compare with its value
				// marks both the operator and the value.
				Range[] ranges = new Range[at.length];
				for (int i = 0; i < at.length; i++) {
					ranges[i] = new Range(at[i].begin, at[i].end);
				}
				report.addEntry(ResultType.ERROR, message, ranges);
			}
		}

		/**
		 * Records the message and always ends the run, also when error itself did not throw.
		 */
		private void syntaxError(String message, Token at) throws SyntaxError {
			error(message, at);
			throw new SyntaxError();
		}

		private void info(Object key, int begin, int end) {
			// Without a container the positions are simply not recorded.
			if (null != tokenInfos) {
				tokenInfos.put(key, new TokenInfo(begin, end));
			}
		}

		// ------------------------------------------------------------------ tokens

		private void tokenize() throws SyntaxError {
			// Scans from left to right; each branch consumes one token and leaves i on the first
			// character after it.
			int i = 0;
			int n = policy.length();
			while (i < n) {
				char c = policy.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				}
				else if (Character.isLetter(c) || '_' == c) {
					int s = i;
					while (i < n && (Character.isLetterOrDigit(policy.charAt(i)) || '_' == policy.charAt(i))) {
						i++;
					}
					tokens.add(new Token(Kind.IDENT, policy.substring(s, i), s, i - 1, null));
				}
				else if (Character.isDigit(c) || ('-' == c && i + 1 < n && Character.isDigit(policy.charAt(i + 1)))) {
					i = number(i);
				}
				else if ('\'' == c) {
					i = string(i);
				}
				else if ('%' == c) {
					i = paramRef(i);
				}
				else {
					String sym = null;
					// Checked before the two-character symbols because none of those begins with
					// "!~".
					if (i + 2 < n && policy.startsWith("!~=", i)) {
						sym = "!~=";
					}
					else if (i + 1 < n) {
						// Two-character symbols are tried before single characters, so "<="
						// becomes one token instead of "<" and "=".
						for (String s2 : SYMBOLS_2) {
							if (policy.startsWith(s2, i)) {
								sym = s2;
								break;
							}
						}
					}
					// Only these characters stand alone; '!' and '~' are valid only as part of
					// "!=", "~=" or "!~=".
					if (null == sym && "().&|=<>+*".indexOf(c) >= 0) {
						sym = String.valueOf(c);
					}
					// Any other character, e.g. '#' or ',', stops tokenizing with a syntax error
					// at that character.
					if (null == sym) {
						Token t = new Token(Kind.SYMBOL, String.valueOf(c), i, i, null);
						syntaxError("Unexpected character '" + c + "'.", t);
					}
					tokens.add(new Token(Kind.SYMBOL, sym, i, i + sym.length() - 1, null));
					i += sym.length();
				}
			}
			// The EOF token sits at offset n, just past the text, so errors at the end point
			// there.
			tokens.add(new Token(Kind.EOF, "end of the org policy", n, n, null));
		}

		private int number(int start) throws SyntaxError {
			// The first character is a digit or a minus sign already checked by tokenize, so
			// scanning starts after it.
			int i = start + 1;
			int n = policy.length();
			boolean floating = false;
			while (i < n && Character.isDigit(policy.charAt(i))) {
				i++;
			}
			// A fraction is taken only if a digit follows the dot, so in "5.x" the dot stays a
			// separate symbol.
			if (i + 1 < n && '.' == policy.charAt(i) && Character.isDigit(policy.charAt(i + 1))) {
				floating = true;
				i++;
				while (i < n && Character.isDigit(policy.charAt(i))) {
					i++;
				}
			}
			// An exponent is taken only if digits follow the e and an optional sign; otherwise the
			// e starts the next identifier. "1.5e-3" becomes the Double 0.0015, "42" the Long 42.
			if (i < n && ('e' == policy.charAt(i) || 'E' == policy.charAt(i))) {
				int j = i + 1;
				if (j < n && ('+' == policy.charAt(j) || '-' == policy.charAt(j))) {
					j++;
				}
				if (j < n && Character.isDigit(policy.charAt(j))) {
					floating = true;
					i = j;
					while (i < n && Character.isDigit(policy.charAt(i))) {
						i++;
					}
				}
			}
			String text = policy.substring(start, i);
			Object value;
			try {
				// A whole number beyond the long range throws NumberFormatException and is
				// reported as out of range.
				value = floating ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
			}
			catch (NumberFormatException nfe) {
				Token t = new Token(Kind.NUMBER, text, start, i - 1, null);
				syntaxError("The number '" + text + "' is out of range.", t);
				value = null;
			}
			tokens.add(new Token(Kind.NUMBER, text, start, i - 1, value));
			return i;
		}

		/**
		 * Reads up to the closing quote; two quotes in a row stand for one, so 'it''s' gives the
		 * value it's, while the token text keeps the quotes.
		 */
		private int string(int start) throws SyntaxError {
			StringBuilder sb = new StringBuilder();
			int i = start + 1;
			int n = policy.length();
			while (true) {
				// Reaching the end without a closing quote marks everything from the opening quote
				// to the end of the policy.
				if (i >= n) {
					Token t = new Token(Kind.STRING, policy.substring(start), start, n - 1, null);
					syntaxError("The string is not closed by a single quote.", t);
				}
				char c = policy.charAt(i);
				if ('\'' == c) {
					if (i + 1 < n && '\'' == policy.charAt(i + 1)) {
						sb.append('\'');
						i += 2;
					}
					else {
						break;
					}
				}
				else {
					sb.append(c);
					i++;
				}
			}
			tokens.add(new Token(Kind.STRING, policy.substring(start, i + 1), start, i, sb.toString()));
			return i + 1;
		}

		private int paramRef(int start) throws SyntaxError {
			// The reference runs to the next percent sign, e.g. %i:orgPositionID%; without one it
			// is invalid and its range reaches the end of the policy.
			int close = policy.indexOf('%', start + 1);
			int end = close < 0 ? policy.length() - 1 : close;
			String text = policy.substring(start, end + 1);
			ParameterRef ref = null;
			if (close >= 0) {
				// The reference is only parsed if the closing percent sign exists; the token keeps
				// the ParameterRef found, or null.
				ParameterRefReplacer replacer = ParameterRefTools.getReplacer(text, null);
				if (replacer.findNext()) {
					ref = replacer.getParameterRef();
				}
			}
			Token t = new Token(Kind.PARAM_REF, text, start, end, ref);
			if (null == ref) {
				syntaxError("'" + text + "' is no valid parameter reference.", t);
			}
			tokens.add(t);
			return end + 1;
		}

		private Token peek() {
			// Never out of range, because pos stops at the EOF token.
			return tokens.get(pos);
		}

		private Token next() {
			// Stays on EOF at the end, so further reads keep returning EOF and errors name the end
			// of the policy.
			Token t = tokens.get(pos);
			if (Kind.EOF != t.kind) {
				pos++;
			}
			return t;
		}

		private Token expectSymbol(String symbol) throws SyntaxError {
			Token t = next();
			if (!t.isSymbol(symbol)) {
				syntaxError("'" + symbol + "' expected instead of '" + t.text + "'.", t);
			}
			return t;
		}

		private Token expectIdent(String what) throws SyntaxError {
			Token t = next();
			if (Kind.IDENT != t.kind) {
				syntaxError(what + " expected instead of '" + t.text + "'.", t);
			}
			return t;
		}

		// ------------------------------------------------------------------ entity expressions

		private EntityExpression orExpr() throws SyntaxError {
			// The first token's begin is taken before descending, so the recorded range spans the
			// whole union.
			int begin = peek().begin;
			EntityExpression first = andExpr();
			if (!peek().isKeyword("OR")) {
				return first;
			}
			// A union is built only when OR follows, and all operands go into one flat union: A OR
			// B OR C gives one UNION with three subexpressions.
			ComplexEntityExpression ret = new ComplexEntityExpression(ComplexEntityExpression.Type.UNION);
			ret.addSubExpression(first);
			while (peek().isKeyword("OR")) {
				next();
				ret.addSubExpression(andExpr());
			}
			// pos - 1 is the last consumed token, whose end closes the range.
			info(ret, begin, tokens.get(pos - 1).end);
			return ret;
		}

		/**
		 * Left-associative over AND and EXCEPT: "A EXCEPT B AND C" gives
		 * INTERSECTION(DIFFERENCE(A, B), C), while "A AND B AND C" gives one INTERSECTION of
		 * three.
		 */
		private EntityExpression andExpr() throws SyntaxError {
			int begin = peek().begin;
			EntityExpression ret = primary();
			while (peek().isKeyword("AND") || peek().isKeyword("EXCEPT")) {
				ComplexEntityExpression.Type type = next().isKeyword("AND") ? ComplexEntityExpression.Type.INTERSECTION
						: ComplexEntityExpression.Type.DIFFERENCE;
				EntityExpression operand = primary();
				ComplexEntityExpression cplx;
				// A parenthesised operand of the same type is not extended: "(A AND B) AND C"
				// gives INTERSECTION(INTERSECTION(A, B), C), because primary removes it from
				// ownOperations.
				if (ret instanceof ComplexEntityExpression && ((ComplexEntityExpression) ret).getType() == type
						&& isOwnOperation(ret)) {
					// a chain of the same operation, e.g. A AND B AND C, gives one expression
					cplx = (ComplexEntityExpression) ret;
				}
				else {
					cplx = new ComplexEntityExpression(type);
					cplx.addSubExpression(ret);
				}
				cplx.addSubExpression(operand);
				// Adding an expression again when the chain is extended is harmless, since
				// isOwnOperation only asks whether it is present.
				ownOperations.add(cplx);
				ret = cplx;
				// Recorded anew after each operand, so the range grows to the last consumed token.
				info(ret, begin, tokens.get(pos - 1).end);
			}
			return ret;
		}

		/** the complex expressions made by the loop of {@link #andExpr()}, which may be extended */
		private final List<ComplexEntityExpression> ownOperations = new ArrayList<>();

		private boolean isOwnOperation(EntityExpression exp) {
			// Compares by identity, so only the very objects built by andExpr count, whatever
			// equals says about other expressions.
			for (ComplexEntityExpression c : ownOperations) {
				if (c == exp) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Chooses by the first token: a parenthesis, a parameter reference, or an identifier that
		 * starts an atomic expression.
		 */
		private EntityExpression primary() throws SyntaxError {
			Token t = peek();
			EntityExpression ret;
			if (t.isSymbol("(")) {
				next();
				ret = orExpr();
				expectSymbol(")");
				// a parenthesised operation is not extended by the operations around it
				ownOperations.remove(ret);
			}
			else if (Kind.PARAM_REF == t.kind) {
				next();
				ParameterRef ref = (ParameterRef) t.value;
				// These errors do not stop parsing: the dynamic expression is still built so that
				// later problems are reported too.
				if (rejectParamRefs) {
					error("Parameter references are not allowed here.", t);
				}
				else if (AdeptDataType.STRING != ref.getDataType()) {
					error("A parameter standing for an org policy must be of the type STRING.", t);
				}
				ret = new DynamicEntityExpression(ref);
				info(ret, t.begin, t.end);
			}
			else if (Kind.IDENT == t.kind) {
				ret = atomic();
			}
			else {
				syntaxError("An entity type or '(' expected instead of '" + t.text + "'.", t);
				ret = null;
			}
			return ret;
		}

		/**
		 * Reads an entity type, an optional start selection in parentheses, then any chain of
		 * ".function(...)" steps, each resolved against the type the previous step leads to.
		 */
		private AtomicEntityExpression atomic() throws SyntaxError {
			Token typeToken = next();
			// An unknown type yields null; the selections are then parsed without an enclosing
			// type and the functions are not checked.
			EntityType startType = entityType(typeToken);
			Selection startSel = null;
			if (peek().isSymbol("(")) {
				next();
				if (!peek().isSymbol(")")) {
					startSel = selOr(startType);
				}
				expectSymbol(")");
			}
			AtomicEntityExpression ret = new AtomicEntityExpression(startType, startSel);
			info(ret + ".startEntityType", typeToken.begin, typeToken.end);
			EntityType current = startType;
			while (peek().isSymbol(".")) {
				next();
				Token funcToken = expectIdent("A function name");
				int funcEnd = funcToken.end;
				TransitivityType transitivity = TransitivityType.NONE;
				if (peek().isSymbol("+")) {
					transitivity = TransitivityType.REGULAR;
					funcEnd = next().end;
				}
				else if (peek().isSymbol("*")) {
					transitivity = TransitivityType.REFLEXIVE;
					funcEnd = next().end;
				}
				NavFunction function = null;
				// current is null after an unknown type or function, so later steps of the chain
				// are not checked and no follow-up errors arise.
				if (null != current) {
					function = NavFunction.getFunction(current, funcToken.text);
					if (null == function) {
						error(String.format("The entity type %s has no function '%s'.", current.policyToken(), funcToken.text),
								funcToken);
					}
					else if (TransitivityType.NONE != transitivity && !function.hasTransitiveOption()) {
						// The error range covers the function name together with its + or *.
						Token ft = new Token(Kind.IDENT, funcToken.text, funcToken.begin, funcEnd, null);
						error(String.format("The function '%s' cannot be applied transitively.", funcToken.text), ft);
					}
				}
				// Without a known function the target is null, and the selection below is parsed
				// without a type.
				EntityType target = null == function ? null : function.target();
				expectSymbol("(");
				Selection sel = null;
				if (!peek().isSymbol(")")) {
					sel = selOr(target);
				}
				expectSymbol(")");
				// Steps are appended only while the run has no error, as a failed run returns null
				// anyway.
				if (null != function && !failed) {
					ret.appendFunction(function, transitivity, sel);
					NavFunctionInstance appended = ret.getFunctionAt(ret.getFunctionCount() - 1);
					info(appended, funcToken.begin, funcEnd);
				}
				current = target;
			}
			// The whole atomic expression spans from its type token to the last consumed token.
			info(ret, typeToken.begin, tokens.get(pos - 1).end);
			return ret;
		}

		private EntityType entityType(Token t) throws SyntaxError {
			// Compares the policy tokens of all entity types with the text ignoring case; no match
			// is reported but does not stop parsing.
			for (EntityType type : EntityType.values()) {
				if (type.policyToken().equalsIgnoreCase(t.text)) {
					return type;
				}
			}
			error(String.format("'%s' is no entity type.", t.text), t);
			return null;
		}

		// ------------------------------------------------------------------ selections

		private Selection selOr(EntityType enclosing) throws SyntaxError {
			// "|" binds weaker than "&": "a = 1 | b = 2 & c = 3" gives DISJUNCTION(a = 1,
			// CONJUNCTION(b = 2, c = 3)), with each level flat.
			Selection first = selAnd(enclosing);
			if (!peek().isSymbol("|")) {
				return first;
			}
			ComplexSelection ret = new ComplexSelection(ComplexSelection.Type.DISJUNCTION);
			ret.addSubSelection(first);
			while (peek().isSymbol("|")) {
				next();
				ret.addSubSelection(selAnd(enclosing));
			}
			return ret;
		}

		private Selection selAnd(EntityType enclosing) throws SyntaxError {
			Selection first = selPrimary(enclosing);
			if (!peek().isSymbol("&")) {
				return first;
			}
			ComplexSelection ret = new ComplexSelection(ComplexSelection.Type.CONJUNCTION);
			ret.addSubSelection(first);
			while (peek().isSymbol("&")) {
				next();
				ret.addSubSelection(selPrimary(enclosing));
			}
			return ret;
		}

		/**
		 * Parentheses regroup a selection and build no node of their own.
		 */
		private Selection selPrimary(EntityType enclosing) throws SyntaxError {
			if (peek().isSymbol("(")) {
				next();
				Selection ret = selOr(enclosing);
				expectSymbol(")");
				return ret;
			}
			return comparison(enclosing);
		}

		private AtomicSelection comparison(EntityType enclosing) throws SyntaxError {
			Token first = expectIdent("An attribute name");
			Token typeToken = first;
			Token attrToken = first;
			EntityType type = enclosing;
			// "Type.attr" names the entity type explicitly; without a dot the attribute belongs to
			// the enclosing type and the first identifier is the attribute name.
			if (peek().isSymbol(".")) {
				next();
				attrToken = expectIdent("An attribute name");
				type = entityType(typeToken);
				// Another type inside a selection is an error only when attributes are checked;
				// attributes of ROLE may still be used in a selection on SUBSTITUTION_RULE.
				if (null != type && null != enclosing && type != enclosing && checkAttributes
						&& !(EntityType.SUBSTITUTION_RULE == enclosing && EntityType.ROLE == type)) {
					error(String.format("The entity type %s cannot be used within a selection on the entity type %s.",
							type.policyToken(), enclosing.policyToken()), typeToken);
				}
			}
			// The operator and value tokens are taken before they are consumed so their ranges can
			// be reported.
			Token opToken = peek();
			CmpOperator op = operator();
			Token valueToken = peek();
			Object value = value();
			AtomicSelection ret = new AtomicSelection(type, attrToken.text, op, value);
			// Without a type prefix typeToken is the attribute token, so both keys get the same
			// range.
			info(ret + ".entityType", typeToken.begin, typeToken.end);
			info(ret + ".attributeName", attrToken.begin, attrToken.end);
			// The value range ends at the last consumed token, so TIMESTAMP 'x' covers both
			// tokens.
			info(ret + ".value", valueToken.begin, tokens.get(pos - 1).end);

			// A parameter reference is typed by its declared data type, a literal by its own
			// object.
			DataType valueType = value instanceof ParameterRef
					? DataType.fromAdeptDataType(((ParameterRef) value).getDataType())
					: DataType.getDataTypeForObject(value);
			// At most one of these errors is reported per comparison, and the attribute check runs
			// only if all earlier checks pass.
			if (value instanceof ParameterRef && rejectParamRefs) {
				error("Parameter references are not allowed here.", valueToken);
			}
			else if (null == valueType) {
				error("The parameter has a type that cannot be compared with attributes.", valueToken);
			}
			else if (!op.canCompare(valueType)) {
				error(String.format("The operator '%s' cannot compare with a value of the type %s.", opToken.text, valueType),
						opToken, valueToken);
			}
			else if (checkAttributes && null != type) {
				checkAttribute(type, attrToken, op, opToken, valueType, valueToken);
			}
			return ret;
		}

		/**
		 * Reads the attribute metadata of the type, then checks that the attribute exists and that
		 * the operator can compare its type with the value type.
		 */
		private void checkAttribute(EntityType type, Token attrToken, CmpOperator op, Token opToken, DataType valueType,
				Token valueToken) throws SyntaxError {
			AttributeMetaData meta;
			try {
				meta = orgModelManager.getModelExplorer().getAttributeMetaData(session(), type);
			}
			catch (DataSourceException dse) {
				// A read failure is logged and reported as a non-fatal error, and the attribute is
				// then not checked.
				logger.log(Level.WARNING, "The attributes of the org model could not be read.", dse);
				error("The attributes of the org model could not be read: " + dse.getMessage(), attrToken);
				return;
			}
			AttributeMetaData.MetaDataElement attr = meta.get(attrToken.text);
			if (null == attr) {
				error(String.format("The entity type %s doesn't have an attribute '%s'.", type.policyToken(), attrToken.text),
						attrToken);
			}
			else if (!op.canCompare(attr.getDataType(), valueType)) {
				error(String.format("The value type %s is not comparable to the attribute type %s.", valueType,
						attr.getDataType()), attrToken, valueToken);
			}
		}

		private SessionToken session() {
			// Only managers that are AbstractAuthenticatedService supply a session; for others
			// null is passed to the model explorer.
			if (null == session && orgModelManager instanceof AbstractAuthenticatedService) {
				session = ((AbstractAuthenticatedService) orgModelManager).createSession();
			}
			return session;
		}

		private CmpOperator operator() throws SyntaxError {
			Token t = next();
			CmpOperator ret = null;
			if (Kind.SYMBOL == t.kind) {
				// Symbols not listed here, e.g. "(" or "+", leave ret null and give the error
				// below.
				switch (t.text) {
				case "=":
					ret = CmpOperator.EQUAL;
					break;
				case "!=":
				case "<>":
					ret = CmpOperator.NOT_EQUAL;
					break;
				case "<":
					ret = CmpOperator.LESS_THAN;
					break;
				case "<=":
					ret = CmpOperator.LESS_THAN_OR_EQUAL;
					break;
				case ">":
					ret = CmpOperator.GREATER_THAN;
					break;
				case ">=":
					ret = CmpOperator.GREATER_THAN_OR_EQUAL;
					break;
				case "~=":
					ret = CmpOperator.EQUAL_IGNORECASE;
					break;
				case "!~=":
					ret = CmpOperator.NOT_EQUAL_IGNORECASE;
					break;
				default:
					break;
				}
			}
			else if (t.isKeyword("LIKE")) {
				ret = CmpOperator.LIKE;
			}
			else if (t.isKeyword("ILIKE")) {
				ret = CmpOperator.LIKE_IGNORECASE;
			}
			else if (t.isKeyword("NOT")) {
				// NOT must be followed by LIKE or ILIKE; otherwise the error marks the NOT token.
				Token t2 = next();
				if (t2.isKeyword("LIKE")) {
					ret = CmpOperator.NOT_LIKE;
				}
				else if (t2.isKeyword("ILIKE")) {
					ret = CmpOperator.NOT_LIKE_IGNORECASE;
				}
			}
			if (null == ret) {
				syntaxError("A comparison operator expected instead of '" + t.text + "'.", t);
			}
			return ret;
		}

		/**
		 * NULL yields a null value, TIMESTAMP reads the following string as a point in time, and
		 * strings, numbers and parameter references use the value stored in their token.
		 */
		private Object value() throws SyntaxError {
			Token t = next();
			Object ret = null;
			switch (t.kind) {
			case STRING:
			case NUMBER:
			case PARAM_REF:
				ret = t.value;
				break;
			case IDENT:
				if (t.isKeyword("NULL")) {
					ret = null;
				}
				else if (t.isKeyword("TIMESTAMP")) {
					Token ts = next();
					if (Kind.STRING != ts.kind) {
						syntaxError("A point in time in single quotes expected after TIMESTAMP.", ts);
					}
					try {
						// The string is trimmed and upper-cased first, so a lower-case t or z is
						// accepted by Instant.parse.
						ret = Date.from(Instant.parse(((String) ts.value).trim().toUpperCase(Locale.ENGLISH)));
					}
					catch (DateTimeParseException dtpe) {
						// A point in time that cannot be read is reported but does not stop
						// parsing; the value stays null.
						error(String.format("'%s' is no point in time of the form yyyy-mm-ddThh:mm:ssZ.", ts.value), ts);
					}
				}
				else {
					syntaxError("A value expected instead of '" + t.text + "'.", t);
				}
				break;
			default:
				syntaxError("A value expected instead of '" + t.text + "'.", t);
				break;
			}
			return ret;
		}
	}
}

/*
 * Converts comparisons from this package into pairs of the backend ComparisonOperator and the
 * compared value. Each public fromIlm method reads the operator and value through the
 * ComparisonFilter getters and maps the operator with the protected overload for its enum type.
 * The value is passed on as it is, except for LIKE patterns. The Collection overload returns a
 * boolean instead of an operator.
 */
package de.bellero.ilm.model.filter;

import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.util.types.SerialisablePair;

import java.io.Serializable;

/**
 * Helper class for converting data-model input filters to backend-ready filter instrument.
 */
public class Transformation {

  /**
   * Accepts any Equality-based comparison, such as BooleanComparison or UUIDComparison.
   */
  public static <V extends Serializable> SerialisablePair<ComparisonOperator, V> fromIlmEq(ComparisonFilter<
      de.bellero.ilm.model.filter.ComparisonOperator.Equality, V> comparison) {
    return new SerialisablePair<>(
        fromIlm(comparison.getOperatorAbstract()),
        comparison.getValueAbstract());
  }
  
  /**
   * The java.lang.Number bound admits IntegerComparison and LongComparison but not
   * InstantComparison.
   */
  public static <N extends Number> SerialisablePair<ComparisonOperator, N> fromIlmNu(ComparisonFilter<
      de.bellero.ilm.model.filter.ComparisonOperator.Number, N> comparison) {
    return new SerialisablePair<>(
        fromIlm(comparison.getOperatorAbstract()),
        comparison.getValueAbstract());
  }
  
  public static SerialisablePair<ComparisonOperator, String> fromIlmStr(ComparisonFilter<
      de.bellero.ilm.model.filter.ComparisonOperator.String, java.lang.String> comparison) {
    java.lang.String value = comparison.getValueAbstract();
    ComparisonOperator operator = fromIlm(comparison.getOperatorAbstract());
    // translate wildcards to SQL-style LIKE wildcards
    if (ComparisonOperator.LIKE == operator) {
      // For example, "ab*c?" becomes "ab%c_". Values for all other operators are returned
      // unchanged.
      value = value.replace('*', '%');
      value = value.replace('?', '_');
    }
    return new SerialisablePair<>(operator, value);
  }

  /**
   * IN gives true and NOT_IN gives false. A null operator throws a NullPointerException when the
   * switch evaluates it.
   */
  public static boolean fromIlm(de.bellero.ilm.model.filter.ComparisonOperator.Collection operator) {
    boolean ret = true;
    switch (operator) {
    case IN:
      ret = true;
      break;
    case NOT_IN:
      ret = false;
      break;
    }
    return ret;
  }
  
	protected static ComparisonOperator fromIlm(de.bellero.ilm.model.filter.ComparisonOperator.Equality operator) {
	  ComparisonOperator ret = null;
	  switch (operator) {
	  case EQ:
	    ret = ComparisonOperator.EQUALS;
	    break;
	  case NE:
	    ret = ComparisonOperator.NOTEQUALS;
	    break;
	  }
	  return ret;
	}
	
	/**
	 * Each of the six constants has its own case; for example, GE becomes GREATEREQUAL and LT
	 * becomes LESS.
	 */
	protected static ComparisonOperator fromIlm(de.bellero.ilm.model.filter.ComparisonOperator.Number operator) {
	  ComparisonOperator ret = null;
	  switch (operator) {
	  case EQ:
	    ret = ComparisonOperator.EQUALS;
	    break;
	  case GE:
	    ret = ComparisonOperator.GREATEREQUAL;
	    break;
	  case GT:
	    ret = ComparisonOperator.GREATER;
	    break;
	  case LE:
	    ret = ComparisonOperator.LESSEQUAL;
	    break;
	  case LT:
	    ret = ComparisonOperator.LESS;
	    break;
	  case NE:
	    ret = ComparisonOperator.NOTEQUALS;
	    break;
	  }
	  return ret;
	}
	
	protected static ComparisonOperator fromIlm(de.bellero.ilm.model.filter.ComparisonOperator.String operator) {
	  ComparisonOperator ret = null;
	  switch (operator) {
	  case EQ:
	    ret = ComparisonOperator.EQUALS;
	    break;
//    The operators 'iEQ', 'iNE', 'UNLIKE', 'iLIKE', 'iUNLIKE' are not supported
//	  and cause an IllegalArgumentException
	  case NE:
	    ret = ComparisonOperator.NOTEQUALS;
	    break;
	  case REG_EXP:
      ret = ComparisonOperator.MATCHES;
      break;
	  case LIKE:
	    ret = ComparisonOperator.LIKE;
	    break;
	  default:
	    java.lang.String msg = "The operator %1$s of ComparisonOperator.String is not supported.";
	    // For example, iLIKE yields "The operator iLIKE of ComparisonOperator.String is not
	    // supported."
	    msg = String.format(msg, operator.name());
	    throw new IllegalArgumentException(msg);
	  }
	  return ret;
	}
  
}

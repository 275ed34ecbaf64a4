package de.bellero.ilm.model.filter;

import javax.xml.bind.annotation.XmlType;

/**
 * Collection of various logical operators for predicates.
 */
@XmlType(name = "ComparisonOperator")
public class ComparisonOperator {
  
  /** The membership operators IN and NOT_IN for the instance <code>x</code> and
   * the collection <code>y</code> */
  public static enum Collection { IN, NOT_IN }
  
  /** The combination of logical boolean operators EQUALS and NOTEQUALS both for equality-ready types. */
  public static enum Equality { EQ, NE }
  
  /** The combination of logical boolean operators EQUALS, NOTEQUALS, LESS, LESSEQUAL, GREATER, GREATEREQUAL
   * both for number input types. */
  public static enum Number { EQ, NE, LT, LE, GE, GT }
  
  /** The combination of logical boolean operators EQUALS, NOTEQUALS, IEQUALS, INOTEQUALS, MATCHES, LIKE for the textual
   * instance <code>x</code> and the reference string <code>y</code>. <code>x</code> EQUALS <code>y</code> means that
   * <code>x</code> is equal to  <code>y</code> exactly. <code>x</code> IEQUALS <code>y</code> means that <code>x</code> 
   * and <code>y</code> are equal, but in case-insensitive way.
   * <code>x</code> MATCHES <code>y</code> means that <code>x</code> matches <code>y</code> formulated as a regular 
   * expression. <code>x</code> LIKE <code>y</code> means that <code>x</code> matches the wildcard pattern <code>y</code>. 
   * The operators UNLIKE, ILIKE, and IUNLIKE are the negative or case-insensitive version of LIKE. */
  public static enum String { EQ, NE, iEQ, iNE, REG_EXP, LIKE, UNLIKE , iLIKE, iUNLIKE }
}

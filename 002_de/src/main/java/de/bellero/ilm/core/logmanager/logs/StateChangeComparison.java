/*
 * Filters execution history entries by their state change. A filter pairs a collection comparison
 * operator with a list of StateChange values; both are required and bound to the XML type
 * StateChangeComparison. The inherited abstract accessors expose them to ComparisonFilter, which
 * takes the values as an ArrayList.
 */
package de.bellero.ilm.core.logmanager.logs;

import de.bellero.adept2.core.logmanager.logs.ExecutionHistory;
import de.bellero.ilm.model.filter.ComparisonFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "StateChangeComparison")
public class StateChangeComparison extends ComparisonFilter<ComparisonOperator.Collection, ArrayList<ExecutionHistory.StateChange>> {

  /** For serialization. */
  private static final long serialVersionUID = 1L;

  /** The operator to use. Must not be null. */
  @NotNull
  @XmlElement(required = true)
  public ComparisonOperator.Collection op;
  
  /** The values to compare to. Must not be null. */
  @NotNull
  @XmlElement(required = true)
  public List<ExecutionHistory.@Valid StateChange> value;

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.filter.ComparisonFilter#getOperatorAbstract()
   */
  @Override
  public ComparisonOperator.Collection getOperatorAbstract() {
    return op;
  }

  /*
   * (non-Javadoc)
   * @see de.bellero.ilm.model.filter.ComparisonFilter#getValueAbstract()
   */
  @Override
  public ArrayList<ExecutionHistory.@Valid StateChange> getValueAbstract() {
    ArrayList<ExecutionHistory.@Valid StateChange> ret = null;
    if (null != value) {
      // An ArrayList value is returned as the same object, so changes to the result also change
      // the field. Any other List, such as one from Arrays.asList, is copied into a new ArrayList,
      // and a null value yields null.
      if (value instanceof ArrayList) {
        ret = (ArrayList<ExecutionHistory.StateChange>)value;
      } else {
        ret = new ArrayList<>(value);
      }
    }
    return ret;
  }

}

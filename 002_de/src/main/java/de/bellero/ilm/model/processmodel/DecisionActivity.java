package de.bellero.ilm.model.processmodel;

import java.util.ArrayList;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds the decision parameter and the statements per decision value to an activity.
 */
@XmlType(name = "DecisionActivity")
public class DecisionActivity extends Activity {

    private static final long                                          serialVersionUID = 1L;

    @NotNull
    @XmlElement(required = true)
    public String                                                      decParam;

    /**
     * Must contain at least one key, and each key's statement list must be non-empty with every
     * statement validated. An ArrayList is declared instead of List (JAXB cannot bind an interface
     * as map value).
     */
    @NotEmpty
    public Map<Long, @NotEmpty ArrayList<@Valid DecisionStatement>>    decStatements;

}

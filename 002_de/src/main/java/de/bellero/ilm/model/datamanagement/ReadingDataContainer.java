package de.bellero.ilm.model.datamanagement;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for read data container for process activities.
 */
@XmlType(name = "ReadingDataContainer")
public class ReadingDataContainer
        extends ActivityDataContainer {

    /** Serial version UID. */
    private static final long   serialVersionUID = 1L;

    /**
     * The savepoints at which session states have been saved.
     */
    public List<String>         savepoints;

    /**
     * The session states saved in the data container. The map is indexed by savepoints.
     */
    @XmlElementWrapper(nillable = true)
    public Map<@NotEmpty String, byte[]> sessionStates;

    /**
     * Get the implicit session state, i.e. state which has not been saved at a savepoint.
     */
    public byte[]               implicitSpSessionState;

}

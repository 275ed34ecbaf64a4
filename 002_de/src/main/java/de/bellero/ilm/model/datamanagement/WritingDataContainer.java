package de.bellero.ilm.model.datamanagement;

import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper for writing data container for process activities.
 */
@XmlType(name = "WritingDataContainer")
public class WritingDataContainer
        extends ActivityDataContainer {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Get the binary representation of the last session state of the session, which has saved the instance data of this
     * data container at the last time.
     */
    public byte[]             lastSessionState;

}

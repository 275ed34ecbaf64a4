package de.bellero.adept2.extensions;

/**
 * Collection of component types, defining the type of specific extension components
 */
public class ComponentTypes {

    /** The FileroDataSource component */
    public static final String COMPONENT_TYPE_FILERO_DATA_SOURCE = "FileroDataSource";

    /**
     * Private Constructor
     */
    private ComponentTypes() {
    }
}

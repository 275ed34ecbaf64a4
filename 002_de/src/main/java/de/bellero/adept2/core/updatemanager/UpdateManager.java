package de.bellero.adept2.core.updatemanager;

import de.bellero.adept2.base.service.ADEPT2Service;

/**
 * The service notifying views (e.g. graphical editors and monitors) of changed elements of process
 * templates and instances. Changes are collected by {@link #firePropertyChange(Object, Object)} and
 * sent together by {@link #sendPropertyChanges()}. The changed property is given by one of the
 * nested enumerations, according to the kind of the changed element.
 */
public interface UpdateManager extends ADEPT2Service {

	/** The changeable properties of a process (template or instance). */
	public static enum ProcessProperties {
		/** The process as a whole. */
		PROCESS,
		/** The data elements of the process. */
		PROCESS_DATA_ELEMENT,
		/** The plug-in data of the process. */
		PROCESS_PLUG_IN_DATA
	}

	/** The changeable properties of a process instance. */
	public static enum InstanceProperties {
		/** The instance has been activated. */
		INSTANCE_ACTIVATED,
		/** The instance has been suspended. */
		INSTANCE_SUSPENDED,
		/** The instance has been resumed. */
		INSTANCE_RESUMED,
		/** The instance has finished. */
		INSTANCE_FINISHED,
		/** The instance has failed. */
		INSTANCE_FAILED
	}

	/** The changeable properties of a node. */
	public static enum NodeProperties {
		/**
		 * A constant of this enumeration is passed as the property of firePropertyChange(Object,
		 * Object) together with the changed node. DefaultUpdateManager records it with
		 * String.valueOf, which gives the constant's name, so renaming a constant changes the
		 * logged text.
		 */
		NODE_NAME,
		NODE_DESCRIPTION,
		NODE_STATE,
		NODE_AUTO_START,
		NODE_STAFF_ASSIGNMENT_RULE,
		NODE_GROUP_NAME,
		NODE_GROUP_EXECUTION_CONTEXT,
		NODE_EXECUTABLE_BUSINES_PROCESS,
		NODE_IN_EDGES,
		NODE_OUT_EDGES,
		NODE_IN_DATA,
		NODE_OUT_DATA,
		NODE_SYSTEM_READ_PARAMS,
		NODE_SYSTEM_WRITE_PARAMS,
		NODE_PLUG_IN_DATA
	}

	/** The changeable properties of a control or sync edge. */
	public static enum EdgeProperties {
		/**
		 * Covers control edges and sync edges alike. The element passed with the constant tells
		 * which kind of edge changed.
		 */
		EDGE_STATE,
		EDGE_LABEL
	}

	/** The changeable properties of a data element. */
	public static enum DataElementProperties {
		DE_NAME,
		DE_DESCRIPTION,
		DE_IDENTIFIER,
		DE_TYPE,
		DE_USER_TYPE,
		DE_PUBLIC,
		DE_VIRTUAL,
		DE_USER_ATTRIB,
		DE_READERS,
		DE_WRITERS,
		DE_SYSTEM_READERS,
		DE_SYSTEM_WRITERS,
		DE_PLUG_IN_DATA
	}

	/** The changeable properties of a data edge. */
	public static enum DataEdgeProperties {
		/**
		 * Data edges have an enumeration of their own, apart from EdgeProperties.
		 */
		DEDGE_TYPE,
		DEDGE_OPTIONAL
	}

	/** The changeable properties of an activity. */
	public static enum ActivityProperties {
		ACTIVITY_EXECUTABLE_COMPONENT,
		ACTIVITY_CONFIGURATION_NAME,
		ACTIVITY_META_DATA
	}

	/**
	 * Notes the change of a property of an element.
	 * 
	 * @param element
	 *            The changed element (template, instance, node, edge, data element, ...).
	 * @param property
	 *            The changed property, a constant of the enumeration of the element kind.
	 */
	public void firePropertyChange(Object element, Object property);

	/**
	 * Notes the change of a named property of an element to a new value.
	 * 
	 * @param element
	 *            The changed element.
	 * @param propertyName
	 *            The name of the changed property.
	 * @param newValue
	 *            The new value.
	 */
	public void firePropertyChange(Object element, String propertyName, Object newValue);

	/**
	 * Sends the changes noted since the last call to the registered views.
	 */
	public void sendPropertyChanges();
}

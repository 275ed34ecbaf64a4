package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The value types that the XML import and export of the process model and the XML file storages
 * exchange: locks, process types, template information and intermediate results of the import.
 */
public final class ProcessModelXMLHelperTools {

	/**
	 * Only the nested types are used, so instances are not allowed.
	 */
	private ProcessModelXMLHelperTools() {
		// holds nested types only
	}

	/**
	 * A lock of a template or instance: the agent who holds it and how often it is held.
	 */
	public static class LockDescription implements Serializable {

		/**
		 * Changing this value makes lock descriptions serialised before the change unreadable.
		 */
		private static final long		serialVersionUID	= 1L;

		/** The agent who holds the lock. */
		private final QualifiedAgent	agent;

		/** How often the lock is held. */
		private final int				lockCount;

		/**
		 * @param agent the agent who holds the lock
		 * @param lockCount how often the lock is held
		 */
		public LockDescription(QualifiedAgent agent, int lockCount) {
			this.agent = agent;
			this.lockCount = lockCount;
		}

		/**
		 * @return the agent who holds the lock
		 */
		public QualifiedAgent getAgent() {
			return this.agent;
		}

		/**
		 * @return how often the lock is held
		 */
		public int getLockCount() {
			return this.lockCount;
		}

		@Override
		public String toString() {
			// For an agent shown as "A" held twice, this gives "A (2)".
			return this.agent + " (" + this.lockCount + ")";
		}
	}

	/**
	 * A process type as stored in a file: its name and the ID of its root template.
	 */
	public static class SerialisableProcessType implements Serializable {

		private static final long	serialVersionUID	= 1L;

		/** The name of the process type. */
		public final String			typeName;

		/** The ID of the root template. */
		public final UUID			rootID;

		/**
		 * @param typeName the name of the process type
		 * @param rootID the ID of the root template
		 */
		public SerialisableProcessType(String typeName, UUID rootID) {
			this.typeName = typeName;
			this.rootID = rootID;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			// instanceof also accepts subclasses, so equality stays symmetric only while no
			// subclass overrides equals.
			if (!(obj instanceof SerialisableProcessType)) {
				return false;
			}
			SerialisableProcessType other = (SerialisableProcessType) obj;
			// Either field may be null; Objects.equals treats two nulls as equal.
			return Objects.equals(this.typeName, other.typeName) && Objects.equals(this.rootID, other.rootID);
		}

		@Override
		public int hashCode() {
			// Hashes the same fields as equals, so equal process types always share a hash code,
			// as HashSet requires.
			return Objects.hash(this.typeName, this.rootID);
		}

		@Override
		public String toString() {
			return this.typeName + " (" + this.rootID + ")";
		}
	}

	/**
	 * The repository information of a template as stored in a file.
	 */
	public static class TemplateInformation implements Serializable {

		private static final long	serialVersionUID		= 1L;

		/** The template this one was derived from or <code>null</code>. */
		public UUID					parentTemplateID;

		/** The creation time. */
		public long					creationTime;

		/** The time of the last modification. */
		public long					modificationTime;

		/** The internal version. */
		public String				internalVersion;

		/** The templates derived from this one. */
		public final List<UUID>		childTemplateIDs		= new ArrayList<>();

		/** The URIs of the process managers the template is deployed to. */
		public final Set<URI[]>		deployedProcessManagers	= new HashSet<>();

		/**
		 * @param parentTemplateID the template this one was derived from or <code>null</code>
		 * @param creationTime the creation time
		 * @param modificationTime the time of the last modification
		 * @param internalVersion the internal version
		 */
		public TemplateInformation(UUID parentTemplateID, long creationTime, long modificationTime,
				String internalVersion) {
			// Only the scalar fields are set here; the child list and the deployment set start
			// empty and are filled by the caller. The set holds arrays, which compare by identity,
			// so two arrays with the same URIs are both kept.
			this.parentTemplateID = parentTemplateID;
			this.creationTime = creationTime;
			this.modificationTime = modificationTime;
			this.internalVersion = internalVersion;
		}
	}

	/**
	 * A decision statement read from XML together with the edge code it selects.
	 */
	public static class XMLDecisionStatement {

		/** The statement. */
		private final DecisionStatement	statement;

		/** The edge code the decision selects. */
		private final long				edgeCode;

		/**
		 * @param statement the statement
		 * @param edgeCode the edge code the decision selects
		 */
		public XMLDecisionStatement(DecisionStatement statement, long edgeCode) {
			this.statement = statement;
			// The edge code is kept as a primitive, so the boxed getter never returns null.
			this.edgeCode = edgeCode;
		}

		/**
		 * @return the statement
		 */
		public DecisionStatement getStatement() {
			return this.statement;
		}

		/**
		 * @return the edge code the decision selects
		 */
		public Long getEdgeCode() {
			// A new box may be returned on every call, because Long.valueOf caches only -128 to
			// 127, so compare results with equals, not ==.
			return Long.valueOf(this.edgeCode);
		}
	}

	/**
	 * A parameter read from XML together with its indexed flag.
	 */
	public static class XMLParameter {

		/** The parameter. */
		private final ProcessModelParameter	parameter;

		/** Whether the parameter is an indexed input parameter. */
		private final boolean				indexed;

		/**
		 * @param parameter the parameter
		 * @param indexed whether the parameter is an indexed input parameter
		 */
		public XMLParameter(ProcessModelParameter parameter, boolean indexed) {
			// Unlike the types above, this holder is not Serializable and is not written to files.
			this.parameter = parameter;
			this.indexed = indexed;
		}

		/**
		 * @return the parameter
		 */
		public ProcessModelParameter getParameter() {
			return this.parameter;
		}

		/**
		 * @return whether the parameter is an indexed input parameter
		 */
		public boolean isIndexed() {
			return this.indexed;
		}
	}
}

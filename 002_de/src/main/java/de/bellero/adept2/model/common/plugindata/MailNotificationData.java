package de.bellero.adept2.model.common.plugindata;

/**
 * The plug-in data of the escalation measure sending a mail notification.
 * The data is read through a view created by
 * {@link de.bellero.adept2.model.common.viewer.ModelViewer#createView(java.util.Map, Class)}.
 */
public interface MailNotificationData {
	/**
	 * @return who gets the mail
	 */
	Addressees getAddressees();

	/**
	 * @return the mail addresses of the addressees
	 */
	String[] getMailAddresses();

	/**
	 * @return the subject, in which the variables of the {@link MailField}s are replaced
	 */
	String getMailSubject();

	/**
	 * @return the body, in which the variables of the {@link MailField}s are replaced
	 */
	String getMailBody();

	/**
	 * Who gets a mail notification.
	 */
	public static enum Addressees {
		/** the agents of the mail addresses */
		MailAddresses,

		/** the agents the work item is assigned to */
		AssignmentMembers,

		/** the agents the work item is assigned to and the mail addresses */
		AssignmentMembersAndMail,

		/** the supervisors of the agents the work item is assigned to */
		AssignmentSupervisorMembers,

		/** the supervisors of the agents the work item is assigned to and the mail addresses */
		AssignmentSupervisorMembersAndMail,

		/** the agents the work item is assigned to and their supervisors */
		AssignmentMembersAndSupervisors,

		/** the agents the work item is assigned to, their supervisors and the mail addresses */
		Both
	}

	/**
	 * The fields of a work item that can be inserted into a mail; a field is written as its
	 * {@link #variable}.
	 */
	public static enum MailField {
		/**
		 * Each constant's name is part of the mail texts through its variable, so these names must
		 * stay stable.
		 */
		TITLE,
		DESCRIPTION,
		DUE_DATE,
		PRIORITY,
		PROCESS_TEMPLATE,
		PROCESS_INSTANCE,
		DELEGATION,
		OPEN_ENQUIRY,
		ENQUIRY_QUESTION,
		ENQUIRY_REPLY,
		PUBLIC_DATA_ELEMENTS,
		WORKLIST_OWNER;

		/** the variable standing for the field in a mail text */
		public final String variable;

		private MailField() {
			// The variable is the constant's name between percent signs, e.g. TITLE gives
			// "%TITLE%". Renaming a constant therefore changes the text a stored mail subject or
			// body must contain.
			this.variable = '%' + name() + '%';
		}
	}
}

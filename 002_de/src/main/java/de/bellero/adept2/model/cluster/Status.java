package de.bellero.adept2.model.cluster;

/**
 * The status of a node of a cluster. The codes are stored in the cluster table; the server
 * statuses from {@link #RUNNING_SERVER} to {@link #TERMINATING_SERVER} have consecutive codes.
 */
public enum Status {
	/** the node is starting and has not yet decided whether it becomes server or client */
	STARTING(0),

	/** the node is starting as a client */
	STARTING_CLIENT(1),

	/** the node is a client connected to the server */
	CONNECTED_CLIENT(2),

	/** the node is a client that restarts */
	RESTARTING_CLIENT(3),

	/** the node is starting as the server */
	STARTING_SERVER(4),

	/** the node is the running server */
	RUNNING_SERVER(5),

	/** the node is the server, but has not signalled for too long */
	DOUBTFUL_SERVER(6),

	/** the node is the server and restarts */
	RESTARTING_SERVER(7),

	/** the node is the server and terminates */
	TERMINATING_SERVER(8),

	/** the node has been the server, but is considered lost */
	LOST_SERVER(9);

	/** the code stored in the database */
	private final int code;

	/**
	 * The codes are persisted in the cluster table, so existing codes must not be renumbered or
	 * reused.
	 */
	private Status(int code) {
		this.code = code;
	}

	/**
	 * @return the code stored in the database
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the status for a code.
	 *
	 * @param code the code
	 * @return the status with the given code, <code>null</code> if there is none
	 */
	public static Status valueOf(int code) {
		// Linear scan over the ten values. An unknown code such as 10 or -1 yields null, unlike
		// the inherited valueOf(String), which throws.
		for (Status s : values()) {
			if (s.code == code) {
				return s;
			}
		}
		return null;
	}
}

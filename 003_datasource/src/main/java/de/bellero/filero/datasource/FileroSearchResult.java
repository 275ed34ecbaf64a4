package de.bellero.filero.datasource;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of a FILERO search: the IDs and class names of the records found, in the order the server returned them.
 */
public class FileroSearchResult implements Serializable {

	private static final long serialVersionUID = -6028736151096520583L;

	private final String searchExpression;

	private final Duration searchTime;

	private final Duration adminTime;

	private final boolean findDeleted;

	private final List<Item> items;

	/**
	 * @param searchExpression the search expression as the server understood it
	 * @param searchTime the time the server took to search
	 * @param adminTime the time the server took to check the permissions on the hits
	 * @param findDeleted whether deleted records were searched, too
	 * @param items the hits
	 */
	public FileroSearchResult(String searchExpression, Duration searchTime, Duration adminTime, boolean findDeleted,
			List<Item> items) {
		this.searchExpression = searchExpression;
		this.searchTime = searchTime;
		this.adminTime = adminTime;
		this.findDeleted = findDeleted;
		// The list is copied, then wrapped. Later changes to the caller's list do not show, and
		// getItems cannot be modified. A null list throws NullPointerException here, while the
		// other arguments are stored as given, even if null.
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	public String getSearchExpression() {
		return searchExpression;
	}

	public Duration getSearchTime() {
		return searchTime;
	}

	public Duration getAdminTime() {
		return adminTime;
	}

	public boolean isFindDeleted() {
		return findDeleted;
	}

	/**
	 * @return the number of hits
	 */
	public int getHits() {
		return items.size();
	}

	/**
	 * @return the hits in the order of the server; the list cannot be modified
	 */
	public List<Item> getItems() {
		return items;
	}

	/**
	 * @return the record IDs of the hits in the order of the server
	 */
	public List<Long> getIds() {
		// A new modifiable list is built on every call, so changing it leaves the result
		// untouched. For example, items (5, "A") and (9, "B") give [5, 9].
		List<Long> ids = new ArrayList<>(items.size());
		for (Item item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	/**
	 * One hit of a search.
	 */
	public static class Item implements Serializable {

		private static final long serialVersionUID = 2961045335094164730L;

		private final long id;

		private final String className;

		public Item(long id, String className) {
			this.id = id;
			this.className = className;
		}

		/**
		 * @return the ID of the record found
		 */
		public long getId() {
			return id;
		}

		/**
		 * @return the name of the FILERO class of the record found
		 */
		public String getClassName() {
			return className;
		}
	}
}

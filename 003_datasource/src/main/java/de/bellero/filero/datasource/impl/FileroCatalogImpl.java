package de.bellero.filero.datasource.impl;

import de.bellero.filero.datasource.FileroArchiveNode;
import de.bellero.filero.datasource.FileroCatalog;
import de.bellero.filero.datasource.FileroClass;
import de.bellero.filero.datasource.util.ArgChecks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link FileroCatalog} that holds the classes and archive nodes it is given. Lists are ordered by class name and by
 * archive node ID.
 */
public class FileroCatalogImpl implements FileroCatalog {

	private static final long serialVersionUID = 3301865815519950740L;

	private final Map<String, FileroClass> classes;

	private final Map<Long, FileroArchiveNode> archiveNodes;

	/**
	 * @param classes the classes by name
	 * @param archiveNodes all archive nodes (roots and children) by ID
	 */
	public FileroCatalogImpl(Map<String, FileroClass> classes, Map<Long, FileroArchiveNode> archiveNodes) {
		ArgChecks.notNull(classes, "classes");
		ArgChecks.notNull(archiveNodes, "archiveNodes");
		// Copied, so later changes to the given maps do not reach the catalog; the class and node
		// objects are shared.
		this.classes = new HashMap<>(classes);
		this.archiveNodes = new HashMap<>(archiveNodes);
	}

	@Override
	public List<FileroClass> getClasses() {
		List<FileroClass> result = new ArrayList<>(classes.values());
		// Sorted on each call, since the hash map has no order of its own.
		result.sort(Comparator.comparing(FileroClass::getName));
		return result;
	}

	@Override
	public FileroClass getClass(String className) {
		return classes.get(className);
	}

	@Override
	public List<FileroArchiveNode> getArchives() {
		List<FileroArchiveNode> result = new ArrayList<>();
		for (FileroArchiveNode node : archiveNodes.values()) {
			// a node whose parent is not part of the catalog is a root as far as the catalog is concerned
			if (node.getParentId() == null || !archiveNodes.containsKey(node.getParentId())) {
				result.add(node);
			}
		}
		// Roots are sorted by ID.
		result.sort(Comparator.comparingLong(FileroArchiveNode::getId));
		return result;
	}

	@Override
	public FileroArchiveNode getArchiveNode(long id) {
		return archiveNodes.get(id);
	}

	@Override
	public List<FileroArchiveNode> getChildArchiveNodes(long parentNodeId) {
		List<FileroArchiveNode> result = new ArrayList<>();
		for (FileroArchiveNode node : archiveNodes.values()) {
			// Objects.equals compares the boxed ID; nodes with a null parent never match. Unlike
			// getArchives, a node whose parent is not in the catalog is still listed here when
			// that parent's ID is asked for.
			if (Objects.equals(node.getParentId(), parentNodeId)) {
				result.add(node);
			}
		}
		result.sort(Comparator.comparingLong(FileroArchiveNode::getId));
		return result;
	}
}

package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.utils.AttributeManagerUtils;
import de.elvotec.idea.bb.attr.AttributeImExportHelper;
import de.elvotec.idea.bb.db.IdeaExporter;
import de.elvotec.idea.bb.div.filesystem.FileNames;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The system configuration (registry): a set of attributes stored in the master database as
 * {@link Attributes} with the description {@link #CONFIGURATION_TREE}.
 */
public class ConfigurationManager extends AttributeTreeManager {
	/** description of the stored attribute set of the system configuration */
	public static final String CONFIGURATION_TREE = "CONFIGURATION";

	/**
	 * Adds the registry data shipped with the program to the stored configuration: below
	 * WEB-INF/conf/registry one folder per item of the system export (e.g. pipe-operations for
	 * reddot.idea.operations, see {@link IdeaExporter#genericPathFromDir(String)}), each file an
	 * attribute tree as the system export writes it. A tree is added only where the configuration has
	 * no entries of it (a new registry, or one whose tree was emptied).
	 */
	public void addShippedData() {
		// Reads the master configuration without a parent handler.
		Attributes config = getConfigurationForReadOnly(DBIdent.RDEMASTER, null);
		boolean added = false;
		// listFiles returns null when the folder is missing or unreadable; the loop below treats
		// that as empty.
		File[] dirs = new File(FileNames.getConfDir(), "registry").listFiles(File::isDirectory);
		for (File dir : dirs == null ? new File[0] : dirs) {
			// A folder whose name gives no path is skipped.
			String root = IdeaExporter.genericPathFromDir(dir.getName());
			Attribute present = root == null ? null : BAO.Attributes().getNamedAttribute(config, root);
			// Files are read only when the tree is absent from the configuration or has no
			// children, so existing entries are never overwritten.
			File[] files = root == null || present != null && !present.childsIsEmpty() ? null
					: dir.listFiles((parent, name) -> name.endsWith(".xml"));
			for (File file : files == null ? new File[0] : files) {
				// The parent path is the root without its last segment, e.g.
				// "reddot.idea.operations" gives "reddot.idea". A root without a dot makes
				// substring throw.
				BAO.Attributes().forceAttribute(config, root.substring(0, root.lastIndexOf('.')),
						AttributeImExportHelper.getExportAttribute(file));
				added = true;
			}
		}
		// The configuration is written only when at least one file was added.
		if (added) {
			updateConfiguration(config);
		}
	}

	/**
	 * @return a copy of the configuration
	 */
	public Attributes getConfigurationForReadOnly(DBIdent dbIdent, TransactionHandler tha) {
		return getConfigurationForReadOnly(dbIdent, tha, AttributeManagerUtils.ONS_DEFAULT_ACTION);
	}

	/**
	 * @param onsActionFlags AttributeManagerUtils flags (NO_REPLICATION for the stored object)
	 */
	public Attributes getConfigurationForReadOnly(DBIdent dbIdent, TransactionHandler tha, int onsActionFlags) {
		return AttributeManagerUtils.internalGetConfiguration(dbIdent, tha, onsActionFlags, CONFIGURATION_TREE);
	}

	/**
	 * @return the configuration, read under the configuration lock, for changes in the handler's
	 * transaction (with NO_REPLICATION the stored object itself)
	 */
	public Attributes getConfigurationForUpdate(DBIdent dbIdent, TransactionHandler tha, int onsActionFlags) {
		// One fixed lock name, so every reader for update waits for the others. It is released in
		// finally, even when the read fails.
		de.elvotec.dbaccess.idea.bb.attr.AttributeURN urn = new de.elvotec.dbaccess.idea.bb.attr.AttributeURN("li-CONFIGURATION");
		tha.lock(urn);
		try {
			return AttributeManagerUtils.internalGetConfiguration(dbIdent, tha, onsActionFlags, CONFIGURATION_TREE);
		} finally {
			tha.unlock(urn);
		}
	}

	/**
	 * Replaces the stored configuration by the given one.
	 *
	 * @return the paths of the attributes that were added, changed or removed
	 */
	public Collection<String> updateConfiguration(Attributes newConfig) {
		// The old state is read before the write so the result compares before and after.
		Attributes old = getConfigurationForReadOnly(DBIdent.RDEMASTER, null);
		AttributeManagerUtils.updateConfiguration(newConfig, CONFIGURATION_TREE);
		return difference(old, newConfig);
	}

	/**
	 * Sets (adds or replaces) an attribute below the given path.
	 */
	public void setAttribute(String path, Attribute attribute, Set<String> modifiedPaths) {
		Attributes config = getConfigurationForReadOnly(DBIdent.RDEMASTER, null);
		// The replicate, not the caller's attribute, is put into the configuration.
		Attribute copy = DBReplicationVisitor.defaultReplicate(attribute);
		BAO.Attributes().forceAttribute(config, path, copy);
		// modifiedPaths must be modifiable; the changed paths are added to it.
		modifiedPaths.addAll(updateConfiguration(config));
	}

	/**
	 * Removes the attribute with the given name below the given path.
	 */
	public void deleteAttribute(String path, String name, Set<String> modifiedPaths) {
		Attributes config = getConfigurationForReadOnly(DBIdent.RDEMASTER, null);
		// A null or empty path puts the name at the top level. Otherwise "a.b" and "c" give
		// "a.b.c".
		String fullPath = path == null || path.length() == 0 ? name : path + "." + name;
		BAO.Attributes().remove(config, fullPath);
		modifiedPaths.addAll(updateConfiguration(config));
	}

	/**
	 * @return the paths whose values differ between both sets
	 */
	static Collection<String> difference(Attributes oldConfig, Attributes newConfig) {
		Map<String, String[]> oldValues = values(oldConfig);
		Map<String, String[]> newValues = values(newConfig);
		// Paths that were added or changed come first, then removed ones, each path once.
		Set<String> result = new LinkedHashSet<String>();
		for (Map.Entry<String, String[]> entry : newValues.entrySet()) {
			// Arrays.equals compares values in order and accepts null arrays.
			if (!oldValues.containsKey(entry.getKey()) || !Arrays.equals(oldValues.get(entry.getKey()), entry.getValue())) {
				result.add(entry.getKey());
			}
		}
		for (String path : oldValues.keySet()) {
			// Paths present only in the old set count as removed.
			if (!newValues.containsKey(path)) {
				result.add(path);
			}
		}
		return result;
	}

	private static Map<String, String[]> values(Attributes attributes) {
		Map<String, String[]> result = new HashMap<String, String[]>();
		// A null set counts as empty, so every path of the other set is reported.
		if (attributes != null) {
			for (Iterator<Attribute> iter = BAO.Attributes().getChildEnumeration(attributes, true); iter.hasNext();) {
				Attribute attr = iter.next();
				// If two attributes have the same path, the later one replaces the earlier one in
				// the map.
				result.put(BAO.Attribute().getPath(attr), BAO.Attribute().getValues(attr));
			}
		}
		return result;
	}
}

package de.elvotec.util;

/**
 * Joins a parent attribute path and a name ("a.b" + "c" = "a.b.c") and gives the last part.
 */
public class AttributePathSeparator {

	/** Separator of the parts of an attribute path. */
	public static final char SEPARATOR = '.';

	private final String fullPath;
	private final String name;

	/**
	 * @param parentPath the path of the parent ("" or null for none)
	 * @param name       the name (null counts as "")
	 */
	public AttributePathSeparator(String parentPath, String name) {
		String n = name == null ? "" : name;
		// A null or empty parent gives the name alone; parent "a" with a null name gives "a.",
		// whose name is "".
		this.fullPath = parentPath == null || parentPath.isEmpty() ? n : parentPath + SEPARATOR + n;
		// No separator gives -1 + 1 = 0, the whole path; "a.b.c" gives "c".
		this.name = fullPath.substring(fullPath.lastIndexOf(SEPARATOR) + 1);
	}

	/**
	 * @param fullPath an attribute path
	 */
	public AttributePathSeparator(String fullPath) {
		this("", fullPath);
	}

	/**
	 * @return true for a top-level attribute (a path without parent)
	 */
	public boolean isRoot() {
		// Any '.' counts, so a name that itself holds a '.' is not root.
		return fullPath.indexOf(SEPARATOR) < 0;
	}

	/**
	 * @return the last part of the path
	 */
	public static String getName(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf(SEPARATOR) + 1);
	}

	/**
	 * @return the parent path and the name joined with '.'
	 */
	public static String getFullPath(String parentPath, String name) {
		return new AttributePathSeparator(parentPath, name).getFullPath();
	}

	/**
	 * @return the last part of the full path
	 */
	public String getName() {
		return name;
	}

	public String getFullPath() {
		return fullPath;
	}

	/**
	 * @return the full path without its last part
	 */
	public String getParentPath() {
		int index = fullPath.lastIndexOf(SEPARATOR);
		return index < 0 ? "" : fullPath.substring(0, index);
	}
}

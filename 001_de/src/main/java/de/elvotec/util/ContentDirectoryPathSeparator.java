package de.elvotec.util;

import de.elvotec.common.util.LocaleUtils;

import java.io.File;
import java.util.Locale;

/**
 * Splits and joins content paths ("group/subgroup/name").
 */
public final class ContentDirectoryPathSeparator implements ContentDirectoryConstants {

	private final String fullPath;

	/**
	 * @param fullPath a content path
	 */
	public ContentDirectoryPathSeparator(String fullPath) {
		this.fullPath = normalizePath(fullPath);
	}

	/**
	 * @param parentPath the path of the group
	 * @param name       the name (may itself be a path)
	 */
	public ContentDirectoryPathSeparator(String parentPath, String name) {
		// The name may hold separators: ("a", "b/c") gives "a/b/c".
		this.fullPath = getFullPath(parentPath, name);
	}

	/**
	 * @return the whole path
	 */
	public String getFullPath() {
		return fullPath;
	}

	/**
	 * @return the last part of the path
	 */
	public String getName() {
		return getName(fullPath);
	}

	/**
	 * @return the path without its last part
	 */
	public String getParentPath() {
		return getParentPath(fullPath);
	}

	@Override
	public String toString() {
		return fullPath;
	}

	/**
	 * @return the path with '\' turned into '/', repeated separators merged and leading and
	 *         trailing separators removed ("" for null)
	 */
	public static String normalizePath(String path) {
		if (path == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(path.length());
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i) == '\\' ? PATH_SEPARATOR : path.charAt(i);
			// Skips a separator at the start or after another: "//a\b//" becomes "a/b" together
			// with the step below.
			if (c == PATH_SEPARATOR && (sb.length() == 0 || sb.charAt(sb.length() - 1) == PATH_SEPARATOR)) {
				continue;
			}
			sb.append(c);
		}
		// Repeats were skipped, so at most one trailing separator is left.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == PATH_SEPARATOR) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * @return the last part of the path
	 */
	public static String getName(String path) {
		String normalized = normalizePath(path);
		return normalized.substring(normalized.lastIndexOf(PATH_SEPARATOR) + 1);
	}

	/**
	 * @return the path without its last part ("" for a top-level name)
	 */
	public static String getParentPath(String path) {
		String normalized = normalizePath(path);
		int index = normalized.lastIndexOf(PATH_SEPARATOR);
		return index < 0 ? "" : normalized.substring(0, index);
	}

	/**
	 * @return the group path and the name joined with '/'
	 */
	public static String getFullPath(String groupPath, String name) {
		String group = normalizePath(groupPath);
		String n = normalizePath(name);
		if (group.isEmpty()) {
			return n;
		}
		// An empty name gives the group path itself.
		return n.isEmpty() ? group : group + PATH_SEPARATOR + n;
	}

	/**
	 * @return the file path of a content stored outside the database:
	 *         BASE/PROJECT/final|draft/LOCALE/CONTENTPATH
	 */
	public static String getExternalPath(String basePath, Object project, boolean finalStatus, Locale locale, String fullPath) {
		if (basePath == null) {
			return null;
		}
		// A null project gives the folder "null".
		File file = new File(basePath, String.valueOf(project));
		file = new File(file, finalStatus ? "final" : "draft");
		file = new File(file, locale == null ? "default" : LocaleUtils.toString(locale));
		for (String part : normalizePath(fullPath).split(PATH_SEPARATOR_STRG)) {
			// "." and ".." parts of the content path are dropped, so they never climb out of the
			// locale folder; "a/../b" gives .../a/b.
			if (!part.isEmpty() && !".".equals(part) && !"..".equals(part)) {
				file = new File(file, part);
			}
		}
		return file.getPath();
	}
}

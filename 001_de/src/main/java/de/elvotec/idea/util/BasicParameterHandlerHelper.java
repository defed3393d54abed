package de.elvotec.idea.util;

import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for parameter handlers: child names, joining and splitting values, copying attributes
 * between handlers.
 */
public class BasicParameterHandlerHelper {

	/** Separator of values joined into one string. */
	public static final String VALUE_SEPARATOR = ";";

	/**
	 * Only static helpers. It is protected so subclasses can extend the set.
	 */
	protected BasicParameterHandlerHelper() {
	}

	/**
	 * @param names all parameter names
	 * @param path  the path; null or "" for the top level
	 * @return the names of the direct children of the path
	 */
	public static List<String> getChildren(Iterator<String> names, String path) {
		return CommonParameterHandlerUtils.getChildren(names, path);
	}

	/**
	 * @return the values joined with ";" ("" for null)
	 */
	public static String getParameterValuesAsString(String[] values) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// The separator goes only between values: {"a", null, "b"} gives "a;;b", and an empty
		// array gives "". A value that itself holds ";" cannot be told apart when split again.
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(VALUE_SEPARATOR);
			}
			sb.append(values[i] == null ? "" : values[i]);
		}
		return sb.toString();
	}

	/**
	 * @return the values of the parameter joined with ";"
	 */
	public static String getParameterValuesAsString(ParameterHandler handler, String name) {
		return getParameterValuesAsString(handler == null ? null : handler.getParameterValues(name));
	}

	/**
	 * Splits the text into values.
	 *
	 * @param text       the text
	 * @param separator  the separator (";" if null or empty)
	 * @param delimiters quote characters between which a separator does not split (and which are
	 *                   removed around a value), or null
	 * @param trim       true to trim the values
	 */
	public static String[] getParameterValuesAsArray(String text, String separator, String delimiters, boolean trim) {
		if (text == null) {
			return new String[0];
		}
		// An empty separator would match at every position without advancing, so it falls back to
		// ";".
		String sep = BasicStringTool.isEmptyString(separator) ? VALUE_SEPARATOR : separator;
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		// 0 means outside quotes. Inside, only the same character that opened the quote closes it.
		char quote = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// Quote characters are dropped wherever they stand. With delimiters "\"", the text
			// a;"b;c";d gives ["a", "b;c", "d"].
			if (delimiters != null && delimiters.indexOf(c) >= 0 && (quote == 0 || quote == c)) {
				quote = quote == 0 ? c : 0;
				i++;
			} else if (quote == 0 && text.startsWith(sep, i)) {
				result.add(trim ? current.toString().trim() : current.toString());
				current.setLength(0);
				i += sep.length();
			} else {
				current.append(c);
				i++;
			}
		}
		// The last value is always added: "" gives [""] and "a;" gives ["a", ""]. A non-null text
		// never gives an empty array.
		result.add(trim ? current.toString().trim() : current.toString());
		return result.toArray(new String[0]);
	}

	/**
	 * @return true if the attribute of the source can be copied to the target (both handlers
	 *         given, the target not read-only)
	 */
	public static boolean checkCopy(ParameterHandler source, NameBean sourceNameBean, ParameterHandler target, NameBean targetNameBean) {
		// Read-only is checked on the target's raw name only; the source is only read.
		return source != null && target != null && sourceNameBean != null && targetNameBean != null
				&& !BasicStringTool.isEmptyString(targetNameBean.getRawAttributeName())
				&& !target.isReadOnlyFlag(targetNameBean.getRawAttributeName());
	}

	/**
	 * Copies the attribute with all attributes below it from the source to the target. With an
	 * index in a name bean ("name[2]") only the one value is read or written.
	 */
	public static void copy(ParameterHandler source, NameBean sourceNameBean, ParameterHandler target, NameBean targetNameBean) {
		// Nothing here is null-checked, so all four arguments must be given, as checkCopy ensures.
		String from = sourceNameBean.getRawAttributeName();
		String to = targetNameBean.getRawAttributeName();
		// With an index on either side, exactly one value moves. Children and the password flag
		// are not copied then.
		if (sourceNameBean.getIndex() >= 0 || targetNameBean.getIndex() >= 0) {
			String value = sourceNameBean.getIndex() >= 0 ? source.getParameter(from, sourceNameBean.getIndex()) : source.getParameter(from);
			if (targetNameBean.getIndex() >= 0) {
				target.setParameter(to, value, targetNameBean.getIndex());
			} else {
				target.setParameter(to, value);
			}
			return;
		}
		copyTree(source, from, target, to);
	}

	private static void copyTree(ParameterHandler source, String from, ParameterHandler target, String to) {
		// A node without own values may still have children, so the recursion below runs either
		// way.
		String[] values = source.getParameterValues(from);
		if (values != null) {
			// The target gets its own array and never shares one with the source.
			target.setParameter(to, values.clone());
			// The flag is only ever set, never cleared, on the target.
			if (source.isPasswordFlag(from)) {
				target.setPasswordFlag(to, true);
			}
		}
		for (String child : source.getChildren(from)) {
			// Child paths are joined from the parent path, so the target tree mirrors the source
			// tree level by level.
			copyTree(source, from + ParameterHandlerConstants.PATH_SEPARATOR + child, target, to + ParameterHandlerConstants.PATH_SEPARATOR + child);
		}
	}

	/**
	 * @return true if the cached handler serves the name bean: handlers of contents only for
	 *         names without content data, all other handlers always
	 */
	public static boolean canReUsed(NameBean nameInfo, ParameterHandler handler) {
		if (handler == null) {
			return false;
		}
		// Without name info or content data, any handler serves.
		if (nameInfo == null || nameInfo.getData() == null) {
			return true;
		}
		ParameterHandlerConstants.ParameterHandlerType type = handler.getType();
		// With content data, handlers of these three types are never reused; every other type is.
		return type != ParameterHandlerConstants.ParameterHandlerType.CONTENT
				&& type != ParameterHandlerConstants.ParameterHandlerType.LOCALEPOLICYCONTENT
				&& type != ParameterHandlerConstants.ParameterHandlerType.CACHENTRYVALUE;
	}
}

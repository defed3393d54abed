/*
 * Offers singleton helpers for registry-entry transport items. collectAttributePaths turns a
 * dotted path with '?' and '*' wildcards into a regex and collects the registry paths that match
 * it. getRegistryEntries builds a detached attribute for each path and can set values on it. The
 * remaining methods parse "[#type:name#default#]" placeholders, split value lists and build
 * attribute chains.
 */
package de.elvotec.xmaps.transport.itemimpl.registryentry;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.log.Console;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RevisionInfo(revision = "$Revision: 61735 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryEntryHelper {

	private static final RegistryEntryHelper INSTANCE = new RegistryEntryHelper();
	/**
	 * The pattern matches one whole placeholder, made of "[#", letters, digits and '_', ':', '#'
	 * or '-', then "#]".
	 */
	private static final String PLACEHOLDER_REGEX = "\\[#[a-zA-Z0-9_:#-]*#\\]";

	private RegistryEntryHelper() {
		// Nothing to do
	}

	public static RegistryEntryHelper getInstance() {
		return INSTANCE;
	}

	public Set<String> collectAttributePaths(final Session session, String path) {
		final Set<String> result = new HashSet<String>();
		//to make regExpr compatible
		path = path.replaceAll("\\.", "\\\\.");
		path = path.replaceAll("\\?", ".?");
		path = path.replaceAll("\\*", ".*");
		final Pattern pattern = Pattern.compile(path);
		final Attributes registry = RegistryUtils.getAttributes();
		final Iterator<Attribute> iter = BAO.Attributes().getChildEnumeration(registry, true);
		while (iter.hasNext()) {
			final Attribute currentAttr = iter.next();
			final String currentPath = BAO.Attribute().getPath(currentAttr);
			if (pattern.matcher(currentPath).matches()) {
				result.add(currentPath);
			}
		}
		return result;
	}

	public Map<String, Attribute> getRegistryEntries(final Session session,
			final Set<String> attrPaths,
			final String[] values) {
		final Map<String, Attribute> result = new HashMap<String, Attribute>();
		final Iterator<String> iter = attrPaths.iterator();
		while (iter.hasNext()) {
			final String currentPath = iter.next();
			// An entry missing from the registry is created with createAttribute. An existing
			// entry is replicated with a new GUID, so later setValues or child removal does not
			// touch the registry.
			Attribute currentAttr = RegistryUtils.getAttribute(currentPath);
			if (currentAttr == null) {
				// attribute does not exist
				currentAttr = this.createAttribute(currentPath);
			} else {
				// create temporary copy of registry entry to prevent in-place changes
				final DBReplicationVisitor replVis = new DBReplicationVisitor();
				replVis.setNewGuid(true);
				currentAttr = replVis.replicate(currentAttr);
			}
			// An empty values array keeps the values the attribute already has.
			if (values.length != 0) {
				currentAttr.setValues(values);
			}
			result.put(currentPath, currentAttr);
		}
		return result;
	}

	public boolean containsWildCards(final String s) {
		final boolean result = (s.indexOf('?') != -1) || (s.indexOf('*') != -1);
		return result;
	}

	public boolean containsPlaceholders(final String s) {
		// Any '[' counts here, even when the text is not a full placeholder.
		final boolean result = (s != null) && (s.indexOf('[') != -1);
		return result;
	}

	public List<String> getPlaceholders(final String s) {
		final List<String> result = new LinkedList<String>();
		if (s != null) {
			final Pattern pattern = Pattern.compile(PLACEHOLDER_REGEX);
			final Matcher matcher = pattern.matcher(s);
			// For example, "x[#string:name#def#]y" yields a single element, "[#string:name#def#]".
			while (matcher.find()) {
				result.add(matcher.group());
			}
		}
		return result;
	}

	public String getParamNameFromPlaceholder(final String placeholder) {
		String result = null;
		try {
			// placeholder = `[#paramType:paramName#defaultValue#]`

			// strip off `[#`
			String paramName = placeholder.substring(2);

			// strip off `#defaultValue#]` by looking for the next `#` character
			int endIndex = paramName.indexOf('#');
			// With "[#string:name#def#]" the steps give "string:name#def#]", then "string:name",
			// then "name". Without ':' the whole segment is returned, and without a second '#' the
			// exception leads to null.
			paramName = paramName.substring(0, endIndex);

			// get the `paramName` from the string `paramType:paramName`
			int beginIndex = paramName.indexOf(':');
			result = paramName.substring(beginIndex + 1);
		} catch (final IndexOutOfBoundsException e) {
			e.printStackTrace(Console.ignore);
		}
		return result;
	}

	public String getDefaultValueFromPlaceholder(final String placeholder) {
		String result = "";
		try {
			// placeholder = `[#paramType:paramName#defaultValue#]`

			// the default value is enclosed by the last two `#` characters
			int endIndex = placeholder.lastIndexOf('#');
			final String tempResult = placeholder.substring(0, endIndex);

			int beginIndex = tempResult.lastIndexOf('#');
			//the placeholder may have an emptyvalue, so we need to detect that
			if ('[' != tempResult.charAt(beginIndex - 1)) {
				result = tempResult.substring(beginIndex + 1);
			}
		} catch (final IndexOutOfBoundsException e) {
			e.printStackTrace(Console.ignore);
			result = "";
		}

		return result;
	}

	public String[] getValuesAsArray(final String values, final String separator) {
		final List<String> tempList = new LinkedList<String>();
		if ((values != null) && (values.length() != 0)) {
			if ((separator == null) || (separator.length() == 0)) {
				tempList.add(values);
			} else {
				// StringTokenizer treats each separator character as a delimiter and drops empty
				// tokens, so "a,,b" with "," gives ["a","b"]. A null or empty input gives an empty
				// array.
				final StringTokenizer st = new StringTokenizer(values, separator);
				while (st.hasMoreTokens()) {
					tempList.add(st.nextToken());
				}
			}
		}
		final String[] result = new String[tempList.size()];
		tempList.toArray(result);
		return result;
	}

	public Attribute createAttribute(final String path) {
		Attribute result = null;
		final StringTokenizer st = new StringTokenizer(path, ".");
		while (st.hasMoreTokens()) {
			// "a.b.c" gives a chain a→b→c, and the method returns the deepest attribute, c. An
			// empty path returns null.
			final Attribute tempAttr = BAO.Attribute().newAttribute(st.nextToken());
			if (result != null) {
				BAO.Attribute().appendChild(result, tempAttr);
			}
			result = tempAttr;
		}
		return result;
	}

}

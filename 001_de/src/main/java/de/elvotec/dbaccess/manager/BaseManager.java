package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.FieldFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plain data operations on a database, with the database given by ident.
 */
public class BaseManager {

	/** the OQL query of the cps dynament: extent, class, conditions */
	private static final Pattern OQL = Pattern.compile(
			"(?is)DEFINE\\s+EXTENT\\s+(\\w+)\\s+FOR\\s+([\\w.$]+)\\s*;\\s*SELECT\\s+\\*\\s+FROM\\s+\\1\\s+AS\\s+\\w+\\s*(?:WHERE\\s+(.*?))?\\s*;?");

	/** a condition: member, operator, value */
	private static final Pattern CONDITION = Pattern.compile("(?is)\\w+\\.(\\w+)\\s*(==|=|!=|<>|<=|>=|<|>|like)\\s*(.*)");

	/**
	 * Maps each operator text to its FilterImpl code. The keys are lower case and the lookup
	 * lowercases, so "LIKE" works.
	 */
	private static final Map<String, Integer> OPERATORS = new HashMap<String, Integer>();

	static {
		OPERATORS.put("=", Integer.valueOf(FilterImpl.OP_EQ));
		OPERATORS.put("==", Integer.valueOf(FilterImpl.OP_EQ));
		OPERATORS.put("!=", Integer.valueOf(FilterImpl.OP_NE));
		OPERATORS.put("<>", Integer.valueOf(FilterImpl.OP_NE));
		OPERATORS.put("<", Integer.valueOf(FilterImpl.OP_LT));
		OPERATORS.put("<=", Integer.valueOf(FilterImpl.OP_LE));
		OPERATORS.put(">", Integer.valueOf(FilterImpl.OP_GT));
		OPERATORS.put(">=", Integer.valueOf(FilterImpl.OP_GE));
		OPERATORS.put("like", Integer.valueOf(FilterImpl.OP_LIKE));
	}

	public DAO makePersistent(DBIdent dbIdent, TransactionHandler tha, DAO dao, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, dao, visitGroup);
	}

	public void delete(DBIdent dbIdent, TransactionHandler tha, DAO dao, int visitGroup) {
		// A null object is ignored.
		if (dao != null) {
			ManagerHelper.getDatabase(dbIdent, tha).delete(tha, dao, visitGroup);
		}
	}

	public void delete(DBIdent dbIdent, TransactionHandler tha, Collection<? extends DAO> daos, int visitGroup) {
		ManagerHelper.deleteAll(dbIdent, tha, daos, visitGroup);
	}

	public Object getFirst(DBIdent dbIdent, TransactionHandler tha, Query query, Object params, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).getFirst(tha, query, params, visitGroup);
	}

	public <T> QueryResult<T> executeQuery(DBIdent dbIdent, TransactionHandler tha, Query query, Object params, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).executeQuery(tha, query, params, visitGroup);
	}

	public <T> QueryResult<T> getAll(DBIdent dbIdent, TransactionHandler tha, int daoClassId, int visitGroup) {
		return ManagerHelper.getDatabase(dbIdent, tha).getAll(tha, daoClassId, visitGroup);
	}

	/**
	 * Runs a query in "org.odmg.OQL" of the form the cps dynament builds:
	 * <code>DEFINE EXTENT ex FOR class; SELECT * FROM ex AS e [WHERE e.member op value [AND ...]];</code>
	 * with op one of = == != &lt;&gt; &lt; &lt;= &gt; &gt;= like; a value in quotes is a string, else a number,
	 * true or false, or the text as it is.
	 *
	 * @return the stored objects of the class (and its subclasses) that fulfil every condition
	 * @throws DatabaseException for another language or form, or an unknown class or member
	 */
	public Object executeDBDependentQuery(DBIdent dbIdent, TransactionHandler tha, String language, String queryText) {
		// Groups: 1 is the extent name, 2 the class name, 3 the optional WHERE text. FROM must
		// name the extent just defined. Matching ignores case, and dot matches line ends.
		Matcher query = OQL.matcher(queryText.trim());
		if (!"org.odmg.OQL".equals(language) || !query.matches()) {
			throw new DatabaseException("queries in " + language + " of this form are not supported by the object store: " + queryText);
		}
		// An object found through several class names is kept once, in the order it was first
		// found.
		Set<Object> result = new LinkedHashSet<Object>();
		// The named class and every class assignable to it are read extent by extent.
		for (String className : DAOHelper.getAssignableClassNames(DAOHelper.forName(query.group(2)))) {
			try (QueryResult<Object> all = getAll(dbIdent, tha, DAOHelper.getDaoClassId(DAOHelper.forName(className)), 0)) {
				for (Object dao : all) {
					// Without a WHERE clause every object of these classes is returned.
					if (query.group(3) == null || matches(dao, query.group(3))) {
						result.add(dao);
					}
				}
			}
		}
		// The result is a new list built from the set.
		return new ArrayList<Object>(result);
	}

	private static boolean matches(Object dao, String conditions) {
		// the dynament joins the conditions with "AND " right after the value
		for (String condition : conditions.trim().split("(?i)\\s*AND\\s+(?=\\w+\\.\\w+\\s*(?:[=!<>]|like))")) {
			// Groups: 1 is the member after the alias, 2 the operator, 3 the value. "==" is tried
			// before "=" and "<=" before "<", so two-character operators are not split.
			Matcher parts = CONDITION.matcher(condition.trim());
			if (!parts.matches()) {
				throw new DatabaseException("condition not supported by the object store: " + condition);
			}
			// The member index is the position of the name in the class's member names, e.g.
			// "versionNumber" gives 1 for VersionImpl.
			int member = Arrays.asList(DAOHelper.getMemberNames(DAOBase.getRoot(dao).getClass())).indexOf(parts.group(1));
			String text = parts.group(3).trim();
			Object value = text;
			// Quotes are stripped only when the same quote opens and closes the text, e.g. 'abc'
			// gives abc. A lone quote character stays text.
			if (text.length() > 1 && (text.charAt(0) == '\'' || text.charAt(0) == '"') && text.endsWith(text.substring(0, 1))) {
				value = text.substring(1, text.length() - 1);
			} else if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
				value = Boolean.valueOf(text);
			} else if (text.matches("-?\\d+")) {
				value = Long.valueOf(text);
			} else if (text.matches("-?(?:\\d+\\.\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")) {
				value = Double.valueOf(text);
			}
			// All conditions must hold; the first one that fails rejects the object.
			if (!FieldFilter.compare(OPERATORS.get(parts.group(2).toLowerCase()).intValue(), DAOHelper.getMemberValue(dao, member), value)) {
				return false;
			}
		}
		return true;
	}
}

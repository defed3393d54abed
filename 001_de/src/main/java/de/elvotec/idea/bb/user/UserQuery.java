package de.elvotec.idea.bb.user;

import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.FilterVisitor;
import de.elvotec.dbaccess.helper.query.filter.Parameter;
import de.elvotec.dbaccess.helper.query.filter.Variable;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValueImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamRelationImpl;
import de.elvotec.dbaccess.idea.bb.rights.roles.RoleImpl;
import de.elvotec.dbaccess.idea.bb.user.UserImpl;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The criteria of a user search (login, names, e-mail, group, role, dates, attribute, status ...).
 */
public class UserQuery implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private static final long DAY = 24L * 60L * 60L * 1000L;

	// member ids (see the DAO_MEMBER_NAMES of the persistent classes)
	private static final int USER_LOGIN = 6;
	private static final int USER_NAME = 7;
	private static final int USER_FIRST_NAME = 8;
	private static final int USER_LAST_NAME = 9;
	private static final int USER_EMAIL = 10;
	private static final int USER_LOCALE = 11;
	private static final int USER_FORCE_NEW_PASSWORD = 23;
	private static final int USER_CREATED = 24;
	private static final int USER_LAST_LOGIN = 25;
	private static final int USER_LAST_PASSWORD_CHANGE = 26;
	private static final int USER_PASSWORD_VALID_DAY = 28;
	private static final int USER_PASSWORD_VALID_STATUS = 29;
	private static final int USER_STATUS = 33;
	private static final int USER_ROLES = 41;
	private static final int USER_ATTRIBUTES = 42;
	private static final int ROLES_ROLES = 0;
	private static final int ROLE_NAME = 0;
	private static final int ATTRIBUTES_ATTRIBUTES = 5;
	private static final int ATTRIBUTE_NAME = 3;
	private static final int ATTRIBUTE_CHILDS = 17;
	private static final int ATTRIBUTE_VALUES = 20;
	private static final int ATTRIBUTE_VALUE_STRING = 1;
	private static final int PAM_TYPE = 0;
	private static final int PAM_PARENT_PATH = 1;
	private static final int PAM_PARENT = 3;
	private static final int PAM_CHILD = 4;
	private static final int PAM_OBJECT_GUID = 2;

	private String login;
	private String name;
	private String firstName;
	private String lastName;
	private String email;
	private String localeString;
	private String groupPath;
	private String groupGuid;
	private String roleName;
	private String attrName;
	private String attrValue;
	private Date creationBegin;
	private Date creationEnd;
	private Date lastLogBegin;
	private Date lastLogEnd;
	private int status = -1;
	private int passwordExpiredForDays = -1;
	private boolean forcePasswordOnLogin;
	private boolean searchWithRedundantAttributes;
	private transient TargetIndex targetIndex;
	private transient Map<FieldInfo, UserFAttrsAttributeValue> attributeData;

	public String getLogin() { return login; }
	public void setLogin(String value) { login = value; }
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String value) { firstName = value; }
	public String getLastName() { return lastName; }
	public void setLastName(String value) { lastName = value; }
	public String getEmail() { return email; }
	public void setEmail(String value) { email = value; }
	public String getLocaleString() { return localeString; }
	public void setLocaleString(String value) { localeString = value; }
	public String getGroupPath() { return groupPath; }
	public void setGroupPath(String value) { groupPath = value; }
	public String getGroupGuid() { return groupGuid; }
	public void setGroupGuid(String value) { groupGuid = value; }
	public String getRoleName() { return roleName; }
	public void setRoleName(String value) { roleName = value; }
	public String getAttrName() { return attrName; }
	public void setAttrName(String value) { attrName = value; }
	public String getAttrValue() { return attrValue; }
	public void setAttrValue(String value) { attrValue = value; }
	public Date getCreationBegin() { return creationBegin; }
	public void setCreationBegin(Date value) { creationBegin = value; }
	public Date getCreationEnd() { return creationEnd; }
	public void setCreationEnd(Date value) { creationEnd = value; }
	public Date getLastLogBegin() { return lastLogBegin; }
	public void setLastLogBegin(Date value) { lastLogBegin = value; }
	public Date getLastLogEnd() { return lastLogEnd; }
	public void setLastLogEnd(Date value) { lastLogEnd = value; }
	public int getStatus() { return status; }
	public void setStatus(int value) { status = value; }
	public int getPasswordExpiredForDays() { return passwordExpiredForDays; }
	public void setPasswordExpiredForDays(int value) { passwordExpiredForDays = value; }
	public void setForcePasswordOnLogin(boolean value) { forcePasswordOnLogin = value; }
	public boolean isSearchWithRedundantAttributes() { return searchWithRedundantAttributes; }
	public void setSearchWithRedundantAttributes(boolean value) { searchWithRedundantAttributes = value; }
	public TargetIndex getTargetIndex() { return targetIndex; }
	public void setTargetIndex(TargetIndex value) { targetIndex = value; }
	public Map<FieldInfo, UserFAttrsAttributeValue> getAttributeData() { return attributeData; }
	public void setAttributeData(Map<FieldInfo, UserFAttrsAttributeValue> value) { attributeData = value; }

	/**
	 * @return 1 when the query searches the users themselves ({@link #getUserDbFilter()}), 2 when
	 *         it searches through the group memberships (pam relations,
	 *         {@link #getPamRelationDbFilter()}) because a group path or group guid is set
	 */
	public int getFilterType() {
		return (groupPath != null && groupPath.length() > 0) || (groupGuid != null && groupGuid.length() > 0) ? 2 : 1;
	}

	/**
	 * @return true when at least one criterion is set
	 */
	public boolean validateValues() {
		return !createReport().isEmpty() || forcePasswordOnLogin;
	}

	/**
	 * @return one line "name=value" per criterion that is set
	 */
	public List<String> createReport() {
		List<String> report = new ArrayList<>();
		add(report, "login", login);
		add(report, "name", name);
		add(report, "firstName", firstName);
		add(report, "lastName", lastName);
		add(report, "email", email);
		add(report, "locale", localeString);
		add(report, "groupPath", groupPath);
		add(report, "groupGuid", groupGuid);
		add(report, "roleName", roleName);
		add(report, "attrName", attrName);
		add(report, "attrValue", attrValue);
		add(report, "creationBegin", creationBegin);
		add(report, "creationEnd", creationEnd);
		add(report, "lastLogBegin", lastLogBegin);
		add(report, "lastLogEnd", lastLogEnd);
		if (status >= 0) add(report, "status", status);
		if (passwordExpiredForDays >= 0) add(report, "passwordExpiredForDays", passwordExpiredForDays);
		if (attributeData != null && !attributeData.isEmpty()) add(report, "attributeData", attributeData.size());
		return report;
	}

	private static void add(List<String> report, String key, Object value) {
		if (value != null && !"".equals(value)) report.add(key + "=" + value);
	}

	/**
	 * Builds the database filter over the user objects (class {@link UserImpl#DAO_CLASS_ID}): login,
	 * names, e-mail, locale, role, attribute, status, dates, password state. Text criteria are
	 * compared exactly, or as a pattern (* any characters, ? one character) when they hold one; a
	 * lone * does not restrict. The group criteria are left out, they are searched through the
	 * memberships ({@link #getPamRelationDbFilter()}); the redundant attribute conditions are
	 * added by {@link UserFAttrSearchCallback}.
	 *
	 * @return the filter, null when no criterion restricts the users
	 */
	public Filter getUserDbFilter() {
		return FilterImpl.and(userConditions(null));
	}

	/**
	 * Builds the database filter over the pam relations (class {@link PamRelationImpl#DAO_CLASS_ID})
	 * that are memberships of users in the groups of the group path (a pattern as in
	 * {@link #getUserDbFilter()}) and, if set, of the group guid; the user criteria are applied to
	 * the member (the child of the relation).
	 *
	 * @return the filter, never null
	 */
	public Filter getPamRelationDbFilter() {
		List<Filter> conditions = new ArrayList<Filter>();
		conditions.add(FilterImpl.eq(PAM_TYPE, Long.valueOf(UserManager.RELATION_USER_IN_GROUP)));
		conditions.add(text(FilterImpl.path(null, PAM_PARENT_PATH), groupPath, false));
		if (groupGuid != null && groupGuid.length() > 0) {
			conditions.add(FilterImpl.eq(PAM_PARENT, PAM_OBJECT_GUID, groupGuid));
		}
		conditions.addAll(userConditions(new Field(PAM_CHILD)));
		return FilterImpl.and(conditions);
	}

	/**
	 * @param user the reference from the candidate to the user, null when the candidate is the user
	 * @return the conditions on the user, in the order they are evaluated
	 */
	private List<Filter> userConditions(FieldRef user) {
		List<Filter> conditions = new ArrayList<Filter>();
		conditions.add(text(FilterImpl.path(user, USER_LOGIN), login, false));
		conditions.add(text(FilterImpl.path(user, USER_NAME), name, true));
		conditions.add(text(FilterImpl.path(user, USER_FIRST_NAME), firstName, true));
		conditions.add(text(FilterImpl.path(user, USER_LAST_NAME), lastName, true));
		conditions.add(text(FilterImpl.path(user, USER_EMAIL), email, true));
		conditions.add(text(FilterImpl.path(user, USER_LOCALE), localeString, false));
		if (status >= 0) {
			conditions.add(FilterImpl.eq(FilterImpl.path(user, USER_STATUS), Integer.valueOf(status)));
		}
		if (forcePasswordOnLogin) {
			conditions.add(FilterImpl.eq(FilterImpl.path(user, USER_FORCE_NEW_PASSWORD), Boolean.TRUE));
		}
		if (creationBegin != null) {
			conditions.add(FilterImpl.op(FilterImpl.OP_GE, FilterImpl.path(user, USER_CREATED), Long.valueOf(creationBegin.getTime())));
		}
		if (creationEnd != null) {
			conditions.add(FilterImpl.op(FilterImpl.OP_LE, FilterImpl.path(user, USER_CREATED), Long.valueOf(creationEnd.getTime())));
		}
		if (lastLogBegin != null) {
			conditions.add(FilterImpl.op(FilterImpl.OP_GE, FilterImpl.path(user, USER_LAST_LOGIN), Long.valueOf(lastLogBegin.getTime())));
		}
		if (lastLogEnd != null) {
			conditions.add(FilterImpl.op(FilterImpl.OP_LE, FilterImpl.path(user, USER_LAST_LOGIN), Long.valueOf(lastLogEnd.getTime())));
		}
		if (roleName != null && roleName.length() > 0 && !"*".equals(roleName)) {
			// the roles of the user (member 0 of Roles), one of them with the name
			Variable role = FilterImpl.var(RoleImpl.DAO_CLASS_ID);
			conditions.add(FilterImpl.collectionContains(FilterImpl.path(user, USER_ROLES, ROLES_ROLES), role));
			conditions.add(text(FilterImpl.path(role, ROLE_NAME), roleName, false));
		}
		if (attrName != null && attrName.length() > 0) {
			conditions.addAll(attributeConditions(user));
		}
		if (passwordExpiredForDays >= 0) {
			conditions.add(new PasswordExpiredFilter(user, System.currentTimeMillis() - passwordExpiredForDays * DAY));
		}
		return conditions;
	}

	/**
	 * The user has the attribute of the path (names separated by '.', from the top level
	 * attributes down the children) and, if a value is set, one of its values fits the value.
	 */
	private List<Filter> attributeConditions(FieldRef user) {
		List<Filter> conditions = new ArrayList<Filter>();
		String[] names = attrName.split(Pattern.quote(String.valueOf(AttributeBao.PATH_SEPARATOR)), -1);
		Variable attr = FilterImpl.var(AttributeImpl.DAO_CLASS_ID);
		conditions.add(FilterImpl.collectionContains(FilterImpl.path(user, USER_ATTRIBUTES, ATTRIBUTES_ATTRIBUTES), attr));
		conditions.add(FilterImpl.eq(attr, ATTRIBUTE_NAME, names[0]));
		for (int i = 1; i < names.length; i++) {
			Variable child = FilterImpl.var(AttributeImpl.DAO_CLASS_ID);
			conditions.add(FilterImpl.collectionContains(attr, ATTRIBUTE_CHILDS, child));
			conditions.add(FilterImpl.eq(child, ATTRIBUTE_NAME, names[i]));
			attr = child;
		}
		if (attrValue != null && attrValue.length() > 0) {
			Variable value = FilterImpl.var(AttributeValueImpl.DAO_CLASS_ID);
			conditions.add(FilterImpl.collectionContains(attr, ATTRIBUTE_VALUES, value));
			conditions.add(text(FilterImpl.path(value, ATTRIBUTE_VALUE_STRING), attrValue, false));
		}
		return conditions;
	}

	/**
	 * @return the condition that the referenced text is the value, or fits it as a pattern (* and
	 *         ?); null when the value is empty or a lone *
	 */
	public static Filter text(FieldRef ref, String value, boolean ignoreCase) {
		if (value == null || value.length() == 0 || "*".equals(value)) {
			return null;
		}
		boolean pattern = value.indexOf('*') >= 0 || value.indexOf('?') >= 0;
		int op;
		if (pattern) {
			op = ignoreCase ? FilterImpl.OP_LIKE_IGNORE_CASE : FilterImpl.OP_LIKE;
		} else {
			op = ignoreCase ? FilterImpl.OP_EQUALS_IGNORE_CASE : FilterImpl.OP_EQ;
		}
		return FilterImpl.op(op, ref, value);
	}

	/**
	 * Holds for a user whose password expires (password valid status not 0) and expired at the
	 * latest at the given time: last password change (or, if never changed, creation) plus the
	 * valid days.
	 */
	private static class PasswordExpiredFilter extends FilterImpl {

		private static final long serialVersionUID = 1L;

		private final FieldRef user;
		private final long latestExpiry;

		PasswordExpiredFilter(FieldRef user, long latestExpiry) {
			this.user = user;
			this.latestExpiry = latestExpiry;
		}

		@Override
		public boolean evaluate(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next) {
			Object target = user == null ? candidate : user.resolve(candidate, variables);
			if (target == null || target == FieldRef.UNBOUND) {
				return false;
			}
			Number validStatus = (Number) DAOHelper.getMemberValue(target, USER_PASSWORD_VALID_STATUS);
			Number validDays = (Number) DAOHelper.getMemberValue(target, USER_PASSWORD_VALID_DAY);
			if (validStatus == null || validStatus.intValue() == 0 || validDays == null || validDays.intValue() < 0) {
				return false;
			}
			Number changed = (Number) DAOHelper.getMemberValue(target, USER_LAST_PASSWORD_CHANGE);
			if (changed == null || changed.longValue() <= 0) {
				changed = (Number) DAOHelper.getMemberValue(target, USER_CREATED);
			}
			long expiry = (changed == null ? 0L : changed.longValue()) + validDays.intValue() * DAY;
			return expiry <= latestExpiry && next.apply(variables);
		}

		@Override
		public Object acceptVisitor(FilterVisitor visitor, Object param) {
			// no field filter: the members are compared with each other on the user itself
			return null;
		}

		@Override
		public void collectParameters(List<Parameter> result) {
			// no parameters
		}

		@Override
		public String toString() {
			return "passwordExpired[" + (user == null ? "" : user + ".") + "<=" + latestExpiry + "]";
		}
	}

	/**
	 * @return the field of the target index the search projects on, null when none
	 */
	public de.elvotec.dbaccess.helper.query.filter.FieldRef getProjectionFieldRef() {
		return null;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}

package de.elvotec.idea.bb.user;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The criteria of a user search (login, names, e-mail, group, role, dates, attribute, status ...).
 */
public class UserQuery implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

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
	 *         {@link #getPamRelationDbFilter()}) because a group path is set
	 */
	public int getFilterType() {
		return groupPath != null && groupPath.length() > 0 ? 2 : 1;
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
	 * Builds the database filter over the user objects.
	 */
	public Filter getUserDbFilter() {
		throw new UnsupportedOperationException("UserQuery.getUserDbFilter: user member ids not worked out");
	}

	/**
	 * Builds the database filter over the pam relations (redundant attributes).
	 */
	public Filter getPamRelationDbFilter() {
		throw new UnsupportedOperationException("UserQuery.getPamRelationDbFilter: pam relation member ids not worked out");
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

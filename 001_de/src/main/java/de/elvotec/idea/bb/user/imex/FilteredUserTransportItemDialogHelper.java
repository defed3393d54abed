/*
 * Turns a set of named child attributes of a transport item into a user search query and back, so
 * a user selection weblet can be opened with the stored filter and its result written back into
 * the item. prepareParamButtonAction builds the query with getUserQuery and stores it in the
 * session under "seluser.query". processParamButtonResult later removes that query, writes its
 * fields back with setUserQueryAttributes, and returns its trimmed login. Both directions look
 * below a "dialogData" child when there is one, and keep dates as millisecond strings.
 * setFilterDetails and getAttributeDisplayValue render the same filter children as readable text
 * lines for display.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.text.DateFormat;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredUserTransportItemDialogHelper extends TransportItemDialogHelper {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the definition of the dialog displaying the attributes of a
	 * dialog item
	 * 
	 * @return the dialog definition
	 */
	@Override
	public String[][] getDialogDefinition() {
		// Returns the shared constant array itself rather than a copy, so every caller sees the
		// same instance.
		return (FilteredUserTransportItemConstants.USER_FILTER_DIALOG);
	}

	/**
	 * This method returns the preparation action which is necessary for a user
	 * parameter field, thus showing a weblet call button.
	 * 
	 * @param s
	 * @param webletRequest
	 * @param webletResponse
	 * @param attrName
	 * @param transportItemAttr
	 *            attribute of transport data (user, group, acl)
	 * @param requestParams
	 * @param returnParams
	 * @return the weblet call data of the prepare action
	 */
	@Override
	public WebletCallData prepareParamButtonAction(WebletSession s, DSWebletRequest webletRequest,
												   WebletResponse webletResponse, String attrName, Attribute transportItemAttr, Map requestParams,
												   Map returnParams) {

		// The query is built from the filter attributes already stored on the item, so the
		// selection wizard opens with the filter saved last time.
		UserQuery query = getUserQuery(transportItemAttr);
		// This key must match the one removed in processParamButtonResult; the two methods hand
		// the query over only through this session entry, so prepare must run before process.
		s.putValue("seluser.query", query);

		// The prepare action runs with the session that now holds the query, and its weblet call
		// data becomes this method's result.
		return (new SetupUserQueryWebletCallPrepareAction().execute(s));
	}

	/**
	 * Processing the result from the user choice wizard
	 * 
	 * @param s
	 * @param webletRequest
	 * @param webletResponse
	 * @param attrName
	 * @param oldAttrValue
	 * @param transportItemAttr
	 * @return the trimmed login of the chosen query, otherwise the old value
	 */
	@Override
	public String processParamButtonResult(WebletSession s, DSWebletRequest webletRequest, WebletResponse webletResponse,
										   String attrName, String oldAttrValue, Attribute transportItemAttr) {
		// Kept as the result whenever no query or no login comes back from the wizard.
		String value = oldAttrValue;

		// Removing rather than reading clears the entry, so a second call without a new prepare
		// step gets null and keeps the old value.
		UserQuery query = (UserQuery) s.removeAttribute("seluser.query");
		// Called before the null check on purpose: setUserQueryAttributes returns at once for a
		// null query, which leaves the item's filter attributes untouched.
		setUserQueryAttributes(query, transportItemAttr);

		if (query != null) {

			String str = query.getLogin();

			if (str != null) {
				// Surrounding blanks are dropped, so a login of "  abc " is returned as "abc".
				value = str.trim();
			}
		}

		return (value);
	}

	// ///////////////////////////////////////////////////////////////////
	// support methods
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Create a UserQuery object
	 * 
	 * @param userItemAttr
	 * @return the user query built from the filter attributes
	 */
	public UserQuery getUserQuery(Attribute userItemAttr) {

		// Fully qualified, but it is the same UserQuery class that is imported.
		UserQuery result = new de.elvotec.idea.bb.user.UserQuery();

		// check if attribute for dialogData exists
		Attribute attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "dialogData");

		// When a "dialogData" child exists, all filter children are read from it instead of from
		// the item itself; setUserQueryAttributes makes the same switch so reads and writes meet
		// in one place.
		if (attr != null) {
			userItemAttr = attr;
		}

		// get the login name of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLoginFilter");

		// Each filter follows one pattern: a missing child or a null value leaves the setter
		// uncalled, so the query keeps whatever default it was created with.
		if (attr != null) {

			String str = attr.getValue();

			if (str != null) {
				result.setLogin(str);
			}
		}

		// get the user name of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userNameFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setName(str);
			}
		}

		// get the first name of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userFirstNameFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setFirstName(str);
			}
		}

		// get the last name of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLastNameFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setLastName(str);
			}
		}

		// get the email of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userEmailFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setEmail(str);
			}
		}

		// get status of the search filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userStatusFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				// default is ANY_STATUS (3)
				int status = BasicStringTool.toInt(str, 3);

				// A negative result is also mapped to 3, so for example a stored "-5" yields
				// status 3, the same as the default.
				if (status < 0) {
					status = 3;
				}

				result.setStatus(status);
			}
		}

		// retrieve locale
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLocaleFilter");

		if (attr != null) {
			String str = attr.getValue();

			// Unlike the other text filters, the locale is set only when non-empty, so a stored ""
			// leaves the query's locale unchanged while for example an empty login is passed on as
			// "".
			if (!BasicStringTool.isEmptyString(str)) {
				result.setLocaleString(str);
			}
		}

		// retrieve group name
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userGroupFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setGroupPath(str);
			}
		}

		// retrieve role name
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userRoleFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setRoleName(str);
			}
		}

		// get the attribute name filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userAttrFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setAttrName(str);
			}
		}

		// get the attribute value filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userAttrValueFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				result.setAttrValue(str);
			}
		}

		// get the creation date 'from' filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userCreatedFromFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				// The value is epoch milliseconds as written by setUserQueryAttributes with
				// Long.toString(getTime()); "86400000" becomes a Date one day after the epoch.
				try {
					long dateTime = Long.parseLong(str);

					result.setCreationBegin(new java.util.Date(dateTime));
				} catch (NumberFormatException nfe) {
					// A non-numeric value is only printed to the ignore stream, and the creation
					// start stays unset.
					nfe.printStackTrace(Console.ignore);
				}
			}
		}

		// get the creation date 'to' filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userCreatedToFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				try {
					// Same millisecond format as the 'from' filter; a bad value leaves the
					// creation end unset.
					long dateTime = Long.parseLong(str);

					result.setCreationEnd(new java.util.Date(dateTime));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace(Console.ignore);
				}
			}
		}

		// get the last login date 'from' filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLastLogonFromFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				try {
					// Parsed the same way as the creation dates, into the last login range start.
					long dateTime = Long.parseLong(str);

					result.setLastLogBegin(new java.util.Date(dateTime));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace(Console.ignore);
				}
			}
		}

		// get last login date 'to' filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLastLogonToFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				try {
					// Parsed the same way, into the last login range end; a bad value is
					// swallowed.
					long dateTime = Long.parseLong(str);

					result.setLastLogEnd(new java.util.Date(dateTime));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace(Console.ignore);
				}
			}
		}

		// get the password expired days filter
		attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userPasswordExpiredFilter");

		if (attr != null) {
			String str = attr.getValue();

			if (str != null) {
				try {
					// Parsed as an int; a stored "-1" passes through here unchanged and is only
					// filtered out when the summary text is built.
					result.setPasswordExpiredForDays(Integer.parseInt(str));
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace(Console.ignore);
				}
			}
		}

		return (result);
	}

	/**
	 * Set UserQuery attributes
	 * 
	 * @param userQuery
	 * @param userItemAttr
	 */
	public void setUserQueryAttributes(UserQuery userQuery, Attribute userItemAttr) {

		// Without a query there is nothing to write, and no filter child is created.
		if (userQuery == null) {
			return;
		}

		// check if attribute for dialogData exists
		Attribute attr = BAO.Attribute().getChildByNameNoEx(userItemAttr, "dialogData");

		// Same switch to the "dialogData" child as in getUserQuery, so values written here are the
		// ones read back there.
		if (attr != null) {
			userItemAttr = attr;
		}

		// All children are looked up first; each missing one is created and appended further down
		// before it is written.
		Attribute loginAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLoginFilter");

		Attribute userNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userNameFilter");

		Attribute userFirstNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userFirstNameFilter");

		Attribute userLastNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastNameFilter");

		Attribute emailAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userEmailFilter");

		// get status attribute of the search filter
		Attribute userStatusFilterUserAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userStatusFilter");

		Attribute localeAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLocaleFilter");

		Attribute groupAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userGroupFilter");

		Attribute roleAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userRoleFilter");

		Attribute roleParamAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userRoleParamFilter");

		// get the attribute name filter
		Attribute userAttrFilterUserAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userAttrFilter");

		// get the attribute value filter
		Attribute userAttrValueFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userAttrValueFilter");

		// get the creation date 'from' filter
		Attribute userCreatedFromFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userCreatedFromFilter");

		// get the creation date 'to' filter
		Attribute userCreatedToFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userCreatedToFilter");

		// get the last login date 'from' filter
		Attribute userLastLogonFromFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastLogonFromFilter");

		// get last login date 'to' filter
		Attribute userLastLogonToFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastLogonToFilter");

		// get the password expired days filter
		Attribute userPasswordExpiredFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userPasswordExpiredFilter");

		// Creating the child when it is absent means that after this method every text filter
		// child exists, holding either a value or no values.
		if (loginAttribute == null) {

			loginAttribute = BAO.Attribute().newAttribute("userLoginFilter");
			BAO.Attribute().appendChild(userItemAttr, loginAttribute);
		}

		// Null and empty are treated alike: both clear the child, so an empty string is never
		// stored as a value.
		if (userQuery.getLogin() != null && userQuery.getLogin().length() > 0) {
			loginAttribute.setValue(userQuery.getLogin());

		} else {

			loginAttribute.removeAllValues();
		}

		if (userNameAttribute == null) {

			userNameAttribute = BAO.Attribute().newAttribute("userNameFilter");
			BAO.Attribute().appendChild(userItemAttr, userNameAttribute);
		}

		if (userQuery.getName() != null && userQuery.getName().length() > 0) {

			userNameAttribute.setValue(userQuery.getName());

		} else {

			userNameAttribute.removeAllValues();
		}

		if (userFirstNameAttribute == null) {

			userFirstNameAttribute = BAO.Attribute().newAttribute("userFirstNameFilter");
			BAO.Attribute().appendChild(userItemAttr, userFirstNameAttribute);
		}

		if (userQuery.getFirstName() != null && userQuery.getFirstName().length() > 0) {

			userFirstNameAttribute.setValue(userQuery.getFirstName());

		} else {

			userFirstNameAttribute.removeAllValues();
		}

		if (userLastNameAttribute == null) {

			userLastNameAttribute = BAO.Attribute().newAttribute("userLastNameFilter");
			BAO.Attribute().appendChild(userItemAttr, userLastNameAttribute);
		}

		if (userQuery.getLastName() != null && userQuery.getLastName().length() > 0) {

			userLastNameAttribute.setValue(userQuery.getLastName());

		} else {

			userLastNameAttribute.removeAllValues();
		}

		if (emailAttribute == null) {

			emailAttribute = BAO.Attribute().newAttribute("userEmailFilter");
			BAO.Attribute().appendChild(userItemAttr, emailAttribute);
		}

		if (userQuery.getEmail() != null && userQuery.getEmail().length() > 0) {

			emailAttribute.setValue(userQuery.getEmail());

		} else {

			emailAttribute.removeAllValues();
		}

		if (userStatusFilterUserAttribute == null) {

			userStatusFilterUserAttribute = BAO.Attribute().newAttribute("userStatusFilter");
			BAO.Attribute().appendChild(userItemAttr, userStatusFilterUserAttribute);
		}

		// Status is always written because it is an int; for example status 3 is stored as "3"
		// rather than being cleared.
		userStatusFilterUserAttribute.setValue(Integer.toString(userQuery.getStatus()));

		if (localeAttribute == null) {

			localeAttribute = BAO.Attribute().newAttribute("userLocaleFilter");
			BAO.Attribute().appendChild(userItemAttr, localeAttribute);
		}

		if (userQuery.getLocaleString() != null && userQuery.getLocaleString().length() > 0) {

			localeAttribute.setValue(userQuery.getLocaleString());

		} else {

			localeAttribute.removeAllValues();
		}

		if (groupAttribute == null) {

			groupAttribute = BAO.Attribute().newAttribute("userGroupFilter");
			BAO.Attribute().appendChild(userItemAttr, groupAttribute);
		}

		if (userQuery.getGroupPath() != null && userQuery.getGroupPath().length() > 0) {

			groupAttribute.setValue(userQuery.getGroupPath());

		} else {

			groupAttribute.removeAllValues();
		}

		if (roleAttribute == null) {

			roleAttribute = BAO.Attribute().newAttribute("userRoleFilter");
			BAO.Attribute().appendChild(userItemAttr, roleAttribute);
		}

		if (userQuery.getRoleName() != null && userQuery.getRoleName().length() > 0) {

			roleAttribute.setValue(userQuery.getRoleName());

		} else {

			roleAttribute.removeAllValues();
		}

		// The role parameter child is only made to exist; no value from the query is set or
		// cleared on it.
		if (roleParamAttribute == null) {

			roleParamAttribute = BAO.Attribute().newAttribute("userRoleParamFilter");
			BAO.Attribute().appendChild(userItemAttr, roleParamAttribute);
		}

		if (userAttrFilterUserAttribute == null) {

			userAttrFilterUserAttribute = BAO.Attribute().newAttribute("userAttrFilter");
			BAO.Attribute().appendChild(userItemAttr, userAttrFilterUserAttribute);
		}

		if (userQuery.getAttrName() != null && userQuery.getAttrName().length() > 0) {

			userAttrFilterUserAttribute.setValue(userQuery.getAttrName());

		} else {

			userAttrFilterUserAttribute.removeAllValues();
		}

		if (userAttrValueFilterUserAttr == null) {

			userAttrValueFilterUserAttr = BAO.Attribute().newAttribute("userAttrValueFilter");
			BAO.Attribute().appendChild(userItemAttr, userAttrValueFilterUserAttr);
		}

		if (userQuery.getAttrValue() != null && userQuery.getAttrValue().length() > 0) {

			userAttrValueFilterUserAttr.setValue(userQuery.getAttrValue());

		} else {

			userAttrValueFilterUserAttr.removeAllValues();
		}

		if (userCreatedFromFilterUserAttr == null) {

			userCreatedFromFilterUserAttr = BAO.Attribute().newAttribute("userCreatedFromFilter");
			BAO.Attribute().appendChild(userItemAttr, userCreatedFromFilterUserAttr);
		}

		// Dates are stored as Long.toString of getTime(), so a Date at one day after the epoch
		// becomes "86400000", the format getUserQuery parses back.
		if (userQuery.getCreationBegin() != null) {

			userCreatedFromFilterUserAttr.setValue(Long.toString(userQuery.getCreationBegin().getTime()));

		} else {

			userCreatedFromFilterUserAttr.removeAllValues();
		}

		if (userCreatedToFilterUserAttr == null) {

			userCreatedToFilterUserAttr = BAO.Attribute().newAttribute("userCreatedToFilter");
			BAO.Attribute().appendChild(userItemAttr, userCreatedToFilterUserAttr);
		}

		if (userQuery.getCreationEnd() != null) {

			userCreatedToFilterUserAttr.setValue(Long.toString(userQuery.getCreationEnd().getTime()));

		} else {

			userCreatedToFilterUserAttr.removeAllValues();
		}

		if (userLastLogonFromFilterUserAttr == null) {

			userLastLogonFromFilterUserAttr = BAO.Attribute().newAttribute("userLastLogonFromFilter");
			BAO.Attribute().appendChild(userItemAttr, userLastLogonFromFilterUserAttr);
		}

		if (userQuery.getLastLogBegin() != null) {

			userLastLogonFromFilterUserAttr.setValue(Long.toString(userQuery.getLastLogBegin().getTime()));

		} else {

			userLastLogonFromFilterUserAttr.removeAllValues();
		}

		if (userLastLogonToFilterUserAttr == null) {

			userLastLogonToFilterUserAttr = BAO.Attribute().newAttribute("userLastLogonToFilter");
			BAO.Attribute().appendChild(userItemAttr, userLastLogonToFilterUserAttr);
		}

		if (userQuery.getLastLogEnd() != null) {

			userLastLogonToFilterUserAttr.setValue(Long.toString(userQuery.getLastLogEnd().getTime()));

		} else {

			userLastLogonToFilterUserAttr.removeAllValues();
		}

		if (userPasswordExpiredFilterUserAttr == null) {

			userPasswordExpiredFilterUserAttr = BAO.Attribute().newAttribute("userPasswordExpiredFilter");
			BAO.Attribute().appendChild(userItemAttr, userPasswordExpiredFilterUserAttr);
		}

		// Always written, like the status; an int value of -1 is stored as "-1", which the summary
		// later omits.
		userPasswordExpiredFilterUserAttr.setValue(Long.toString(userQuery.getPasswordExpiredForDays()));
	}

	/**
	 * Convert a date string to a display string
	 * 
	 * @param sess
	 * @param dateStr
	 *            time in milliseconds
	 * @return the formatted date, or an empty string if it is no number
	 */
	private String getDisplayTime(Session sess, String dateStr) {

		// Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
		// both end in the empty result.
		try {
			long dateTime = Long.parseLong(dateStr);
			// Short date with medium time, in the session's GUI locale.
			DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, sess.getGuiLocale());

			return (formatDate.format(new java.util.Date(dateTime)));

		} catch (NumberFormatException nfe) {
			nfe.printStackTrace(Console.ignore);
		}

		// Reached only when parsing failed, so the summary shows '' for that date.
		return ("");
	}

	/**
	 * Set filter detail information
	 * 
	 * @param sess
	 * @param userItemAttr
	 * @return the filter summary text
	 */
	public String setFilterDetails(Session sess, Attribute userItemAttr) {

		// Unlike getUserQuery and setUserQueryAttributes, this reads the filter children directly
		// from the given attribute and does not look below a "dialogData" child.
		CisResourceBundle rsrc = sess.getResourceBundle();
		StringBuilder buff = new StringBuilder();

		Attribute loginAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLoginFilter");

		Attribute userNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userNameFilter");

		Attribute userFirstNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userFirstNameFilter");

		Attribute userLastNameAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastNameFilter");

		Attribute emailAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userEmailFilter");

		// get status attribute of the search filter
		Attribute userStatusFilterUserAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userStatusFilter");

		Attribute localeAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userLocaleFilter");

		Attribute groupAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userGroupFilter");

		Attribute roleAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr, "userRoleFilter");

		Attribute roleParamAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userRoleParamFilter");

		// get the attribute name filter
		Attribute userAttrFilterUserAttribute = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userAttrFilter");

		// get the attribute value filter
		Attribute userAttrValueFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userAttrValueFilter");

		// get the creation date 'from' filter
		Attribute userCreatedFromFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userCreatedFromFilter");

		// get the creation date 'to' filter
		Attribute userCreatedToFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userCreatedToFilter");

		// get the last login date 'from' filter
		Attribute userLastLogonFromFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastLogonFromFilter");

		// get last login date 'to' filter
		Attribute userLastLogonToFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userLastLogonToFilter");

		// get the password expired days filter
		Attribute userPasswordExpiredFilterUserAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userPasswordExpiredFilter");

		// get the summary
		Attribute userFilterSummaryAttr = BAO.Attribute().getChildByNameNoEx(userItemAttr,
				"userFilterSummary");

		// The summary child is only created, with an empty value; the text built here is returned
		// and not stored in it.
		if (userFilterSummaryAttr == null) {

			userFilterSummaryAttr = BAO.Attribute().newAttribute("userFilterSummary", "");
			BAO.Attribute().appendChild(userItemAttr, userFilterSummaryAttr);
		}

		String str = null;

		// The login line is always written; a missing child or a null value both show as '*'.
		if (loginAttribute != null) {

			str = loginAttribute.getValue();

		} else {

			str = "*";
		}

		buff.append(rsrc.get("lblLogin")).append(": '").append(str != null ? str : "*").append("'").append("\n");

		// Name, first name, last name, email, locale and group lines appear only when the child
		// exists and its value is non-empty.
		if (userNameAttribute != null) {

			str = userNameAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblName")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (userFirstNameAttribute != null) {

			str = userFirstNameAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblFirstName")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (userLastNameAttribute != null) {

			str = userLastNameAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblLastName")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (emailAttribute != null) {

			str = emailAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblEmail")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (userStatusFilterUserAttribute != null) {

			str = userStatusFilterUserAttribute.getValue();
			// Starting at -1 means an unparsable or null value falls through to the default
			// branch.
			int status = -1;

			try {

				status = Integer.parseInt(str);

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace(Console.ignore);
			}

			// 0, 1 and 2 get their own labels; 3 and every other number, including the -1 from a
			// failed parse, show the any-status label.
			switch (status) {
			case 0: {

				str = rsrc.get("lblInactive");
				break;
			}
			case 1: {

				str = rsrc.get("lblActive");
				break;
			}
			case 2: {

				str = rsrc.get("lblDisabled");
				break;
			}
			case 3: {

				str = rsrc.get("lblAnyStatus");
				break;
			}
			default: {

				str = rsrc.get("lblAnyStatus");
			}
			}

			buff.append(rsrc.get("lblStatus")).append(": '").append(str).append("'").append("\n");

		}

		if (localeAttribute != null) {

			str = localeAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblLocale")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (groupAttribute != null) {

			str = groupAttribute.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("gtcUserGroupPath")).append(": '").append(str).append("'").append("\n");

			}
		}

		if (roleAttribute != null) {

			str = roleAttribute.getValue();

			if (str != null && str.length() > 0) {
				// The role line ends with a newline only when there is no role parameter; with a
				// parameter, the parameter follows on the same line.
				buff.append(rsrc.get("strAclTypeRole")).append(": '").append(str).append("'");

				if (roleParamAttribute != null) {

					str = roleParamAttribute.getValue();

					if (str != null && str.length() > 0) {
						buff.append(" param: '").append(str).append("' ");

					} else {
						buff.append("\n");
					}

				} else {
					buff.append("\n");

				}
			}
		}

		if (userAttrFilterUserAttribute != null) {

			str = userAttrFilterUserAttribute.getValue();

			if (str != null && str.length() > 0) {

				// The attribute name and its value filter share one line, written as name = value
				// when a value is present.
				buff.append(rsrc.get("hdrAttribut")).append(": '").append(str).append("'");

				if (userAttrValueFilterUserAttr != null) {

					str = userAttrValueFilterUserAttr.getValue();

					if (str != null && str.length() > 0) {

						buff.append(" =  '").append(str).append("'").append("\n");

					} else {
						buff.append("\n");
					}

				} else {
					buff.append("\n");

				}
			}
		}

		// Date filters differ from text filters: a missing child prints an underscore placeholder,
		// while a present child with an empty value prints no line at all.
		if (userCreatedFromFilterUserAttr != null) {

			str = userCreatedFromFilterUserAttr.getValue();

			if (str != null && str.length() > 0) {
				// A stored value that is not a number is shown as '' because getDisplayTime
				// returns an empty string.
				buff.append(rsrc.get("lblCreationDate")).append(": '").append(getDisplayTime(sess, str)).append("'").append("\n");
			}

		} else {

			buff.append(rsrc.get("lblCreationDate")).append(": '______________'").append("\n");
		}

		if (userCreatedToFilterUserAttr != null) {

			str = userCreatedToFilterUserAttr.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblTo")).append(": '").append(getDisplayTime(sess, str)).append("'").append("\n");
			}

		} else {

			// The 'to' line for creation dates uses the same placeholder as the 'from' line.
			buff.append(rsrc.get("lblTo")).append(": '______________'").append("\n").append(" ");
		}

		if (userLastLogonFromFilterUserAttr != null) {

			str = userLastLogonFromFilterUserAttr.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblLastLoginDate")).append(": '").append(getDisplayTime(sess, str)).append("'").append("\n");
			}

		} else {

			buff.append(rsrc.get("lblLastLoginDate")).append(": '______________'").append("\n");
		}

		if (userLastLogonToFilterUserAttr != null) {

			str = userLastLogonToFilterUserAttr.getValue();

			if (str != null && str.length() > 0) {
				buff.append(rsrc.get("lblTo")).append(": '").append(getDisplayTime(sess, str)).append("'").append("\n");
			}

		} else {

			buff.append(rsrc.get("lblTo")).append(": '______________'").append("\n");
		}

		if (userPasswordExpiredFilterUserAttr != null) {

			str = userPasswordExpiredFilterUserAttr.getValue();

			if (str != null && str.length() > 0) {

				// "-1" is not shown; any other value is printed followed by the days-ago label,
				// without a trailing newline.
				if (!str.equals("-1")) {
					buff.append(rsrc.get("hflPasswordExpiredDays")).append(": '").append(str).append("' ").append(rsrc.get("hflDaysAgo"));
				}
			}
		}

		return (buff.toString());
	}

	/**
	 * Shows the filter summary as readable text, other attributes as their
	 * plain value
	 * 
	 * @param attr
	 * @param s
	 * @return the display value of the attribute
	 */
	@Override
	public String getAttributeDisplayValue(Attribute attr, WebletSession s) {
		String ret = null;
		String name = attr.getName();

		// The summary attribute has no value of its own, so its text is built from its parent,
		// which holds the sibling filter children.
		if ("userFilterSummary".equals(name)) {
			ret = setFilterDetails(s, attr.getParent());
		} else {
			// Any other attribute is shown as the value read through BAO.
			ret = BAO.Attribute().get(attr);
		}
		return ret;
	}
}

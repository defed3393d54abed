/*
 * Static helpers around users: rebuilding a user's indexed fattr targets from attribute and group
 * values, mapping single sign-on profile data onto a user, reading a role-name mapping, looking up
 * a user by a configured login attribute, and logging chosen attributes for debugging.
 * createFAttrs gathers each index's field values, lets the controller adjust them, builds value
 * combinations and adds one target per combination. The sign-on paths send each configured mapping
 * through updateUser, filtered by ConfigScope: REGISTRATION applies mappings of both scopes,
 * UPDATE only those scoped UPDATE. buildUserFromSSO creates a new user, runs the registration
 * mapping and then adds groups and roles from the same configuration.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.user.AttributeValuesPermutation;
import de.elvotec.idea.bb.user.RedundantAttributesHelper;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.bb.user.usergroups.UserGroupUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.dynament.AuthenticationInlineFunctionParserDatas;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Provides some helper methods around Users.
 */

@RevisionInfo(
        revision = "$Revision: 67588 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class UserUtils {
	/**
	 * Shared by all helpers here and also handed to the rde-fields parameter handler built in
	 * buildUserFromSSO.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new LoggerId("user"));

	/**
	 * Not instantiable; every member is static.
	 */
	private UserUtils() {
	}


	/**
	 * Logs the values of the attributes named in system property debug.user.attributes, separated
	 * by semicolons. Does nothing when the user is null or the property is empty. Example: "email;
	 * lang " gives the names email and lang after trimming; a name with no attribute is logged as
	 * no-value.
	 */
	public static void logAttributes(String position, User resultUser) {
		if (resultUser != null) {
			String logAttributes = SysProp.getProperty("debug.user.attributes");

			// -- tracer
			String login = resultUser.getLogin();
			if (!BasicStringTool.isEmptyString(logAttributes)) {
				// Separate the attribute to log
				String[] logAttrs = logAttributes.split("\\;");
				for (String logAttr : logAttrs) {
					// Get attribute value
					logAttr = logAttr.trim();

					// Empty entries, such as the middle one in "a;;b", are skipped.
					if (!BasicStringTool.isEmptyString(logAttr)) {
						Attribute attr = BAO.User().getAttributeByNameNoEx(resultUser, logAttr);

						// Log
						if (attr == null) {
						    logger.info("logAttributes login:'{}' pos:'{}' key:'{}' no-value",new Object[]{login, position, logAttr});
						} else {
						    logger.info("logAttributes login:'{}' pos:'{}' key:'{}' value:'{}'",new Object[]{login, position, logAttr, BAO.Attribute().getListOfValues(attr)});
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the fattr targets of the user for the given target indexes.
	 */
	public static void createFAttrs(Session session, User user, Map<String, TargetIndex> indexes, TransactionHandler tha) {
	    // ----- Iterate over the targetIndexes and create the fattrs
        Attributes attributes = BAO.User().getAttributes(user);
        // Built lazily once per call and then reused for every rde-fields. path in all indexes.
        Attributes rdeFieldsAttributes = null;
        // With no attributes nothing is done at all, so old targets under the index aliases are
        // not removed either.
        if ( attributes != null ) {
            UserFAttrsController controller = new UserFAttrsController();

            // Each index is rebuilt on its own: its existing entries under the alias are deleted
            // first, and new targets are added only if the index turns out relevant.
            for (TargetIndex index : indexes.values()) {
                // ----- First (re)move all existing fattrValues in the targetIndex
                RedundantAttributesHelper.getInstance().deleteAttribute(user.getAttributes().getAttributes(), index.getAlias());


                // fieldInfoList and attrValues stay parallel, so entry i of attrValues holds the
                // values of field i; the target loop below relies on this when it pairs values
                // with fields by iteration order.
                List<FieldInfo> fieldInfoList = new ArrayList<>();
                List<String[]> attrValues = new ArrayList<>();
                // Set once any field yields a non-empty value; an index whose fields are all empty
                // produces no targets.
                boolean indexIsRelevant = false;
                for (FieldInfo fieldInfo : index.attributesIterator()) {
                    fieldInfoList.add(fieldInfo);
                    String[] values = null;

                    boolean getAttrValues = true;
                    // A set, so a value reached through several groups counts once; its iteration
                    // order is not defined.
                    Set<String> groupAttrValues = new HashSet<String>();
                    // For each of the user's groups the nearest group up the parent chain with a
                    // non-empty value for the path supplies values, merged over all groups. The
                    // user's own attribute is read only when no group supplies anything.
                    if (fieldInfo.isConsiderUserGroupAttributes()) {
                        UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
                        List<String> userGroups = BAO.User().getGroupList(user);
                        // Speichert nacheinander alle Gruppen pfade.
                        for (String groupPath : userGroups) {
                            // Läd Gruppe.
                            UserGroup group = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, groupPath);
                            // Steigt so lang die hierachie der Gruppen auf bis eine Parent Gruppe attribute besitzt.
                            while (group != null) {
                                Attribute groupAttr = BAO.UserGroup().getAttributeByNameNoEx(group, fieldInfo.getAttributePath());
                                if (groupAttr != null) {
                                    String[] currentGroupAttrValues = BAO.Attribute().getValues(groupAttr);
                                    if (!StringUtils.isStringArrayEmpty(currentGroupAttrValues)) {
                                        Collections.addAll(groupAttrValues, currentGroupAttrValues);
                                        // Ist der wert gefunden wird nicht mehr aufgestiegen.
                                        break;
                                    }
                                }
                                group = group.getParent();
                            }
                        }
                        getAttrValues = groupAttrValues.isEmpty();
                        if (!groupAttrValues.isEmpty()) {
                            values = groupAttrValues.toArray(new String[groupAttrValues.size()]);
                            // A single-value field keeps only the first element the set yields, so
                            // groups giving {A, B} leave just one of the two.
                            if (!fieldInfo.isMultivalue() && values.length > 1) {
                                values = new String[] {values[0]};
                            }
                            if (!indexIsRelevant && !StringUtils.isStringArrayEmpty(values)) {
                                indexIsRelevant = true;
                            }
                        }
                    }
                    if (getAttrValues) {
                        Attribute attr;
                        // Paths under rde-fields. address the user's object fields rather than
                        // stored attributes; they resolve through a dummy attribute tree whose
                        // rde-fields root is bound to the user as a CoaUser.
                        if (fieldInfo.getAttributePath().startsWith("rde-fields.")) {
                            // we need a dummy attribute to read the values
                            if (rdeFieldsAttributes==null) {
                                rdeFieldsAttributes = BAO.Attributes().newAttributes();
                                Attribute rdeFieldsBaseAttr = BAO.Attributes().forceUserAttribute(rdeFieldsAttributes, "rde-fields", "");
                                ObjectFieldAttributeBao.addObjectFieldAttribute(rdeFieldsBaseAttr, CoaUser.class, user);
                            }
                            attr = BAO.Attributes().getNamedAttribute(rdeFieldsAttributes, fieldInfo.getAttributePath());

                        } else {
                            attr = BAO.Attributes().getNamedAttribute(attributes, fieldInfo.getAttributePath());
                        }

                        // A missing attribute still contributes one empty value, so the field
                        // keeps its slot in attrValues without making the index relevant.
                        if (attr == null) {
                            values = new String[] {""};
                        } else {
                            if (fieldInfo.isMultivalue()) {
                                values = BAO.Attribute().getValues(attr);
                            } else {
                                values = new String[] {BAO.Attribute().getValue(attr)};
                            }
                            if (!indexIsRelevant && !StringUtils.isStringArrayEmpty(values)) {
                                indexIsRelevant = true;
                            }
                        }
                    }
                    // The declaration result replaces the values only when it is non-empty;
                    // otherwise the values read above are kept.
                    String[] newValues = controller.applyDeclaration(session, fieldInfo.getAttributePath(), values);

                    if (!StringUtils.isStringArrayEmpty(newValues)) {
                        values = newValues;
                    }

                    // The inline function runs after the declaration, on each value separately.
                    if (!StringUtils.isEmptyString(fieldInfo.getInlineFunction())) {
                        values = applyInlineFunction(user, values, fieldInfo.getInlineFunction());
                    }
                    attrValues.add(values);
                }

                // Targets are created only when some field had a value and the controller's
                // constraint passes for this user.
                if (indexIsRelevant && controller.evaluateConstraint(session, user, index)) {
                    // -- evaluate permutation
                    AttributeValuesPermutation avp = new AttributeValuesPermutation(attrValues);

                    // ----- create the FAttr Objects. Use the FAttrFactory
                    for (String[] currentValues : avp) {
                        // Each array is consumed position by position against fieldInfoList, so
                        // value i is stored under field i's id; a null array produces no target.
                        if(currentValues!=null){
                            FAttrTarget fattrTarget = BAO.FAttrTarget().newFAttrTarget(index.getTargetDaoClassId(), index.getIndexId());
                            BAO.FAttrTarget().setAlias(fattrTarget, index.getAlias());

                            Iterator<FieldInfo> iter = fieldInfoList.iterator();

                            for (String value : currentValues) {
                                FieldInfo fieldInfo = iter.next();
                                // Field type 0 stores the string as is; any other type stores it
                                // converted with StringUtils.toLong.
                                if (fieldInfo.getType()== 0) {
                                    BAO.FAttrTarget().setValue(fattrTarget, fieldInfo.getFieldId(),value);
                                } else {
                                    BAO.FAttrTarget().setValue(fattrTarget, fieldInfo.getFieldId(),StringUtils.toLong(value));
                                }
                            }
                            // Added to the same container whose entries under this alias were
                            // deleted at the start of the index.
                            user.getAttributes().getAttributes().targetAdd(fattrTarget);
                        }
                    }
                }
            }
        }
	}

    /**
     * Applies the inline function to each of the field values.
     *
     * @param user selected user
     * @param values field values
     * @param inlineFunction inlinefunction from field
     * @return new field value
     */
	private static String[] applyInlineFunction(User user, String[] values, String inlineFunction){
	    // One parser bound to this user serves all values; the result keeps the input's length and
	    // order.
	    InlineFunctionParser inlineParser = InlineFunctionUtils.createInlineFunctionParser(new AuthenticationInlineFunctionParserDatas(null, user));

        String[] result = new String[values.length];
        int index = 0;

        for (String value : values) {
            String returnValue = inlineParser.handleFunctions(value, inlineFunction);
            result[index] = returnValue;
            index++;

        }
        return result;
    }


    /**
     * Orders mapping scopes: a running scope includes a mapping whose scope value is at least its
     * own.
     */
    private static enum ConfigScope
    {
        REGISTRATION(1),
        UPDATE(2);

        int value;

        /**
         * Example: REGISTRATION (1) includes REGISTRATION and UPDATE mappings since 1 <= 1 and 1
         * <= 2; UPDATE (2) excludes REGISTRATION mappings since 2 <= 1 fails.
         */
        public boolean includes(ConfigScope mappingScope)
        {
            return value <= mappingScope.value;
        }

        ConfigScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


	/**
	 * update RDE "internal" fields and user attributes from the data provided by Social Login.
	 *
	 * @param user
	 *            user to be updated
	 * @param inlineFunctionParser
	 *            parser for code expressions
	 * @param connectorConfiguration
	 *            external configuration for mapping and defaults
	 */
	public static void updateUserFromSSO(ParameterHandler user, InlineFunctionParser inlineFunctionParser,
                                         ParameterHandler connectorConfiguration) {
        // Updates apply only mappings scoped UPDATE; registration-only mappings are skipped.
        updateUserFromSSO(user, inlineFunctionParser, connectorConfiguration, ConfigScope.UPDATE);
    }

    /**
     * Applies the userfields mappings, written under the rde-fields. prefix, before the userattr
     * mappings, written without a prefix, and fills the login attribute last.
     */
    private static void updateUserFromSSO(ParameterHandler user, InlineFunctionParser inlineFunctionParser,
                                         ParameterHandler connectorConfiguration,
                                         ConfigScope scope)
    {
        ParameterHandler userFields = new SubTreeParameterHandler(connectorConfiguration, "userfields");
        updateUser(user, userFields, "field", "rde-fields.", inlineFunctionParser, scope);

        ParameterHandler userAttributes = new SubTreeParameterHandler(connectorConfiguration, "userattr");
        updateUser(user, userAttributes, "attr", "", inlineFunctionParser, scope);

        // The login attribute name may itself contain inline expressions. It is filled from the
        // external login in the context only while still empty, so an existing login stays as it
        // is.
        String loginUserAttr = connectorConfiguration.getParameter("loginUserAttr");
        if (!BasicStringTool.isEmptyString(loginUserAttr))
        {
            loginUserAttr = inlineFunctionParser.replaceInlineExpression(loginUserAttr);

            String oldLogin = user.getParameter(loginUserAttr);
            if (BasicStringTool.isEmptyString(oldLogin))
            {
                user.setParameter(loginUserAttr, inlineFunctionParser.handleInlineExpression("[#context:externalLogin#]"));
            }
        }
    }

    /**
     * srcAttrName is the child key holding the target name, and destAttrPrefix is put in front of
     * that name when writing.
     */
    private static void updateUser(ParameterHandler user, ParameterHandler userFields, String srcAttrName,
                                         String destAttrPrefix, InlineFunctionParser inlineFunctionParser, ConfigScope scope)
    {
        // Target names already written: the first entry that yields a non-empty value for a name
        // wins and later entries for it are skipped, while an entry yielding an empty value leaves
        // the name free.
        Set<String> assigned = new HashSet<>();

        // Profile values are read from the parser's context bean.
        ParameterHandler profile = inlineFunctionParser.getDatas().getParameterHandler(NameBean.CONTEXT_BEAN);

        for (String child : userFields.getChildren(""))
        {
            String field = userFields.getParameter(child + "." + srcAttrName);
            if (StringUtils.isEmptyString(field) || assigned.contains(field))
            {
                continue;
            }
            field = inlineFunctionParser.replaceInlineExpression(field);

            // The scope value is upper-cased and must name a ConfigScope constant; valueOf throws
            // IllegalArgumentException for any other name.
            ConfigScope mappingScope = ConfigScope.valueOf(StringUtils.toUpperCase(userFields.getParameter(child + "." + "scope")));
            if (!scope.includes(mappingScope))
            {
                continue;
            }

            String socialField = userFields.getParameter(child + "." + "profileType");
            String socialValue = null;

            // profileType "fix" skips the profile lookup, so the value comes only from fixValue.
            if (!"fix".equals(socialField))
            {
                socialValue = profile.getParameter(socialField);
            }

            String defaultValue = userFields.getParameter(child + "." + "fixValue");

            // fixValue also serves as the default when the profile value is null or empty.
            socialValue = org.apache.commons.lang.StringUtils.defaultIfEmpty(socialValue, defaultValue);

            String inlineFunction = userFields.getParameter(child + "." + "inlinefunction");
            if (!StringUtils.isEmptyString(inlineFunction))
            {
                socialValue = inlineFunctionParser.handleFunctions(socialValue, inlineFunction);
            }

            // Empty results are not written, so the user's current value is kept.
            if (!StringUtils.isEmptyString(socialValue))
            {
                assigned.add(field);
                user.setParameter(destAttrPrefix + field, socialValue);
            }
        }
    }

    /**
     * Goal is to map user parameters from social login to a user object.
     *
     * @param login
     *            login for the new user.
     * @param inlineFunctionParser
     *            parser for code expressions
     * @param connectorConfiguration
     *            external configuration for mapping and defaults
     * @return a new user prefilled with data
     */
    public static User buildUserFromSSO(String login, InlineFunctionParser inlineFunctionParser,
            ParameterHandler connectorConfiguration)
    {
        User result = BAO.User().newUser();
        result.setLogin(login);
        result.setName(login);

        result.setCookieStatusFlag(8);

        // Wraps the new user as a ParameterHandler so the shared mapping code can write into it.
        ParameterHandler userParamHandler = new UserRdeFieldsParameterHandler(result, logger,
                "UserUtils.buildUserFromSSO");
        // REGISTRATION includes both scopes, so a new user receives every mapping.
        updateUserFromSSO(userParamHandler, inlineFunctionParser, connectorConfiguration, ConfigScope.REGISTRATION);

        String groups = connectorConfiguration.getParameter("usergroups");
        if (!StringUtils.isEmptyString(groups))
        {
            // Splits on commas and semicolons without trimming, so "a, b" yields "a" and " b".
            StringTokenizer stringTokenizer = new StringTokenizer(groups, ",;");
            while (stringTokenizer.hasMoreTokens())
            {
                String groupPath = stringTokenizer.nextToken();
                UserGroup group = UserGroupUtils.buildGroupsByPath(null, groupPath);
                BAO.User().addToGroup(result, group);
            }
        }

        String roles = connectorConfiguration.getParameter("userroles");
        if (!StringUtils.isEmptyString(roles))
        {
            // Split by the same rules as the group list.
            StringTokenizer stringTokenizer = new StringTokenizer(roles, ",;");
            while (stringTokenizer.hasMoreTokens())
            {
                String role = stringTokenizer.nextToken();
                BAO.User().addRole(result, role);
            }
        }

        return result;
    }


	/**
	 * Maps obsolete role names to known ones from the children of the role-mapping registry
	 * attribute; the map is empty when that attribute is absent. If two children have the same
	 * obsolete value, the later one wins.
	 */
	public static Map<String, String> getUserMappingRole() {
		Map<String, String> map = new HashMap<>();
		Attribute attrRole = RegistryUtils.getAttribute("reddot.idea.configuration.user.rolemapping");
		if (attrRole != null) {
			for (Attribute attr : BAO.Attribute().getChildIterator(attrRole)) {
				map.put(BAO.Attribute().getChildValueNoEx(attr, "obsolete_role_value"),
					BAO.Attribute().getChildValueNoEx(attr, "known_role_value"));
			}
		}
		return map;
	}

	/**
	 * Finds the one user whose attribute at the configured path equals the login after it is
	 * mapped through an inline expression. Returns null when no path is configured or nothing
	 * matches; throws IllegalStateException when more than one user matches.
	 */
	public static User readUserRespectCollabMapping(String login) {
		// Vignette User login attribute
		User user = null;
		String path = RegistryUtils.getValue("reddot.sc_medias.user_login_attribute_path");
		if (!StringUtils.isEmptyString(path)) {
			UserManager manager = ManagerFactory.getUserManager();

			// The transaction is cleaned up in the finally block, including when the uniqueness
			// check throws.
			TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
			try {
				tha.beginIfFirst();
				InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
				// From here on the mapped value is both the query key and the login set on the
				// returned user.
				login = inlineFunctionParser.replaceInlineExpression("[##" + login + "#].mapVignetteToDsUser()");
				QueryResult<User> queryResult = manager.listUserByAttribute(DBIdent.RDEUSER, tha, path, login);
				if (queryResult.hasNext()) {
					user = (User) DBReplicationVisitor.defaultReplicate((DAO) queryResult.next());
					// Only the first two matches are read; a second match is enough to reject the
					// lookup.
					if (queryResult.hasNext()) {
						User secUser = queryResult.next();
						logger.warn("UserPortImpl.read: login '{}' is not unique. user logins={} {}", new Object[]{login,user.getLogin(), secUser.getLogin()});
						throw new IllegalStateException("UserUtils.readUser: Collaboration user login attribute is not unique! " + login + " " + path);
					}
					user.setLogin(login);
				}
			} finally {
				TransactionHandlerUtils.cleanup(tha);
			}
		}
		return user;
	}
}

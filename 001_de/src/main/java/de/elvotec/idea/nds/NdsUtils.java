package de.elvotec.idea.nds;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.searchservice.api.exception.ConfigurationException;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.CommonProjectConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.InsufficientResourcesException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Helper methods for authenticating and retrieving users against directory services.
 */
@RevisionInfo(revision = "$Revision: 67196 $", name = "$Name: 16.0.0.687_201612052302 $")
public class NdsUtils implements NdsConstants, CommonProjectConstants {

	private NdsUtils() {
		super();
	}

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);

	/**
	 * Authenticates a user against a directory service without throwing exceptions.
	 * 
	 * @param session IoletSession the session object
	 * @param requestParams ParameterHandler the parameter handler object
	 * @param login String the user login
	 * @param reqUserPwd String the requested password
	 * @param authMethod {@link AuthenticationConstants.AuthenticationMethod} the authentication method
	 * @param ldapAlias String the connector alias
	 * @param existenceOnly boolean the existence only flag
	 * @param manager {@link LDAPServicesManager} a manager or null
	 * @return int the authentication status
	 */
	public static int authenticateUserNoEx(IoletSession session, ParameterHandler requestParams, String login, String reqUserPwd, AuthenticationConstants.AuthenticationMethod authMethod, String ldapAlias, boolean existenceOnly, LDAPServicesManager manager) {
		// Status 2 is returned when authenticate throws, so callers see the same code as for an
		// unreachable service.
		int result = 2;
		try {
			result = authenticate(session, requestParams, login, reqUserPwd, authMethod, ldapAlias, existenceOnly, manager);
		} catch (Exception ex) {
			if (logger.isTraceEnabled()) {
				String logText = preLog(ldapAlias, login) + " existenceOnly=" + existenceOnly;
				logger.trace("{}", ex, logText);
			}
		}
		return result;
	}

	/**
	 * Returns 9 when the user is verified, 7 for a known user who failed a check, 4 for a missing
	 * user, 8 for a refused mechanism or permission, and 2 when the service cannot be reached.
	 */
	private static int authenticate(IoletSession session, ParameterHandler requestParams, String login, String reqUserPwd, AuthenticationConstants.AuthenticationMethod authMethod, String ldapAlias, boolean existenceOnly, LDAPServicesManager manager) {
		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"NdsUtils.authenticate", "name=" + ldapAlias});
		int result = 2;
		if (logger.isInfoEnabled()) {
			String logText = preLog(ldapAlias, login) + " existenceOnly=" + existenceOnly;
			logger.info("{}", logText);
		}
		boolean doCloseManager = false;
		try {
			if (manager == null) {
				manager = new LDAPServicesManager(session, requestParams, ldapAlias);
				doCloseManager = true;
			}
			Attributes attrs = null;

			// The DN is resolved before any bind, so a lookup failure ends in the generic catch
			// and is classed there as unreachable (2) or not found (4).
			String userDN = manager.getBestUserDN(login);
			logger.trace("userDN={}", userDN);
			String reqSecurity = manager.getConnectorStringValue("security", "simple", true);
			// Existence checks, an "exists" security setting and cookie logins never verify a
			// password; they bind with the root credentials and start from status 4, so success
			// still depends on the attribute read that follows.
			if (existenceOnly || "exists".equals(reqSecurity) || AuthenticationConstants.AuthenticationMethod.CPS_COOKIE == authMethod) {
				manager.bindAsRoot();
				logger.trace("bind as root");
				result = 4;
			} else {
				manager.bindAsUser(userDN, reqUserPwd, false);
				logger.trace("bind as user");
			}
			// now at least the status is tracked and the user re-read from LDAP
			attrs = manager.getAttributesForDN(userDN);
			if (verifyAttributes(manager, attrs)) {
				logger.trace("verifyAttributes=true");
				result = 9;
			} else {
				// After a failed attribute check a second lookup as root separates an unknown user
				// (4) from a known user whose own read failed (7).
				if (! userExists(login, manager)) {
					logger.trace("verifyAttributes=false, user not found");
					result = 4;
				} else {
					logger.trace("verifyAttributes=false, user found");
					result = 7;
				}
			}
			// The password and digest attributes are compared only after a real bind succeeded;
			// existence checks skip them and keep status 9.
			if (result == 9 && ! existenceOnly) {
            // The checks run in order and stop at the first false, so the digest check is skipped
            // once the password check fails.
            if (!checkOptionalPasswordAttribute(manager, attrs, login, reqUserPwd) ||
                !checkOptionalDigestAttribute(manager, attrs, login, reqUserPwd, authMethod)) {
               logger.trace("checkOptional=false");
               result = 7;
            }
			}
		} catch (AuthenticationException exAuth) {
			logger.info("login={}, authMethod={}, ldapAlias={}, existenceOnly={}, manager={}", exAuth, login, authMethod, ldapAlias, existenceOnly, manager);
			result = 7;
			// A rejected bind is reported as 4 when the login does not exist and as 7 when it
			// does, so callers can tell a wrong password from an unknown user.
			if (! userExists(login, manager)) {
				result = 4;
			} else {
				result = 7;
			}
		} catch (AuthenticationNotSupportedException exAuth) {
			logger.info("login={}, authMethod={}, ldapAlias={}, existenceOnly={}, manager={}", exAuth, login, authMethod, ldapAlias, existenceOnly, manager);
			result = 8;
		} catch (NoPermissionException exNo) {
			result = 8;
			logger.info("login={}, authMethod={}, ldapAlias={}, existenceOnly={}, manager={}", exNo, login, authMethod, ldapAlias, existenceOnly, manager);
		} catch (NameNotFoundException exNo) {
			result = 4;
			logger.info("login={}, authMethod={}, ldapAlias={}, existenceOnly={}, manager={}", exNo, login, authMethod, ldapAlias, existenceOnly, manager);
		} catch (Exception ex) {
			// Connection and configuration failures give 2, while any other unexpected error is
			// treated as a missing user (4).
			if (isNotReachedException(ex)) {
				result = 2;
			} else {
				result = 4;
			}
			logger.trace("User Authentication user bind NOT obtained against = {} requested login = {}", ex, ldapAlias, login);
		} finally {
			try {
				// Only a manager created here is closed; a manager passed in by the caller stays
				// open for its further use.
				if (manager != null && doCloseManager) {
					manager.close();
				}
			} catch (Exception eX) {
				logger.trace("error closing userContext, User Authentication user search against LDAP={} login={}", eX, ldapAlias, login);
			}
		}

		if (logger.isInfoEnabled()) {
			// Every status assigned in this method must be a valid index into authStatusNames, or
			// logging throws after the manager is already closed.
			String logText = preLog(ldapAlias, login) + " result=" + authStatusNames[result];
			logger.info("{}", logText);
		}
		// The timing transaction is ended only on normal completion; an exception thrown while
		// logging the result would leave it open.
		ResponseTimer.endTransaction(rtt);
		return result;
	}

	/**
	 * Transfer user's LDAP status. Method for copying user's ldap status info.
	 * 
	 * @param dest {@link User} user who is the cloned user
	 * @param source {@link User} user who is being cloned
	 */
	public static void transferUserLdapStatus(User dest, User source) {
      // A null on either side leaves the destination user unchanged.
      if (dest == null || source == null)
         return;
		BAO.User().setDirectoryServiceLink(dest, source.getDirectoryServiceLink());
		BAO.User().setCreateToLdap(dest, source.getCreateToLdap());
		BAO.User().setUpdateInLdap(dest, source.getUpdateInLdap());
		BAO.User().setDeleteAfterLdapSynch(dest, source.getDeleteAfterLdapSynch());
	}

	/**
	 * Scopes other than the group and role prefixes fall back to the attribute-name mapping; a
	 * null alias returns null, and an empty mapping is returned as it is without parsing.
	 */
	public static String getLdapAttrStandardMapping(Session session, String ldapAlias, String scope, String name, InlineFunctionParser inlineFunctionParser) {
		String result = null;
		if (ldapAlias != null) {
			NdsConnector connector = new NdsConnector(ldapAlias, session);
			String attrRef;
			if ("map-attr-name".equals(scope)) {
				attrRef = "map-attr-name";
			} else if ("CIS-GROUP:".equals(scope)) {
				attrRef = "map-group-name";
			} else if ("CIS-ROLE:".equals(scope)) {
				attrRef = "map-role-name";
			} else {
				attrRef = "map-attr-name";
			}
			result = connector.getStringValue(attrRef);
			if (result != null && result.length() > 0 && inlineFunctionParser != null) { 
				result = inlineFunctionParser.replaceInlineExpression(result);
			}
		}
		return result;
	}

	/**
	 * @return String the alias of the main connection, or the internal repository if none is flagged
	 */
	public static String getNdsAliasMainAuthentification() {
		// A missing or empty main-connection flag selects the internal repository, so this method
		// never returns null.
		String result = getLdapAliasWithFlag("main-connection");
		if (result == null || result.length() == 0) {
			result = "Internal Repository";
		}
		return result;
	}

	/**
	 * @return java.lang.String the alias of the first connector with flag attrName set
	 * @param attrName java.lang.String the attribute name
	 */
	private static String getLdapAliasWithFlag(String attrName) {
		// Children are visited in registry order and the first connector whose flag counts as
		// positive wins; later flagged connectors are ignored.
		Attribute attr = RegistryUtils.getAttribute("reddot.idea.nds");
		if (attr != null) {
			Iterator<Attribute> iter = BAO.Attribute().getChildIterator(attr);
			if (iter != null) {
				while (iter.hasNext()) {
					Attribute ldapConfig = iter.next();
					Attribute child = BAO.Attribute().getChildByNameNoEx(ldapConfig, attrName);
					if (child != null) {
						if (BasicStringTool.isPositive(BAO.Attribute().get(child))) {
							return (ldapConfig.getName());
						}
					}

				}
			}
		}
		return null;
	}

	/**
	 * @param manager LDAPServicesManager the LDAPService manager object
	 * @param attrs {@link Attributes} the attributes object
	 * @param userLogin String user login
	 * @param pwd String user password
	 * @return true if the optional attributes are valid
	 */
	private static boolean checkOptionalPasswordAttribute(LDAPServicesManager manager, Attributes attrs, String userLogin, String pwd) throws NamingException {
		// Unless the check is switched on and a field name is set, the password attribute is not
		// compared and the result is true.
		boolean result = true;
		if (manager != null) {
			NdsConnector connector = manager.getConnector();
			if (connector != null) {
				if (connector.getBooleanValue("password-field-check")) {
					String attrName = connector.getStringValue("password-field", "", true);
					if (attrName.length() > 0) {
						// From this point a missing attribute, a null value or a value of any type
						// other than String or byte[] counts as a mismatch.
						result = false;
						logger.trace("{} {} checkOptionalPasswordAttribute attribute {}", manager.getLdapAlias(), userLogin, attrName);
						javax.naming.directory.Attribute pwdAttribute = attrs.get(attrName);
						if (pwdAttribute != null) {
							Object pwdObj = pwdAttribute.get();
							if (pwdObj != null) {
								String ndsPassword = null;
								if (pwdObj instanceof String) {
									ndsPassword = (String) pwdObj;
								} else if (pwdObj instanceof byte[]) {
									// The bytes are decoded with the platform default charset, so
									// a non-ASCII password can compare differently on another
									// platform.
									ndsPassword = new String((byte[]) pwdObj);
								}
								if (ndsPassword != null) {
									// A plain equality test; a stored hashed value only matches a
									// request password in the same form.
									result = ndsPassword.equals(pwd);
								}
							}
						}
						if (logger.isInfoEnabled()) {
							String logText = preLog(manager.getLdapAlias(), userLogin) + " checkOptionalPasswordAttribute attribute=" + attrName + " result=" + result;
							logger.trace("{}", logText);
						}
					}
				}
			}
		}
		return result;
	}

   /**
    * Checks the optional digest attribute for cookie based authentication.
    * 
    * @param manager {@link LDAPServicesManager} the manager
    * @param attrs {@link Attributes} the user attributes
    * @param userLogin String the user login
    * @param pwd String the digest to compare with
    * @param authMethod {@link AuthenticationConstants.AuthenticationMethod} the authentication method
    * @return true if the optional digest attribute is valid or not checked
    * @throws NamingException
    */
   private static boolean checkOptionalDigestAttribute(LDAPServicesManager manager, Attributes attrs, String userLogin, String pwd,  AuthenticationConstants.AuthenticationMethod authMethod) throws NamingException {
		boolean result = true;
		// Only cookie logins are checked; for every other method the result stays true.
		if (AuthenticationConstants.AuthenticationMethod.CPS_COOKIE == authMethod) {
	      NdsConnector connector = null;
			if (manager != null) {
	         connector = manager.getConnector();
			}
			if (connector != null) {
				String digestAuthAttrName = manager.getConnectorStringValue("digestauth-field", "", false); 
				if (digestAuthAttrName.length() > 0) {
					// Once a digest field is configured, a missing or null attribute value fails
					// the check.
					result = false;
					if (logger.isTraceEnabled()) {
						String logText = preLog(manager.getLdapAlias(),userLogin) + " checkOptionalDigestAttribute attribute=" + digestAuthAttrName;
						logger.trace("{}", logText);
					}
					javax.naming.directory.Attribute digestAttribute = attrs.get(digestAuthAttrName);
					if (digestAttribute != null) {
                  Object digestObj = digestAttribute.get();
						if (digestObj != null) {
							String ndsDigestAttrValue;
							if (digestObj instanceof String) {
								ndsDigestAttrValue = (String) digestObj;
							} else if (digestObj instanceof byte[]) {
                        ndsDigestAttrValue = new String((byte[]) digestObj);
							} else {
								ndsDigestAttrValue = digestObj.toString();
							}
							if (ndsDigestAttrValue != null) {
								DigestHandler dh =  DigestHandler.newInstance();
								String digestKey = manager.getConnectorStringValue("cookie-digestkey", "", false, true);
								// compute value using ndsDigestAttrValue and userLogin
								String value = dh.createDigestString(DigestHandler.Algorithm.DEFAULT, ndsDigestAttrValue, userLogin, digestKey);
								result = value.equals(pwd);
							}
						}
					}
					if (logger.isInfoEnabled()) {
						String logText = preLog(manager.getLdapAlias(), userLogin) + " checkOptionalDigestAttribute attribute=" + digestAuthAttrName + " result=" + result;
						logger.trace("{}", logText);
					}
				}
			}
		}
		return result;
	}
	

	/**
	 * @return String the pre log string
	 * @param ldapAlias String the ldap alias
	 * @param login String the login
	 */
	private static String preLog(String ldapAlias, String login) {
		return "Authentication service=" + ldapAlias + " login = " + login;
	}

	/**
	 * @return boolean true = data, false = no data
	 * @param manager {@link LDAPServicesManager} the manager
	 * @param attrs {@link Attributes} the attributes object
	 */
	public static boolean verifyAttributes(LDAPServicesManager manager, Attributes attrs) {
		// Returns true when any attribute is present, or when the connector accepts users without
		// attributes.
		boolean result = false;
		logger.trace("User Authentication verifyAttributes size={}", (attrs != null ? attrs.size() : "none"));
		if (attrs != null) {
			if (attrs.size() > 0) {
				result = true;
			} else {
				// When size() is 0 the full enumeration is still walked, because an attribute set
				// can report no entries yet return them from getAll().
				NamingEnumeration<?> attrsE = null;
				try {
					try {
						attrsE = attrs.getAll();
						while (attrsE.hasMore()) {
							javax.naming.directory.Attribute attr = (javax.naming.directory.Attribute) attrsE.next();
							String name = attr.getID();
							logger.trace("User Authentication verifyAttributes size={} attribute found id={}", attrs.size(), name);
							NamingEnumeration<?> values = null;
							try {
								values = attr.getAll();
								if (values != null) {
									while (values.hasMore()) {
										values.next();
									}
								}
								result = true;
							} finally {
								if (values != null) {
									values.close();
								}
							}
						}
					} finally {
						if (attrsE != null) {
							attrsE.close();
						}
					}
					// The accept-user-without-attributes setting is read only after the
					// enumeration succeeds; an exception during the walk skips it and keeps the
					// earlier result.
					if (BasicStringTool.isPositive(manager.getConnectorStringValue("accept-user-without-attributes"))) {
						result = true;
						logger.trace("User Authentication verifyAttributes size={} connector allows users with no attributes", attrs.size());
					}
				} catch (Exception ex) {
					logger.trace("*** User Authentication verifyAttributes size={} result={}", ex, attrs.size(), result);
				}
			}
		}
		logger.trace("User Authentication verifyAttributes size={} result={}", (attrs != null ? attrs.size() : "none"), result);
		return result;
	}

	/**
	 * 
	 * @param login String the login
	 * @return true if the user exists, false if the user not exists
	 */
	private static boolean userExists(String login, LDAPServicesManager ldapManager) {
		boolean result = false;
		try {
			Attributes attrs = null;
			String dn = ldapManager.getBestUserDN(login);
			// Rebinding as root lets the existence check run even after the user's own bind has
			// failed.
			ldapManager.bindAsRoot(true);
			attrs = ldapManager.getAttributesForDN(dn);
			result = verifyAttributes(ldapManager, attrs);
		} catch (Exception logMe) {
			logger.debug("connector={} login={} existence check ", logMe, ldapManager.getLdapAlias(), login);
		}
		logger.debug("connector={} login={} existence check result={}", ldapManager.getLdapAlias(), login, result);
		return result;
	}

	private static boolean isNotReachedException(Exception ex) {
		// These exception types mean the directory could not be reached or was not configured, not
		// that the login is wrong.
		if (ex instanceof CannotProceedException
			|| ex instanceof CommunicationException
			|| ex instanceof ConfigurationException
			|| ex instanceof InsufficientResourcesException
			|| ex instanceof ServiceUnavailableException
			|| ex instanceof IOException) {
				return true;
		}
		return false;
	}

	/**
	 * Updates ldap status of the user
	 * 
	 * @param session
	 * @param user
	 * @param ldapAliasWhichAuthenticated
	 */
	public static void updateUserLdapStatus(IoletSession session, User user, String ldapAliasWhichAuthenticated) {
		if (user == null)
			return;

		// The link is written before the null check, so a null alias clears the link and leaves
		// the three sync flags as they were.
		BAO.User().setDirectoryServiceLink(user, ldapAliasWhichAuthenticated);

		if (ldapAliasWhichAuthenticated == null) {
			return;
		}

		Attribute ldapConfig = RegistryUtils.getAttribute("reddot.idea.nds." + ldapAliasWhichAuthenticated);
		if (ldapConfig != null) {
			NdsConnector connector = new NdsConnector(ldapConfig);

			BAO.User().setCreateToLdap(user, connector.getBooleanValue("ldap-user-create"));
			BAO.User().setUpdateInLdap(user, connector.getBooleanValue("ldap-user-write"));
			BAO.User().setDeleteAfterLdapSynch(user, connector.getBooleanValue("delete-user"));
		} else {
			BAO.User().setCreateToLdap(user, false);
			BAO.User().setUpdateInLdap(user, false);
			BAO.User().setDeleteAfterLdapSynch(user, false);
		}

	}

	/**
	 * Return ldap alias used as system fallback authentication, or null if none is set.
	 * 
	 * @return String ldap alias 
	 */
	public static String getLdapAliasSystemfallback() {
	    return getLdapAliasForUser(null, null, 4, false);
	}

	/**
	 * Detect ldap alias to use for the given user.
	 * 
	 * @param user user in question
	 * @param prjID project in question (rarely set)
	 * @param level authentification level (authentification or fallback ldap)
	 * @param forUpdate if set and a user is given, the directory service link connector of the user is given back
	 * @return String ldap alias 
	 */
	public static String getLdapAliasForUser(User user, String prjID, int level, boolean forUpdate) {
		// Levels 1 to 4 each query one source: the user's own system, the project, the main
		// connection, or the system fallback. Level 5 tries them in that order and returns the
		// first non-null alias.
		String ldapAlias = null;
		// for user details or when change of user settings when user still in ldap-link
		if (user != null && forUpdate) {
			return (BAO.User().getDirectoryServiceLinkConnector(user));

		}
		// user has own auth-system
		if (level == 1 || level == 5) {
			if (user != null) {
				ldapAlias = user.getAuthenticationSystem();
				if (level == 5 && ldapAlias != null) {
					return ldapAlias;
				}
			}
		}
		// project-level
		if (level == 2 || level == 5) {
			if (prjID != null) {
				// The project registry value is read only when prjID is given; a blank value
				// counts as unset.
				Attribute projectsAttr = RegistryUtils.getAttribute("reddot.xmaps.projects." + prjID + "." + "ndsauthentication");
				if (projectsAttr != null) {
					ldapAlias = BAO.Attribute().get(projectsAttr);
					if (ldapAlias != null && ldapAlias.trim().length() == 0) {
						ldapAlias = null;
					}
				}
			}
			if (level == 5 && ldapAlias != null) {
				return ldapAlias;
			}
		}
		// main connection
		if (level == 3 || level == 5) {
			// Because the main connection falls back to the internal repository, level 5 normally
			// stops here and the system fallback step is not reached.
			ldapAlias = getNdsAliasMainAuthentification();
			if (ldapAlias != null && ldapAlias.trim().length() == 0) {
				ldapAlias = null;
			}
			if (level == 5 && ldapAlias != null) {
				return ldapAlias;
			}
		}
		// system-fallback
		if (level == 4 || level == 5) {
			ldapAlias = getNdsAliasFallbackAuthentification();
			if (ldapAlias != null && ldapAlias.trim().length() == 0) {
				ldapAlias = null;
			}
			if (level == 5 && ldapAlias != null) {
				return ldapAlias;
			}
		}
		return ldapAlias;
	}

	/**
	 * Short cut for detect ldap alias to use for the given user.
	 * 
	 * @param user user in question
	 * @param prjID project in question (rarely set)
	 * @param level authentification level (authentification or fallback ldap)
	 * @return String ldap alias 
	 */
	public static String getLdapAliasForUser(User user, String prjID, int level) {
	   return getLdapAliasForUser(user, prjID, level, false);
	}

	/**
	 * Fetch user details from read-only ldap and update the user-object with them.
	 * This method should only be used for authentication or synchronization stuff when named user is only available for a project
	 * 
	 * @param session Session the session object
	 * @param requestParams requestParams the ParameterHandler object
	 * @param cisUser {@link User}
	 * @param ldapAlias String ldap alias where user is to be fetched
	 * @return cisUser {@link User} updated 
	 */
	public static User updateUserObjectFromLdap(Session session, ParameterHandler requestParams, User cisUser, String ldapAlias) {
	   return updateUserObjectFromLdap(session, requestParams, cisUser, ldapAlias, null, null);
	}

	/**
	 * Fetch user details from read-only ldap and update the user-object with them.
	 * This method should only be used for authentication or synchronization stuff when named user is only available for a project.
	 * 
	 * @param session Session the session object, mandatory
	 * @param requestParams requestParams the ParameterHandler object (optional)
	 * @param cisUser {@link User} mandatory
	 * @param ldapAlias String ldap alias where user is to be fetched mandatory
	 * @param reqUserPassword String the user password or null
	 * @param manager {@link LDAPServicesManager} the manager
	 * @return cisUser {@link User} updated 
	 */
	public static User updateUserObjectFromLdap(Session session, ParameterHandler requestParams, User cisUser, String ldapAlias, String reqUserPassword, LDAPServicesManager manager) {
	   User updatedUser = cisUser;
		if (cisUser != null && ldapAlias != null) {
			// Nothing changes unless a connector with configuration exists and LDAP is set as the
			// source that wins conflicts.
			logger.debug("*** *** *** NOT YET IMPLEMENTED: User Authentication updateUserObjectFromLdap= {} cisUser= {}", ldapAlias, cisUser.getLogin());

			NdsConnector connector;
			if (manager != null) {
				connector = manager.getConnector();
			} else {
				connector = new NdsConnector(ldapAlias, session);
				if (!connector.hasConfiguration()) {
					connector = null;
				}
			}

			if (connector != null) {
				String mode = connector.getStringValue("ldap-user-conflict");

				// conflict resolution is LDAP so retrieve the values from LDAP, overriding all internal values
				if ("ldap-user-source-service".equals(mode)) {
					// Retrieval runs only for the values "true" or "user" of ldap-user-retrieve; a
					// null result keeps the original user object.
					if ("true".equals(connector.getStringValue("ldap-user-retrieve", "false", true)) || "user".equals(connector.getStringValue("ldap-user-retrieve", "false", true))) {
                  User retrievedUser = retrieveDsUser(session, requestParams, cisUser, ldapAlias, reqUserPassword, manager, null, false, false);
                  if (retrievedUser != null) {
                     updatedUser = retrievedUser;
                  }
					}
				}
			}
		}
		return (updatedUser);
	}

	/**
	 * @return String the alias configured as system fallback
	 */
	private static String getNdsAliasFallbackAuthentification() {
		String result = null;
		Attribute attr = null;
		attr = RegistryUtils.getAttribute("reddot.idea.nds");
		if (attr != null) {
			// The fallback alias is the value stored on the nds root node itself, not a flag on
			// one of its children.
			result = BAO.Attribute().get(attr);
		}
		return result;
	}

	/**
	 * Fetch user details from read-only ldap without updating the user in the cis
	 * 
	 * @param session IoletSession the session object
	 * @param requestParams ParameterHandler the requestparams object
	 * @param requestedUser {@link User} user to check
	 * @param ldapAlias String ldap alias where user is to be fetched
	 * @param projectId String Projekt ID
	 * @return {@link User} cis user
	 */
	public static User getUserObjectFromLdap(IoletSession session, ParameterHandler requestParams, User requestedUser, String ldapAlias, String projectId) {
		return (getUserObjectFromLdap(session, requestParams, requestedUser, ldapAlias, projectId, false));
	}

	/**
	 * Fetch user details from read-only ldap without updating the user in the cis
	 * 
	 * @param session IoletSession the session object
	 * @param requestParams ParameterHandler the requestparams object
	 * @param requestedUser {@link User} user to check
	 * @param ldapAlias String ldap alias where user is to be fetched
	 * @param projectId String Projekt ID
	 * @param checkOnly if only check if the user exists
	 * @return {@link User} cis user
	 */
	public static User getUserObjectFromLdap(IoletSession session, ParameterHandler requestParams, User requestedUser, String ldapAlias, String projectId, boolean checkOnly) {
	   return getUserObjectFromLdap(session, requestParams, requestedUser, ldapAlias, projectId, checkOnly, null, null);
	}
	
	public static User getUserObjectFromLdap(IoletSession session, ParameterHandler requestParams, User requestedUser, String ldapAlias, String projectId, boolean checkOnly, String reqUserPassword, LDAPServicesManager manager) {
	   return getUserObjectFromLdap(session, requestParams, requestedUser, ldapAlias, projectId, checkOnly, reqUserPassword, manager, false);
	}

	public static User getUserObjectFromLdap(IoletSession session, ParameterHandler requestParams, User requestedUser, String ldapAlias, String projectId, boolean checkOnly, String reqUserPassword, LDAPServicesManager manager, boolean useMasterConnection) {
		if (ldapAlias == null) {
			return null;
		}
		// requestedUser must not be null; it is dereferenced here before any check.
		logger.info("User Authentication getUserObjectFromLdap= {} requested login = {} checkOnly={}", ldapAlias, requestedUser.getLogin(), checkOnly);
		User user = null;
		// A manager created here is used only for the permission check and is closed at once;
		// retrieveDsUser then receives the caller's manager, which may be null.
		boolean internalLdap = ((manager == null) ? true : false);
		LDAPServicesManager ldapManager = null;
		boolean found = false;
		try {
			ldapManager = (manager == null ? new LDAPServicesManager(session, requestParams, ldapAlias) : manager);
			found = ldapManager.allowUserRetrieval();
		} catch (Exception ex) {
			logger.info("", ex);
		} finally {
			if (ldapManager != null && internalLdap) {
				ldapManager.close();
			}
		}
		if (!found) {
			logger.info("User Authentication getUserObjectFromLdap={} requested login={}ldap user read not allowed by CPS configuration ", ldapAlias, requestedUser.getLogin());
			return (null);
		}
		user =  retrieveDsUser(session, requestParams, requestedUser, ldapAlias, reqUserPassword, manager, projectId, useMasterConnection, false);
		if (user != null) {
			logger.debug("User Authentication getUserObjectFromLdap={} requested login={}user={} read done", ldapAlias, requestedUser.getLogin(), user.getLogin());
			return (user);
		} else {
			return (null);
		}
	}

   /**
	 * @return {@link User} the retrieved user or null
	 * @param session {@link Session}
     * @param requestParams ParameterHandler the ParameterHandler object
	 * @param retrieveUser {@link User}
	 * @param ldapAlias String
	 * @param manager LDAPServicesManager
	 */
	public static User retrieveDsUser(Session session, ParameterHandler requestParams, User retrieveUser, String ldapAlias, String retrieveUserPassword, LDAPServicesManager manager, String projectId, boolean useMasterConnection, boolean doConsolidateGroupAttributes) {
		boolean done = false;
		User retrievedUser = null;
		if (retrieveUser != null) {
			// The changes are applied to a replica, so the passed-in user stays unchanged and a
			// failed read leaves no partial update behind.
			retrievedUser = DBReplicationVisitor.defaultReplicate(retrieveUser);
			logger.trace("retrieveDsUser alias={} login={}", ldapAlias, retrieveUser.getLogin());
			boolean internalLdap = ((manager == null) ? true : false);
			try {
				if (retrievedUser != null) {
					if (ldapAlias == null || ldapAlias.length() == 0) {
						// An empty alias is resolved through the full level 5 search order.
						ldapAlias = getLdapAliasForUser(retrievedUser, null, 5);
					}
					// The internal repositories have no directory to read from, so the method
					// returns null for them.
					if (ldapAlias != null //
						&& !"Internal Repository".equals(ldapAlias) //
						&& !"RedDot LiveServer Repository".equals(ldapAlias)) {
						if (manager == null) {
							manager = new LDAPServicesManager(session, requestParams, ldapAlias);
						}
						if (!manager.allowUserRetrieval()) {
							if (logger.isDebugEnabled()) {
								String logText = "retrieveDsUser alias=" + ldapAlias + " login=" + retrieveUser.getLogin() + ": user retrieval not configured in the connector";
								logger.debug("{}", logText);
							}
						} else {
							String readMode = manager.getUserRetrievalMode();
							String dn = manager.getBestUserDN(retrievedUser.getLogin());
							Attributes ldapAttrs;
                     // In user read mode the directory is read with the user's own credentials
                     // unless a master connection is requested; otherwise the root connection
                     // reads the entry.
                     if (!useMasterConnection && "user".equals(readMode)) {
                        ldapAttrs = manager.bindAsUser(dn, retrieveUserPassword, true);
							} else {
								// search can be performed as root
								manager.bindAsRoot(true);
								ldapAttrs = manager.getAttributesForDN(dn);
							}
							logger.debug("retrieveDsUser login={} ldapAlias={} user found, read attributes now", retrievedUser.getLogin(), ldapAlias);
							NdsProcessingContextImpl ndsContext = null;
							try {
								ndsContext = readUserFromServiceToContext(session, manager, ldapAttrs, retrievedUser.getLogin(), dn);
								BasicInlineFunctionParserDatas datas = new BasicInlineFunctionParserDatas(session, requestParams);
								ContextData contextData = new ContextData(datas, ndsContext.getContextParameterHandler());
								InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(contextData);
								ndsContext.setInlineFunctionParser(parser);
							} catch (Exception ex) {
								logger.trace("retrieveDsUser login={} ldapAlias={} note attributes done", ex, retrievedUser.getLogin(), ldapAlias);
							}
							// If building the context failed above, ndsContext is still null here
							// and the calls below throw, so done stays false and the method
							// returns null.
							if (BasicStringTool.isPositive(SysProp.getProperty("reddot.nds.markgroups"))) {
								ndsContext.putValue("reddot.nds.markgroups", "true");
							}
                     fromNdsUser(ndsContext, retrievedUser, doConsolidateGroupAttributes);
							// With the nonmapped store mode the user's attribute set is cleaned up
							// after mapping.
							if ("ldap-cisstore-attrs-nonmapped".equals(manager.getConnectorStringValue("ldap-cisstore-attrs"))) {
								de.elvotec.dbaccess.idea.bb.attr.Attributes attrs = retrievedUser.getAttributes();
                        if (attrs != null) {
									BAO.Attributes().cleanup(attrs);
								}
							}
							done = true;
						}
					}
				}
			} catch (Exception ex) {
				logger.trace(" *** error retrieveDsUser login={} ldapAlias={}", ex, retrievedUser.getLogin(), ldapAlias);
			} finally {
				// Only a manager created in this method is closed here.
				if (manager != null && internalLdap) {
					try {
						manager.close();
					} catch (Exception ignore) {
						logger.info("", ignore);
					}
				}
			}
		}
		return (done ? retrievedUser : null);
	}

	 /**
    * @return {@link NdsProcessingContextImpl}
    * @param session Session the session object
    * @param ldapManager {@link LDAPServicesManager} the ldap manager
    * @param ldapAttrs {@link Attributes} the attributes object
    * @param login String the user login
    * @param dn String the distinguish name
    * @throws NamingException
    * @throws IOException
    */
	public static NdsProcessingContextImpl readUserFromServiceToContext(Session session, LDAPServicesManager ldapManager, Attributes ldapAttrs, String login, String dn) throws NamingException, IOException {
		String ldapAlias = ldapManager.getConnectorAlias();
		NdsUserImpl ndsUser = new NdsUserImpl(ldapAlias);
		NdsProcessingContextImpl ndsContext = new NdsProcessingContextImpl(ldapAlias, session);
		ndsContext.setNdsUser(ndsUser);
		ndsContext.setLDAPServicesManager(ldapManager);
		String digestAuthAttrName = ldapManager.getConnectorStringValue("digestauth-field", "", false);
		// Every value of a multi-valued attribute is stored, from the last value to the first.
		NamingEnumeration<? extends javax.naming.directory.Attribute> enumAttr = ldapAttrs.getAll();
		ParameterHandler contextParameterHandler = ndsContext.getContextParameterHandler();
		contextParameterHandler.addParameter("dn", dn);
		while (enumAttr.hasMore()) {
			javax.naming.directory.Attribute attr = (javax.naming.directory.Attribute) enumAttr.next();
			String attrName = attr.getID();
			for (int i = attr.size() - 1; i >= 0; i--) {
				Object attrValue = attr.get(i);
				if (attrValue != null) {
					String value;
					if (attrValue instanceof byte[]) {
						value = new String((byte[]) attrValue);
					} else {
						value = attrValue.toString();
					}

					contextParameterHandler.addParameter(attrName, value);
					ndsUser.putValue(ndsContext, attrName, value);
					if (attrName.equals(digestAuthAttrName)) {
						// The digest attribute value and the cookie key are placed in the session
						// so a cookie digest can be built later; the key is also masked in the
						// trace log.
						session.putValue("rdeLdapAuthData", value);
						String digestKey = ldapManager.getConnectorStringValue("cookie-digestkey", "", false, true);
						session.putValue("rdeLdapAuthData2", digestKey);
					}
					logger.trace(" login={} ldapAlias={} note attribute={} value={}", login, ldapAlias, attrName, attrName.equals(digestAuthAttrName) ? "***" : value);
				}
			}
		}
		// For the group-node source, groups are found by searching the configured base for entries
		// whose filter attribute holds the user's DN.
		String grouSourceValue = ndsContext.getLDAPServicesManager().getConnector().getStringValue("map-group_source");
		if ("map-group-node".equals(grouSourceValue)) {
			String groupNodeSearch = ndsContext.getLDAPServicesManager().getConnector().getStringValue("map-group-node-search");
			String groupNodeFilterAttribute = ndsContext.getLDAPServicesManager().getConnector().getStringValue("map-group-node-filter-attribute");
			if (BasicStringTool.isEmptyString(groupNodeSearch) == false && //
				BasicStringTool.isEmptyString(groupNodeFilterAttribute) == false) {
				// The DN is escaped so that characters such as '(' or '*' in it cannot change the
				// filter. Example: "cn=a(b)" becomes "cn=a\28b\29".
				String searchFilter = "(" + groupNodeFilterAttribute + "=" + escapeFilterValue(dn) + ")";
				NamingEnumeration<SearchResult> searchResults = ldapManager.search(groupNodeSearch, searchFilter, null, SearchControls.SUBTREE_SCOPE);
				while (searchResults.hasMore()) {
					SearchResult sr = searchResults.next();
					ndsUser.addPair(ndsContext, "CIS-GROUP:", "", sr.getNameInNamespace());
				}
			}
		}

		return ndsContext;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// Only the five characters listed are escaped; all others, including non-ASCII ones, are
		// copied as they are.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return String[][] arrays with elements {name, name}
	 * @param includeLiveServerRepository boolean whether the internal repository is listed
	 */
	public static String[][] getNdsConnectorArray(boolean includeLiveServerRepository) {
	    List<String> ndsConnectors = RegistryUtils.getParameterHandler("reddot.idea.nds").getChildren("");
		// Row 0 is always the empty option, and row 1 is the internal repository when requested.
		// Example: 3 connectors with the repository give 5 rows.
		String[][] optList = new String[ndsConnectors.size() + (includeLiveServerRepository ? 2 : 1)][2];
		int idx = 0;
		optList[idx][0] = "";
		optList[idx++][1] = "";
		if (includeLiveServerRepository) {
			optList[idx][0] = "Internal Repository";
			optList[idx++][1] = "Internal Repository";
		}

		for (String ndsName: ndsConnectors) {
			optList[idx][0] = ndsName;
			optList[idx][1] = ndsName;
			idx++;
		}
		return optList;
	}

   /**
    * 
    * @param session WebletSession the session object
    * @param paramAlias String the param alias
    * @param selectedItem String the selected item
    * @param param java.util.Map the parameter map
    * @return {@link WebFormSelect} a webform select object
    */
	public static WebFormSelect getNdsConnectorSelectBox(WebletSession session, String paramAlias, String selectedItem, Map<String, String[]> param) {
		String[][] optList = getNdsConnectorArray(true);
		WebFormSelect selectBox = new WebFormSelect(session, paramAlias, selectedItem, param);
		int len = optList.length;
		for (int i = 0; i < len; i++) {
			selectBox.addOption(optList[i][0], optList[i][1]);
		}
		return selectBox;
	}

   /**
    * 
    * @param ndsContext {@link NdsProcessingContext}
    * @param resultUser {@link User}
    * @return {@link User}
    */
	public static User fromNdsUser(NdsProcessingContext ndsContext, User resultUser) {
		return (fromNdsUser(ndsContext, resultUser, true));
	}

	/**
	 * @return {@link User}
	 * @param ndsContext {@link NdsProcessingContext} the context object
	 * @param resultUser {@link User} the result user
	 * @param doConsolidateGroupAttributes boolean true if the group attributes should be consolidated
	 */
	public static User fromNdsUser(NdsProcessingContext ndsContext, User resultUser, boolean doConsolidateGroupAttributes) {
		String userPassword = null;
		String userPwdDigest = null;
		// An unset alias is forced first, because every later lookup goes through the context's
		// alias.
		if (ndsContext.getLdapAlias() == null) {
			ndsContext.forceLdapAlias();
		}
		logger.info("User.fromNdsUser template user={} ldapAlias={}", resultUser == null ? "none" : resultUser.getLogin(), ndsContext.getLdapAlias());

		if (resultUser == null) {
			resultUser = BAO.User().newUser();
		}
		// The automated attributes are set first, so mapped values from the directory override
		// them.
		BAO.User().initializeAutomatizedAttributes(resultUser);
		String value;
		NdsUser ndsUser = ndsContext.getNdsUser();
		String scope = "CIS-FIELD:";

		value = ndsUser.getValue(ndsContext, scope, "login");
		if (value != null) {
			BAO.User().setLogin(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "password");
		if (value != null) {
			userPassword = value;
		}
		
		value = ndsUser.getValue(ndsContext, scope, "passwordDigest");
		if (value != null) {
			userPwdDigest = value;
		}		

		String language = ndsUser.getValue(ndsContext, scope, "language");
		String country = ndsUser.getValue(ndsContext, scope, "country");
		// A language value sets the locale from language and country, but a mapped localeString
		// replaces it afterwards.
		if (language != null) {
			resultUser.setLocaleString(LocaleUtils.toString(LocaleUtils.newLocale(language, country)));
		}

		value = ndsUser.getValue(ndsContext, scope, "localeString");
		if (value != null) {
			resultUser.setLocaleString(value);
		}

		value = ndsUser.getValue(ndsContext, scope, "guiLocaleString");
		if (value != null) {
			resultUser.setGuiLocaleString(value);
		}

		value = ndsUser.getValue(ndsContext, scope, "name");
		if (value != null) {
			BAO.User().setName(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "firstName");
		if (value != null) {
			BAO.User().setFirstName(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "lastName");
		if (value != null) {
			BAO.User().setLastName(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "email");
		if (value != null) {
			BAO.User().setEmail(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "status");
		if (value != null) {
			BAO.User().setStatus(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "cookieStatus");
		if (value != null) {
			BAO.User().setCookieStatusFlag(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "authenticationStatus");
		if (value != null) {
			resultUser.setAuthenticationStatus(StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "created");
		if (value != null) {
			resultUser.setCreated(StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "lastLogin");
		if (value != null) {
			resultUser.setLastLogin(StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "lastPasswordChange");
		if (value != null) {
			resultUser.setLastPasswordChange(StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "passwordValidStatus");
		if (value != null) {
			BAO.User().setPasswordValidStatus(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "passwordValidDay");
		if (value != null) {
			BAO.User().setPasswordValidDay(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "accountValidTo");
		if (value != null) {
			BAO.User().setAccountValidTo(resultUser, StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "accountValidFrom");
		if (value != null) {
			BAO.User().setAccountValidFrom(resultUser, StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "illegalLogins");
		if (value != null) {
			BAO.User().setIllegalLogins(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "lastPersistentChange");
		if (value != null) {
			BAO.User().setLastPersistentChange(resultUser, StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "sessionLockTimeOut");
		if (value != null) {
			BAO.User().setSessionLockTimeOut(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "sessionTimeOut");
		if (value != null) {
			BAO.User().setSessionTimeout(resultUser, StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "multiplicityType");
		if (value != null) {
			resultUser.setMultiplicityType(StringUtils.toInt(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "changedAttributes");
		if (value != null) {
			resultUser.setChangedAttributes(StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "cookiesRead");
		if (value != null) {
			resultUser.setCookiesRead(StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "lastChange");
		if (value != null) {
			resultUser.setLastChange(StringUtils.toLong(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "onlyAdminDelete");
		if (value != null) {
			BAO.User().setOnlyAdminDelete(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "synchroStatus");
		if (value != null) {
			BAO.User().setSynchroStatus(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "isAnonymous");
		if (value != null) {
			BAO.User().setAnonymous(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "isReadOnly");
		if (value != null) {
			BAO.User().setReadOnly(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "authenticationSystem");
		if (value != null) {
			BAO.User().setAuthenticationSystem(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "directoryServiceLink");
		if (value != null) {
			BAO.User().setDirectoryServiceLink(resultUser, value);
		}

		value = ndsUser.getValue(ndsContext, scope, "cisFallbackAuthentication");
		if (value != null) {
			BAO.User().setCisFallbackAuthentication(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "createToLdap");
		if (value != null) {
			BAO.User().setCreateToLdap(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "updateInLdap");
		if (value != null) {
			BAO.User().setUpdateInLdap(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "deleteAfterLdapSynch");
		if (value != null) {
			BAO.User().setDeleteAfterLdapSynch(resultUser, StringUtils.toBoolean(value));
		}

		value = ndsUser.getValue(ndsContext, scope, "force-password-change");
		if (value != null) {
			resultUser.setForceNewPasswordOnLogin(StringUtils.toBoolean(value));
		}

		// A plain password takes precedence; the digest is used only when no password is mapped.
		if (userPassword != null) {
			resultUser.setPassword(userPassword);
		}else {
         if (userPwdDigest != null) {
            BAO.User().setPasswordDigest(resultUser, userPwdDigest);
         }
      }

		// Custom attributes are set before the groups and roles are merged, and the roles are
		// always merged without consolidating attributes.
		ndsUser.setUserAttributes(ndsContext, BAO.User().getAttributes(resultUser), "CIS-ATTR:");

		List<String> ldapGroupPaths = ndsUser.getGroupPaths(ndsContext);
		ndsContext.consolidateGroupInformation(resultUser, ldapGroupPaths, doConsolidateGroupAttributes);

		List<String> ldapRoleNames = ndsUser.getRoleNames(ndsContext);
		ndsContext.consolidateRoleInformation(resultUser, ldapRoleNames, false);

		return resultUser;
	}
}

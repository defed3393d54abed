/*
 * Manages one directory-server configuration, chosen either by alias or by a configuration
 * attribute, and keeps at most one open JNDI DirContext for it. A bit mask records whether that
 * context is bound as the configured master account or as a user, and whether it has already been
 * used. Callers bind first and then read attributes, search or modify entries; every directory
 * call that meets a referral retries through handleReferralException, which may switch once to
 * alternative credentials. The server's supported control OIDs and LDAP versions are read from the
 * root DSE, cached per alias, and decide whether searches send paging and server-side sort
 * controls. Connector settings that contain inline expressions are expanded by a lazily created
 * parser that reads the request parameters.
 */
package de.elvotec.idea.nds;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.SortControl;

@RevisionInfo(revision = "$Revision: 68924 $",
		name = "$Name: 16.0.0.687_201612052302 $")
public class LDAPServicesManager implements NdsConstants {

	//~ Static fields/initializers ---------------------------------------------

	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG),
			exceptionLogger = LoggerFactory.getLogger(LoggerConstants.EXCEPTION),
			directory_servicesLogger = LoggerFactory
					.getLogger(LoggerConstants.DIRECTORY_SERVICES);

	/**
	 * Bit flags OR-ed into currentContextMode. MASTER and USER tell how the context was bound,
	 * SEARCH and ATTRS_READ record that the context has been used for those operations, and REUSED
	 * marks a master bind made by rewriting the credentials of an existing context. UNKNOWN (0)
	 * clears all of them; for example, a reused master bind gives 1 | 16 = 17.
	 */
	private static final int CONTEXTMODE_UNKNOWN = 0, CONTEXTMODE_MASTER = 1,
			CONTEXTMODE_USER = 2, CONTEXTMODE_SEARCH = 4,
			CONTEXTMODE_ATTRS_READ = 8, CONTEXTMODE_REUSED = 16;

	//~ Instance fields --------------------------------------------------------

	private boolean v3Compat;

	/**
	 * The single open context; bind methods replace it, close() nulls it, and it is null before
	 * the first bind. Reading, searching and modifying all use it, so one of the bind methods must
	 * run first.
	 */
	private DirContext currentContext;

	/**
	 * Mode flags of currentContext; isBoundAsRoot tests the MASTER bit and bindAsUser tests the
	 * USER bit.
	 */
	private int currentContextMode;
	/**
	 * Credentials of the last user bind, kept so bindAsUser can skip reconnecting when the same DN
	 * and password are requested again.
	 */
	private String currentContextDn;
	private String currentContextPassword;

	/**
	 * Fixed at construction; used as the suffix of the capability cache key and in log messages.
	 */
	private final String ldapAlias;

	private NdsConnector connector = null;
	/**
	 * Supported control OIDs plus supported LDAP version strings (such as "3") from the root DSE;
	 * null means the capabilities are not known, and then neither paging nor sort controls are
	 * used.
	 */
	private Set<String> controls = null;
	/**
	 * When true, capabilities are neither looked up in nor stored to the ObjectNamingService
	 * cache.
	 */
	private boolean ignoreObjectCache = false;

	private CoaSession session = null;
	private ParameterHandler requestParams;

	/**
	 * Created on first use by forceInlineFunctionParser unless setInlineFunctionParser has set it
	 * first.
	 */
	private InlineFunctionParser inlineFunctionParser = null;

	/**
	 * Cached connection failure and its timeout; this class only resets them in init and exposes
	 * them through getters and setters.
	 */
	private NamingException cachedConnectionException = null;
	private long cachedConnectionExceptionTimeoutTime = -1;
	private SessionHelper sessionHelper;

	//~ Static fields/initializers ---------------------------------------------

	static {
		// Builds the shared OID-to-description map once per class load from the LDAPOIDs table,
		// taking column 3 as the OID and column 1 as the description; a row is skipped when either
		// value is null. The map supplies the texts for log messages and reportPagingControls.
		for (String[] NamesAndOID : LDAPOIDs.NamesAndOIDs) {
			String oid = NamesAndOID[3];
			String desc = NamesAndOID[1];
			if (oid != null && desc != null) {
				LDAPOIDs.oidMap.put(oid, desc);
			}
		}
	}

	/**
	 * This is a LDAP Service Manager for the LDAP Configuration known by the
	 * alias.
	 *
	 * @throws  IllegalArgumentException
	 */
	public LDAPServicesManager(CoaSession session, ParameterHandler requestParams, String alias)
			throws IllegalArgumentException {

		// Assigned before init because initControls builds its cache key from ldapAlias.
		ldapAlias = alias;

		init(alias, null, session, requestParams);
	}

	/**
	 * This is a LDAP Service Manager for the LDAP Configuration given by the
	 * parameter ndsConfig. ndsConfig is an attribute with childs containing the
	 * parameter.
	 *
	 * @throws  IllegalArgumentException
	 */
	public LDAPServicesManager(CoaSession session, ParameterHandler requestParams, Attribute ndsConfig)
			throws IllegalArgumentException {

		// The configuration attribute's name serves as the alias for the cache key and for
		// logging.
		ldapAlias = ndsConfig.getName();

		init(null, ndsConfig, session, requestParams);
	}

	/**
	 * Shared constructor body: checks the arguments, builds the connector from whichever source
	 * was given, resets all context state and then loads the server capabilities.
	 */
	private void init(String alias, Attribute ndsConfig, CoaSession session, ParameterHandler requestParams)

			throws IllegalArgumentException {
		if (session == null) {
			throw new IllegalArgumentException("Session cannot be null");
		}
		this.session = session;
		// Each constructor passes exactly one of alias and ndsConfig, so exactly one of the
		// branches below creates the connector.
		if (ndsConfig == null && alias == null) {
			throw new IllegalArgumentException("ndsConfig and alias cannot be both null");
		}

		if (alias == null) {
			connector = new NdsConnector(ndsConfig);
		} else if (ndsConfig == null) {
			connector = new NdsConnector(alias, session);
		}

		sessionHelper = DSHelperProvider.get(SessionHelper.class);

		this.v3Compat = false;

		this.requestParams = requestParams;

		currentContext = null;
		currentContextMode = CONTEXTMODE_UNKNOWN;
		currentContextDn = null;
		currentContextPassword = null;

		cachedConnectionException = null;
		cachedConnectionExceptionTimeoutTime = -1;

		// Runs last because it needs the connector and ldapAlias. Root DSE failures are only
		// logged, so construction succeeds even when the server cannot be reached.
		initControls();
	}

	/** bind as CISROOT
	 * <p>
	 * This must be called for all DS oriented operations
	 *
	 * @throws  NamingException
	 */
	public void bindAsRoot() throws NamingException {

		// Always opens a fresh master context unless one is already bound.
		bindAsRoot(false);
	}

	/** bind as CISROOT
	 * <p>
	 * This must be called for all DS oriented operations
	 * <p>
	 * if allowContextReuse is false, a new context is created
	 *
	 * @param   allowContextReuse
	 *
	 * @throws  NamingException
	 */
	public void bindAsRoot(boolean allowContextReuse) throws NamingException {
		// Does nothing when a master context is already open. Otherwise the mode is reset first,
		// so a failing bind below leaves the manager not marked as master.
		if (!isBoundAsRoot()) {
			currentContextMode = CONTEXTMODE_UNKNOWN;
			// Refreshes the capabilities (from the cache or from the root DSE) before binding.
			initControls();
			// Reuse path: keeps the open connection and writes the master principal and
			// credentials into its environment instead of reconnecting; the REUSED flag records
			// this. Without reuse the old context is closed and a new master context is opened.
			if (currentContext != null && allowContextReuse) {
				/*
				 * we reuse the current context
				 */
				Hashtable<String, Object> rootEnv = this.connector.createBasicEnv(this);
				this.connector.addCisMasterBindInformation(rootEnv);
				transferEnvironment(this.currentContext, rootEnv);
				this.currentContextMode |= CONTEXTMODE_REUSED;
			} else {
				close();
				this.currentContext = connector.getCisMasterContext(this);
			}
			// Set only after the context has been obtained; if getCisMasterContext throws, the
			// MASTER bit stays cleared.
			currentContextMode |= CONTEXTMODE_MASTER;
		}
	}

	/**
	 * Copies every entry of env into the context's environment, overwriting keys that already
	 * exist.
	 */
	private void transferEnvironment(DirContext context, Map<String, Object> env) throws NamingException {
		for (Map.Entry<String, Object> entry : env.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			context.addToEnvironment(key, value);
		}
	}

	/**
	 * bind using the given dn and password
	 * <p>
	 * can be used to check password for a user
	 *
	 * @param   dn
	 * @param   password
	 *
	 * @throws  NamingException
	 */
	public Attributes bindAsUser(String dn, String password)
			throws NamingException {
		// Binds and also reads the user's own entry.
		return bindAsUser(dn, password, true);
	}

	public Attributes bindAsUser(String dn, String password, boolean doGetAttributes)
			throws NamingException {
		// Proceeds only with a non-empty password, or when the connector's security type is
		// "none", in which case a null or empty password is accepted. Any other case throws
		// "Missing password" without touching the current context.
		if (password != null && password.length() != 0
				|| this.connector.getLdapSecurityType(false).equals("none")) {
			Attributes attrs = null;
			// Reuses the open context only if it is a user bind for the same DN (compared ignoring
			// case) and the same password, where null matches only null. A null dn always forces a
			// rebind. Any difference closes the old context and binds again.
			if (currentContext == null
					|| (currentContextMode & CONTEXTMODE_USER) == 0
					|| dn == null || !dn.equalsIgnoreCase(currentContextDn)
					|| password == null && currentContextPassword != null
					|| password != null
							&& !password.equals(currentContextPassword)) {
				// we must initialize the context using the userDN
				initControls();
				close();
				currentContext = connector.getCisContext(this, dn, password);
				currentContextMode = CONTEXTMODE_USER;
				currentContextDn = dn;
				currentContextPassword = password;
			}
			// Reads the attributes over the freshly bound user context; getAttributesForDN rejects
			// a null dn with NameNotFoundException.
			if (doGetAttributes) {
				attrs = getAttributesForDN(dn, null);
				currentContextMode |= CONTEXTMODE_ATTRS_READ;
			}

			return attrs;
		} else {
			throw new AuthenticationException("Missing password");
		}
	}

	/**
	 * Turns a ReferralException into a context for the referred server. rfeContext carries the
	 * inputs: "dn" and "ldapAlias" (used for logging), "orgEnv" (the environment to connect with),
	 * "allowAltAuth", "loop" and optional "requestControls". Nested referrals replace rfe and the
	 * loop goes on; other failures skip to the next referral and rethrow once none remain.
	 */
	protected DirContext handleReferralException(ReferralException rfe, ValueContext rfeContext)
			throws NamingException {
		DirContext refContext = null;
		boolean rfeNew = true;
		String baseLogText = null;
		String dn = (String) rfeContext.getValue("dn");
		String ldapAlias = (String) rfeContext.getValue("ldapAlias");

		Hashtable<String, Object> env = (Hashtable<String, Object>) rfeContext.getValue("orgEnv");
		// With no dn supplied, the principal from the original environment is used, but only for
		// the log text.
		if (env != null && (dn == null || dn.length() == 0)) {
			dn = (String) env.get(Context.SECURITY_PRINCIPAL);
		}

		// Callers put "yes" here only when they are bound as root, so alternative credentials are
		// never tried for user binds.
		boolean allowAltAuthentication = BasicStringTool.isPositive(rfeContext.getValue("allowAltAuth"));
		Integer loop = (Integer) rfeContext.getValue("loop");
		if (directory_servicesLogger.isTraceEnabled()) {
			baseLogText = "LDAP Alias=" + ldapAlias + " dn=" + dn
					+ " allowAltAuthentication=" + allowAltAuthentication
					+ " referralException loop=" + loop;
		}
		// Has no upper bound: the loop ends only through the break after a context is obtained or
		// through a thrown exception. loop2 serves only the log text.
		for (int loop2 = 0;; loop2++) {
			try {

				if (directory_servicesLogger.isTraceEnabled()) {
					String logText = baseLogText + "/" + loop2
							+ (rfeNew ? (" info=" + rfe.getReferralInfo())
									: ""),

							logText2 = "details=" + rfe.toString(true);
					directory_servicesLogger.debug("{}{}", logText,
							rfeNew ? logText2 : null);
				}

				// Makes the detailed referral dump appear once for each new referral, not on every
				// retry of the same one.
				rfeNew = false;
				// With an environment, the referral is opened with those credentials, which
				// swapToAlternativeAuthentication may have replaced in this same map on an earlier
				// pass.
				if (env != null) {
					refContext = (DirContext) rfe
							.getReferralContext(env);
				} else {
					// TODO check null env
					refContext = (DirContext) rfe.getReferralContext();

				}
				// Request controls are copied to the referral context only when the caller
				// supplied them under "requestControls".
				Control[] controls = (Control[]) rfeContext
						.getValue("requestControls");
				if (controls != null) {
					((LdapContext) refContext).setRequestControls(controls);
				}

				break;
			} catch (ReferralException r) {
				rfeNew = true;
				rfe = r;
			} catch (AuthenticationException ae) {
				if (directory_servicesLogger.isTraceEnabled()) {
					String logText = baseLogText + "/" + loop2
							+ " AuthenticationException with new referralContext";
					directory_servicesLogger.info("{}", ae, logText);
				}
				// The credential swap is tried at most once per call because
				// allowAltAuthentication is cleared right after it succeeds; a second
				// authentication failure goes to skipReferral.
				if (allowAltAuthentication
						&& env != null && swapToAlternativeAuthentication(env)) {
					if (directory_servicesLogger.isTraceEnabled()) {
						String logText = baseLogText + "/" + loop2
								+ " call retryReferral";
						directory_servicesLogger.debug("{}", logText);
					}
					allowAltAuthentication = false;
					// Marks the same referral for another attempt, so the next pass calls
					// getReferralContext again, now with the swapped credentials.
					rfe.retryReferral();
				} else {
					if (directory_servicesLogger.isTraceEnabled()) {
						String logText = baseLogText + "/" + loop2
								+ " call skipReferral after swap to alternative Authentication";
						directory_servicesLogger.debug("{}", logText);
					}
					// skipReferral returns false when no referral is left, and then the
					// authentication failure is passed on to the caller.
					if (!rfe.skipReferral()) {
						throw ae;
					}
				}

			} catch (NamingException ne) {
				if (directory_servicesLogger.isTraceEnabled()) {
					String logText = baseLogText + "/" + loop2
							+ " call skipReferral";
					directory_servicesLogger.debug("{}", logText);
				}
				// Any other naming failure moves on to the next referral, or is rethrown when none
				// is left.
				if (!rfe.skipReferral()) {
					throw ne;
				}
			}
		}
		if (directory_servicesLogger.isTraceEnabled()) {
			String logText = baseLogText + " has context to continue with: "
					+ (refContext != null);
			directory_servicesLogger.debug("{}", logText);
		}
		return refContext;

	}

	/**
	 * Looks up the connector alias configured under "alt-authentication", builds a connector for
	 * it and copies that connector's master principal and credentials into env, overwriting both
	 * keys. Returns false and leaves env unchanged when no alias is configured or it is empty.
	 * Only the principal is logged.
	 */
	protected boolean swapToAlternativeAuthentication(Map<String, Object> env) {
		boolean result = false;
		String altAlias = getConnectorStringValue("alt-authentication", null, true);
		if (altAlias != null && altAlias.length() > 0) {
			NdsConnector altCon = new NdsConnector(altAlias,
					this.getSession());
			Map<String, Object> altEnv = altCon.createBasicEnv(this);
			altCon.addCisMasterBindInformation(altEnv);
			directory_servicesLogger.debug("Alternative credentials for LDAP Alias={} from alias={} Root DN={}",
					new Object[] {ldapAlias, altAlias, altEnv.get(
							Context.SECURITY_PRINCIPAL)});

			env.put(Context.SECURITY_PRINCIPAL, altEnv.get(
					Context.SECURITY_PRINCIPAL));
			env.put(Context.SECURITY_CREDENTIALS, altEnv.get(
					Context.SECURITY_CREDENTIALS));
			result = true;
		} else {
			directory_servicesLogger.info("No Alternative credentials for LDAP Alias={}", ldapAlias);
		}
		return result;
	}

	/** returns the attributes of the user with the given DN
	 *
	 * @param   dn  the DN of the user
	 *
	 * @return  the attributes found for the user
	 *
	 * @throws  NamingException
	 */
	public Attributes getAttributesForDN(String dn)
			throws NamingException {

		return getAttributesForDN(dn, null);
	}

	/** returns the attributes (filtered by attributeNames) of the user with the given DN
	 *
	 * @param   dn
	 * @param   attributeNames
	 *
	 * @return  the attributes found for the user
	 *
	 * @throws  NamingException
	 */
	public Attributes getAttributesForDN(String dn, String[] attributeNames)
			throws NamingException {

		// Fails fast with NameNotFoundException, before any directory call, when dn is null.
		if (dn == null) {
			throw new NameNotFoundException(
					"Not possible to retrieve attributes for a null dn.");
		}
		// When the connector flag "mapopt-attr-allow-delcared" is set, the requested names are
		// widened to include all declared mapped names; a null request then becomes "*" plus those
		// names.
		if (this.connector != null
				&& this.connector.getBooleanValue(
				"mapopt-attr-allow-delcared")) {
			attributeNames = consolidateLDAPAttributeNames(attributeNames);
		}

		Attributes attrs;
		DirContext attributesContext;
		attrs = null;
		// Starts on the current context, which must not be null; after a referral the loop retries
		// on the referral context. ATTRS_READ is set only when the read succeeded on
		// currentContext itself.
		attributesContext = currentContext;
		for (int loop = 0;; loop++) {
			try {
				if (attributeNames == null) {
					attrs = attributesContext.getAttributes(dn);
				} else {
					attrs = attributesContext.getAttributes(dn,
							attributeNames);
				}
				if (currentContext == attributesContext) {
					currentContextMode |= CONTEXTMODE_ATTRS_READ;
				}
				break;
			} catch (ReferralException rfe) {
				ValueContext rfeContext = new ValueContext();
				rfeContext.putValue("dn", dn);
				rfeContext.putValue("ldapAlias", ldapAlias);
				rfeContext.putValue("loop", Integer.valueOf(loop));
				rfeContext.putValue("orgEnv",	attributesContext
						.getEnvironment());
				if (this.isBoundAsRoot()) {
					// it is root/cis-master context
					rfeContext.putValue("allowAltAuth", "yes");
				}
				attributesContext = handleReferralException(rfe,
						rfeContext);

				// A null referral context falls through to the break with attrs still null, which
				// ends in NameNotFoundException below.
				if (attributesContext != null) {
					// Follow Referral in intermediate context
					continue;
				}
			}

			break;
		}
		// LogNdsAttr defers formatting of the attributes until the logger actually renders the
		// message.
		directory_servicesLogger.debug("LDAP Alias={} dn={} attributes read={} attrs={}", new Object[] {ldapAlias, dn,
				attrs != null,
				new LogNdsAttr(attrs)});
		// Controlled by a system property that defaults to "true": every requested id other than
		// "*" that is missing or has no values is replaced by an attribute holding one empty
		// string. Example: a request for {"mail","*"} on an entry without mail returns mail = "",
		// so callers see every requested name.
		if (attrs != null
				&& attributeNames != null
				&& BasicStringTool.isPositive(SysProp.getProperty("ldap.setNonExistingMappedAttribuesToEmpty", "true"))) {
			for (String attrId: attributeNames) {
				if (!"*".equals(attrId)) {
					javax.naming.directory.Attribute attr = attrs.get(attrId);
					if (attr == null || attr.size() == 0) {
						attrs.remove(attrId);
						attrs.put(attrId, "");
						directory_servicesLogger
								.debug("LDAP Alias={} dn={} mapped attribute id={} has no value (set to empty)",
										new Object[] {ldapAlias, dn, attrId});
					}
				}
			}
		}

		if (attrs == null) {
			throw new NameNotFoundException(
					"No attributes found for DN=" + dn);

		}

		return attrs;
	}

	/** (non-Javadoc)
	 * @see  java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return getClass().getName() + ": for LDAP Server known as " +
				ldapAlias;
	}

	/**
	 * Clears the mode, closes the context and nulls it; a close failure is only logged. With no
	 * open context only the mode is reset.
	 */
	public void close() {

		this.currentContextMode = CONTEXTMODE_UNKNOWN;
		if (currentContext != null) {

			try {
				currentContext.close();
			} catch (NamingException nex) {
				directory_servicesLogger.info("*** errror during LDAPServiceManager.close() ldapAlias={}{}",
						ldapAlias, nex.toString());
			} finally {
				currentContext = null;
				currentContextMode = CONTEXTMODE_UNKNOWN;

			}
		}
	}

	/**
	 * Search base and filter for this login both come from the connector configuration.
	 */
	private NamingEnumeration<SearchResult> searchOneUser(String login) throws NamingException {
		return this.searchOneUser(connector.getUserSearchBase(this),
				connector.createSearchFilter(this, login));

	}

	/**
	 * Single search used to find one user's entry; unlike search(), it sets no paging or sort
	 * controls and no time limit.
	 */
	private NamingEnumeration<SearchResult> searchOneUser(String searchBase, String searchFilter)
			throws NamingException {
		NamingEnumeration<SearchResult> result = null;

		SearchControls ctrls = new SearchControls();
		ctrls.setReturningObjFlag(false);
		String searchScope = connector.getStringValue(
				"search-user-scope",
				"search-user-scope-onelevel", true);
		// Only the exact value "search-user-scope-onelevel" (compared case-sensitively here,
		// unlike in search()) selects one-level scope; any other value searches the whole subtree.
		int scope = (searchScope.equals("search-user-scope-onelevel")
				? SearchControls.ONELEVEL_SCOPE
				: SearchControls.SUBTREE_SCOPE);
		ctrls.setSearchScope(scope);
		DirContext searchContext = currentContext;
		// loop counts the referrals followed and is passed to the handler only for logging. A null
		// referral context leaves result null.
		for (int loop = 0;;) {
			try {
				result = searchContext.search(searchBase, searchFilter, ctrls);

				if (currentContext == searchContext) {
					currentContextMode |= CONTEXTMODE_SEARCH;
				}
				break;
			} catch (ReferralException rfe) {
				ValueContext rfeContext = new ValueContext();
				rfeContext.putValue("ldapAlias", ldapAlias);
				rfeContext.putValue("loop", Integer.valueOf(loop));
				rfeContext.putValue("orgEnv",	searchContext.getEnvironment());
				if (this.isBoundAsRoot()) {
					// it is root/cis-master context
					rfeContext.putValue("allowAltAuth", "yes");
				}
				searchContext = handleReferralException(rfe, rfeContext);
				if (searchContext != null) {
					// Follow Referral in intermediate context
					loop++;
					continue;
				}
			}
			break;
		}
		directory_servicesLogger.debug("LDAP Alias={} searchBase={} searchFilter={} enumeration found={}",
				ldapAlias, searchBase, searchFilter, result != null);

		return result;
	}

	/**
	 * <p> the search filter and search scope will be taken from the LDAP - Configuration.
	 * <p> this configuration uses the following attributes:
	 * <p> <code>base-dn</code> = the DN where the search starts
	 * <p> <code>search-user-base</code> = the relative distinguished name where the search starts
	 * <p> <code>search-user-filter</code> = the search filter
	 * <p> <code>search-user-scope</code> = the search scope, valid values are:
	 * <p> "search-user-scope-onelevel" = searches for Users exactly at the level specified by search-user-base
	 * <p> otherwise = searches all levels under search-user-base
	 *
	 * @return  all users found below the base-dn + search-base
	 *
	 * @throws  NamingException
	 * @throws  IOException
	 */
	public NamingEnumeration<SearchResult> searchForUsers()
			throws NamingException,
			IOException {

		// All nulls and -1 mean that base, filter, sort field and scope all come from the
		// connector configuration.
		return search(null, null, null, -1);
	}

	/**
	 * Throws IllegalStateException when nothing is bound. Builds base, filter, sort fields, page
	 * size and time limit, sets paging and sort request controls on the current context when the
	 * server needs them, and returns a SearchResultNamingEnumeration built from all of these
	 * together with this manager.
	 */
	public NamingEnumeration<SearchResult> search(String searchBase, String searchFilter,
			String[] sortFields, int searchScope)
			throws NamingException,
			IOException {

		if (currentContext == null) {
			throw new IllegalStateException("No Initial Context");
		}

		// automaticly paged search for huge results
		// TODO:
		// VirtualListViewers for Novell

		SearchControls ctrls = new SearchControls();
		ctrls.setReturningObjFlag(false);
		// -1 means the scope is read from "search-user-scope" (compared ignoring case); any other
		// value is passed on unchanged as a SearchControls scope constant.
		if (searchScope != -1) {
			ctrls.setSearchScope(searchScope);
		} else {
			String scope = connector.getStringValue(
					"search-user-scope",
					"search-user-scope-onelevel", true);
			if (scope.equalsIgnoreCase("search-user-scope-onelevel")) {
				ctrls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			} else {
				ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			}
		}
		String name = null;
		String filter = null;

		// base-dn is always appended, so an explicit searchBase must be relative. Example: base
		// "ou=people" and base-dn "dc=test" give "ou=people,dc=test"; an empty base gives just
		// "dc=test".
		if (searchBase != null) {
			name = searchBase;
		} else {
			name = this.getInterpretedConnectorString(
					"search-user-base", "");
		}

		if (name.length() == 0) {
			name = this.getInterpretedConnectorString(
					"base-dn",
					"");
		} else {
			name = name + ","
					+ this.getInterpretedConnectorString(
							"base-dn", "");
		}

		// An explicit filter is used as given. The configured filter is trimmed and wrapped in
		// parentheses where they are missing, so "uid=*" becomes "(uid=*)".
		if (searchFilter != null) {
			filter = searchFilter;
		} else {
			filter = this.getInterpretedConnectorString("search-user-filter",
					"").trim();
			if (!filter.startsWith("(")) {
				filter = "(" + filter;
			}
			if (!filter.endsWith(")")) {
				filter = filter + ")";
			}

		}

		String[] fields = null;
		// Sorts by "sort-field", or by the interpreted "login-field" when that is empty; the
		// result may still be {""}.
		if (sortFields == null) {
			String field = connector.getStringValue("sort-field", "",
					true);
			if (field.length() == 0) {
				field = this.getInterpretedConnectorString(
						"login-field", "");
			}
			fields = new String[] {field};
		} else {
			fields = sortFields;
		}

		// Page size is the connector's "pageSize", defaulting to a system property that itself
		// defaults to 50; any value below 1 is forced back to 50.
		int pageSize = connector.getIntValue("pageSize",
				SysProp.getInteger(
						"reddot.idea.directoryservices.pagesize",
						50));

		if (pageSize < 1) {
			pageSize = 50;
		}

		SortControl sortControl = null;

		// Controls are applied only when both a paging control and a sort control can be built.
		// Otherwise none are set here and the case is only logged, while sortControl (possibly
		// null) is still handed to the enumeration.
		if (isPagingRequired()) {

			sortControl = getSortControl(fields);
			Control pagingControl = getPagingControl(pageSize);

			if (sortControl != null && pagingControl != null) {
				((LdapContext) currentContext)
						.setRequestControls(new Control[] {pagingControl,
								sortControl});
			} else {
				directory_servicesLogger.debug("Authentication Services, ldapAlias={}," +
						" LDAP v3 Server does not require Paging/ServerSide Sort " +
						"Control support or does not support LiveServer known " +
						"Paging/Sorting controls", ldapAlias);
			}

			// SEARCH is marked whenever paging is required, even if the controls could not be
			// applied.
			currentContextMode |= CONTEXTMODE_SEARCH;
		}

		// The connector's "timeout" is in seconds (default 60) and SearchControls expects
		// milliseconds, so 30 becomes 30000.
		ctrls.setTimeLimit(connector.getIntValue("timeout", 60)
				* 1000);
		// TODO : search filter Mapped attributes
		return new SearchResultNamingEnumeration(currentContext, pageSize,
				v3Compat, ldapAlias, name, filter, ctrls, sortControl, this);
	}

	public NdsConnector getConnector() {
		return connector;
	}

	/**
	 * Root DSE failures are logged and swallowed, leaving controls as they were (null after a
	 * reset).
	 */
	private void initControls() {
		try {
			initControls(true);
		} catch (NamingException ex) {
			directory_servicesLogger.info("*** cannot read extension controls for service={}", ex, ldapAlias);
		}
	}

	/**
	 * Looks in the ObjectNamingService cache first unless ignoreObjectCache is set. On a miss, and
	 * only for a non-empty alias, the root DSE is queried when "ldap-version" is unset,
	 * "ldap-version-discover" or "ldap-version-3"; any other version leaves controls null, so
	 * paging stays off. A fresh result is cached for 2 * 60 * 60 * 1000 = 7,200,000 ms and sets
	 * v3Compat when it contains "3".
	 */
	private void initControls(boolean queryRootDSE) throws NamingException {
		if (!ignoreObjectCache) {
			ObjectNamingService ons =
					ObjectNamingService.getInstance();
			controls = (Set<String>) ons.lookup(
					"rde.ldap.capabilities." + ldapAlias);
		}

		if (ldapAlias != null && ldapAlias.length() > 0
				&& controls == null && queryRootDSE) {

			String ldapVersion = connector
					.getStringValue("ldap-version");
			if (ldapVersion == null
					|| ldapVersion.equals("ldap-version-discover")
					|| ldapVersion.equals("ldap-version-3")) {
				controls = queryServerRootDSE();
				if (!ignoreObjectCache && controls != null) {
					ObjectNamingService.getInstance().bind(
							"rde.ldap.capabilities." + ldapAlias, controls,
							2 * 60 * 60 * 1000L,
							CacheConstants.CacheScope.TIMEOUT);
				}

				v3Compat = controls != null
						&& controls.contains("3");
				directory_servicesLogger.debug("LDAP Server alias={} is LDAP v3 compatible {}",
						ldapAlias, Boolean.valueOf(v3Compat));
			}
		}
	}

	/**
	 * Optionally removes this alias's cached capabilities, then loads them again (from the cache
	 * if still present, otherwise from the server).
	 */
	public void reinitControls(boolean unbindFromCache) {
		if (unbindFromCache) {
			ObjectNamingService.getInstance().unbind(
					"rde.ldap.capabilities." + ldapAlias);
		}
		controls = null;
		initControls();
	}

	/**
	 * Opens its own short-lived context with master credentials, LDAP version 3 and referrals
	 * ignored, and reads the root DSE (empty base, object scope). Values of supportedControl and
	 * supportedLDAPVersion go into one set, which is why v3Compat can test for "3". An empty root
	 * DSE result yields an empty set, not null. The temporary context is always closed, and a
	 * SecurityException is logged as fatal and rethrown.
	 */
	private Set<String> queryServerRootDSE() throws NamingException {
		Set<String> controls = new HashSet<String>();
		Hashtable<String, Object> env = connector.createRootDSEEnv();
		connector.addCisMasterBindInformation(env);

		env.put("java.naming.ldap.version", "3");
		env.put(Context.REFERRAL, "ignore");
		LdapContext ctx = null;

		directory_servicesLogger.debug("Querying rootDSE, ldapAlias={}", ldapAlias);

		try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(LDAPServicesManager.class.getSimpleName()
				+ ".queryServerRootDSE")) {
			ctx = (LdapContext) connector.getInitialContext(this, env,	false);
			SearchControls ctrls;
			NamingEnumeration<SearchResult> rootDSE;
			ctrls = new SearchControls();
			ctrls.setSearchScope(SearchControls.OBJECT_SCOPE);
			rootDSE = ctx.search("", "(objectClass=*)", ctrls);
			if (rootDSE.hasMore()) {

				SearchResult sr = rootDSE.next();
				Attributes attrs = sr.getAttributes();
				NamingEnumeration<?> ne = attrs.getAll();
				while (ne.hasMore()) {

					javax.naming.directory.Attribute a =
							(javax.naming.directory.Attribute) ne.next();
					String id = a.getID();
					// This trace block only writes log text and changes no state.
					if (directory_servicesLogger.isTraceEnabled()) {
						String txt = "Authentication Server alias=" + ldapAlias
								+ ", RFC 2252 Operation Attribute ID=" + id;
						directory_servicesLogger.trace("{}", txt);
						if ("supportedControl".equals(id)) {
							NamingEnumeration<?> values = a.getAll();
							Object val;
							while (values.hasMore()) {

								String oid = (String) values.next();
								val = LDAPOIDs.oidMap.get(oid);
								if (val == null) {
									val = "No description available";

								}
								txt = "Authentication Service alias=" + ldapAlias
										+ ", Supported control OID=" + oid;
								directory_servicesLogger
										.trace("{}description={}", txt, val);
							}
							values.close();
						}

						if ("supportedExtension".equals(id)) {
							NamingEnumeration<?> values = a.getAll();
							Object val;
							while (values.hasMore()) {
								String oid = (String) values.next();
								val = LDAPOIDs.oidMap.get(oid);
							}
						}
					}
					// Attribute ids are matched ignoring case here, so the collected set does not
					// depend on how the server spells them.
					if ("supportedControl".equalsIgnoreCase(id)) {
						NamingEnumeration<?> values = a.getAll();
						while (values.hasMore()) {
							String oid = (String) values.next();
							controls.add(oid);
							if (directory_servicesLogger.isDebugEnabled()) {
								String controlDesc = LDAPOIDs.oidMap.get(oid);
								if (controlDesc == null) {
									controlDesc = "No description available";
								}
								directory_servicesLogger
										.debug("Authentication Services alias={}, Control OID={}"
												+ "Description={}",
												ldapAlias, oid, controlDesc);
							}
						}

						if (directory_servicesLogger.isDebugEnabled()
								&& controls
										.contains("1.2.840.113556.1.4.473")) {
							directory_servicesLogger
									.debug("Authentication Service alias={} requires Server Sort " +
											"Control support ",
											ldapAlias);
						}

						if (directory_servicesLogger.isDebugEnabled()
								&& controls
										.contains("2.16.840.1.113730.3.4.9")) {
							directory_servicesLogger
									.debug("Authentication Service alias={} requires Virtual List " +
											"View Control support ",
											ldapAlias);
						}

						if (directory_servicesLogger.isDebugEnabled()
								&& controls
										.contains("1.2.840.113556.1.4.319")) {
							directory_servicesLogger
									.debug("Authentication Service alias={} requires Paged Results " +
											"Control support ",
											ldapAlias);
						}
					}
					if ("supportedLDAPVersion".equalsIgnoreCase(id)) {
						NamingEnumeration<?> values = a.getAll();
						while (values.hasMore()) {
							String version = (String) values.next();
							controls.add(version);
							directory_servicesLogger.debug("Authentication Service alias={} supports LDAP Version={}",
									ldapAlias, version);
						}
					}
				}

				// Logging only; the paging decision itself is made later by isPagingRequired.
				if (directory_servicesLogger.isDebugEnabled()
						&& !(controls.contains("1.2.840.113556.1.4.473")
								&& controls
										.contains(
												"1.2.840.113556.1.4.319") || controls
														.contains(
																"2.16.840.1.113730.3.4.9"))) {
					directory_servicesLogger.debug("Authentication Service alias={} does not require" +
							" paging support Paging will be disabled for searches",
							ldapAlias);
				} else {
					directory_servicesLogger.debug("Authentication Service alias={} requires paging " +
							"support Paging will be enabled for searches", ldapAlias);
				}
			}

		} catch (SecurityException se) {
			exceptionLogger.fatal("*** Security Exception  queryServerRootDSE", se);

			throw se;
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception ignore) {
					logLogger.info("", ignore);
				}
			}

		}

		return controls;
	}

	/**
	 * Starts at cursor position 1.
	 */
	public Control getPagingControl(int pageSize) throws IOException {
		return getPagingControl(1, pageSize);
	}

	/**
	 * Prefers the paged-results control (OID ...319) over the virtual-list-view control (OID
	 * ...3.4.9) when both are listed. The paged control is created non-critical. Returns null when
	 * capabilities are unknown or neither OID is present.
	 */
	public Control getPagingControl(int cursor, int pageSize) throws IOException {
		Object o = null;
		if (controls != null) {
			if (controls.contains("1.2.840.113556.1.4.319")) {
				o = new PagedResultsControl(pageSize, false);
			} else if (controls.contains("2.16.840.1.113730.3.4.9")) {
				o = new VirtualListViewControl(cursor, 0, 0, pageSize, true);
			}
		}
		directory_servicesLogger.trace("Paging Control available={}", o != null);

		return (Control) o;

	}

	/**
	 * Returns a critical SortControl over sortFields only when the server lists the sort OID
	 * (...473); otherwise returns null.
	 */
	private SortControl getSortControl(String[] sortFields) throws IOException {

		if (controls == null) {
			return null;
		}
		if (controls.contains("1.2.840.113556.1.4.473")) {

			directory_servicesLogger.trace("Getting Server Sort Control, sort fields={}OID={}",
					Arrays.asList(sortFields), "1.2.840.113556.1.4.473");
			return new SortControl(sortFields, true);
		}

		directory_servicesLogger.trace("No known type of Server Sort Control available, sort fields={}",
				Arrays.asList(sortFields));
		return null;
	}

	/**
	 *
	 * @param   userDN
	 * @param   attrMap
	 * @param   onebyone
	 *
	 * @throws  NamingException
	 */
	public void modifyAttributes(String userDN, Map<String, BasicAttribute> attrMap, boolean onebyone)
			throws NamingException {
		bindAsRoot();
		ModificationItem[] modItems;
		String currentAttrId;
		String lastAttrId;
		Map<String, String> attrNamesDone = new HashMap<String, String>();
		List<String> attrNamesError = null;
		boolean someLeft = true;
		while (someLeft) {
			List<ModificationItem> items = new ArrayList<ModificationItem>();
			someLeft = false;
			lastAttrId = null;
			for (BasicAttribute basicAttr: attrMap.values()) {
				if (onebyone) {
					currentAttrId = basicAttr.getID();
					if (!currentAttrId.equals(lastAttrId)) {
						// Entries are skipped when another id was already picked this round or
						// their id is done; someLeft is taken from the skipped entries and decides
						// whether another round runs.
						if (lastAttrId != null || attrNamesDone.get(currentAttrId) != null) {
							// Already done or left for a later round
							someLeft = attrNamesDone.get(currentAttrId) == null;

							continue;
						}
					}
					lastAttrId = currentAttrId;
					attrNamesDone.put(currentAttrId, currentAttrId);
				}
				items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, basicAttr));
			}
			try {
				modItems = new ModificationItem[items.size()];
				modItems = items.toArray(modItems);

				// Each round starts again from the current master context; a null referral context
				// leaves the loop without modifying anything and without an exception.
				DirContext modificationContext = currentContext;

				Map<?, ?> env = modificationContext.getEnvironment();
				for (int loop = 0;;) {
					try {
						modificationContext.modifyAttributes(userDN, modItems);
						break;
					} catch (ReferralException rfe) {
						ValueContext rfeContext = new ValueContext();
						rfeContext.putValue("ldapAlias", ldapAlias);
						rfeContext.putValue("loop", Integer.valueOf(loop));
						rfeContext.putValue("orgEnv", env);
						if (this.isBoundAsRoot()) {
							// it is root/cis-master context
							rfeContext.putValue("allowAltAuth", "yes");
						}
						modificationContext = handleReferralException(rfe, rfeContext);
						if (modificationContext != null) {
							// Follow Referral in intermediate context
							loop++;
							continue;
						}
						break;
					}
				}
				if (onebyone) {
					directory_servicesLogger.debug("modifyDsAttributes dn={} one-by-one={}done for one attr='{}'",
							userDN, onebyone, lastAttrId);

				}
			} catch (NamingException ex) {
				if (!onebyone) {
					throw ex;
				} else {
					directory_servicesLogger.info("*** modifyDsAttributes dn={} one-by-one attr='{}'", ex, userDN,
							lastAttrId);

				}
				if (attrNamesError == null) {
					attrNamesError = new ArrayList<String>();
				}
				// Collects the failed id for the final summary; only the onebyone path reaches
				// this line.
				attrNamesError.add(lastAttrId);
			}
		}
		directory_servicesLogger.info("modifyDsAttributes dn={} one-by-one={}done {}",
				userDN, onebyone, attrNamesError != null
						? ", " + attrNamesError.size() + " failed attributes: " + attrNamesError.toString()
						: "");
	}

	/**
	 * returns the primary user source id.
	 * @return the primary user source
	 */
	public int getPrimaryUserSource() {
		// Returns 2 only when user retrieval is allowed and "ldap-user-conflict" is
		// "ldap-user-source-service"; with the default conflict value the result is 1.
		int result = 1;
		if (allowUserRetrieval()
				&& "ldap-user-source-service".equals(
				connector.getStringValue(
				"ldap-user-conflict",
				"ldap-user-source-service-repository", true))) {
			result = 2;
		}
		return result;
	}

	/**
	 * returns the secondary user source by mixed mode enabled and the rules applied.
	 * @return the secondary user source
	 */
	public int getSecondaryUserSource() {
		// Returns 0 unless "usermix-allow" is set. With primary 1, it returns 2 when retrieval is
		// allowed and the conflict setting is "ldap-user-source-repository". Primary 2 already
		// requires "ldap-user-source-service", so that branch always returns 1. Example: mixing
		// on, retrieve "user", conflict "ldap-user-source-service" gives primary 2 and secondary
		// 1.
		int result = 0;
		if (connector.getBooleanValue("usermix-allow")) {
			int primarySource = getPrimaryUserSource();
			if (primarySource == 1) {
				if (allowUserRetrieval()
						&& "ldap-user-source-repository".equals(
						connector.getStringValue(
						"ldap-user-conflict",
						"ldap-user-source-service-repository", true))) {
					result = 2;
				}
			} else {
				if ("ldap-user-source-service".equals(
						connector.getStringValue(
						"ldap-user-conflict",
						"ldap-user-source-service-repository", true))) {
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * @return   true if user retrieval is allowed.
	 */
	public boolean allowUserRetrieval() {
		String mode = getUserRetrievalMode();
		// Only "true" and "user" enable retrieval; an unset value defaults to "false".
		return "true".equals(mode) || "user".equals(mode);
	}

	/**
	 * @return  the configured user retrieval mode, "false" if not configured
	 */
	public String getUserRetrievalMode() {
		return connector.getStringValue(
				"ldap-user-retrieve",
				"false", true);
	}

	/** this will prevent the use of the objectCache within LDAP Calls in this service <br><b>Caution! </b>
	 * will initialize Controls again!
	 * @param ignoreObjectCache the ignoreObjectCache to set
	 */
	protected void setIgnoreObjectCache(boolean ignoreObjectCache) {

		// The flag is stored before reinitControls, so reinitControls both removes the cached
		// entry (when true) and skips the cache when reloading.
		this.ignoreObjectCache = ignoreObjectCache;
		reinitControls(ignoreObjectCache);
	}

	/**
	 * @return the ldapAlias
	 */
	public String getLdapAlias() {
		return ldapAlias;
	}

	/**
	 * @return the session
	 */
	public CoaSession getSession() {
		return session;
	}

	/**
	 * Get a value for the connector.
	 * @param path the name of the connector attribute.
	 * @param defaultValue the default value for the attribute.
	 * @param trim flag for trimming the value.
	 * @return the connector value.
	 */
	public String getConnectorStringValue(String path,
			String defaultValue, boolean trim) {
				return getConnectorStringValue(path, defaultValue, trim, false);
	}

	/**
	 * Get a value for the connector.
	 * @param path the name of the connector attribute.
	 * @param defaultValue the default value for the attribute.
	 * @param trim flag for trimming the value.
	 * @param doDecryption flag for decryption.
	 * @return the connector value.
	 */
	public String getConnectorStringValue(String path,
					String defaultValue, boolean trim, boolean doDecryption) {

		// Falls back to defaultValue when no connector exists.
		String value = defaultValue;
		if (connector != null) {
			value = connector.getStringValue(
							path, defaultValue, trim, doDecryption);
		}
		return value;
	}

	/**
	 * Get a value for the connector.
	 * @param path the name of the connector attribute.
	 * @return the connector value.
	 */
	public String getConnectorStringValue(String path) {
		String value = null;
		if (connector != null) {
			value = connector.getStringValue(path);
		}
		return value;
	}

	/**
	 *
	 * @return the alias of the configured connector of the ldap authentication service
	 */
	public String getConnectorAlias() {
		String value = null;
		if (connector != null) {
			value = connector.getAlias();
		}
		return value;
	}

	private InlineFunctionParser forceInlineFunctionParser() {
		if (inlineFunctionParser == null) {
			// The parser is bound to the real session and to the request parameters as they are at
			// its creation.
			inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(
					sessionHelper.getRealSession(session),
					this.requestParams));
		}
		return inlineFunctionParser;
	}

	/**
	 * Expand a constructed userDN together with context
	 * @param userName to expand
	 * @param includeBaseDN whether the base-dn is appended
	 * @return the constructed userDN
	 */
	public String getConstructedUserDN(String userName, boolean includeBaseDN) {
		// Appends search-user-base when it is non-empty and base-dn when requested. Example: user
		// "u1" with the default "cn", base "ou=people" and base-dn "dc=test" give
		// "cn=u1,ou=people,dc=test".
		String searchBase = getInterpretedConnectorString(
				"search-user-base", "");
		return getConstructedRelativeUserDN(userName)

				+ (searchBase.length() > 0 ? "," + searchBase : "")
				+ (includeBaseDN ? "," + this.getInterpretedConnectorString(
						"base-dn", "")

						: "");
	}

	/**
	 * Expand a relative constructed userDN using the login-field-dn attribute
	 * @param userName
	 * @return the relative uderDN
	 */
	public String getConstructedRelativeUserDN(String userName) {
		// With a plain "login-field-dn", the escaped "=value" is appended, so "a,b" becomes
		// "cn=a\,b". With an inline expression, nothing is appended and the user name reaches the
		// expression as the rdeLogin parameter instead.
		return getInterpretedConnectorString(
				"login-field-dn", "cn",
				("=" + (userName != null ? Rdn.escapeValue(userName) : null)),
				userName);
	}

	/**
	 * General access to the connector string with the optional inline expression parsing
	 * @param key                   of the attributes
	 * @param defaultValue          use if missing or empty
	 * @return the attribute value as expanded string
	 */
	public String getInterpretedConnectorString(String key,
			String defaultValue) {

		return getInterpretedConnectorString(key, defaultValue, null, null);

	}
	/**
	 * General access to the connector string with the optional inline expression parsing
	 * @param key                   of the attributes
	 * @param defaultValue          use if missing or empty
	 * @param appendIfNonInterpreted for convenience, the string to append if no interpretable parts are contained
	 * @param userName              the optional userName to use as new request paramater key rdeLogin
	 * @return the attribute value as expanded string
	 */
	public String getInterpretedConnectorString(String key,
			String defaultValue,
			String appendIfNonInterpreted,
			String userName) {
		String pattern = connector.getStringValue(key, defaultValue, true);
		if (pattern != null) {
			// "[#" marks an inline expression. For a given userName, rdeLogin is set to it and
			// rdePassword removed during expansion, and afterwards both are restored, or removed
			// if they had no value before.
			if (pattern.contains("[#")) {
				directory_servicesLogger.debug("key= {} pattern={} ldapAlias={}", key, pattern, ldapAlias);
				boolean mustrestore = false;
				String oldUserName = null, oldPassword = null;
				if (userName != null && this.requestParams != null) {
					// TODO check if the next two lines must be done always
					oldUserName = this.requestParams.getParameter("rdeLogin");
					oldPassword = this.requestParams.getParameter("rdePassword");
					if (!userName.equals(oldUserName)) {
						this.requestParams.setParameter("rdeLogin", userName);
						this.requestParams.removeAttribute("rdePassword");
						mustrestore = true;
					}
				}
				forceInlineFunctionParser();
				pattern = this.inlineFunctionParser
						.replaceInlineExpression(pattern);
				directory_servicesLogger.debug("key= {} pattern result={} ldapAlias={}", key, pattern, ldapAlias);
				if (mustrestore) {
					if (oldUserName == null) {
						this.requestParams.removeAttribute("rdeLogin");
					} else {
						this.requestParams.setParameter("rdeLogin", oldUserName);
					}
					if (oldPassword == null) {
						this.requestParams.removeAttribute("rdePassword");
					} else {
						this.requestParams.setParameter("rdePassword", oldPassword);
					}
				}

			} else {
				// The suffix is added only to patterns without inline expressions.
				if (appendIfNonInterpreted != null) {
					pattern += appendIfNonInterpreted;
				}
			}
		}
		return pattern;
	}

	/**
	 * !!! CAUTION !!!
	 * for special use only
	 * @param p the inlineFunctionParser to set
	 */
	public void setInlineFunctionParser(InlineFunctionParser p) {
		this.inlineFunctionParser = p;
	}

	/**
	 * get the best known DN by user name.
	 *
	 * @param userName for user's DN
	 *
	 * @return the userDN or <code>null</code>
	 *
	 */
	public String getBestUserDN(String userName) {
		// Builds the DN from configuration unless "login-get-dn-via-search" is set; otherwise
		// binds as root, which replaces any user context, searches and takes the full DN of the
		// first hit. Search errors are logged at trace level and give null. usedMethod serves only
		// logging ("construction", "search" or "searchcontext").
		String usedMethod = "";
		String resultDN = null;
		boolean doConstructUserDN = !this.connector.getBooleanValue("login-get-dn-via-search");
		if (doConstructUserDN) {
			resultDN = getConstructedUserDN(userName, true);
			usedMethod += "construction";
		} else {
			NamingEnumeration<SearchResult> users = null;
			try {
				usedMethod += "search";
				this.bindAsRoot();
				users = searchOneUser(userName);
				if (users != null) {
					if (users.hasMore()) {
						SearchResult sr = users.next();
						usedMethod += "context";
						directory_servicesLogger.debug("service={} getBestUserDN  usedMethod={} ", ldapAlias, usedMethod);
						resultDN = sr.getNameInNamespace();
					}
				}
			} catch (NamingException ex) {
				directory_servicesLogger.trace("service={} unsuccessful search for userDN", ex, ldapAlias);

			} finally {
				if (users != null) {
					try {
						users.close();
					} catch (NamingException ex) {

						directory_servicesLogger
								.trace("service={} unsuccessful close of NamingEnumeration after search for"
										+ " userDN", ex,
										ldapAlias);
					}
				}
			}
		}
		directory_servicesLogger
				.debug("service={} getBestUserDN={} usedMethod={}", ldapAlias, resultDN, usedMethod);

		return resultDN;
	}

	/**
	 * Returns LDAP v3 compatibility of a LDAP server.
	 * @return True for LDAP v3 compatible servers
	 */
	public boolean isV3Compat() {
		return v3Compat;
	}

	/**
	 * Returns bind level of current context.
	 * @return True entered the cis-master context.
	 */
	public boolean isBoundAsRoot() {
		// True only with an open context whose MASTER bit is set.
		return currentContext != null && (currentContextMode & CONTEXTMODE_MASTER) > 0;
	}

	/**
	 * Test controls for Server Sort Control and Paged Results or Virtual List Viewing Control support.
	 * @return True if paging has to be handled.
	 */
	public boolean isPagingRequired() {
		// Because && binds tighter than ||, paging is needed when sort and paged-results are both
		// listed, or when virtual-list-view is listed on its own.
		return controls == null
				? false : controls.contains("1.2.840.113556.1.4.473")
						&& controls.contains("1.2.840.113556.1.4.319")
						|| controls.contains("2.16.840.1.113730.3.4.9");
	}

	/**
	 * Dump controls of interest to report.
	 * @param report Write controls of interest to report.
	 */
	public void reportPagingControls(StringBuilder report) {
		// Writes the descriptions of the paging-related OIDs from oidMap, or explains why paging
		// is off, using v3Compat.
		if (report != null) {
			report.append("Controls for Paging Support.\n----------------------------\n");
			if (isPagingRequired()) {
				report.append(LDAPOIDs.oidMap.get("1.2.840.113556.1.4.473"))
						.append("\n");
				if (controls.contains("1.2.840.113556.1.4.319")) {
					report.append(LDAPOIDs.oidMap.get("1.2.840.113556.1.4.319"))
							.append("\n");
				}
				if (controls.contains("2.16.840.1.113730.3.4.9")) {
					report.append(LDAPOIDs.oidMap.get("2.16.840.1.113730.3.4.9"))
							.append("\n");
				}
				report.append("----------------------------\n\n");
			} else {
				if (v3Compat) {
					report.append("Server is LDAP V3 compatible but does not require paging.");
				} else {
					report
							.append("Server is either not LDAP V3 compatible or this connector is set for LDAP V2.");
				}
				report.append("\n----------------------------\n\n");
			}
		}
	}

	/**
	 * @return the cachedConnectionException
	 */
	public NamingException getCachedConnectionException() {
		return cachedConnectionException;
	}

	/**
	 * @param cachedConnectionException the cachedConnectionException to set
	 */
	public void setCachedConnectionException(NamingException cachedConnectionException) {
		this.cachedConnectionException = cachedConnectionException;
	}

	/**
	 * @return the cachedConnectionExceptionTimeoutTime
	 */
	public long getCachedConnectionExceptionTimeoutTime() {
		return cachedConnectionExceptionTimeoutTime;
	}

	/**
	 * @param cachedConnectionExceptionTimeoutTime the cachedConnectionExceptionTimeoutTime to set
	 */
	public void setCachedConnectionExceptionTimeoutTime(long cachedConnectionExceptionTimeoutTime) {
		this.cachedConnectionExceptionTimeoutTime = cachedConnectionExceptionTimeoutTime;
	}

	/**
	 * A null or empty request becomes {"*"}, then all declared mapped LDAP names for this alias
	 * are appended; duplicates are kept, so {"mail"} plus mapped {"cn","mail"} gives
	 * {"mail","cn","mail"}.
	 */
	private String[] consolidateLDAPAttributeNames(String[] extraNames) {

		Collection<String> result = new ArrayList<String>();
		if (extraNames == null || extraNames.length == 0) {
			extraNames = new String[] {"*"};
		}
		result.addAll(Arrays.asList(extraNames));
		if (this.connector != null) {
			Collection<String> mappedLDAPNames = AttributeDeclarationUtils
					.getAllDeclaredMappedLDAPAttributeNames(ldapAlias);
			result.addAll(mappedLDAPNames);
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Wraps Attributes for lazy log formatting as "id[v1,v2],id2[v]", or "null"; the text is built
	 * on the first toString call and then reused.
	 */
	private static class LogNdsAttr {
		private final Attributes attrs;
		private String toString;

		public LogNdsAttr(Attributes attrs) {
			this.attrs = attrs;
		}

		/** (non-Javadoc)
		 * @see  java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			if (toString == null) {
				StringBuilder sb = new StringBuilder();
				if (attrs != null) {
					NamingEnumeration<? extends javax.naming.directory.Attribute> ne = attrs.getAll();

					try {
						while (ne.hasMore()) {
							javax.naming.directory.Attribute a = ne.next();
							sb.append(a.getID()).append('[');
							NamingEnumeration<?> val = a.getAll();
							while (val.hasMore()) {
								Object v = val.next();
								sb.append(v);

								if (val.hasMore()) {
									sb.append(',');
								}
							}
							sb.append(']');

							if (ne.hasMore()) {
								sb.append(',');
							}
						}
					} catch (NamingException ex) {
						directory_servicesLogger.debug("LogNdsAttr NamingException", ex);
					}
				} else {
					sb.append("null");
				}
				toString = sb.toString();
			}
			return toString;
		}
	}

}

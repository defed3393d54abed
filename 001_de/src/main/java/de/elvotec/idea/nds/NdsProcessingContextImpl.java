/*
 * Holds the per-run state of a directory import: connector alias, session, user, connector,
 * services manager, inline function parser, ProcessInfo, a parameter map and a set of encrypted
 * attribute names. The force methods create missing parts on demand, and forceNdsConnector builds
 * the connector from forceLdapAlias and forceSession, so alias and session must be set before the
 * connector is first built. Mapping lookups query attribute declarations, gated by the connector
 * option "mapopt-attr-allow-delcared", which is read once per context and then cached. Group and
 * role values are translated according to the connector's "map-*" options, either by reading an
 * attribute of the referenced entry or through an inline function.
 */
package de.elvotec.idea.nds;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.user.usergroups.UserGroupUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * The LDAP processing context.<br>
 * This context provides means for inter-process communication of NDS specific data.<br>
 * <ul>
 * <li> The LDAP connector to be used</li>
 * <li> The Session (as provided by Idea)</li>
 * <li> The NDS context's user implementation</li>
 * </ul>
 */
@RevisionInfo(revision = "$Revision: 66194 $", name = "$Name: 16.0.0.687_201612052302 $")
public class NdsProcessingContextImpl extends ValueContext implements NdsConstants, AttributeConstants,AttributeDeclarationConstants,NdsProcessingContext {

	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static final Logger directory_servicesLogger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);

	/**
	 * Three states for the cached declared-mapping option: UNKNOWN until the first lookup, then
	 * DO_USE or DONT_USE for the rest of this context's life.
	 */
	private static final int UNKNOWN = -1;
	private static final int DO_USE = 1;
	private static final int DONT_USE = 0;
	/**
	 * Returned by getLdapAttrStandardMapping when no alias is set.
	 */
	public static final String NULLLDAP = "nullldap";


	/**
	 * Null means not yet resolved; forceLdapAlias fills it in unless leaveLdapAliasNull is set.
	 */
	private String ldapAlias;
	private Session session;
	private NdsUserImpl ndsUser;

	private int useDeclaredAttributeMapping;
	private boolean leaveLdapAliasNull;
	private User fallbackUser;
	/**
	 * Cached connector, filled by forceNdsConnector or replaced by setLDAPServicesManager.
	 */
	private NdsConnector connector;
	private boolean clearGroupsBeforeUpdating;
	private boolean toEncodeAllScopes;
	private LDAPServicesManager ldapServicesManager;
	private InlineFunctionParser inlineFunctionParser;
	private ParameterHandler contextParameterHandler;
	private ProcessInfo processInfo;
	
	/**
	 * Mutable set handed out as is by getEncryptedAttributes, so callers add to it directly.
	 */
	private Collection<String> encryptedAttributes;

	public NdsProcessingContextImpl() {
		init();
	}

	/**
	 * Every constructor calls init first, so the arguments assigned afterwards are not reset.
	 */
	public NdsProcessingContextImpl( String aLdapAlias ) {
		init();
		ldapAlias = aLdapAlias;
	}

	public NdsProcessingContextImpl( Session aSession ) {
		init();
		session = aSession;
	}

	public NdsProcessingContextImpl( String aLdapAlias, Session aSession ) {
		init();
		ldapAlias = aLdapAlias;
		session = aSession;
	}

	public void setInlineFunctionParser( InlineFunctionParser inlineFunctionParser){
		this.inlineFunctionParser = inlineFunctionParser;
	}

	public InlineFunctionParser getInlineFunctionParser(){
		return inlineFunctionParser;
	}

	/**
	 * Connector, services manager, parser, ProcessInfo and the two boolean flags are left at their
	 * defaults of null and false.
	 */
	private void init() {
		contextParameterHandler = new MapParameterHandler();
		encryptedAttributes = new HashSet<String>();
		ldapAlias = null;
		leaveLdapAliasNull = false;
		session   = null;
		ndsUser = null;
		useDeclaredAttributeMapping = UNKNOWN;
		fallbackUser = null;
	}

	public void doNotUseConnectorAlias() {
		leaveLdapAliasNull = true;
	}

	public String getLdapAlias() {
		return ldapAlias;
	}

	/**
	 * An unset alias is looked up only if doNotUseConnectorAlias was not called. The two internal
	 * repository names are turned into null in the field as well, so a later call looks the alias
	 * up again.
	 */
	public String forceLdapAlias() {
		if( ldapAlias == null && !leaveLdapAliasNull) {
			ldapAlias = NdsUtils.getLdapAliasForUser( null, null, 5 );
		}
		if( "Internal Repository".equals( ldapAlias ) || "RedDot LiveServer Repository".equals( ldapAlias ) ) {
			ldapAlias = null;
		}
		return ldapAlias;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * The session is taken from the maintenance pool of type IDEA and kept for the life of the
	 * context; it is not returned to the pool here.
	 */
	public Session forceSession() {
		if (session == null ) {
			MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
			session = sessionPoolHelper.newIoletSession( WebletSessionPoolType.IDEA );
		}

		return session;
	}

	public void setSession(Session aSession) {
		session = aSession;
	}

	public NdsConnector getNdsConnector() {
		if( connector == null ) {
			forceNdsConnector();
		}
		return connector;
	}

	public NdsConnector forceNdsConnector() {
		if( connector != null ) {
			return connector;
		}
		// The alias passed here may still be null, when lookup is suppressed or the alias names an
		// internal repository.
		connector = new NdsConnector( forceLdapAlias(), forceSession() );
		return connector;
	}

	public NdsUserImpl getNdsUser() {
		return ndsUser;
	}

	/**
	 * The argument must be an NdsUserImpl, otherwise the cast throws; null is accepted.
	 */
	public void setNdsUser( NdsUser aNdsUser ) {
		ndsUser = (NdsUserImpl)aNdsUser;
	}

	public User getFallbackUser() {
		return fallbackUser;
	}

	public void setFallbackUser( User fallbackUser ) {
		this.fallbackUser = fallbackUser;
	}

	public void setProcessInfo( ProcessInfo processInfo ){
		this.processInfo = processInfo;
	}

	public ProcessInfo getProcessInfo(){
		return processInfo;
	}

	/**
	 * Returns false without a user; otherwise the user's result is passed through.
	 */
	public boolean addPair( String scope, String name, String value ) {
		boolean result = false;
		if( ndsUser != null ) {
			result = ndsUser.addPair( this, scope, name, value );
		}
		return result;
	}

	public boolean addPair(String scope, String name, int value) {
		boolean result = false;
		if( ndsUser != null ) {
			result = ndsUser.addPair( this, scope, name, value );
		}
		return result;
	}

	// List<AttributeDeclarationEntry> because ONE ldap attribute may be mapped to more than one cis represented property
	public List<AttributeDeclarationEntry> getDeclaredMappingNameForLdap(String scope, String cisName) {
		// Immutable empty list, returned when the alias is empty, the option is off or no
		// declaration table exists.
		List<AttributeDeclarationEntry> result = Collections.emptyList();

		if( ldapAlias != null && ldapAlias.length() > 0 ) {
			// Only the first call reads the connector option; later calls reuse the cached
			// decision.
			if( useDeclaredAttributeMapping == UNKNOWN ) {
				String value = forceNdsConnector().getStringValue( "mapopt-attr-allow-delcared" );
				if( BasicStringTool.isPositive( value )) {
					useDeclaredAttributeMapping = DO_USE;
				} else {
					useDeclaredAttributeMapping = DONT_USE;
				}
			}
			if( useDeclaredAttributeMapping == DO_USE ) {
				String propertyName = getPropertyNameFromScope( scope );
				Map<String,List<AttributeDeclarationEntry>> accessTable = AttributeDeclarationUtils.getAttributeDeclaration( null, RepresentationType.ACCESS_CIS );
				if( accessTable != null ) {
					String project = getProject();
					result = AttributeDeclarationUtils.getDeclaredMappingName( accessTable, ldapAlias, project, propertyName, cisName );
				}
			}
		}
		return result;
	}

	public List<String[]> getDeclaredMappingNameForCis(String scope, String cisName, String cisValue) {
		return getDeclaredMappingNameForCis( scope, cisName, cisValue, true );
	}
	
	private String getProject(){
		// Uses the context session, creating one if needed; the default project id is tried first,
		// then the master servlet project id.
		String project = (String)forceSession().getAttribute( "rdeDefaultProjectId" );
		if (project == null)
			project = (String)session.getAttribute( "rde-rd:idea.masterservlet.projectid" );
		return project;
	}

	/**
	 * With respectDeclaredMappingAllowance false, the option is neither read nor cached and the
	 * lookup always runs. The result is a mutable, possibly empty list.
	 */
	public List<String[]> getDeclaredMappingNameForCis(String scope, String cisName, String cisValue, boolean respectDeclaredMappingAllowance) {
		List<String[]> result = new ArrayList<String[]>();

		if( ldapAlias != null && ldapAlias.length() > 0 ) {
			if( respectDeclaredMappingAllowance && useDeclaredAttributeMapping == UNKNOWN ) {
				String value = forceNdsConnector().getStringValue( "mapopt-attr-allow-delcared" );
				if( BasicStringTool.isPositive( value )) {
					useDeclaredAttributeMapping = DO_USE;
				} else {
					useDeclaredAttributeMapping = DONT_USE;
				}
			}
			if( !respectDeclaredMappingAllowance || useDeclaredAttributeMapping == DO_USE ) {
				Map<String,List<AttributeDeclarationEntry>> accessTable = AttributeDeclarationUtils.getAttributeDeclaration( null, RepresentationType.ACCESS_LDAP );
				String propertyName = getPropertyNameFromScope( scope );
				if( accessTable != null ) {
					String project = getProject();
					result = AttributeDeclarationUtils.getDeclaredMappingNameForCis( this, accessTable, ldapAlias, project, propertyName, cisName, cisValue );
				}
			}
		}
		// The useMapping value in this log line may still be UNKNOWN (-1) when the option was
		// bypassed.
		directory_servicesLogger.debug( "getDeclaredMappingNameForCis ldapAlias={} useMapping={} scope={} ldapName={} RESULT={}",new Object[]{ldapAlias, useDeclaredAttributeMapping,scope,cisName,result} );
		return result;
	}

	/**
	 * Unlike the list lookups, this reads the option fresh as a boolean on every call. Lookup
	 * exceptions are logged and yield false.
	 */
	public boolean getSourceReadOnlyForLDAPAttribute( String scope, String ldapAttributeName ) {

		boolean result = false;
		if( !forceNdsConnector().getBooleanValue( "mapopt-attr-allow-delcared" )) {
			return result;
		}

		String propertyName = getPropertyNameFromScope( scope );
		String project = getProject();
		try {
			result = AttributeDeclarationUtils.getSourceReadOnlyFor( ldapAlias, project, propertyName, ldapAttributeName );
		} catch (Exception e) {
			directory_servicesLogger.info("Thrown trying to read AttributeDeclarationEntry", e);
		}

		return result;
	}
	
	
	public Map<String,List<AttributeDeclarationEntry>> getDeclaredMappingNamesForCis(String scope) {
		return getDeclaredMappingNamesForCis( scope, RepresentationType.ACCESS_CIS, false );
	}

	public Map<String,List<AttributeDeclarationEntry>> getDeclaredMappingNamesForLdap(String scope) {
		return getDeclaredMappingNamesForCis( scope, RepresentationType.ACCESS_LDAP, true );
	}
	
	/**
	 * Returns null when there is no declaration table. The alias is used as is, even when null.
	 */
	public Map<String,List<AttributeDeclarationEntry>> getDeclaredMappingNamesForCis( String scope, RepresentationType type, boolean takeValueAsKey ) {
		Map<String,List<AttributeDeclarationEntry>> result = null;
		Map<String,List<AttributeDeclarationEntry>> accessTable = AttributeDeclarationUtils.getAttributeDeclaration( null, type );
		if( accessTable != null ) {
			String propertyName = getPropertyNameFromScope( scope );
            result = AttributeDeclarationUtils.getDeclaredMappingNamesForCis( accessTable, ldapAlias, propertyName, takeValueAsKey );
		}
		return result;
	}

	public String getLdapAttrStandardMapping( String scope, String name ) {
		if( ldapAlias == null || ldapAlias.length() == 0 ) {
			return NULLLDAP;
		}

		return NdsUtils.getLdapAttrStandardMapping( forceSession(), ldapAlias, scope, name, inlineFunctionParser );
	}

	/**
	 * Only the exact scopes "CIS-FIELD:" and "CIS-ATTR:" map to a rule key; any other scope gives
	 * null.
	 */
	public static String getPropertyNameFromScope(String scope) {
		String propertyName = null;
		if( "CIS-FIELD:".equals( scope )) {
			propertyName = CommonAttributeRulesConstants.RuleType.NDS_FIELD.getKey();
		} else if( "CIS-ATTR:".equals( scope )) {
			propertyName = CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey();
		}
		return propertyName;
	}

	/**
	 * With clearGroupsBeforeUpdating set, all existing group memberships are dropped before the
	 * directory groups are merged in.
	 */
	public void consolidateGroupInformation( User resultUser, List<String> ldapGroupPaths, boolean doConsolidateGroupAttributes ) {
		if( clearGroupsBeforeUpdating ) {
			resultUser.removeFromAllGroups();
		}
		UserGroupUtils.consolidateGroupInformation( forceSession(), resultUser, ldapGroupPaths, this, doConsolidateGroupAttributes );
	}

	/**
	 * Each non-null path is translated through the role source setting, and null entries are added
	 * unchanged. Then the "map-role-additional" roles are added, e.g. " editor; author,," becomes
	 * "editor" and "author"; blank tokens are skipped after trimming.
	 */
	public void consolidateRoleInformation( User resultUser, List<String> ldapRolePaths, boolean doConsolidateGroupAttributes ) {
		if( resultUser == null ) {
			return;
		}

		Session localSession = forceSession();
		if( ldapRolePaths != null && !ldapRolePaths.isEmpty() ) {
			for( int i=0, n=ldapRolePaths.size(); i < n ; ++i ) {
				String name = ldapRolePaths.get( i );
				if( name != null) {
					name = getRoleNameFromLDAPSource(  localSession, name );
				}
				resultUser.addRole( name );
			}
		}
		
		NdsConnector ndsConn = getNdsConnector();
		String pathSource = ndsConn.getStringValue("map-role-additional", "", true);
		// additional roles may be separated by comma or semicolon
		StringTokenizer st = new StringTokenizer(pathSource, ",;", false); 
		while (st.hasMoreTokens()) {
			String additionalRole = st.nextToken().trim();
			if (additionalRole.length() > 0) BAO.User().addRole(resultUser, additionalRole);
		}

	}
	
	public LDAPServicesManager getLDAPServicesManager() {
		return ldapServicesManager;
	}

	/**
	 * Setting a non-null manager also replaces the cached connector with the manager's connector.
	 */
	public void setLDAPServicesManager( LDAPServicesManager ldapManager ) {
		this.ldapServicesManager = ldapManager;
		if( ldapManager != null ) {
			this.connector = ldapManager.getConnector();
		}
	}

	public String getGroupPathFromLDAPSource(Session session, String ldapAttrValue) {
		return getPathFromLDAPSource(session, ldapAttrValue, "map-group_source", "map-group-method", "map-group-attrname");
	}

	public String getRoleNameFromLDAPSource(Session session, String ldapAttrValue) {
		return getPathFromLDAPSource(session, ldapAttrValue, "map-role_source", "map-role-method", "map-role-attrname");
	}
	
	/**
	 * Function sources ("map-group-function", "map-group-node", "map-role-function") pass the
	 * value to an inline function. Attribute sources treat the value as a DN and return the first
	 * String value of the configured attribute of that entry; e.g. with attribute "cn" and value
	 * "cn=Admins,ou=groups" the result is the entry's cn value. Any other source returns the value
	 * unchanged.
	 */
	private String getPathFromLDAPSource(Session session, String ldapAttrValue, String pathSourceAttr, String inlineFunctionNameAttr, String groupAttrNameAttr) {
		String result = ldapAttrValue;
		NdsConnector ndsConn = getNdsConnector();
		String pathSource = ndsConn.getStringValue(pathSourceAttr, "", true);
		if (!"map-group-function".equals(pathSource) 
				&& !"map-group-node".equals(pathSource) 
				&& !"map-role-function".equals(pathSource)) {
			if ("map-group-attribute".equals(pathSource) || "map-role-attribute".equals(pathSource)) {
				String groupAttrName = ndsConn.getStringValue(groupAttrNameAttr, "", true);
				if (groupAttrName.length() > 0) {
					NamingEnumeration attrsNe = null; 
					boolean doCloseLdapManager = false;
					try {
						LDAPServicesManager ldapManager = getLDAPServicesManager();
						// A temporary manager is created when none is set. A failed root bind is
						// only logged and the lookup is still tried, and registering the manager
						// also replaces the connector.
						if (ldapManager == null) {
							String ldapAlias = getNdsConnector().getAlias();
							ldapManager = new LDAPServicesManager(session, null, ldapAlias);
							doCloseLdapManager = true;
							try {
								ldapManager.bindAsRoot();
							} catch (NamingException ne) {
								directory_servicesLogger.info("Unable to bind as root for ldapAlias={}", ne, ldapAlias);
							}
							setLDAPServicesManager(ldapManager);
						}
						// A NamingException here is traced and the input value is returned
						// unchanged.
						Attributes attrs = ldapManager.getAttributesForDN(ldapAttrValue);
						attrsNe = attrs.getAll();
						while (attrsNe.hasMore()) {
							Attribute attr = (Attribute) attrsNe.next();
							String id = attr.getID();
							if (groupAttrName.equals(id)) {
								// Only a String first value is taken; any other type leaves the
								// search going.
								Object value = attr.get();
								if (value instanceof String) {
									result = (String)value;
									break;
								}
							}
						}
					} catch (NamingException ne) {
						logLogger.trace("", ne);
					} finally {
						if (attrsNe != null) {
							try {
								attrsNe.close();
							} catch (NamingException ex) {
								logLogger.trace("", ex);
							}
						}
						// The temporary manager is closed here and removed from the context.
						if (doCloseLdapManager && ldapServicesManager != null) {
							ldapServicesManager.close();
							ldapServicesManager = null;
						}
					}
				}
			}
		} else {
			String inlineFunctionName = ndsConn.getStringValue(inlineFunctionNameAttr, "", true);
			// A name containing '(' is handed to the parser as an expression; without a parser the
			// value stays unchanged.
			if (inlineFunctionName.indexOf('(') > -1) {
				if (getInlineFunctionParser() != null) {
					result = getInlineFunctionParser().handleFunctions(ldapAttrValue, inlineFunctionName);
				}
			} else {
				// The name is called as a function with the value, and the result is cast to
				// String.
				result = (String)InlineFunctionUtils.callNoEx(inlineFunctionName, ldapAttrValue);
			}
		}
		return result;
	}

	public boolean isClearGroupsBeforeUpdating() {
		return clearGroupsBeforeUpdating;
	}

	public void setClearGroupsBeforeUpdating(boolean clearGroupsBeforeUpdating) {
		this.clearGroupsBeforeUpdating = clearGroupsBeforeUpdating;
	}

	public boolean isToUpdateUserGroups() {
		return clearGroupsBeforeUpdating;
	}

	public boolean isToEncodeAllScopes() {
		return toEncodeAllScopes;
	}
	public void setToEncodeAllScopes(boolean toEncodeAllScopes) {
		this.toEncodeAllScopes = toEncodeAllScopes;
	}

	public ParameterHandler getContextParameterHandler() {
		return contextParameterHandler;
	}

	public Collection<String> getEncryptedAttributes(){
		return encryptedAttributes;
	}

}

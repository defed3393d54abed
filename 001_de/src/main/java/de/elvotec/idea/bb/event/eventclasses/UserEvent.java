package de.elvotec.idea.bb.event.eventclasses;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.user.CoaUserImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * User Event.
 */
@RevisionInfo( revision = "$Revision: 1.20 $",
               name = "$Name: 11.0.0.329_201201102318 $")
public class UserEvent extends Event
    implements UserEventConstants
{
    // keys for the actual parameters in the parameter map
    private static final String USER_LOGIN = "userLogin";
    private static final String USER_PASSWORD = "userPassword";
    private static final String SESSION = "session";
    private static final String PROJECTID = "project";
    
    private static final String REQUEST = "request";
    private static final String AUTH_METHOD = "authenticationMethod";
    private static final String EXT_AUTH_STATUS = "externalAuthStatus";
    private static final String SESSION_ID = "sessionId";
    
    private static final LookupStrategy LOOKUP_STRATEGY = new HierarchicalLookupStrategy();
    
    // define the contraint parameters here
    private static final String CONSTRAINT_PARAM_PREFIX = "UserEventParam-";
    protected static final String CONSTRAINT_PARAM_LSGROUPS = CONSTRAINT_PARAM_PREFIX + "lsrep_groups";
    protected static final String CONSTRAINT_PARAM_APPLY_FOR_EXTERNAL_USERS
                                    = CONSTRAINT_PARAM_PREFIX + "applyForExternalUsers";
    
    protected static final int CONSTRAINT_PARAM_GROUPS_INDEX = 0;
    protected static final int CONSTRAINT_PARAM_APPLY_FOR_EXTERNAL_USERS_INDEX = 1;
    
    protected EventParameter[] constraintParameterTypes;
    
    /**
     * Overridden to initialize also the parameter types on the event instances.
     */
    @Override
    public void init()
    {
      // The base init runs first; the constraint parameter types are set only afterwards, so they
      // are null until init() has been called.
      super.init();
      initConstraintParameterTypes();
    }
    
    
    @Override
    public EventParameter[] getConstraintParameterTypes( int aDeclarationLevel )
    {
        // The same array is returned for every declaration level, so all three levels offer the
        // same constraint parameters.
        return this.constraintParameterTypes;
    } // end of overridden method getConstraintParameterTypes()
    
    
    @Override
    protected int getDeclarationLevels()
    {
        // Three declaration levels are offered; getDefaultDeclarationLevel() returns 2, which must
        // stay within this range.
        return 3;
    } // end of overridden method getDeclarationLevels()
    
    
    @Override
    protected LookupStrategy getLookupStrategy()
    {
        return LOOKUP_STRATEGY;
    } // end of overridden method getLookupStrategy()
    
    
    /**
     * Only the user group parameter is registered, so the array has one slot; the
     * apply-for-external-users index 1 is read from condition maps by key and never stored here.
     */
    private void initConstraintParameterTypes()
    {
        // the user group param displays an input field with a button in the
        // declaration dialog that opens a dialog for assigning the applicable user groups
        EventParameter param =
            new EventParameter(CONSTRAINT_PARAM_LSGROUPS, "---", "---");
        
        param.setSelectUserGroupsButton();
        
        // The array length must stay above the highest index written into it, otherwise the next
        // line throws ArrayIndexOutOfBoundsException.
        this.constraintParameterTypes = new EventParameter[1];
        this.constraintParameterTypes[ CONSTRAINT_PARAM_GROUPS_INDEX ] = param;
    } // end of method initConstraintParameterTypes()
    
    
    @Override
    public Map<String, ? extends Object> getParameterMapForMethodAction( EventContext aEventCtx )
    {
        Map<String, Object> result = new HashMap<String, Object>();
        
        // event name
        String value =
            (String)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        
        putNonNullValuesIntoMap("eventName", EventDeclarationHelper.getEventNameFromInternalName(value), result);
        
        // user login
        value = (String)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Login");
        putNonNullValuesIntoMap(USER_LOGIN, value, result);
        
        // user password
        value = (String)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Password");
        putNonNullValuesIntoMap(USER_PASSWORD, value, result);
        
        // project ID
        value = (String)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
        putNonNullValuesIntoMap(PROJECTID, value, result);
        
        // session ID
        value = (String)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.SessionId");
        putNonNullValuesIntoMap(SESSION_ID, value, result);
        
        // session
        Session ideaSession =
            (Session)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        
        if( ideaSession != null )
        {
            Object session =
                EventDeclarationHelper.createCoaSessionFromSession(ideaSession);
            
            result.put(SESSION, session);
        }
        
        // closed session
        Session oldSession =
            (Session)aEventCtx.getValue
                             ("de.elvotec.idea.bb.event.eventctx-param-key.ClosedSession");
        
        // A closed session takes precedence over the current one: it replaces the session entry
        // and also supplies the user below.
        if( oldSession != null )
        {
            Object oldCoaSession =
                EventDeclarationHelper.createCoaSessionFromSession( oldSession );
            
            // the closed session replaces the session entry
            result.put(SESSION, oldCoaSession);
            
            // the user is taken from the closed session
            ideaSession = oldSession;
        }
        
        // The user comes from the session when there is one; the event context user is read only
        // when both the session and the closed session are null.
        if( ideaSession != null )
        {
            // we have a session, so take the user from this session
            CoaUser coaUser = ideaSession.getCoaUser();
            result.put("user", coaUser);
        }
        else
        {
            // without a session, the user is taken directly from the event context
            User user =
                (User)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.User");
            
            if( user != null )
            {
                CoaUser coaUser = new CoaUserImpl( user );
                result.put("user", coaUser);
            }
        }
             
        // ioletrequest
        IoletRequest req =
            (IoletRequest)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.IoletRequest");
        
        putNonNullValuesIntoMap(REQUEST, req, result);
        
        if( req != null )
        {
            // The cast assumes every request in the event context is an IoletRequestImpl; any
            // other IoletRequest type throws ClassCastException here.
            IoletRequestImpl reqImpl = (IoletRequestImpl)req;
            
            // authentication method
            AuthenticationConstants.AuthenticationMethod authMethod =
                (AuthenticationConstants.AuthenticationMethod)reqImpl.getParameter("txAuthMethod");
            
            putNonNullValuesIntoMap(AUTH_METHOD, authMethod, result);
            
            // external authentication status
            AuthenticationConstants.AuthenticationStatus extStatus = 
                (AuthenticationConstants.AuthenticationStatus)reqImpl.getParameter("txExtstatus");
            
            putNonNullValuesIntoMap(EXT_AUTH_STATUS, extStatus, result);
        }
        return result;
    } // end of overriden method getParameterMapForMethodAction()
    
    /**
     * Absent values leave the key out of the map entirely instead of mapping it to null, so
     * consumers must test containsKey or null on get.
     */
    private void putNonNullValuesIntoMap( String aKey,
                                          Object aValue,
                                          Map<String, Object> aMap )
    {
        if( aValue != null )
        {
            aMap.put(aKey, aValue );
        }
    } // end of method putNonNullValuesIntoMap()
    
    /**
     * Checks, whether a given Set of conditions is true for a certain event context.
     *
     * @param aConditions  The set to be tested
     * @param aEventCtx    The eventContext to be checked against
     * @param aKeysToIgnoreInCondition
     *                     A set of keys that will be ignored for the condition evaluation.
     *                     This set is currently unused so that an empty set should be passed here.
     * @return          True, if all conditions (in the given set) are true with respect to the given event context
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean checkConstraintParameters( Map aConditions, EventContext aEventCtx,
                                                 Set aKeysToIgnoreInCondition,
                                                 int aDeclLevel)
    {
        // initialize the result with false
        boolean result = false;
        
        // get the user from the event context
        User user =
            (User)aEventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.User");
        
        // get the external users check flag
        EventParameter extUserParam =
            (EventParameter)aConditions.get( CONSTRAINT_PARAM_APPLY_FOR_EXTERNAL_USERS );

        // With no user, the result depends only on the external users flag; a missing flag counts
        // as false.
        if( user == null )
        {
        // if the user is null, the event is triggered for an external, "unknown" user
        // however, for this case the trigger is only true, if this event
        // applies to external users
            result = extUserParam == null ? false : extUserParam.getValueAsBoolean();
        }
        else
        {
        // get the list of group names for this user
            Enumeration iter = user.getGroupsEnumeration();
            
            // collect all group names to which this user is assigned
            Set<String> groupNames = new HashSet<String>();
            
            while( iter.hasMoreElements() )
            {
                CoaUserGroup coaGroup = (CoaUserGroup)iter.nextElement();
                groupNames.add( coaGroup.getPath() );
            }
            
            // get the event parameter for the user group constraint
            EventParameter groupsParam =
                (EventParameter)aConditions.get( CONSTRAINT_PARAM_LSGROUPS );
            
            // get the param value
            String groupsParamValue = groupsParam == null || groupsParam.getValue() == null
                                      ? null : groupsParam.getValue().trim();
            
            // A user without groups matches when "---" is one of the listed groups, alone or
            // together with other groups.
            if( groupNames.isEmpty() )
            {
            // if the user is not assigned to any group the event is only triggered,
            // if the "---" group has been added to indicate that the event is fired
            // for users without a group assignment
                StringTokenizer st =
                    new StringTokenizer( groupsParamValue == null ? "" : groupsParamValue, "\t\n\r\f" );
                while( st.hasMoreTokens() && result == false )
                {
                    result = "---".equals( st.nextToken().trim() );
                }
            }
            else if( groupsParamValue != null && groupsParamValue.length() != 0 )
            {
                // Tokens are split on tab, newline, carriage return and form feed but not on
                // space, so a group path may contain spaces, e.g. "a b\tc" gives "a b" and "c".
                StringTokenizer st = new StringTokenizer( groupsParamValue, "\t\n\r\f" );
                
                String currentGroup;
                // The loop stops at the first group that the user belongs to.
                while( st.hasMoreTokens() && result == false )
                {
                    // iterate through the groups given in the event param
                    // and check, whether there is an equals assignment
                
                    currentGroup = st.nextToken().trim();
                    // Group names are compared against CoaUserGroup.getPath(), so the parameter
                    // must hold group paths.
                    result = groupNames.contains( currentGroup );
                }
            }
        }
        return result;
    } // end of overridden method checkConstraintParameters()
    
    
    /**
     * Compares two event declarations given in the declaration dialog.
     * 
     * @param aDeclLeft  the first declaration
     * @param aDeclRight the second declaration
     * @return the result of the comparison
     */
    @Override
    public boolean compareDeclarationsForDialog( EventDeclaration aDeclLeft,
                                                 EventDeclaration aDeclRight )
    {
        boolean result = false;
        
        // get the constraint params for checking
        Map paramsLeft = aDeclLeft.getConstraintParams();
        Map paramsRight =  aDeclRight.getConstraintParams();
        
        // get the "apply for external" flags
        EventParameter paramLeft = (EventParameter)paramsLeft.get( CONSTRAINT_PARAM_APPLY_FOR_EXTERNAL_USERS );
        boolean leftApplyForExtUsesrs = paramLeft != null ? paramLeft.getValueAsBoolean() : false;
        
        EventParameter paramRight = (EventParameter)paramsRight.get( CONSTRAINT_PARAM_APPLY_FOR_EXTERNAL_USERS );
        boolean rightApplyForExtUsers = paramRight != null ? paramRight.getValueAsBoolean() : false;
        
        // The group sets are compared only when both flags are true or both flags are absent; a
        // present but false flag on one side falls through to the next branch.
        if( (leftApplyForExtUsesrs && rightApplyForExtUsers)
            || (paramLeft == null && paramRight == null) )
        {
            // both declarations apply for external users or neither has the flag
            
            // get the user groups params for checking
            paramLeft = (EventParameter)paramsLeft.get( CONSTRAINT_PARAM_LSGROUPS );
            paramRight = (EventParameter)paramsRight.get( CONSTRAINT_PARAM_LSGROUPS );
            
            // build string set containing group names from left and right
            Set<String> groupsLeft =
                this.getGroupNamesFromString( paramLeft == null ? "" : paramLeft.getValue() );
            
            Set<String> groupsRight =
                this.getGroupNamesFromString( paramRight == null ? "" : paramRight.getValue() );
            
            // create trees from both lists...
            TreeSet<String> treeSetLeft = new TreeSet<String>( groupsLeft );
            TreeSet<String> treeSetRight = new TreeSet<String>( groupsRight );
            
            // Sets made only of "---" or blanks come out empty, so two declarations without real
            // groups are treated as matching.
            if( treeSetLeft.isEmpty() && treeSetRight.isEmpty() )
            {
                // both are empty (the "---" group is not collected)
                result = true;
            }
            else
            {
                // ...and use the treeSetLeft for collecting only common assignments:
                treeSetLeft.retainAll( treeSetRight );
                // Two declarations match if they share at least one group, e.g. {a,b} and {b,c}
                // match through b.
                result = !treeSetLeft.isEmpty();
            }
        }
        else if( leftApplyForExtUsesrs == false && rightApplyForExtUsers == false )
        {
            // neither declaration applies for external users
            result = true;
        }
        return result;
    } // end of overridden method compareDeclarationsForDialog()
    
    
    private Set<String> getGroupNamesFromString(String aGroupNamesString)
    {
        Set<String> result = new HashSet<String>();
        StringTokenizer st = new StringTokenizer( aGroupNamesString, "\t\n\r\f" );
        String groupName;
        
        while( st.hasMoreTokens() )
        {
            groupName = st.nextToken().trim();
            // "---" marks "users without group" and is left out, so the comparison uses only real
            // group names.
            if( "---".equals( groupName ) == false )
            {
                result.add( groupName );
            }
        }
        return result;
    } // end of method getGroupNamesFromString()
    
    
    /**
     * This type of event declaration will be used, if a new declaration is started.
     */
    @Override
    public int getDefaultDeclarationLevel()
    {
        return 2;
    } // end of overridden method getDefaultDeclarationLevel()
    
} // end of class de.elvotec.idea.bb.event.eventclasses.UserEvent

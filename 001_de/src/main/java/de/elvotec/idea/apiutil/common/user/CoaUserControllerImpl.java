/*
 * Provides static operations on users and dot-separated user-group paths: listing, selecting,
 * inserting, updating, deleting and existence checks. Each public operation checks licenses,
 * borrows an IoletSession from the maintenance session pool, sends one or more iolet requests, and
 * returns the session in a finally block. A response is judged by the type or value of getValue();
 * an unexpected value becomes a CoaException, and other exceptions are routed through
 * throwCoaException, which always throws. User lookups go through getUser, which asks the
 * repository first and falls back to the directory service, using an alias resolved by NdsUtils.
 * Beyond the loggers, the only shared state is the static license validator.
 */
package de.elvotec.idea.apiutil.common.user;

import static de.elvotec.idea.bb.client.IoletCache.IoletAlias.INDS;
import static de.elvotec.idea.bb.client.IoletCache.IoletAlias.IUSER;
import static de.elvotec.idea.bb.client.IoletCache.IoletAlias.IUSRGRP;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.CoaException;
import de.elvotec.api.ObjectNotAccessibleException;
import de.elvotec.api.ObjectNotFoundException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.UserImpl;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.apiutil.common.util.CoaLicenseValidator;
import de.elvotec.idea.apiutil.common.util.ExceptionMapper;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.nds.NdsUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision="$Revision: 64477 $", name="$Name: 16.0.0.687_201612052302 $")
public final class CoaUserControllerImpl {
   /**
    * Receives exceptions that are swallowed or rethrown without per-user context; userLogger below
    * traces each user and group operation.
    */
   private static final Logger logLogger =LoggerFactory.getLogger(LoggerConstants.LOG);
   private static final Logger userLogger =LoggerFactory.getLogger(LoggerConstants.USER); 
   
   
   /**
    * Bit flags that existsUser ORs together: one location flag, plus a group flag when a group was
    * passed. For example, a repository user found in the group gives 0x01 | 0x04 = 5.
    */
   public static final int RESULT_NOT_FOUND          = 0x00;
   public static final int RESULT_FOUND_IN_CPS_REPOSITORY     = 0x01; 
   public static final int RESULT_FOUND_IN_NDS        = 0x02;
   public static final int RESULT_IN_GROUP           = 0x04;
   public static final int RESULT_NOT_IN_GROUP        = 0x08;
   
   /**
    * checkUserSessions returns the doSessionCheck value as is and does not map it to these
    * constants.
    */
   public static final int RESULT_CHECK_USER_SESSION_NOSESSION = 0x184c;
   public static final int RESULT_CHECK_USER_SESSION_SEVERAL = 0x184d;
   public static final int RESULT_CHECK_USER_SESSION_OLD = 0x184e;
   public static final int RESULT_CHECK_USER_SESSION_NEW = 0x184f;
   public static final int RESULT_CHECK_USER_SESSION_WRONG_LOGIN_PASSWORD = -6502;
   
   
   /**
    * Labels passed to buildInternErrMsg and throwCoaException, which add the login or group path
    * to form the exception text.
    */
   private final static String internErrMsg_getUserIterator     = "Cannot get login-iterator";
   private final static String internErrMsg_selectUser          = "Cannot select user";
   private final static String internErrMsg_createUser          = "Cannot create user";
   private final static String internErrMsg_updateUser          = "Cannot update user";
   private final static String internErrMsg_deleteUser          = "Cannot delete user";
   private final static String internErrMsg_existsUser          = "Cannot check whether user exists";
   
   private final static String internErrMsg_getUserGroupIterator= "Cannot get usergroup-iterator";
   private final static String internErrMsg_selectUserGroup     = "Cannot select usergroup";
   private final static String internErrMsg_createUserGroup     = "Cannot create usergroup";
   private final static String internErrMsg_updateUserGroup     = "Cannot update usergroup";
   private final static String internErrMsg_deleteUserGroup     = "Cannot delete usergroup";
   
   /**
    * Shared by every call. Each public operation calls checkEnabledLicenses through it, except
    * enable and checkUserSessions.
    */
   private static CoaLicenseValidator licenseValidator=new CoaLicenseValidator();
   
   
   /**
    * Private so the class cannot be instantiated; all access is through the static methods.
    */
   private CoaUserControllerImpl(){
   }
   /**
    * Runs first in the public operations, so whatever validateLicenses throws propagates before
    * any session is borrowed.
    */
   private static void checkEnabledLicenses(){
	   licenseValidator.validateLicenses();
   }
  
   /**
    * Builds the exception text. For example, ("Cannot delete user", "bob", false) gives "Cannot
    * delete user (login=bob)."; a null path gives just "Cannot delete user.".
    */
   private static String buildInternErrMsg(String label, String login_path, boolean isUserGroupMsg){
      String errmsg=label;
      if(login_path != null){
         errmsg+=(isUserGroupMsg ?" (groupPath=" : " (login=");
         errmsg+=login_path+")";
      }
      errmsg+=".";
      return errmsg;
   }
   
   /**
    * Same as the overload below, logging at Level.INFO.
    */
   private static void throwCoaException(Exception ex, String coaExText, String pathInfo, boolean isUserGroupMsg)throws CoaException{
      throwCoaException(ex, coaExText, pathInfo, isUserGroupMsg, Level.INFO);
   }
   
   /**
    * Never returns normally, so code after a catch that calls it only runs when the try block
    * succeeded. A CoaException is rethrown unchanged and keeps its own message; any other
    * exception is wrapped by ExceptionMapper with a message built from the label and path.
    */
   private static void throwCoaException(Exception ex, String coaExText, String pathInfo, boolean isUserGroupMsg, Level level)throws CoaException{
      CoaException toThrow;
      
      if(ex instanceof CoaException){
         toThrow=(CoaException)ex;
      } else {
         toThrow= ExceptionMapper.getCoaException(buildInternErrMsg(coaExText, pathInfo, isUserGroupMsg), ex);
      }
      // The log entry is written only when the requested level is active, so existsUser's TRACE
      // calls are normally silent.
      if(userLogger.isLevelActive(level)) {
         userLogger.info("{}{}{}", ex, new Object[]{coaExText, (isUserGroupMsg ? "group=" : "user="), pathInfo});
      }
      throw toThrow;
   }
   
   
   /**
    * Passes the module key straight to the validator and returns its answer; it does not call
    * checkEnabledLicenses itself.
    */
   public static boolean enable(String moduleKey) {
	   return licenseValidator.enableExternalLicense(moduleKey);
   }
   
   /************************************** User ***************************************/
   /**
    * creates a new CoaUser object
    * NOTE: Each call to this method creates a different object,
    * even for the same login.
    * @param login the login of this user
    * @return the new CoaUser
    */
   public static CoaUser getNewUser(String login){
      checkEnabledLicenses();
      // An empty login is rejected before any session is borrowed, so there is nothing to return
      // to the pool.
      if(BasicStringTool.isEmptyString(login)){
         throw new CoaException("Given login ("+login+") is invalid.");
      }
      // The object is only built in memory; insertUser is what persists it.
      return new CoaUserImpl(login);
   }
   
   /**
    * returns all logins which are known to the system
    * @return a login iterator
    */
   public static Iterator getUserLoginIterator(){
      // Includes the directory service with a maxNdsUser of 0. The overload calls
      // checkEnabledLicenses again.
      checkEnabledLicenses();
      return getUserLoginIterator(false, 0);
   }


   	/**
   	 * returns all logins from the repository and, unless ignored, from the directory service
   	 * @param ignoreNds whether the directory service is skipped
   	 * @param maxNdsUser the maximum number of directory service users
   	 * @return a login iterator
   	 */
   	public static Iterator getUserLoginIterator(boolean ignoreNds, int maxNdsUser){
   		// Requests the repository logins first. Unless ignoreNds is set and a real directory alias
   		// exists, it then sends that map to the directory service and uses the map in its response
   		// instead.
   		checkEnabledLicenses();

      	Iterator iterToReturn=null;
      	IoletSession mSession = null;
      	// The pool helper is looked up on each call rather than cached in a field.
      	MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      	try {
      		// This runs inside the outer try, so if it throws, the finally still calls
      		// returnIoletSession with a null session.
      		mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
      		userLogger.debug("Attempting to get User-Iterator");   
      		
      		IoletRequest request = null;
      		IoletResponse response = null;
			Map resultOfCollection = null;
         
      		try{
      			request=new IoletRequestImpl(IUSER, "SelectAllUserLogins", null);
      			// Asks the iolet to return its result as a map. The check below treats any value
      			// that is not a Map, including null, as a failure.
      			request.setParameter("useHashtable", "true");
      			
      			response=mSession.handleRequest(request);
      			Object obj=response.getValue();
      			if(!(obj instanceof Map)){
      				userLogger.info("get User-Iterator not successful (CPS-repository) ...IoletResponse indicated no success");
      				throw new CoaException(buildInternErrMsg(internErrMsg_getUserIterator, null, false), response);
      			}
      			resultOfCollection = (Map)obj;
      			
				if (!ignoreNds) {
					// Called with a null user, so the alias is resolved without reference to a
					// particular account.
					String ldapAlias = NdsUtils.getLdapAliasForUser(null, null, 5);

					// A null alias, or either of the two repository alias names, means no
					// directory lookup. In that case the repository map alone is returned.
					if(ldapAlias != null && !"Internal Repository".equals(ldapAlias) && !"RedDot LiveServer Repository".equals(ldapAlias)) {
						request=new IoletRequestImpl(INDS, "SelectAllUserLogins", ldapAlias);
						// The repository map goes out as the "collection" parameter, and the
						// response replaces resultOfCollection. The returned logins therefore come
						// from the directory-service response.
						request.setParameter("collection", (Serializable)resultOfCollection);
						// Passed through unchanged. From the no-argument overload this is 0.
						request.setParameter("maxndsuser", maxNdsUser);
						response=mSession.handleRequest(request);
			        	obj=response.getValue();
			        	if(!(obj instanceof Map)){
			        		userLogger.info("get User-Iterator not successful (NDS) ...IoletResponse indicated no success");
			        		throw new CoaException(buildInternErrMsg(internErrMsg_getUserIterator, null, false), response);
			        	}
			        	resultOfCollection = (Map)obj;
					}
				}
				
				//--- all good at this point
	         iterToReturn = resultOfCollection.values().iterator();
	         
         } catch (Exception ex) {
        	 // Wraps any failure, including the CoaExceptions thrown above, which pass through
        	 // unchanged.
        	 throwCoaException(ex, internErrMsg_getUserIterator, null, false);
         }
         // Reached only on success, since throwCoaException always throws.
         userLogger.debug("Got User-Iterator successfully");
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally

      // Non-null whenever the method returns normally.
      return iterToReturn;
   }

   
   /**
    * get the user/group-object for the give login
    * @param login the loginname of the user
    * @return the user/group object for this login
    * @throws ObjectNotFoundException if the login is not found
    */
   public static CoaUser selectUser(String login){
      // Returns a wrapped User found in the repository or in the directory service. Any failure,
      // including "not found", leaves as a CoaException produced by throwCoaException or as the
      // thrown exception itself.
      checkEnabledLicenses();
      
      IoletSession mSession = null;
      User resultUser = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         userLogger.debug("Attempting to select user login={}", login);   

         // Checked inside the try so the already-borrowed session is still returned by the
         // finally.
         if(BasicStringTool.isEmptyString(login)){
            throw new ObjectNotFoundException("Given login ("+login+") is invalid.");
         }
		
         try {
        	 // Passing false lets getDirectoryServiceUser also update the user's LDAP status when
        	 // an alias is set.
        	 resultUser = getUser(mSession, login, false);
        	 userLogger.debug("selectUser login={} directory service alias={}", login, resultUser == null ? "NULL" : resultUser.getDirectoryServiceLink());

        	 if (resultUser == null) {
        		 //--- user not found by either repository or ldap
        		 userLogger.info("select user ({}) not successful Result: notFound", login);
        		 // Caught by the handler below and passed to throwCoaException.
        		 throw(new ObjectNotFoundException());
        	 }
        	 
         } catch (Exception ex) {
        	 throwCoaException(ex, internErrMsg_selectUser, login, false);
         }
         userLogger.debug("User successfully selected login={}", login);
         
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
      
      // resultUser is non-null here, because the null case threw above.
      return new CoaUserImpl(resultUser);
   }

   
   /**
    * insert a user/ug, a new guid is assigned before insertion
    * @param user the user to insert
    */
   public static void insertUser(CoaUser user){
      checkEnabledLicenses();
      
      String login=null;
      // A blank or whitespace-only login is treated as missing, so login stays null.
      if (user != null && user.getLogin() != null && user.getLogin().trim().length() >0) login=user.getLogin();
      
      userLogger.info("Attempting to create user login={}", login);      
      IoletSession mSession = null;
      
      // Checked before a session is borrowed, so no pool cleanup is needed on this path.
      if(login == null || user == null){
         throw new ObjectNotFoundException("Given user has no login.");
      }

      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         try{
            // Uses the test-only lookup, so a directory-service hit does not update LDAP status.
            // Any hit, whether repository or directory, blocks creation.
            User existingUser = getUser(mSession, login, true);
      
            if(existingUser != null){
               userLogger.info("create user ({}) not successful cannot create existent user", login);
               throw new CoaException("Cannot create existent user (login="+login+").");
            }
            //--- all good
            User realUser=((CoaUserImpl)user).getRealUser();
            // The new GUID is set on the caller's object before replication. The caller's user
            // keeps that GUID even if the insert below fails.
            BAO.PamObject().setNewGuid(realUser);
            // A replica is sent instead of the caller's object.
            User replica = DBReplicationVisitor.defaultReplicate(realUser);
            IoletRequest request=new IoletRequestImpl(IUSER, "InsertUser", replica);
            request.setParameter("perm", "no");
            IoletResponse response=mSession.handleRequest(request);
      
            // Only a value equal to Boolean.TRUE counts as a successful insert.
            if(!response.getValue().equals(Boolean.TRUE)){
               userLogger.info("create user ({}) not successful IoletResponse indicated no success", login);
               throw ExceptionMapper.getCoaException(buildInternErrMsg(internErrMsg_createUser, login, false), response);
            }
         } catch (Exception ex){
        	 throwCoaException(ex, internErrMsg_createUser, login, false);
         }

         userLogger.info("User successfully created login={}", login);
         
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
   }

   
   /**
    * delete the user/group for the given login
    * @param login the loginname of the user
    * @throws ObjectNotFoundException if the login does not exist
    * @throws ObjectNotAccessibleException if the user cannot be deleted
    */
   public static void deleteUser(String login) throws ObjectNotFoundException, ObjectNotAccessibleException{
      // Sends the delete directly without checking existence first. A missing user shows up as a
      // non-TRUE response.
      checkEnabledLicenses();
      
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         userLogger.info("Attempting to delete user login={}", login);
      
         // Validated after the session is borrowed, inside the try, so the finally still returns
         // it.
         if(login == null || login.trim().length() ==0){
            throw new ObjectNotFoundException("Given login ("+login+") is invalid.");
         }
         IoletRequest request=new IoletRequestImpl(IUSER, "DeleteUser", login);
         request.setParameter("perm", "no");
         try{
            IoletResponse response=mSession.handleRequest(request);
            Object ret=response.getValue();
            // Any value other than Boolean.TRUE, including null, is turned into a CoaException
            // through ExceptionMapper.
            if( Boolean.TRUE.equals(ret)){
               //ok
            } else {
               throw ExceptionMapper.getCoaException(buildInternErrMsg(internErrMsg_deleteUser, login, false), response);
            }
         } catch (Exception ex){
        	 throwCoaException(ex, internErrMsg_deleteUser, login, false);
         }
         userLogger.info("User successfully deleted login={}", login);
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      }
   }
   
   /**
    * updates the given user
    * @param user the user to update
    */
   public static void updateUser(CoaUser user){
      // Confirms the login still resolves to a user, then sends the given object through the
      // private updateUser overload.
      checkEnabledLicenses();
      
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         
         String login = null;
         // Same rule as insertUser: a blank login counts as missing.
         if (user != null && user.getLogin() != null && user.getLogin().trim().length() >0) login = user.getLogin();
         userLogger.info("Attempting to update user login={}", login);      
      
         if(login == null){
            throw new ObjectNotFoundException("Given user has no login.");
         }
      
         User userForUpdate=null;
         // A CoaUserImpl is unwrapped to its User. A UserImpl is used directly; because this check
         // comes second, it decides if both apply.
         if(user instanceof CoaUserImpl){
            userForUpdate=((CoaUserImpl)user).getRealUser();
         }
         if(user instanceof UserImpl){
            userForUpdate=(User)user;
         }
      
         try{
            // Test-only lookup, so the directory service's LDAP status is not updated by this
            // check.
            User existingUser = getUser(mSession, login, true);
            
            if(existingUser == null){
               userLogger.info("update user ({}) not successful cannot update nonexistent User", login);
               throw new ObjectNotFoundException("Cannot update nonexistent user.");
            }
            // The private overload sends the request and throws ObjectNotAccessibleException for
            // an unaccepted Message response.
            updateUser(mSession, userForUpdate);
      
         } catch (Exception ex){
        	 throwCoaException(ex, internErrMsg_updateUser, login, false);
         }
         userLogger.info("User successfully updated login={}", login);   
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      }
   }
   
   /**
    * test, whether a user with the given login exists
    * @param login the loginname of the user
    * @return the integer constant. Values 1 and 2 shall not both be set simultaneously.
    * <br><ul><li>{@link #RESULT_NOT_FOUND} : user not found
    * <br><li> {@link #RESULT_FOUND_IN_CPS_REPOSITORY} : user found in repository
    * <br><li> {@link #RESULT_FOUND_IN_NDS} : user found from NDS
    * </ul>
    * 
    */
   public static int existsUser(String login){
      // A null group skips the group check, so the result is one of 0,
      // RESULT_FOUND_IN_CPS_REPOSITORY or RESULT_FOUND_IN_NDS.
      return existsUser(login, null);
   }
   /**
    * test, wether a user with the given login exists in the given usergroup
    * @param login the loginname of the user
    * @param userGroup the group in which the user has to be, 
    * (this has no influence on the user but via membergroups) 
    * if the user does not exist, this parameter is ignored
    * @return the integer constant
    * <br><ul><li>{@link #RESULT_NOT_FOUND} : user not found
    * <br><li> {@link #RESULT_FOUND_IN_CPS_REPOSITORY} : user found in repository
    * <br><li> {@link #RESULT_FOUND_IN_NDS} : user found from NDS
    * <br><li> {@link #RESULT_IN_GROUP} : user in group
    * <br><li> {@link #RESULT_NOT_IN_GROUP} : user not in group
    * </ul>
    * @throws ObjectNotFoundException if the login is invalid
    */
   public static int existsUser(String login, String userGroup){
   	
   		// Returns RESULT_NOT_FOUND when no user resolves. Otherwise it returns a location flag,
   		// ORed with a group flag when userGroup is non-null.
   		checkEnabledLicenses();
      
   		// Rejected before a session is borrowed, so no cleanup is needed.
   		if(login == null || login.trim().length() ==0){
   			throw new ObjectNotFoundException("Given login ("+login+") is invalid.");
   		}
      
   		int result=RESULT_NOT_FOUND;
   		IoletSession mSession = null;
   		MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
   		
   		try {
   			mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
     
   			try {
   				// A full lookup, not test-only, so a directory-service hit may update the user's
   				// LDAP status.
   				User dummyUser = getUser(mSession, login, false);

   				if(dummyUser != null) {
   					if(userGroup != null) {
   						// The group flag starts as NOT_IN_GROUP and is raised to IN_GROUP by
   						// either check below.
   						result = RESULT_NOT_IN_GROUP;
   						// An empty group name counts as membership for a user with no groups at
   						// all.
   						if("".equals(userGroup) && dummyUser.groupsIsEmpty()){
   							result= RESULT_IN_GROUP;
   						}
   						Iterator<UserGroup> iter = BAO.User().groupIterator(dummyUser);
						// Appending a dot makes the prefix match respect segment boundaries. For
						// example, group "a" matches a path "a.b" ("a.b." starts with "a."), but
						// not "ab" ("ab." does not). An empty group becomes ".", which no
						// non-empty path matches.
						userGroup = userGroup+".";
   						while(iter.hasNext()){
							String ugPath = iter.next().getPath()+".";
   							if(ugPath.startsWith(userGroup)){
   								result=RESULT_IN_GROUP;
   								break;
   							}
   						}
   					}
   					// A blank or missing directory-service link means a repository user; any other
   					// link means a directory-service user.
   					if(BAO.User().getDirectoryServiceLinkConnector(dummyUser) == null || BAO.User().getDirectoryServiceLinkConnector(dummyUser).trim().isEmpty()){
   						result = result | RESULT_FOUND_IN_CPS_REPOSITORY;
   					} 
   					else {
   						result = result | RESULT_FOUND_IN_NDS;
   					}
   				} 
   			} catch (Exception ex){
   				//--- nothing expected here
   				throwCoaException(ex, internErrMsg_existsUser, login, false, Level.TRACE);
   			} 
   		} finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
      // Stays RESULT_NOT_FOUND (0) when getUser returned null.
      return result;
   }
   
   /**
    * returns all logins which are defined in a usergroup
    * @param userGroupPath the path of the group, the users should be taken from
    * @return the login iterator
    */
   public static Iterator getUserLoginIterator(String userGroupPath){
   	
      // Returns the logins of one group, or with an empty path, whatever SelectUsersInGroup
      // returns for a null group.
      Iterator iterToReturn=null;
   
      checkEnabledLicenses();
      // Null and whitespace-only paths are rejected. The empty string "" passes and leaves
      // userGroup null below.
      if(userGroupPath == null || (userGroupPath.trim().length()==0 && userGroupPath.length() >0 )){
         throw new ObjectNotFoundException("Given grouppath='"+userGroupPath+"' is invalid.");
      }
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);

         IoletResponse response=null;
      
         try{
            CoaUserGroup userGroup=null;
            if(userGroupPath.length() >0){
               try{
                  // Any failure here is logged and then reported the same way as a missing group.
                  userGroup=selectUserGroup(userGroupPath);
               } catch(Exception ignore){
                  logLogger.info("", ignore);
               }
               if(userGroup==null){
                  userLogger.info("CoaUserController.getUserIterator({}) not successful cannot find UserGroup", userGroupPath);
                  throw new ObjectNotFoundException("Given group ("+userGroupPath+") not found.");
               }
            }
      
            // For an empty path the request carries a null group.
            IoletRequest request=new IoletRequestImpl(IUSER, "SelectUsersInGroup", (Serializable) userGroup);
            request.setParameter("REPLICATIONLEVELHINT", 0);
            
            response=mSession.handleRequest(request);
            Object obj=response.getValue();
            // The result must be a List; anything else is reported as a failure.
            if(!(obj instanceof List)){
               userLogger.info("getUserIterator({}) not successful ...IoletResponse indicated no success", userGroupPath);
               throw new CoaException(buildInternErrMsg(internErrMsg_getUserIterator, null, true), response);
            }
         
            iterToReturn=((List)obj).iterator();
      
         } catch (Exception ex) {
        	 throwCoaException(ex, internErrMsg_existsUser, userGroupPath, true);
         }
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
      
      
      return iterToReturn;
   }
   
   
   
   /************************************** UserGroup ***************************************/
   /**
    * creates an empty usergroup-object
    * @return the new object
    */
   public static CoaUserGroup getNewUserGroup(){
		checkEnabledLicenses();
		// Both arguments are placeholders. insertUserGroup overwrites the name with the last
		// segment of the path it is given.
		return BAO.UserGroup().newUserGroup("unspecified", "unspecified");
   }
   
   /**
    * get all pathes, which are defined in a group, these can be used for
    * selectUserGroup(path) 
    * @return group-pathes iterator
    */
   public static Iterator getGroupPathIterator(){
      // Requests all group paths in one call and iterates the returned list. These paths can be
      // fed to selectUserGroup.
      checkEnabledLicenses();
      
      IoletSession mSession = null;
      Iterator iterToReturn=null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         userLogger.debug("Attempting to get UserGroup-Iterator");
         IoletRequest request = null;
         IoletResponse response = null;
         
         try{
            request=new IoletRequestImpl(IUSRGRP, "SelectUserGroupPaths", null);     
         
            response=mSession.handleRequest(request);
            Object obj=response.getValue();
            // Only an ArrayList is accepted, so another List implementation would count as a
            // failure.
            if(!(obj instanceof ArrayList)){
               userLogger.info("get UserGroup-Iterator not successful ...IoletResponse indicated no success");
               throw new CoaException(buildInternErrMsg(internErrMsg_getUserGroupIterator, null, true), response);
            }
            iterToReturn=((ArrayList)obj).iterator();
            
         } catch (Exception ex){
        	throwCoaException(ex, internErrMsg_existsUser, null, true);
         }
         userLogger.debug("Got UserGroup-Iterator successfully");
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
      return iterToReturn;
   }
   
   /**
    * selects a usergroup, using a string composed of all dotseparated
    * groupnames up to, including this group
    * @param groupPath the nested groupPath
    * @return the group
    */
   public static CoaUserGroup selectUserGroup(String groupPath){
      // Turns the null result of selectUserGroupIntern into a CoaException, so this method never
      // returns null normally.
      checkEnabledLicenses();
      
      if(BasicStringTool.isEmptyString(groupPath)){
         throw new CoaException("Given path ("+groupPath+") is invalid.");
      }
      
      CoaUserGroup grpToReturn=null;
      
      try{
         grpToReturn=selectUserGroupIntern(groupPath);
         if(grpToReturn==null){
            throw new CoaException("Cannot find UserGroup ("+groupPath+").");
         }
      } catch(Exception ex){
    	 throwCoaException(ex, internErrMsg_selectUserGroup, groupPath, true);
      }
      
      return grpToReturn;
   }
   
   /**
    * Borrows its own session, separate from any session the caller holds. It returns null when the
    * value is not a CoaUserGroup and lets exceptions propagate. The session is borrowed outside
    * the try, so a failed borrow has nothing to return.
    */
   private static CoaUserGroup selectUserGroupIntern(String groupPath)throws Exception{
      CoaUserGroup result=null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
      try {
         userLogger.debug("Attempting to select UserGroup path={}", groupPath);
         IoletRequest request = new IoletRequestImpl(IUSRGRP, "SelectUserGroupByPath", groupPath);   
         IoletResponse response = session.handleRequest(request);
         Object obj=response.getValue();
         // Any other value, including null or a failure Message, leaves result null, which callers
         // read as "not found".
         if(obj instanceof CoaUserGroup){
            result=(CoaUserGroup)obj;
            userLogger.debug("UserGroup successfully selected groupPath={}", groupPath);
         } else {
            userLogger.info("select UserGroup ({}) not successful ...IoletResponse indicated no success", groupPath);
         }
      } finally {
    	  sessionPoolHelper.returnIoletSession(session);
      }
      return result;
   }
   
   /**
    * inserts a new user/groupobject, its assumed, that all attributes are set correctly
    * @param groupPath the path of the usergroup ...needed for insertion in the hierarchy
    * @param group the new user/groupobject
    */
   public static void insertUserGroup(String groupPath, CoaUserGroup group){
      checkEnabledLicenses();
      
      // Rejects null, blank and malformed paths before a session is borrowed. For example, "a..b"
      // fails isValidGroupPath.
      if(groupPath == null || groupPath.trim().length() ==0 || isValidGroupPath(groupPath) == false){
         throw new CoaException("Given path ("+groupPath+") is invalid.");
      }
      
   
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      try {
         mSession= sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
   
         userLogger.info("Attempting to create UserGroup path={}", groupPath);   
      
         String parentPath=null;
      
         String groupName=groupPath;
         // Splits at the last dot. For example, "a.b.c" gives parent "a.b" and name "c"; "top"
         // gives a null parent and name "top".
         int lastSep=groupPath.lastIndexOf(".");
         if(lastSep > -1){
            parentPath=groupPath.substring(0, lastSep);
            groupName=groupPath.substring(lastSep + 1);
         }
      
         ((UserGroup)group).setName(groupName); //always use the last part as name
         UserGroup parentGroup=null;
         if(parentPath != null){ 
            try{
               // The parent must already exist; if it is missing, the insert is aborted before any
               // request is sent.
               parentGroup=(UserGroup)selectUserGroup(parentPath);
            } catch(Exception ex){
            	throwCoaException(ex, internErrMsg_createUserGroup, groupPath, true);
           }
         }
      
         IoletRequest request = null;
         IoletResponse response = null;
   		UserGroup realGroup =(UserGroup) group; 
         
         try{
            // Remove the parent and children of the CoaUserGrop before replicating. This way we can
            // ensure that all object that are replicated for the insert do not have a parent
            BAO.UserGroup().removeFromParent(realGroup);
            // Children removed here are not added back after the insert; only the parent link is
            // restored afterwards.
            Iterator childIter = BAO.UserGroup().childGroupIterator(realGroup);
   			while (childIter.hasNext()) {
   				UserGroup childGroup = (UserGroup) childIter.next();
               BAO.UserGroup().removeChildGroup(realGroup, childGroup);
   			}
   			
            // The GUID is assigned to the caller's group object before it is replicated.
            BAO.PamObject().setNewGuid(realGroup);
            UserGroup replica = DBReplicationVisitor.defaultReplicate(realGroup);
            request=new IoletRequestImpl(IUSRGRP, "InsertUserGroup", replica);  
            request.setParameter("perm", "no");
            // The hierarchy link is sent as the parent's GUID, not as part of the replica, which
            // was detached above.
            if(parentGroup != null){
               request.setParameter("txParentGroupGuid", parentGroup.getGuidString()); 
            }
               
            response=mSession.handleRequest(request); 
      
            Object obj=response.getValue();
            // Success requires a Message reporting isSuccess. On failure the throw skips the
            // parent re-assignment, so the caller's group is left without a parent.
            if(!(obj instanceof Message && ((Message)obj).isSuccess())){
               userLogger.info("create UserGroup ({}) not successful ...IoletResponse indicated no success", groupPath);
               throw new CoaException(buildInternErrMsg(internErrMsg_createUserGroup, groupPath, true), response);
            }
         } catch (Exception ex){
        	 throwCoaException(ex, internErrMsg_createUserGroup, groupPath, true);
         }
         // At this point, we know that the insert into the database was successful. Re-Assign the parent.
         BAO.UserGroup().setParent(realGroup, parentGroup);
         userLogger.info("UserGroup successfully created groupName={}", groupPath);
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      }
   }
   
   /**
    * Checks each dot-separated segment. String.split drops trailing empty strings, so "a.b."
    * passes while ".a" and "a..b" fail.
    */
   private static boolean isValidGroupPath(String groupPath)
   {
      boolean valid = true;
      String[] pathParts = groupPath.split("\\.");
      for(String part : pathParts)
      {
         if(BasicStringTool.isEmptyString(part))
         {
            valid = false;
            break;
         }
      }
      return valid;
   }
   
   /**
    * deletes the usergroup with the given groupPath
    * @param groupPath the nested groupPath
    * @throws CoaException if the group cannot be found or cannot be deleted
    */

   @ReflectionMarker(caller="OpenApiBinding.callStatic")
   public static void deleteUserGroup(String groupPath){
      // Looks the group up by path to get its GUID, then removes it by that GUID.
      checkEnabledLicenses();
      
      if(groupPath == null || groupPath.trim().length () ==0 ){
         throw new CoaException("Given path ("+groupPath+") is invalid.");
      }
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 
      
      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         
         userLogger.info("Attempting to delete UserGroup group={}", groupPath);    
         
         UserGroup userGroup=null;
         try{
            // A missing group makes selectUserGroup throw, which is rethrown here, so userGroup is
            // non-null below.
            userGroup=(UserGroup)selectUserGroup(groupPath);
         } catch(Exception ex){
        	throwCoaException(ex, internErrMsg_deleteUserGroup, groupPath, true);
         }
      
         IoletRequest request = null;
         IoletResponse response = null;
      
         try{
            request=new IoletRequestImpl(IUSRGRP, "RemoveUserGroup", userGroup.getGuidString());
            request.setParameter("perm", "no");
            response=mSession.handleRequest(request);    
            
            Object obj=response.getValue();
         
            // Success requires a Message whose code equals that exact constant. Any other code or
            // value type counts as failure.
            if(!(obj instanceof Message && ((Message)obj).getCode().equals("UGI0002I"))){
               userLogger.info("delete UserGroup ({}) not successful ...IoletResponse indicated no success", groupPath);
               throw new CoaException(buildInternErrMsg(internErrMsg_deleteUserGroup, groupPath, true));
            }
         } catch (Exception ex){
        	throwCoaException(ex, internErrMsg_deleteUserGroup, groupPath, true);
         }
         userLogger.info("UserGroup successfully deleted groupPath={}", groupPath);
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      }
   }
   
   /**
    * updates the usergroup-object
    * @param group the group to update
    */
   public static void updateUserGroup(CoaUserGroup group){
      // Confirms the group's path still resolves and then sends the whole object.
      checkEnabledLicenses();
         
      if(group == null){
         throw new CoaException("No group specified.");
      }
      
      IoletSession mSession = null;
      
      MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class); 

      try {
         mSession = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
         // The path comes from the object itself, so it must still name an existing group.
         String groupPath=group.getPath();
         
         userLogger.info("Attempting to update UserGroup group={}", groupPath);      
      
         IoletRequest request;
         IoletResponse response;
      
         try{
            // Only the absence of an exception matters here; the returned group is discarded.
            selectUserGroup(groupPath);    //test, whether the group really exists
            request=null;
      		response=null;
         } catch (CoaException cex){
            throw cex;
         } catch(Exception ex){
            logLogger.info("", ex);
            userLogger.info("update UserGroup ({}) not successful ...cannot select this group", groupPath);
            throw ExceptionMapper.getCoaException(buildInternErrMsg(internErrMsg_updateUserGroup, groupPath, true)+"no group ("+groupPath+") found.", ex);
         }
         try{
            request=new IoletRequestImpl(IUSRGRP, "UpdateUserGroup", (Serializable) group);
            request.setParameter("perm", "no");
            response=mSession.handleRequest(request);
            Object obj=response.getValue();
         
            // For this request, success is a null value; any non-null value is reported as a
            // failure.
            if(obj!=null){
               userLogger.info("update UserGroup ({}) not successful ...IoletResponse indicated no success", groupPath);
               throw new CoaException(buildInternErrMsg(internErrMsg_updateUserGroup, groupPath, true));
            }
         } catch (Exception ex){
        	 throwCoaException(ex, internErrMsg_updateUserGroup, groupPath, true);
         }
         
         userLogger.info("UserGroup successfully updated groupPath={}", groupPath);
      } finally {
    	  sessionPoolHelper.returnIoletSession(mSession);
      } // finally
   }

   /**
	* test, whether a user group with the given path exists or not
	* @param groupPath the nested groupPath in dot-notation
	* @return true if the group exists
    */
	public static boolean existsUserGroup(String groupPath){
		// Calls selectUserGroupIntern directly, so a missing group gives false instead of an
		// exception. Only an empty path throws.
		boolean result=false;
		checkEnabledLicenses();
		if(BasicStringTool.isEmptyString(groupPath)){
			throw new CoaException("Given path ("+groupPath+") is invalid.");
		}
		try{
			result=(selectUserGroupIntern(groupPath) != null);
		} catch(Exception ignore){
			logLogger.info("", ignore);
		}
		return result;
   }	
   
   /*
    * Helperfunction for getting a the repository or ndsuser depending on existence in the repository or not
    */
   private static User getUser(IoletSession session, String login, boolean justTestForExistence) {
	   // Returns the repository user refreshed from LDAP if the repository knows the login.
	   // Otherwise it returns the directory-service result, which may be null.
	   User repositoryUser = null;
	   User existingUser = null;

	   repositoryUser = getRepositoryUser(session, login);
	   // The alias is resolved from the repository user, or from a null user when the repository
	   // has none.
	   String ldapAlias = NdsUtils.getLdapAliasForUser(repositoryUser, null, 5);

	   // Both repository alias names are turned into null, so no directory lookup is made against
	   // the repository itself.
	   if("Internal Repository".equals(ldapAlias) || "RedDot LiveServer Repository".equals(ldapAlias)) ldapAlias = null; // do not use the repository aliases as alias

	   if(repositoryUser != null) {
		   // A repository hit is always passed through updateUserObjectFromLdap, with a null alias
		   // when none applies.
		   existingUser =  NdsUtils.updateUserObjectFromLdap(session, null, repositoryUser, ldapAlias);
	   }
	   else {
		   existingUser = getDirectoryServiceUser(session, ldapAlias, login, justTestForExistence);
	   }
	   return existingUser;
   }

   /*
    * helperfunction for selecting Repository User
    */
   private static User getRepositoryUser(IoletSession session, String login) {
      // Returns null both when the login is unknown and when the request throws, so callers cannot
      // tell the two apart.
      User user = null;
      try {
         IoletRequest request = new IoletRequestImpl(IUSER, "SelectUser", login);
         
         IoletResponse response = session.handleRequest(request);
         Object o = response.getValue();
         if (o instanceof User) {
            user = (User) o;
         }
      }
      catch(Exception ex) {
    	  // The exception is logged and swallowed rather than propagated.
    	  userLogger.info("*** getRepositoryUser login={}", ex, login);
      }
      userLogger.debug("getRepositoryUser requestedLogin={} resultLogin={}", login, user == null ? "none" : user.getLogin());
      return user;
   }

   /*
    * helperfunction for selecting User from LDAP-Server
    */
   private static User getDirectoryServiceUser(IoletSession session, String ldapAlias, String login, boolean justTestForExistence) {
      // Like getRepositoryUser, returns null both when nothing is found and when the request
      // throws.
      User user = null;
      try {
         //--- first the empty user object is needed to be created for the iolet
         User requestUser = BAO.User().newUser(login);
         
         IoletRequest request = new IoletRequestImpl(INDS, "RetrieveDsUser", requestUser);
         request.setParameter("nds-alias", ldapAlias);

         IoletResponse response = session.handleRequest(request);
         Object o = response.getValue();
         if (o instanceof User) {
            user = (User) o;
         }
         // LDAP status is updated only when an alias is set and the caller wants more than an
         // existence check. The user passed here may be null.
         if(ldapAlias != null && justTestForExistence == false) NdsUtils.updateUserLdapStatus(session, user, ldapAlias);
      }
      catch(Exception ex) {
    	  userLogger.info("*** getDirectoryServiceUser login={}", ex, login);
      }
      userLogger.debug("getDirectoryServiceUser requestedLogin={} resultLogin={}", login, user == null ? "none" : user.getLogin());
      return user;
   }
   
   /**
    * Sends the user with role updates enabled. It returns normally for any response that is not a
    * failing Message.
    */
   private static void updateUser(IoletSession session, User user) throws Exception {
      Object o = null;
      String login = null;
      
      session.getTimeout();
      login = user.getLogin();
      
      userLogger.info("updateUser call login={}", login);
   
      IoletRequest request = new IoletRequestImpl(IUSER, "UpdateUser", user);
      request.setParameter("user.roles.update", "yes");
      request.setParameter("perm", "no");
   
      IoletResponse response = session.handleRequest(request);
      o = response.getValue();   
   
      // Throws only for a Message that is not a success and whose code is neither of the two
      // listed codes. Any other value type, null included, counts as success.
      if(o instanceof Message && (!((Message)o).isSuccess()) && (!((Message)o).getCode().equals("USI0004I")) && (!((Message)o).getCode().equals("USI0001E"))){
         throw new ObjectNotAccessibleException("User which should be updated is locked.");
      }else{  
         //--- no error
         return;
      }
   }
   /**
    * Delegates to MultiplicityHelper on the XMAPS pool and returns its result as is. Any exception
    * is logged and wrapped in a CoaException, and no license check is made.
    */
   public static int checkUserSessions(CoaSession session, String login, String password) throws CoaException {
	   int result=0; 
	   try {
   	   result = MultiplicityHelper.doSessionCheck(WebletSessionPoolType.XMAPS, login, password);
		return result;
	   } catch(Exception e) {
		   logLogger.info("", e);
		   throw new CoaException(e);
	   }
   }
}

/*
 * Writes a changed User back to its stores: a directory service over LDAP, the local user
 * repository, or both. It also keeps login bookkeeping there. doUpdateUser is the entry point: it
 * reads option flags from the request, then either sends the user through
 * updateDsUser/doUpdateDsUser for an LDAP write followed by
 * insertOrUpdateUserToLiveServerRepository, or, when the user has no directory service link,
 * through updateUserInLiveServerRepository. Both repository paths select the stored user inside a
 * TransactionHandler, lock it and merge the incoming data through updateToRepositoryStoredUser,
 * which handles members, mirror attributes, roles, groups and attributes. A session value that
 * doUpdateUser sets for the whole call lets the lock helpers carry on when a lock is refused;
 * deleteUser, succefullyLogin and incrIllegalLoginCounter each run their own short transaction by
 * login.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.DecorateUser;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.bb.user.UserURN;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lru.LRUHandler;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.nds.LDAPServicesManager;
import de.elvotec.idea.nds.NdsConnector;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.nds.NdsUserImpl;
import de.elvotec.idea.nds.NdsUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.directory.BasicAttribute;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;

/**
 * Utility class for updating User objects in the database.
 * 
 */

@RevisionInfo(revision = "$Revision: 68892 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserUpdateUtils {
	
	private UserUpdateUtils(){
		// Prevent instantiation
	}

	/**
	 * Shared by every method here; the trace calls that build text by concatenation or create a
	 * fresh Date are wrapped in isTraceEnabled checks.
	 */
	private static final Logger logger = LoggerFactory.getLogger(new LoggerId("user"));

	/**
	 * Returns a response whose Message is one of three kinds. It is USI0004I marked as success
	 * when the chosen path yields no message, and USI0004E for the anonymous user unless the
	 * request allows that update. Otherwise it is the message of the failed path, marked not
	 * successful. The request value must be a User; the optional dbResult parameter receives a
	 * replica of the stored user only after a local repository update that produced no message.
	 */
	public static IoletResponse doUpdateUser(Session session, IoletRequest request) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.doUpdateUser called at {}",new Object[] {new Date().toString() });
		}
		Message message = null;
		User user = (User) request.getValue();
		String userLogin = user.getLogin();
		// Option flags read from request parameters; guarded is passed to both the directory and
		// the repository update, and also decides below whether groups are synchronized on the
		// local path.
		boolean guarded = BasicStringTool.isPositive(request.getParameter("iuser.write.user.attr.guarded"));
		boolean doUpdateUserRoles = BasicStringTool.isPositive(request.getParameter("user.roles.update"));
		boolean doUpdateUserGroups = BasicStringTool.isPositive(request.getParameter("user.groups.update"));
		boolean doUpdateAnonymousUser = BasicStringTool.isPositive((String) request.getParameter("iuser.write.user.anonymous"));
		boolean isRepositoryUser = BasicStringTool.isPositive((String) request.getParameter("RepositoryUser"));
		DecorateUser dbResultUser = (DecorateUser) request.getParameter("dbResult");
		
		try {
			// Marks the session for the whole call: lockUser and updateUserInLiveServerRepository
			// check this value and, while it is "true", go on with the update when a lock is
			// refused instead of returning the locked message. The finally block removes it again
			// on every exit, including the early anonymous return.
			session.putValue("rdeUpdateUserWithoutLock", "true");
	
			if (logger.isTraceEnabled()) {
				String text = "doUpdateUser login=" + userLogin + " guarded=" + guarded + " doUpdateUserRoles=" + doUpdateUserRoles + " dirService="
					+ user.getDirectoryServiceLink() + " deleteAfterSynch=" + user.getDeleteAfterLdapSynch();
				logger.trace("{}", new Object[] { text });
			}
	
			// Do not really write to LDAP
			if (isRepositoryUser) {
				user.setDirectoryServiceLink("Internal Repository");  
			}
	
			// (!) The anonymous user can not be updated
			if (!doUpdateAnonymousUser && ("anonymous".equals(user.getLogin()) || "anonymous".equals(user.getName()))) {
				logger.trace("Update User memory to repository: The anonymous user will not be updated login={} name={}",new Object[] { user.getLogin(), user.getName() });
				CisResourceBundle rsrc = session.getResourceBundle();
				// The error is returned before any store is touched; the finally block still
				// clears the session marker.
				message = new Message(2, 0, "USI0004E", rsrc.get("USI0004E"));
				return new IoletResponseImpl(message);
			}
	
			// Only the two repository paths use this flag; when it is set they copy authentication
			// status, last login and directory settings from the incoming user onto the stored one
			// through updateUserAttributesAfterAuthentication.
			boolean writeAuthenticationData = StringUtils.isPositive(request.getParameter("writeAuthenticationData"));
	
			// Check if the user to be updated is the user who issued/is running this request
			if (userLogin != null && session.getSessionUserData().getUser() != null && userLogin.equals(session.getSessionUserData().getUser().getLogin())) {
	
				// (!) Take own LRUs (if any) from in memory and store to user, so they will not be lost for a repository update of 'himself'
				try {
					// Five fixed session keys are checked in turn, then all preview handlers; a
					// missing handler is skipped. An exception stops only the remaining LRU
					// transfers: it is logged at info level and the update continues.
					LRUHandler lruHandler = (LRUHandler) session.getValue("reddot.lru.content");
					if (lruHandler != null) {
						lruHandler.putLRUInUser();
					}
					lruHandler = (LRUHandler) session.getValue("reddot.lru.reddot");
					if (lruHandler != null) {
						lruHandler.putLRUInUser();
					}
					lruHandler = (LRUHandler) session.getValue("reddot.lru.favorite_attribute");
					if (lruHandler != null) {
						lruHandler.putLRUInUser();
					}
					lruHandler = (LRUHandler) session.getValue("reddot.lru.log.configuration");
					if (lruHandler != null) {
						lruHandler.putLRUInUser();
					}
					lruHandler = (LRUHandler) session.getValue("reddot.lru.log.filter");
					if (lruHandler != null) {
						lruHandler.putLRUInUser();
					}
	
					// Preview LRUs
					List<LRUHandler> previewLruList = SessionUtils.getValuesList(session,"reddot.lru.preview");
					
					if (previewLruList != null) {
						for (LRUHandler handler:previewLruList) {
							handler.putLRUInUser();
						}
					}
	
				} catch (Exception ex) {
					logger.info("UserIolet.doUpdateUser: store lruhandler", ex);
				}
			}
	
			// Runs before the user is written anywhere, so changed, writable values of the
			// reserved rde-fields children already sit in the user's own fields for both the LDAP
			// and the repository write.
			updateMemberFieldsFromMirrorAttributes(user); // transfer data from automatic reserved attributes to existing rde fields
	
			UserUtils.logAttributes("user-iolet doUpdateUser",user);
	
			// Only names the chosen destination for the trace log; it stays "<unknown>" when the
			// directory path is taken but the connector forbids LDAP writes.
			String updateDest = "<unknown>";
	
			// Update LDAP Service for user, if any
			String directoryServiceLink = BAO.User().getDirectoryServiceLinkConnector(user);
	
			// A non-empty connector name sends the user down the directory service path; an empty
			// one sends it to the local repository path in the else branch.
			if (!StringUtils.isEmptyString(directoryServiceLink)) {
	
				NdsConnector ndsConn = new NdsConnector(directoryServiceLink,session);
	
				// When ldap-user-write is off, nothing is written to LDAP, but the repository step
				// below still runs if its own conditions hold.
				if (!ndsConn.getBooleanValue("ldap-user-write")) {
	
					if (logger.isDebugEnabled()) {
						String logText = "User update to directory service login=" + user.getLogin() + " service=" + directoryServiceLink
						    + " service connector does not allow update";
						logger.debug("{}", new Object[] { logText });
					}
	
				} else {
					updateDest = "updateDsUser in NDS '" + directoryServiceLink + "'";
	
					// LDAP update 
					updateDsUser(user,session,guarded,doUpdateUserRoles);
				}
	
				// If it is not allowed to create or update the user in the repository,
				// skip the repository update
				boolean shallCreate = false;
				boolean shallUpdate = false;
	
				// Without a connector configuration both flags stay false, so the repository step
				// then runs only for a guarded update.
				if (ndsConn.hasConfiguration()) {
					shallCreate = ndsConn.getBooleanValue("ldap-user-cisstore");
					shallUpdate = ndsConn.getBooleanValue("ldap-user-do-cisstore");
				}
				// insertOrUpdateUserToLiveServerRepository checks the two connector flags again. A
				// guarded call whose connector sets neither flag therefore reaches it but writes
				// nothing and gets null back, which is reported as success.
				if (guarded || shallCreate || shallUpdate) {
	
					// With delete-user set, the stored user is first removed in deleteUser's own
					// committed transaction. The following call then finds no stored user and can
					// only insert a fresh copy, and only when ldap-user-cisstore is set. A failed
					// delete is logged at trace level and ignored.
					if (ndsConn.getBooleanValue("delete-user")){
						try {
							deleteUser(user.getLogin());
						} catch (Exception exception) {
							logger.trace("UserUpdateUtils.doUpdateUser: exception when deleting User after LDAP Synch", exception);
						}
					}
	
					// Update Repository
					message = insertOrUpdateUserToLiveServerRepository(user, session, directoryServiceLink, guarded, writeAuthenticationData);
				}
	
			} else {	// No user directory service!
				updateDest = "updateUserInLiveServerRepository";
				// Groups are synchronized when the caller asks for it or the update is not
				// guarded. So guarded=false always synchronizes groups, and guarded=true does so
				// only with user.groups.update positive; roles follow user.roles.update directly.
				message = updateUserInLiveServerRepository(user, session, guarded, doUpdateUserRoles, doUpdateUserGroups || !guarded, writeAuthenticationData,
				    dbResultUser);
			}
	
			// No message means success, so the default success text USI0004I is used. Any message
			// that did come back is not marked successful below.
			boolean success = message == null;
			if (message == null) {
				CisResourceBundle rsrc = session.getResourceBundle();
				message = new Message(0, 0, "USI0004I", rsrc.get("USI0004I"));
			}
			UserUtils.logAttributes("user-iolet doUpdateUser dest:"+updateDest,user);
			logger.trace("User updated {}message={}",new Object[] { userLogin, message.getText() });
			// Set after the default fill-in, so the default USI0004I carries true, while any
			// returned message carries false, including a USI0004I built from an exception text.
			message.setSuccess(success);
			return new IoletResponseImpl(message);
			
		} finally {
			session.removeValue("rdeUpdateUserWithoutLock");
		}
	}

	/**
	 * Update Member fields for user. 
	 * 
	 * If the user has reserved automatic attributes representing some object fields, changes to them are transfered to 
	 * the associated member fields. 
	 * 
	 * Exceptions: read only fields, attributes that are not changed.
	 * 
	 * @param destUser	user object to be updated
	 */
	private static boolean updateMemberFieldsFromMirrorAttributes(User destUser){
		// Uses the user's own attributes as the source of changes.
		return updateMemberFieldsFromMirrorAttributes(destUser, null);
	}
	
	/**
	 * Update Member fields for user.
	 * 
	 * Incoming (external) data for the attributes is not stored in the user object to be updated but passed by the
	 * sourceAttributes argument.
	 * 
	 * If the user has reserved automatic attributes representing some object fields, changes to them are transfered to 
	 * the associated member fields. 
	 * 
	 * Exceptions: read only fields, attributes that are not changed.
	 * @param destUser to be updated
	 * @param sourceAttributes provider of changed attribute data categorized by name
	 */
	private static boolean updateMemberFieldsFromMirrorAttributes(User destUser, Attributes sourceAttributes){
		// Returns true when at least one field was written. Only an rde-fields attribute that is
		// both automatic and reserved is read. Each ObjectFieldAttribute child that is marked
		// changed and not read-only writes its value into destUser; other child types are skipped.
		// With a null destUser and a null source nothing happens and false is returned.
		boolean result = false;
		
		if(sourceAttributes == null){
			sourceAttributes = destUser == null ? null : destUser.getAttributes();
		}

		if (sourceAttributes != null) {
			
			Attribute rdeFields = BAO.Attributes().getNamedAttribute(sourceAttributes, "rde-fields");
			if (rdeFields != null && rdeFields.getCisAutomatic() && rdeFields.getCisReserved()) { 
				for (Attribute attribute : BAO.Attribute().getChildIterator(rdeFields)) {
					
					if (attribute instanceof ObjectFieldAttribute) {
						
						ObjectFieldAttribute child = (ObjectFieldAttribute) attribute;

						boolean changed = BAO.Attribute().getChanged(child);
						
						if (changed && !child.getReadonly()) {
							
							// Only the value at index 0 is transferred to the field.
							BAO.ObjectFieldAttribute().writeValue(child, destUser, BAO.ObjectFieldAttribute().get(child, 0));
							result = true;
						}
					}
				}
				
			}
			
		}
		
		return result;
	}
	
	/** Updates a user entry in the directory service.
	 *
	 * @param user the user object with the new data
	 */

	private static void updateDsUser(User user, Session session, boolean guarded, boolean doUpdateUserRoles) {

		// Wraps the user in an UpdateDsUser sub-request carrying the connector alias and the two
		// options as "true" parameters, so doUpdateDsUser reads them the same way as for an
		// outside request. Exceptions are logged at info level and not passed on, so an exception
		// from the LDAP write does not stop the repository step in doUpdateUser.
		try {
			// Prepare a new request and run the directory service update
			IoletRequest subRequest = IoletRequestImpl.newInstance("", "UpdateDsUser", user);

			subRequest.setParameter("nds-alias", BAO.User().getDirectoryServiceLinkConnector(user));

			if (guarded) {
				subRequest.setParameter("nds-guarded-update", "true");
			}
			if (doUpdateUserRoles) {
				subRequest.setParameter("nds-roles-update", "true");
			}

			doUpdateDsUser(session, subRequest);

		} catch (Exception ex) {
			logger.info("", ex);
		}
	}


	/* Inserts or updates a directory service user in the repository.
	 * Inserting is allowed only if "ldap-user-cisstore" is set,
	 * updating only if "ldap-user-do-cisstore" is set.
	 * 
	 * @return Message
	 */
	
	private static Message insertOrUpdateUserToLiveServerRepository(User user, Session session, String directoryServiceLink, boolean guarded, boolean writeAuthenticationData)
	    throws Exception {
		Message message = null;
		// Without a connector configuration, or with both ldap-user-cisstore and
		// ldap-user-do-cisstore off, nothing happens and null is returned.
		NdsConnector ndsConn = new NdsConnector(directoryServiceLink, session);
		if (ndsConn.hasConfiguration()) {

			boolean shallCreate = ndsConn.getBooleanValue("ldap-user-cisstore");
			boolean shallUpdate = ndsConn.getBooleanValue("ldap-user-do-cisstore");

			if (shallCreate || shallUpdate) {
				
				// These connector values, not the request flags, decide whether the incoming
				// user's group memberships and roles are kept on insert and merged on update.
				boolean shallSynchGroups = StringTool.isPositive(ndsConn.getStringValue("ldap-cisstore-synchgroups"));
				boolean shallSynchRoles = StringTool.isPositive(ndsConn.getStringValue("ldap-cisstore-synchroles"));

				UserManager userManager = ManagerService.getUserManager();
				TransactionHandler tha = null;
				boolean doCommit=false;
				try{
					// One transaction covers the lookup and the insert or update. doCommit turns
					// true only after an insert, or after an update that followed a granted or
					// waived lock, and the finally block passes it to cleanup.
					tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
					tha.beginIfFirst();
					User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, user.getLogin());
					if (storedUser == null) {
						if (shallCreate) {
							// We have to clone the user object, because it is passed as reference
							// and so modifying the object will also change the input object.
							//
							User persistentUser = DBReplicationVisitor.defaultReplicate(user);

							// Only the stored copy is marked as an internal repository user; the
							// caller's object keeps its directory link.
							BAO.User().setDirectoryServiceLink(persistentUser,"Internal Repository");

							Attributes attrs = persistentUser.getAttributes();
							if(attrs!=null){
								// The modes ldap-cisstore-attrs-nonmapped and
								// ldap-cisstore-attrs-mapped strip attributes according to the
								// connector's CIS-ATTR: mapping declarations, passing true as the
								// last argument for the nonmapped mode and false for the mapped
								// mode. Any other value uses the plain removeAllForPersisting, and
								// a null mapping table becomes an empty map.
								String attrsetMode = ndsConn.getStringValue("ldap-cisstore-attrs"); 
								if (  ( "ldap-cisstore-attrs-nonmapped".equals(attrsetMode) )
										||  ( "ldap-cisstore-attrs-mapped".equals(attrsetMode) ) ){

									NdsProcessingContextImpl ndsContext = new NdsProcessingContextImpl(directoryServiceLink, session); 
									Map<String, List<AttributeDeclarationEntry>> attributepaths = ndsContext.getDeclaredMappingNamesForCis("CIS-ATTR:");

									if (attributepaths == null) {
										attributepaths = new HashMap<String, List<AttributeDeclarationEntry>>();
									}
									BAO.Attributes().removeAllForPersisting(attrs, attributepaths, !"ldap-cisstore-attrs-mapped".equals(attrsetMode));
								} else {
									BAO.Attributes().removeAllForPersisting(attrs);
								}
							}

							if (!shallSynchGroups) {
								persistentUser.removeFromAllGroups();
							}

							if (!shallSynchRoles) {
								persistentUser.removeAllRoles();
							}

							// Unless passwords are to be stored, the digest is cleared on the
							// copy, so the inserted user carries an empty digest.
							if (!ndsConn.getBooleanValue("ldap-pwd-do-cisstore")) {
								persistentUser.setPasswordSaltDigest("");
							}

							if (writeAuthenticationData) {
								// Reads from the caller's user but writes onto the copy being
								// inserted.
								updateUserAttributesAfterAuthentication(session, user, persistentUser);
							}
							
							userManager.insertUser(DBIdent.RDEUSER, tha, persistentUser);
							// Group relations are written after the insert, from whatever groups
							// are left on the copy.
							userManager.updateUserGroupRelations(DBIdent.RDEUSER, tha, persistentUser);
							doCommit = true;
						}


					} else {
						if (shallUpdate) {
							// User exists in the repository --> update repository user with new data
							message = lockUser(storedUser, session, tha);
							if (message == null) {
								// we must select again, if we have lock!!!
								storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, user.getLogin());
								// The re-read object is merged using the connector's group and
								// role flags; guarded only selects the member-assignment mode.
								message = updateToRepositoryStoredUser(user, storedUser, session, tha, guarded, shallSynchGroups, shallSynchRoles);

								// Salt and digest are copied after the merge, only when password
								// storing is on and the incoming salt is non-empty.
								if(ndsConn.getBooleanValue("ldap-pwd-do-cisstore") && ! BasicStringTool.isEmptyString(user.getPasswordSalt())){
									storedUser.setPasswordSalt(user.getPasswordSalt());
									storedUser.setPasswordSaltDigest(user.getPasswordSaltDigest());
								}

								if (writeAuthenticationData) {
									updateUserAttributesAfterAuthentication(session, user, storedUser);
								}

								doCommit = true;
							}
						}
					}
				} finally{
					if( tha != null ){
						// Ends the transaction, committing only when doCommit is true. The outcome
						// is logged only when a commit was asked for, giving the commit exception
						// text or "Reason unknown" when none is available.
						tha.cleanup(doCommit);
						if( doCommit ){
							if( tha.isCommitComplete() ){
								logger.info("Inserting LDAP User in repository, login={}Insert successful",new Object[] { user.getLogin() });
							} else {
								Throwable th = tha.getCommitException();
								logger.info("doUpdateUser, inserting/updating User={} unsuccessful.{}",new Object[] { user.getLogin(), (th !=null? th.toString(): "Reason unknown")});
							}
						}
					}
				}
			}

		}
		return message;
	}


	/** Updates the local user entry (no LDAP Service present)
	 *
	 * @param user      the user object with the new data
	 * @return a Message object containing possible error messages.
	 */
	private static Message updateUserInLiveServerRepository(User user, Session session, boolean guarded, boolean doUpdateUserRoles, boolean updateUserGroups, boolean writeAuthenticationData,
			                                                 DecorateUser dbResultUser) {

		// Runs the whole update inside one timed transaction: lock on the login URN, select,
		// merge, then cleanup. It returns null on success, USI0002E when the lock is refused
		// outside doUpdateUser, USI0001E when no stored user has that login, or a USI0004I message
		// carrying an exception text.
		Message message = null;

		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("UserIolet.updateUserInLiveServerRepository");

		UserManager userManager = ManagerService.getUserManager();
		TransactionHandler tha = null;
		boolean doCommit=false;
		boolean sendUserUpdate = false;
		try {
			tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
			tha.beginIfFirst();
			UserURN userURN = new UserURN(user.getLogin());

			try {
				// The lock is taken on the login URN before the user is read.
				tha.lock(userURN);
			} catch (LockNotGrantedException ex) {
				ex.printStackTrace(Console.ignore);
				logger.warn("UserIolet.updateUserInLiveServerRepository - can not acquire lock");
				// doUpdateUser sets this marker, so when called from there a refused lock only
				// logs a warning and the update continues without the lock.
				if(!"true".equals(session.getValue("rdeUpdateUserWithoutLock"))){
					return TransactionHandlerUtils.getLockedMessage(user, "USI0002E", session);
					// others need the lock
				}
			}

			User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, user.getLogin());
			if (storedUser == null) {
				CisResourceBundle rsrc = session.getResourceBundle();
				message = new Message(2, 0, "USI0001E", rsrc.get("USI0001E"));
				logger.trace("Update memory version of User to repository failed (user not in repository)");
			}
			else {
				try {
						// On this path the request flags updateUserGroups and doUpdateUserRoles
						// decide whether groups and roles are synchronized.
						message = updateToRepositoryStoredUser(user, storedUser, session, tha, guarded, updateUserGroups, doUpdateUserRoles);

						if (writeAuthenticationData) {
							updateUserAttributesAfterAuthentication(session, user, storedUser);
						}

						// Send trigger for sync if any of the relevant fields changed
						DAOBase impl = (DAOBase)storedUser;
						long[] changedFields = impl.getChangedFields();
						// Tests the first word of the change flags against a fixed bit mask. Any
						// set bit in it marks the update for a cluster trigger, which the finally
						// block sends only after a complete commit.
						if( (changedFields[0] & 0x38000600000L) > 0L ){
							sendUserUpdate = true;
						}

						// The commit and the copy returned to the caller depend on no message
						// being produced. An exception is logged and returned as a message, so
						// no commit follows.
						if( message==null ){
							doCommit = true;
							if( dbResultUser != null ){
								// The replica carries database ids and is made before the commit,
								// which happens in the finally block.
								dbResultUser.setUser(DBReplicationVisitor.defaultReplicateWithId(storedUser));
							}
						}
				} catch (Exception ex) {
					logger.error("*** Update User: some problem occured",ex);
					message = new Message(0, 0, "USI0004I", ex.toString());
				}
			}
		}
		finally {
			// release all locks
			if( tha != null ){
				tha.cleanup(doCommit);
				// The trigger depends on the commit completing, so an update that did not commit
				// sends nothing.
				if( tha.isCommitComplete() ){
					if(sendUserUpdate)
						ClusterCommunicationUtils.sendUserChangedTrigger(user.getLogin());
				}
				Throwable throwable = tha.getException();
				if(throwable != null){
					// A transaction exception replaces any earlier message. It is reported with
					// the code USI0004I, and doUpdateUser does not mark it as success.
					message = new Message(0, 0, "USI0004I", throwable.toString());
				}
			}
		}

		ResponseTimer.endTransaction(rtt);
		return message;
	}

	private static Message updateToRepositoryStoredUser(User user, User storedUser, Session session, TransactionHandler tha, boolean guarded, boolean shallSynchGroups, boolean shallSynchRoles)
			throws Exception {
		Message message = null;
		// The digest is captured before assignMembers writes the incoming members, so
		// updateOldPasswordDigests can tell whether this merge changed it.
		String previousPasswordDigest = storedUser.getPasswordSaltDigest();
		// guarded selects mode 8, otherwise mode 1, for how assignMembers copies the incoming
		// members onto the stored user.
		BAO.User().assignMembers(storedUser, user, guarded ? 8 : 1);
		// transfer data from automatic reserved attributes to existing rde fields
		updateMemberFieldsFromMirrorAttributes(storedUser, user == null ? null : user.getAttributes());
		// Roles are replaced before groups. A message from updateUserGroups skips the digest
		// history, the attribute merge and the cleanup that follow.
		if (shallSynchRoles) {
			updateRoles(storedUser, user, DBIdent.RDEUSER, tha);
		}
		if (shallSynchGroups) {
			message = updateUserGroups(storedUser, user, DBIdent.RDEUSER, tha);
		}
		if (message == null) {
			updateOldPasswordDigests(storedUser, previousPasswordDigest);
			updateAttributes(session, user, storedUser, DBIdent.RDEUSER, tha);
			
			// After its attributes have been merged into storedUser, the incoming user's attribute
			// tree is cleaned up.
			Attributes attrsToClean = BAO.User().getAttributes(user);
			if(attrsToClean != null){
				BAO.Attributes().cleanup(attrsToClean);
			}
		}

		logger.trace("UserIolet.updateToRepositoryStoredUser - storedUser {} message {}", new LogUser(storedUser), message);
		return message;
	}

	private static Message lockUser(User storedUser, Session session, TransactionHandler tha) {
		Message message = null;
		try {
			// Returns null when the lock is granted or when the session marker is "true";
			// otherwise it returns the USI0002E locked message.
			TransactionHandlerUtils.lock(tha, storedUser);
		} catch (Exception ex) {
			logger.warn("UserIolet.lockUser - can not acquire lock");
			logger.debug("UserIolet.lockUser - can not acquire lock", ex);
			if (!"true".equals(session.getValue("rdeUpdateUserWithoutLock"))) {
				message = TransactionHandlerUtils.getLockedMessage(storedUser, "USI0002E", session);
				logger.trace("Update memory version of User to repository {}", message.getText());
			}
		}
		return message;
	}
	
	private static void updateOldPasswordDigests(User storedUser, String previousPasswordDigest) {
		// The anonymous user keeps no digest history. For others the history is updated only when
		// the merge changed the digest: a previous and a current digest both equal to "x" do
		// nothing.
		if (!"anonymous".equals(storedUser.getLogin()) && !"anonymous".equals(storedUser.getName())) {
			if (!StringUtils.equals(storedUser.getPasswordSaltDigest(), previousPasswordDigest)) {
				BAO.User().updateOldPasswordDigests(storedUser);
			}
		}
	}

	// Update roles of persistent user
	private static void updateRoles(User persistentUser, User memoryUser, DBIdent dbIdent, TransactionHandler parentHandler) throws Exception{
		// Deletes the persistent user's existing role records from the database first. It then
		// rebuilds the in-memory role set from replicas of the memory user's roles, so afterwards
		// the persistent user holds those replicas, or no roles when memoryUser has no Roles.
		Roles existingRoles = persistentUser.getRoles();
		if (existingRoles != null) {
			if (!existingRoles.rolesIsEmpty()) {
				ManagerHelper.deleteAll(dbIdent, parentHandler, IteratorUtils.toList(existingRoles.rolesIterator()), 0);
			}
		}
		Roles roles = persistentUser.getRoles();
		if (roles == null) {
			roles = BAO.Roles().newRoles();
			persistentUser.setRoles(roles);
		} else {
			// clear
			BAO.Roles().removeAll(roles);
		}
		Roles roles2 = memoryUser.getRoles();
		if (roles2 != null) {
			Iterator<Role> mRoles = BAO.Roles().iterator(roles2);
			// One visitor replicates all roles of this call.
			DBReplicationVisitor replVis = new DBReplicationVisitor();
			while (mRoles != null && mRoles.hasNext()) {
				Role toReplicate = mRoles.next();
				Role replicatedRole = replVis.replicate(toReplicate);
				Roles persistentRoles = persistentUser.getRoles();
				BAO.Roles().add(persistentRoles, replicatedRole);
			}
		}
	}

	/** Updates a local user group memberships. */
	private static Message updateUserGroups(User storedUser, User user, DBIdent dbIdent, TransactionHandler parentHandler) {
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.updateUserGroups called at {}",new Object[] {new Date().toString()});
		}
		// Works in two passes over tables keyed by group path. First, each group of the incoming
		// user that the stored user lacks is read by path from the database and added; a path with
		// no stored group is skipped. Then every stored membership whose path is missing from the
		// incoming table is removed, and the relations are written. The method returns null in
		// every path shown.
		Map<String, UserGroup> storedTable = getGroupTable(storedUser); 		
		
		if(dbIdent == null){
			dbIdent=DBIdent.RDEUSER;
		}
		UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
		Iterator<UserGroup> iterator = BAO.User().groupIterator(user);
		while (iterator.hasNext()) {
			UserGroup usergroup = iterator.next();
			if(!storedTable.containsKey(usergroup.getPath())){
				UserGroup storedGroup = userGroupManager.selectUserGroupByPath(dbIdent, parentHandler, usergroup.getPath());
				if (storedGroup != null) {
					addUserGroup(storedGroup, storedUser);
				}
			}
		}
		// Remove groups from being a member, if not in user object
		Map<String, UserGroup> ldapUserTable = getGroupTable(user);
		// Rebuilt after the additions, so groups just added are also checked for removal.
		Map<String, UserGroup> storedUserTable = getGroupTable(storedUser); 		

		// When this system property is positive and an rdeLdapGroups attribute is present, the
		// incoming table is narrowed: a group flagged rdeLdap stays only when its path is in the
		// semicolon list. For "g1;;g2" the set is {g1, g2}, so a flagged group g3 is dropped from
		// the table and then removed from the stored user.
		if(BasicStringTool.isPositive(SysProp.getProperty("reddot.nds.markgroups") ) ){
			// Update filtered groups
			String ldapGroups = BAO.User().getAttrValue(user, "rdeLdapGroups");
			if (ldapGroups != null) {
				Set<String> ldapGroupSet = new HashSet<String>();
				String[] groups = ldapGroups.split("\\;");
				for (String group : groups ) {
					if (!BasicStringTool.isEmptyString(group)) {
						ldapGroupSet.add(group);
					}
				}
				filterLdapGroups(ldapUserTable, ldapGroupSet);
			}
		}
		// Do actual removal
		for (UserGroup usergroup : storedUserTable.values()) {
			if(!ldapUserTable.containsKey(usergroup.getPath())){
				// The removal uses the database copy of the group, read by path, not the object in
				// the table.
				UserGroup storedGroup = userGroupManager.selectUserGroupByPath(dbIdent,
				    parentHandler, usergroup.getPath());
				if (storedGroup != null) {
					BAO.User().removeParentGroup(storedUser, storedGroup);
				}
			}
		}
		UserManager userManager = ManagerService.getUserManager();
		// Persists the changed membership set within the caller's transaction.
		userManager.updateUserGroupRelations(dbIdent, parentHandler, storedUser);
		
		return null;
	}

	/** Updates a local users attributes.
	 *
	 * @param user	 local user with new data.
	 * @param storedUser	 the stored user object to be updated.
	 */
	public static void updateAttributes(Session session, User user, User storedUser, DBIdent dbIdent, TransactionHandler parentHandler) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.updateAttributes called at {}",new Object[] {new Date().toString()});
		}
		

		// When the stored user has no attributes, it gets a persisting clone of the new ones; when
		// both are null nothing is set. Otherwise the new set is synchronized into the stored set
		// using the caller's DB ident and transaction. Afterwards createFAttrs runs with the
		// reloaded target indexes, and database ids are copied back onto the incoming attributes.
		Attributes newAttributes = BAO.User().getAttributes(user);
		Attributes oldAttributes = BAO.User().getAttributes(storedUser);
		
		if( oldAttributes == null ){
			if( newAttributes!=null ){
				// no attributes yet
				oldAttributes = BAO.Attributes().cloneForPersisting(newAttributes);
				BAO.User().setAttributes(storedUser, oldAttributes);
			}
		} else {
			BAO.Attributes().synchronize(oldAttributes, newAttributes, dbIdent, parentHandler, true);
		}

		Map<String, TargetIndex> indexes = UserFAttrsController.loadTargetIndexes(true);
		UserUtils.createFAttrs(session,storedUser,indexes,parentHandler);

		// Retrieve the database ID's and set them on the loaded user object
		transferAttributesDatabaseIds(storedUser,user);
	}

	private static void transferAttributesDatabaseIds(User storedUser,User user) throws Exception {
		// The stored user must have attributes. The method walks the stored attribute paths
		// shallowest first and gives each same-named incoming attribute that has no id the stored
		// attribute's id; incoming attributes that already have an id keep it.
		Attributes storedUsersAttributes = storedUser.getAttributes();
		Attributes memoryUsersAttributes = user.getAttributes();
		
		// attribute paths ordered by depth, then by name
		Collection<String> attributepaths = new TreeSet<String>(new Comparator<String>() {
			@Override
			public int compare(String path1, String path2) {
				// Depth is the number of dot-separated parts, so "a.b" (2) sorts after "c" (1),
				// while "a.b" and "a.c" tie on depth and fall back to string order. Only equal
				// strings compare as equal, so no path is lost in the TreeSet.
				int result = path1.split("\\.").length - path2.split("\\.").length;
				if (result == 0) {
					result = path1.compareTo(path2);
				}
				return result;
			}
		});
		CollectionUtils.addAll(attributepaths, storedUsersAttributes.getAttributes().attributesKeyIterator());
		for (String key : attributepaths) {
			Attribute storedAttr = BAO.Attributes().getNamedAttribute(storedUsersAttributes, key);
			if (storedAttr != null) {
				Object databaseId = storedAttr.getDatabaseId();
				Attribute memoryAttr = BAO.Attributes().getNamedAttribute(memoryUsersAttributes, key);

				// The cast expects the incoming attribute to be an AttributeImpl.
				if (memoryAttr != null && memoryAttr.getDatabaseId() == null) {
					((AttributeImpl) memoryAttr).setDatabaseId(databaseId);
				}
			}
		}
	}

	/**
	 * Remove LDAP user groups from the destination UserGroup collection, if they are not on the list of LDAP groups to keep.
	 * @param userTable containing user group intially 
	 * @param keepTheseLdapGroups list of group paths that should not be removed from collection
	 */
	private static void filterLdapGroups(Map<String, UserGroup> userTable, Set<String> keepTheseLdapGroups) {
		// Removes entries through the values iterator, which deletes them from the map itself.
		// Only groups whose rdeLdap attribute value is positive can be removed; groups without
		// attributes or without that flag stay.
		Iterator<UserGroup> iter = userTable.values().iterator();
		while (iter.hasNext()) {
			UserGroup usergroup = iter.next();
			boolean remove = false;
			
			Attributes attr = usergroup.getAttributes();
			if (attr != null) {
				Attribute att = BAO.Attributes().getNamedAttribute(attr, "rdeLdap");
				if (att != null) {
					String value = BAO.Attribute().getValue(att);
					if (BasicStringTool.isPositive(value)) {
						if (!keepTheseLdapGroups.contains(usergroup.getPath())) {
							remove = true;
						}
					}
				}
				
			}
			if (remove) {
				iter.remove();
			}

		}
	}

	/** Returns a Map, the key is the UserGroup path and the
	 * elements are the UserGroup objects.
	 *
	 * @param aUser   a User
	 */
	private static Map<String, UserGroup> getGroupTable(User aUser) {
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.getGroupTable called at {}",new Object[] {new Date().toString()});
		}
		// Groups with the same path collapse to the last one iterated.
		Map<String, UserGroup> table = new HashMap<String, UserGroup>();
		Iterator<UserGroup> iter = BAO.User().groupIterator(aUser);  
		while(iter.hasNext()) {
			UserGroup group = iter.next();
			table.put(group.getPath(), group);
		}
		return table;
	}

	/** Adds a UserGroup to an User object.
	 *
	 * @param aUserGroup  the group to be added
	 * @param aUser       the user
	 */
	public static void addUserGroup(UserGroup aUserGroup, User aUser) {
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.addUserGroup called at {}",new Object[] {new Date().toString()});
		}
		
		// updateUserGroups calls this only with groups read from the database by path.
		BAO.User().addToGroupUnchecked(aUser, aUserGroup);
		
		logger.trace("Usergroup [{}]To User [{}]",new Object[] { aUserGroup.getName(), aUser.getLogin() });
	}
	
	/** Updates a user entry in the directory service.
	 *
	 * The request value is the user object with the new data. If the request parameter "nds-guarded-update"
	 * is "true", the update is guarded; if "nds-roles-update" is "true", the nds user is assigned new roles.
	 *
	 * @param session the current session
	 * @param request the request carrying the user and the update options
	 * @return a response with the value Boolean.FALSE
	 */

	public static IoletResponse doUpdateDsUser(Session session, IoletRequest request) throws Exception {

		// Always returns Boolean.FALSE. Any exception raised after the null-user check is logged
		// at trace level and not rethrown, and the LDAP manager is closed whenever one was
		// created.
		boolean guarded = BasicStringTool.isPositive(request.getParameter("nds-guarded-update"));
		boolean doRolesUpdate = BasicStringTool.isPositive(request.getParameter("nds-roles-update"));
		User updateUser = (User) request.getValue();
		@SuppressWarnings("unchecked")
		Map<String, String[]> requestMap = (Map<String, String[]>) request.getParameter("txRequestParams");
		// txRequestParams supplies the original request parameters to the LDAP manager and to the
		// inline function parser.
		ParameterHandler requestParams = new MapParameterHandler(requestMap);

		if (logger.isDebugEnabled()) {
			String logText = "User update to directory service login=" + (updateUser == null ? "no user " : updateUser.getLogin()) + " guarded=" + guarded + " doRolesUpdate=" + doRolesUpdate;
			logger.debug("{}", new Object[] { logText });
		}

		if(updateUser != null ) {

			String ldapAlias = null;
			LDAPServicesManager ldapManager = null;
			try {
				ldapAlias = (String) request.getParameter("nds-alias");
				// Without an explicit nds-alias, the alias is derived from the user.
				if (ldapAlias == null || ldapAlias.length() == 0) {
					ldapAlias = NdsUtils.getLdapAliasForUser(updateUser, null, 5, true);
				}

				if (logger.isDebugEnabled()) {
					String logText = "User update to directory service login=" + updateUser.getLogin() + " guarded=" + guarded + " doRolesUpdate=" + doRolesUpdate + " service="
							+ ldapAlias;
					logger.debug("{}", new Object[] { logText });
				}

				String dn = null;

				if (ldapAlias != null) {
					ldapManager = new LDAPServicesManager(session, requestParams, ldapAlias);
					// Nothing is written unless the connector exists and allows ldap-user-write.
					if (ldapManager.getConnector() != null && ldapManager.getConnector().getBooleanValue("ldap-user-write")) {

						javax.naming.directory.Attributes dsUserAttrs = null;

						try {
							// Binding, DN lookup and attribute read share one catch. If any of
							// them fails, dsUserAttrs stays null and the update is skipped with
							// only an info log.
							ldapManager.bindAsRoot();
							dn = ldapManager.getBestUserDN(updateUser.getLogin());
							dsUserAttrs = ldapManager.getAttributesForDN(dn);
						} catch (Exception e) {
							logger.info("", e);
						}

						if (dsUserAttrs != null) {

							NdsProcessingContextImpl ndsContext = new NdsProcessingContextImpl(ldapAlias, session);

							ndsContext.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, requestParams)));

							if (guarded) {
								ndsContext.putValue("nds-guarded-update", "true");
							}

							if (doRolesUpdate) {
								ndsContext.putValue("nds-roles-update", "true");
							}

							// The current directory entry is read as a User so its attributes can
							// be merged with the incoming ones.
							User storedLdapUser = NdsUtils.retrieveDsUser(session, requestParams, updateUser, ldapAlias, null, ldapManager, null, true, false);

							Attributes newAttributes = BAO.User().getAttributes(updateUser);
							// The incoming attributes are replicated before stripping, so the
							// caller's user keeps its full attribute set; the userupdate-attrset
							// mode chooses how attributes are removed from the replica.
							Attributes updateAttributes = newAttributes;
							if (newAttributes != null) {
								updateAttributes = DBReplicationVisitor.defaultReplicate(newAttributes);
								// create a clone and cleans all un mapped or read only attributes

								String attrsetMode = ldapManager.getConnectorStringValue("userupdate-attrset");
								if ("ldap-cisstore-attrs-nonmapped".equals(attrsetMode) || "ldap-cisstore-attrs-mapped".equals(attrsetMode)) {
									Map<String, List<AttributeDeclarationEntry>> attributepaths = ndsContext.getDeclaredMappingNamesForCis("CIS-ATTR:");
									if (attributepaths == null) {
										attributepaths = new HashMap<String, List<AttributeDeclarationEntry>>();
									}
									BAO.Attributes().removeAllForPersisting(updateAttributes, attributepaths, ("ldap-cisstore-attrs-mapped".equals(attrsetMode)));
								} else {
									BAO.Attributes().removeAllForPersisting(updateAttributes);
								}
							}

							Attributes oldAttributes = BAO.User().getAttributes(storedLdapUser);
							if (oldAttributes != null) {
								// Merging into the entry's attributes keeps data the incoming user
								// does not carry.
								BAO.Attributes().synchronize(oldAttributes, updateAttributes, null, null, true);
								// synchronize & keep untouched not mapped not read only attribute data in the old attributes
							} else {
								oldAttributes = updateAttributes;
								// there are no attributes yet
							}

							NdsUserImpl ndsUser = null;
							try {
								// The merged attributes sit on the user only for the toNdsUser
								// conversion; the finally block puts the original attributes back
								// even if the conversion throws.
								if(oldAttributes!=null){
									BAO.User().setAttributes(updateUser, oldAttributes);
								}
								// The stored directory user serves as the fallback during
								// conversion.
								ndsContext.setFallbackUser(storedLdapUser);
								ndsUser = BAO.User().toNdsUser(updateUser, ndsContext);
							} finally {
								if (oldAttributes != null) {
									BAO.User().setAttributes(updateUser, newAttributes);
								}
							}

							// Starts as every LDAP attribute name declared for CIS-ATTR: mappings.
							// Names the conversion produces are taken out below, and the rest are
							// later written with no values.
							Map<String, List<AttributeDeclarationEntry>> ldapMappedNames = ndsContext.getDeclaredMappingNamesForLdap("CIS-ATTR:");

							if (ndsUser != null && ndsUser.getNdsListSize() > 0) {

								Map<String, BasicAttribute> attrMap = new HashMap<String, BasicAttribute>();
								Iterator<String[]> iter = ndsUser.getNdsListIterator();
								while (iter.hasNext()) {
									String item[] = iter.next();
									if (item != null) {
										// Each list item is a name/value pair, and values with the
										// same name are gathered in one BasicAttribute:
										// ["mail","a"] and ["mail","b"] give mail with two values.
										// Items with a null or empty name are skipped, and
										// read-only source attributes are left out after being
										// taken off the declared list.
										String attrName = item[0];
										if (attrName != null && attrName.length() != 0) {
											// Make sure the the new values do not add additional unmapped values
											ldapMappedNames.remove(attrName);
											if(ndsContext.getSourceReadOnlyForLDAPAttribute("CIS-ATTR:", attrName))
												continue;
											
											BasicAttribute attr = attrMap.get(attrName);
											if (attr == null) {
												attr = new BasicAttribute(attrName);
												attrMap.put(attrName, attr);
											}
											attr.add(item[1]);
										}
									}

								}

								// Declared names the conversion gave no value get an empty
								// attribute, except read-only ones. This happens only when the
								// conversion produced at least one item.
								for (String attrName : ldapMappedNames.keySet()) {
									if(ndsContext.getSourceReadOnlyForLDAPAttribute("CIS-ATTR:", attrName))
										continue;
									BasicAttribute attr = new BasicAttribute(attrName);
									attrMap.put(attrName, attr);
								}

								if (!attrMap.isEmpty()) {
									// Written to the DN found above; the connector's
									// mapopt-attr-allow-delcared value is passed as the last flag.
									ldapManager.modifyAttributes(dn, attrMap, ldapManager.getConnector().getBooleanValue("mapopt-attr-allow-delcared"));	
				}

							}
						}

					} else {
						if (logger.isDebugEnabled()) {
							String logText = "User update to directory service login=" + updateUser.getLogin() + " guarded=" + guarded + " doRolesUpdate=" + doRolesUpdate + " service="
									+ ldapAlias + " service connector does not allow update";
							logger.debug("{}", new Object[] { logText });
						}
					}

				}

			} catch (Exception ex) {
				logger.trace("User update to directory service login={} service={}", ex, new Object[] { updateUser.getLogin(), ldapAlias });
			} finally {
				try{
					if (ldapManager != null) {
						// Close errors are logged at info level and not passed on.
						ldapManager.close();
					}
				} catch (Exception ex) {
					logger.info("", ex);
				}
			}
		}

		return new IoletResponseImpl(Boolean.FALSE);

	}
	
	
	/**
	 * Deletes the user out of the database.
	 * @param login Userlogin
	 * @return null if the user was deleted, otherwise a Message (USI9005W for the anonymous user,
	 *         USI0002I if the user was not found or could not be deleted).
	 */
	public static Message deleteUser(String login) throws Exception{
		if (logger.isTraceEnabled()) {
			logger.trace("UserIolet.deleteUser called at {}",new Object[] {new Date().toString()});
		}
		// login must not be null, since equals is called on it. The anonymous user is refused
		// before any transaction starts.
		if (login.equals("anonymous")) {
			Message msg = new Message(1, 1, "USI9005W", "");
			return msg;
		}

		boolean doCommit=false;
		UserManager userManager = ManagerService.getUserManager();
		TransactionHandler tha   = null;
		try{
			tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER, null);
			tha.beginIfFirst();
			Message msg = null;
			
			UserURN userURN = new UserURN(login);

			try {
				// A refused lock is only logged; the lookup and deletion go ahead without it.
				tha.lock(userURN);
			} catch (Exception ex) {
				logger.warn("UserIolet.deleteUser can not acquire lock");
				logger.debug("UserIolet.deleteUser can not acquire lock", ex);
				// others need the lock
			}
			
			User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);

			if (storedUser != null) {
				try{
					// The cluster DELETE trigger is sent before the delete runs. If the delete
					// throws, the returned USI0002I carries the exception text and doCommit stays
					// false.
					ClusterCommunicationUtils.sendUserChangedTrigger(login, UserAction.UserActionStatus.DELETE);
					userManager.deleteUser(DBIdent.RDEUSER, tha, login);
					doCommit = true;
					
				} catch(Exception ex){
					logger.info("", ex);
					return new Message(0, 0, "USI0002I", ex.toString());
				}
			}
			else {
				// With no stored user, nothing is deleted and a USI0002I with empty text is
				// returned.
				msg = new Message (0, 0, "USI0002I", "");
			}

			logger.trace("User deleted {}", login);

			return msg;
		}
		finally{
			if( tha != null ){
				// Commits only when the delete ran without an exception.
				tha.cleanup(doCommit);
			}
		}
	}
	
    private static void updateUserAttributesAfterAuthentication(Session session, User user, User storeduser) {
        // Does nothing for the anonymous login. Otherwise it copies the authentication status onto
        // the stored user. Only for status 3 does it also copy the last login, possibly switch
        // both users to authentication method 4, reset illegal logins on both and fill the
        // collaboration login attribute on both.
        if (!"anonymous".equals(user.getLogin())) {
            int authStatus = user.getAuthenticationStatus();
            storeduser.setAuthenticationStatus(authStatus);
            if (authStatus == 3) {
                storeduser.setLastLogin(user.getLastLogin());
                // Method 4 is set only when a password change was recorded, the valid status is
                // non-zero and the last login lies after the password valid time. With a valid
                // time of 1500, a last login of 2000 sets it and 1000 does not.
                if ((user.getLastPasswordChange() > 0) && (user.getPasswordValidStatus() != 0)) {
                    if (user.getLastLogin() > BAO.User().getPasswordValidTime(user)) {
                        user.setAuthenticationMethod(4);
                        storeduser.setAuthenticationMethod(4);
                    }
                }
                // reset illegal logins
                user.resetIllegalLogins();
                storeduser.resetIllegalLogins();
                updateCollabUserAttribute(session, new UserParameterHandler(storeduser));
                updateCollabUserAttribute(session, new UserParameterHandler(user));

            }
            // transfer the directory service settings of the user
            storeduser.setDirectoryServiceLink(user.getDirectoryServiceLink());
            storeduser.setCreateToLdap(user.getCreateToLdap());
            storeduser.setUpdateInLdap(user.getUpdateInLdap());
            storeduser.setDeleteAfterLdapSynch(user.getDeleteAfterLdapSynch());


            // Users tied to a directory service connector also send a cluster user-changed trigger
            // here, before the caller's transaction commits.
            if (BAO.User().getDirectoryServiceLinkConnector(user) != null) {
            	ClusterCommunicationUtils.sendUserChangedTrigger(user.getLogin());
            }

        }
    }
    
    private static void updateCollabUserAttribute(Session session, ParameterHandler parameterHandler) {
        // Fills the user attribute at the configured registry path only when it is empty. The
        // value comes from the configured inline function, evaluated against this user's
        // parameters. No configured path, an existing value or an empty result leaves the user
        // unchanged.
        String path = RegistryUtils.getValue("reddot.sc_medias.user_login_attribute_path");
        if (!StringUtils.isEmptyString(path)) {
            String value = parameterHandler.getParameter(path);
            if (StringUtils.isEmptyString(value)) {
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
                inlineFunctionParser.setDatas(new BasicInlineFunctionParserDatas(session));
                String inlineFunction = RegistryUtils.getValue("reddot.sc_medias.user_login_inlinefunction");
                // ContextData wraps the parser's session data with the user as the USER source;
                // the original data is put back after evaluation.
                ContextData contextData = new ContextData(inlineFunctionParser.getDatas(), parameterHandler, AttributeConstants.Source.USER);
                inlineFunctionParser.setDatas(contextData);
                value = inlineFunctionParser.replaceInlineExpression(inlineFunction);
                inlineFunctionParser.setDatas(contextData.getDatas());
                if (!StringUtils.isEmptyString(value)) {
                    parameterHandler.setParameter(path, value);
                }
            }
        }
    }

	public static void succefullyLogin(String login) {
		// Records the current time as last login and resets the illegal login counter in a short
		// transaction of its own. A commit is requested only when a user with that login exists,
		// and try-with-resources closes the handler.
		UserManager userManager = ManagerService.getUserManager();
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);
			if(storedUser != null){
				storedUser.setLastLogin(System.currentTimeMillis());
				BAO.User().resetIllegalLogins(storedUser);
				tha.commitOnCleanup();
			}
		}
	}

	public static void incrIllegalLoginCounter(String login) {
		// Follows the same pattern as succefullyLogin, but only increments the illegal login
		// counter.
		UserManager userManager = ManagerService.getUserManager();
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);
			if(storedUser != null){
				BAO.User().incrIllegalLoginCounter(storedUser);
				tha.commitOnCleanup();
			}
		}
	}
	
}

/*
 * Imports and exports a single user as a transport item. On export, getMetadata writes the dialog
 * settings and the user's URN, and exportItem fixes the zip entry prefix. On import, importObject
 * is called repeatedly and moves the user through a numbered stage machine held in importStage. It
 * checks whether the user already exists, resolves group and NDS (authentication system) loose
 * ends, and finally writes the user inside a retrying database transaction. A step that needs a
 * decision from the user returns a result carrying a dialog model and leaves the stage unchanged.
 * The next call reads the chosen action and continues from there.
 */
package de.elvotec.idea.bb.user.imex;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.user.UsersUpdateUtils;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents an object of type User.
 */
@RevisionInfo(revision = "$Revision: 68725 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserTransportItem extends AbstractTransportItem implements
                                                             UserTransportItemConstants {
	private static final long serialVersionUID = 7205793680096210528L;

	// logging
  private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
  

  /**
	 * Public constant for the transport item type name.
	 */
	public static final String TYPE_NAME = "user";
	
	/**
	 * Login used at export to look the user up by login; on import it is taken from the imported
	 * user when no dialog value set it.
	 */
	private String userLogin;
  
  private boolean doNotImportIfUserExists;
  
  private boolean useExistingUserUserGroups;
  
  /**
   * Holds one of the group option keys ("optInteractiveGroupBehaviour",
   * "optCreateUserGroupsOnImport", "optImportInExistingGroupsOnly",
   * "optDoNotImportUserOnLooseEnd"); any other value leaves the import parked at stage 2.
   */
  private String groupImportBehaviour;
  
  private boolean useExistingUserNdsReference;
  
  /**
   * Holds one of the NDS option keys ("optInteractiveNdsBehaviour",
   * "optDoNotImportUserOnLooseEnd", "optNoNdsReference"); any other value leaves the import parked
   * at stage 3.
   */
  private String ndsImportBehaviour;
  
  /**
   * User being imported, set on the first import call and cleared to null once the user is
   * imported or skipped.
   */
  User currentUser;
  
  /**
   * Import progress: 0 not started, 1 user taken, 2 group resolution, 3 NDS resolution, 5 ready to
   * write, 6 done (imported or skipped).
   */
  int importStage;
  
  /**
   * Set during group resolution and read at stage 5 to decide whether missing groups are created
   * before the user is written.
   */
  boolean createMissingUserGroups;
  
  String currentBehaviour;
  
  /**
   * URN of the exported user, written into the extra data by getMetadata and read back by
   * fromMetadata.
   */
  private String userUrn;
  
  /**
   * Starts unfinished at stage 0, so the first importObject call takes the user object; missing
   * groups are not created unless group resolution sets the flag.
   */
  public UserTransportItem() {
  	setFinished(false);
  	setResourceKey("lblUser");
    this.importStage = 0;
    this.createMissingUserGroups = false;
  }
	
	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}
	
	/**
	 * The type is fixed to TYPE_NAME, so the argument is ignored.
	 */
	public void setTypeName(String type) {
		// can not set type of UserTransportItem
	}
	
	/**
	 * Reads the six settings from the user attributes of the dialog data; the flags count as set
	 * when BasicStringTool.isPositive accepts the stored text, which matches the "true"/"false"
	 * strings getMetadata writes.
	 */
	@Override
	public void fromDialogData(Attribute dialogData) {
		super.fromDialogData(dialogData);
		// import behaviour
		this.userLogin = UserTransportPackageHelper.getUserAttributeValue(dialogData, "userLogin");
    this.doNotImportIfUserExists = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, "doNotImportIfUserExists"));
    this.useExistingUserUserGroups = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, "UseExistingUser-UserGroups"));
    this.groupImportBehaviour = UserTransportPackageHelper.getUserAttributeValue(dialogData, "UserGroupImportBehaviour");
    this.useExistingUserNdsReference = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, "ndsUseExistingUserReference"));
    this.ndsImportBehaviour = UserTransportPackageHelper.getUserAttributeValue(dialogData, "ndsImportBehaviour");
	}
	
  @Override
  public void fromMetadata(Attribute metadataAttr) {
    // Mirrors getMetadata: the settings come from the "dialogData" child and the URN from the
    // extra data attribute.
    Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
    fromDialogData(dialogDataAttr);
    Attribute extAttr = getExtraDataAttribute(metadataAttr);
    this.userUrn = UserTransportPackageHelper.getUserAttributeValue(extAttr, "userURN");
  }

  @Override
  public void setExternConfiguration() {
  	// Replaces the two interactive choices with fixed ones, creating missing groups and dropping a
  	// missing NDS reference, so that no later stage returns a dialog.
  	if ("optInteractiveGroupBehaviour".equals(this.groupImportBehaviour))
  		this.groupImportBehaviour = "optCreateUserGroupsOnImport";
  	if ("optInteractiveNdsBehaviour".equals(this.ndsImportBehaviour))
  		this.ndsImportBehaviour = "optNoNdsReference";
  }
	

  @Override
  public Attribute getMetadata() {
    // Writes the six settings under a new "dialogData" child, booleans as "true"/"false", then
    // looks the user up by login to store its URN.
    Attribute result = super.getMetadata();
    Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
    // transport item attributes
    BAO.Attribute().appendChild(result, dialogDataAttr);
    
		// user item specific attributes
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("userLogin", this.userLogin));
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfUserExists", Boolean.toString(this.doNotImportIfUserExists)));
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("UseExistingUser-UserGroups", Boolean.toString(this.useExistingUserUserGroups)));
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("UserGroupImportBehaviour", this.groupImportBehaviour));
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("ndsUseExistingUserReference", Boolean.toString(this.useExistingUserNdsReference)));
    BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("ndsImportBehaviour", this.ndsImportBehaviour));
    
    Attribute extraData = getExtraDataAttribute(result);
      
    // The lookup runs in its own transaction; on a DatabaseException the warning is logged and
    // userUrn keeps its earlier value.
    UserManager userManager = ManagerService.getUserManager();
    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
      tha.beginIfFirst();
      User user = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, this.userLogin);
      this.userUrn = getUserURN(user);
    } catch (DatabaseException dbe) {
    	transport_packagesLogger.warn("Thrown selecting user={}", dbe, this.userLogin);
    } 
    // The URN entry is written only when a URN is known, so fromMetadata may read no value for it.
    if (this.userUrn != null) 
      BAO.Attribute().appendChild(extraData, BAO.Attribute().newAttribute("userURN", this.userUrn));
    return result;
  }


	@Override
	public TransportItemDialogHelper getDialogHelper() {
		return new UserTransportItemDialogHelper();
	}

	/**
	 * Each call runs every step in order, and each step acts only when importStage matches its own
	 * stage. A call can therefore pass several stages at once, for example 0 to 6 when no loose
	 * end needs a dialog. It can also stop at a dialog, and the next call resumes at that stage
	 * with importObject ignored.
	 */
	@Override
	public TransportItemImportResult importObject(Session session,
	    Object importObject, TransportItemContext context) {
		transport_packagesLogger.trace("UserTransportItem: Import User object ");
		TransportItemImportResult result = null;
		
		doFirstCall(importObject);
		
		// check whether user exists
		checkUserExists();
		
		// resolve loose ends before importing
    TransportItemImportResult tmp = resolveGroupLooseEnd(session);
    // A group dialog keeps the stage at 2, so the NDS step does nothing on that call and cannot
    // replace the group result.
    if (tmp != null)
    	result = tmp;
    tmp = resolveUserNdsReference(session);
    if (tmp != null)
    	result = tmp;
    
    // import
    importUser(session, context);
    
		// Every path to stage 6 clears currentUser, whether the user was skipped or imported, so
		// this marks the item finished in both cases.
		if (this.currentUser == null && this.importStage == 6) {
			// user skipped
			setFinished(true);
		}
    return result;
	}

	/**
	 * Runs only at stage 0; later calls keep the user taken here and ignore their argument.
	 */
	private void doFirstCall(Object importObject) {
		transport_packagesLogger.trace("doFirstCall Import stage={}", this.importStage);
    if (this.importStage == 0) {
    	this.currentUser = (User) importObject;
    	if (this.userLogin == null)
    		this.userLogin = this.currentUser.getLogin();
      this.importStage++;
    }
  }

	/**
	 * With the skip option set and the user's URN already present, the import jumps to stage 6 and
	 * the user is dropped; otherwise stage 1 always moves on to 2.
	 */
	private void checkUserExists() {
		transport_packagesLogger.trace("checkUserExists Import stage={}", this.importStage);
    if (this.importStage == 1 && this.doNotImportIfUserExists) {
      URNService urnService = 
        Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
      URN userURN = urnService.createURN(this.currentUser);
      // User urn exists, Skip import this user 
      if (urnService.existsObject(userURN)) {
        this.importStage = 6;
        transport_packagesLogger.trace("checkUserExists, login={}User found", this.currentUser.getLogin());
        this.currentUser = null;
        return;
      } 
      transport_packagesLogger.trace("checkUserExists, login={}User not found", this.currentUser.getLogin());
    } 
    if (importStage == 1)
      this.importStage = 2;
	}
	
	/**
	 * An action chosen in the dialog takes precedence over the configured behaviour and is
	 * cleared, so it is used only once.
	 */
	private TransportItemImportResult resolveGroupLooseEnd(Session session) {
		transport_packagesLogger.trace("resolveGroupLooseEnd Import stage={}", this.importStage);
  	TransportItemImportResult result = null;
  	if (this.importStage == 2) {
  		String importBehaviour = mapActionToImportBehaviour(getInteractiveImportAction());
  		if (importBehaviour == null)
  			importBehaviour = this.groupImportBehaviour;
  		else
  			this.setInteractiveImportAction(null);

  		// When the user already exists, its group assignments replace the imported ones and the
  		// stage moves to 3, which skips the behaviour switch below.
  		if (this.useExistingUserUserGroups) {
  			// use group of existing user
        URNService urnService = 
          Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
        URN userURN = urnService.createURN(this.currentUser);
        User existingUser = (User) urnService.getObject(userURN);
        if (existingUser != null) {
        	// remove group assignments
        	BAO.User().removeFromAllGroups(this.currentUser);
        	// transfer group assignments from existing user
        	BAO.User().transferGroups(existingUser, this.currentUser);
        	this.importStage++;
        	transport_packagesLogger.trace("resolveGroupLooseEnd, groups from existing User used Import stage={}", this.importStage);
        }
      }
  		// no resolution before
  		if (this.importStage == 2) {
  			// The interactive option moves the stage on only when no group is missing; otherwise
  			// the returned dialog keeps the stage at 2 until a choice arrives.
  			if ("optInteractiveGroupBehaviour".equals(importBehaviour)) {
  				transport_packagesLogger.trace("resolveGroupLooseEnd Interactive resolution");
  				result = createGroupInteractiveDialog(session);
  			} else if ("optCreateUserGroupsOnImport".equals(importBehaviour)) {
  				// remember to create missing ones later
  				this.createMissingUserGroups = userGroupsAreMissing();
  				transport_packagesLogger.trace("resolveGroupLooseEnd Create missing UserGroups on Import={}", this.createMissingUserGroups);
  				this.importStage++;
  			} else if ("optImportInExistingGroupsOnly".equals(importBehaviour)) {
          // remove non existent user groups
          removeNonExistentUserGroups();
  				transport_packagesLogger.trace("resolveGroupLooseEnd Import into existing UserGroups only");
  				this.importStage++;
  			} else if ("optDoNotImportUserOnLooseEnd".equals(importBehaviour)) {
  				// With this option a single missing group skips the user and also the NDS stage,
  				// by jumping straight to 6.
  				if (userGroupsAreMissing()) {
  					// skip user; skip nds stage
  		    	transport_packagesLogger.trace("resolveGroupLooseEnd Loose end found, not importing");
  		    	this.importStage = 6;
  		    	this.currentUser = null;
  				} else
  					this.importStage = 3;
  			}
  		}
  	}
  	return result;
	}

	/**
	 * Works like the group step: a pending dialog action is used once, otherwise
	 * ndsImportBehaviour applies, and an unknown behaviour leaves the stage at 3.
	 */
	private TransportItemImportResult resolveUserNdsReference(Session session) {
		transport_packagesLogger.trace("resolveUserNdsReference Import stage={}", this.importStage);
  	TransportItemImportResult result = null;
  	if (this.importStage == 3) {
  		String importBehaviour = mapActionToImportBehaviour(getInteractiveImportAction());
  		if (importBehaviour == null)
  			importBehaviour = this.ndsImportBehaviour;
  		else
  			this.setInteractiveImportAction(null);
  		
  		// When the user already exists, its authentication system is copied over and the stage
  		// jumps to 5, bypassing the behaviour switch.
  		if (this.useExistingUserNdsReference) {
        URNService urnService = 
          Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
        URN userURN = urnService.createURN(this.currentUser);
        User existingUser = (User) urnService.getObject(userURN);
        if (existingUser != null) {
        	String authSystem = existingUser.getAuthenticationSystem();
        	this.currentUser.setAuthenticationSystem(authSystem);
        	this.importStage = 5;
        	transport_packagesLogger.trace("resolveUserNdsReference Use existing Users NDS Reference");
        }
      }
  		if (this.importStage == 3) {
  			if ("optInteractiveNdsBehaviour".equals(importBehaviour)) {
  				transport_packagesLogger.trace("resolveUserNdsReference Interactive resolution");
  				result = createNdsInteractiveDialog(session);
  			} else if ("optDoNotImportUserOnLooseEnd".equals(importBehaviour)) {
  				// The user is imported only if its authentication system is empty, built in, or a
  				// configured connector; otherwise it is skipped with stage 6.
  				if (ndsConnectorExistsWhenNotNull(this.currentUser.getAuthenticationSystem())) {
  					this.importStage = 5;
  		    	transport_packagesLogger.trace("resolveUserNdsReference Loose end found, not importing");
  				} else {
  		    	this.importStage = 6;
  		    	this.currentUser = null;
  				}
  			} else if ("optNoNdsReference".equals(importBehaviour)) {
  				// A missing connector is cleared to null so the user is imported without an NDS
  				// reference; an existing one is kept.
  				if (!ndsConnectorExistsWhenNotNull(this.currentUser.getAuthenticationSystem())) {
  					// reset NDS env
  	    		transport_packagesLogger.trace("resolveUserNdsReference Loose end found, resetting NDS Reference");
  					this.currentUser.setAuthenticationSystem(null);
  				}
  				this.importStage = 5;
  			}
  		}
  	}
  	return result;
	}
	
	/**
	 * With a missing connector this builds a one-row list: the user info line and a choice between
	 * skipping the user and dropping the reference. The stage stays at 3; with no loose end the
	 * stage moves straight to 5.
	 */
	private TransportItemImportResult createNdsInteractiveDialog(Session session) {
  	TransportItemImportResultImpl result = null;
  	if (!ndsConnectorExistsWhenNotNull(this.currentUser.getAuthenticationSystem())) {
      // user loose end; create data for dialog
      transport_packagesLogger.trace("createNdsInteractiveDialog Loose end to resolve, creating dialog");
      CisResourceBundle rsrc = session.getResourceBundle();
      String userDetails = UserTransportPackageHelper.getUserInfoLine(this.currentUser.getLogin());
  		ListComponentRowData.ListComponentCellData firstColumnData =  new ListComponentRowData.ListComponentCellData(
  		  userDetails, null, false);
  		
      //create combo box data
  		List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<ListComponentRowData.ListComponentCellData>(5);
  		secondColumnData.add(new ListComponentRowData.ListComponentCellData(
  		  "optDoNotImportUserOnLooseEnd",
  		  "optDoNotImportUserOnLooseEnd", true));
  		secondColumnData.add(new ListComponentRowData.ListComponentCellData(
  		  "optNoNdsReference",
  		  "optNoNdsReference", true));
      
      ListComponentModel listModel = UserTransportPackageHelper.createImportActionList(
        rsrc.get("trp-lblNDSLooseEndAssignment"), new String[]{"lblUser", "hdrAction"}, 
        firstColumnData, secondColumnData);
      result = new TransportItemImportResultImpl();
      result.setInteractiveActions(listModel);
    } else {
  		transport_packagesLogger.trace("createNdsInteractiveDialog No loose end to resolve");
      // no loose ends with NDS
      this.importStage = 5;
    }
  	return result;
	}
	
	/**
	 * Offers the three group options for the user when at least one group is missing and keeps the
	 * stage at 2; when no group is missing it advances to 3.
	 */
	private TransportItemImportResult createGroupInteractiveDialog(Session session) {
  	TransportItemImportResultImpl result = null;
  	if (userGroupsAreMissing()) {
      // user loose end; create data for dialog
  		transport_packagesLogger.trace("createGroupInteractiveDialog Loose end to resolve, creating dialog");
      CisResourceBundle rsrc = session.getResourceBundle();
      String userDetails = UserTransportPackageHelper.getUserInfoLine(this.currentUser.getLogin());
  		ListComponentRowData.ListComponentCellData firstColumnData =  new ListComponentRowData.ListComponentCellData(
  		  userDetails, null, false);
  		
      //create combo box data
  		List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<ListComponentRowData.ListComponentCellData>(5);
  		secondColumnData.add(new ListComponentRowData.ListComponentCellData(
  		  "optCreateUserGroupsOnImport",
  		  "optCreateUserGroupsOnImport", true));
  		secondColumnData.add(new ListComponentRowData.ListComponentCellData(
        "optImportInExistingGroupsOnly",
        "optImportInExistingGroupsOnly", true));
  		secondColumnData.add(new ListComponentRowData.ListComponentCellData(
    	  "optDoNotImportUserOnLooseEnd",
    	  "optDoNotImportUserOnLooseEnd", true));
      
      ListComponentModel listModel = UserTransportPackageHelper.createImportActionList(
        rsrc.get("trp-lblUserGroupLooseEndAssignment"), new String[]{"lblUser", "hdrAction"}, 
        firstColumnData, secondColumnData);
      
      result = new TransportItemImportResultImpl();
      result.setInteractiveActions(listModel);
    } else {
  		transport_packagesLogger.trace("createGroupInteractiveDialog No loose end to resolve");
      // no loose ends with UserGroups
      this.importStage++;
    }
  	return result;
	}

  /**
   * Groups whose URN does not exist are collected first and removed afterwards, so the user's
   * group collection is not changed while its iterator is in use.
   */
  private void removeNonExistentUserGroups() {
    URNService urnService = 
      Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
  	List<UserGroup> toRemove = new ArrayList<UserGroup>(this.currentUser.groupsSize());
  	if (!this.currentUser.groupsIsEmpty()) {
      Iterator<UserGroup> groupsIterator = this.currentUser.groupsIterator();
      while(groupsIterator.hasNext()) {
      	UserGroup group = groupsIterator.next();
        URN groupURN = urnService.createURN(group);
        // User group does not exist, do not import this group
        if (!urnService.existsObject(groupURN))
        	toRemove.add(group);
      }
      
      for (UserGroup group : toRemove)
      	this.currentUser.removeFromGroup(group);
  	}
  }

  /**
   * Returns true when at least one group of the current user has no existing URN; a null or empty
   * group enumeration gives false.
   */
  private boolean userGroupsAreMissing() {
  	boolean result = true;
    Iterator<UserGroup> groups = BAO.User().getGroupsEnumeration(this.currentUser);
    URNService urnService = 
      Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
    if (groups != null) {
      // The loop stops at the first missing group, because result becomes false and is never set
      // back to true.
      while(groups.hasNext() && result) {
      	UserGroup group = groups.next();
        URN groupURN = urnService.createURN(group);
        result &= urnService.existsObject(groupURN);
      }
    }
    return !result;
  }
  
  /**
   * Delegates to the inherited getObjectURN.
   */
  protected String getUserURN(User user) {
    return this.getObjectURN(user);
  }
  
  @Override
  public void exportItem(Session session, TransportItemContext context,
      SingletonEnum strategyFactoryId) {
  	// The prefix is stored in the context only when absent, so an earlier value wins; otherwise it
  	// is derived from the type name and the current item number.
  	String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
  	if (zipEntryPrefix == null) {
    	zipEntryPrefix = UserTransportPackageImExHelper.getZipEntryPrefix(this.getTypeName(), context.getCurrentItemNumber());
    	context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
  	}
  	
  	super.exportItem(session, context, strategyFactoryId);
  }
  
  /**
   * Group creation happens only at stage 5 and only if group resolution found missing groups under
   * the create option.
   */
  private void doCreateGroupsOnImport(User user, Session session, TransportItemContext context) {
  	if (this.importStage == 5 && this.createMissingUserGroups)
  		createMissingUserGroups(user, session, context);
  }

  /**
   * Interactive actions already carry the option keys used as behaviours, so the action string is
   * returned unchanged; null means no action is pending.
   */
  private String mapActionToImportBehaviour(String importAction) {
  	String result = importAction;
  	return result;
  }
  
  /**
	 * @return the userLogin
	 */
	public final String getUserLogin() {
		return userLogin;
	}

	/**
	 * @param userLogin the userLogin to set
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

  /**
   * Only stage 5 writes the user. A DatabaseException left after the retries is logged and added
   * to the report instead of being thrown.
   */
  private void importUser(Session session, TransportItemContext context) {
  	if (this.importStage == 5) {
  		// The report gets the user line before the write and either "Import ok" or the exception
  		// text after it.
  		addToReport(session, this.userLogin, context);
    	doCreateGroupsOnImport(this.currentUser, session, context);
  		String login = this.currentUser.getLogin();
  		//import
  		try {
  			updateUser(this.currentUser, context);
	    	String detailsLine = UserTransportPackageHelper.getUserInfoLine(login);
    		String processInfoKey = context.getProcessInfoKey();
    		updateProcessInfoDetails(session, processInfoKey, detailsLine);
        addToReport(session, "Import ok", context);
  		} catch (DatabaseException dbe) {
  			transport_packagesLogger.warn("Thrown trying to insert User={}", dbe, login);
        addToReport(session, "Import:" + dbe.toString(), context);
  		}
  		// Set after both success and failure, so a failed write is not retried by later
  		// importObject calls.
  		this.importStage = 6;
  		this.currentUser = null;
  	}
	}

  /**
   * Makes up to three attempts, each in a fresh transaction. An existing user is deleted, roles
   * are mapped, then the user and its group relations are inserted and committed. A successful
   * attempt breaks the loop; a failed one waits 300 ms.
   */
  private void updateUser(User curr, TransportItemContext context) {
  	 DatabaseException commitException = null;
     final int MAX_RETRY = 3;
     for (int i = 0; i < MAX_RETRY; i++) {

         // Cleared at the start of each attempt, so a later success discards an earlier failure
         // and nothing is rethrown.
         commitException = null;
         try {

             UserManager manager = ManagerService.getUserManager();
             try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
                 tha.beginIfFirst();
                 if (manager.isUserExistent(DBIdent.RDEUSER, tha, curr))
                     manager.deleteUser(DBIdent.RDEUSER, tha, curr.getLogin());

                 mappingUserRole(curr, context);

                 manager.insertUser(DBIdent.RDEUSER, tha, curr);
                 manager.updateUserGroupRelations(DBIdent.RDEUSER, tha, curr);
                 tha.commitOnCleanup();
             }
             break;

         } catch (DatabaseException ex) {
             ThreadCenter.sleep(300L);
             transport_packagesLogger.debug("update failed. retry={}, cause={}", i, ex);
             commitException = ex;
         }
     }

     // rethrow the last exception
     if(commitException != null) {
         // Reached only when all three attempts failed; the method declares no throws clause, so
         // DatabaseException must be unchecked.
         throw commitException;
     }
  }
  
  /**
   * For each group of the user, walks up the parent chain of its replicated copy to find the
   * highest missing ancestor. Example: with path a/b/c where only a exists, groupToPersist ends as
   * b and persistentGroup as a. If no ancestor exists, the top group is inserted as a root; a
   * group that already exists is left alone.
   */
  private void createMissingUserGroups(User user, Session session, TransportItemContext context) {
    URNService urnService = 
      Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
    Iterator<UserGroup> groups = user.groupsIterator();
    UserGroupManager groupManager = ManagerService.getUserGroupManager();
    while(groups.hasNext()) {
      UserGroup group = groups.next();
      URN groupURN = urnService.createURN(group);
      UserGroup persistentGroup = DBReplicationVisitor.defaultReplicate(group);
      UserGroup groupToPersist = null;
      // Stops at the first ancestor whose URN exists, or when the chain ends, leaving
      // persistentGroup null.
      while (persistentGroup != null && !urnService.existsObject(groupURN)) {
      	groupToPersist = persistentGroup;
      	persistentGroup = persistentGroup.getParent();
      	if (persistentGroup != null)
      		groupURN = urnService.createURN(persistentGroup);
      }
      if (groupToPersist != null) {
      	boolean commit = false;
      	try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
      		tha.beginIfFirst();
          if (persistentGroup == null) {
          	// no new parent group, insert as root
          	groupManager.insertUserGroup(DBIdent.RDEUSER, tha, groupToPersist);
          } else {
            // insert below the existing parent group
          	persistentGroup = groupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, persistentGroup.getPath());
            // The parent is reloaded by path and write-locked before the missing subtree is
            // attached to it.
            TransactionHandlerUtils.lock(tha, persistentGroup, false, LockType.WRITE);
            // The parent link is cleared before addChildGroup attaches the group to the reloaded
            // parent.
            groupToPersist.setParent(null);
            BAO.UserGroup().addChildGroup(persistentGroup, groupToPersist);
          }
          tha.commitOnCleanup();
      	} catch (DatabaseException dbe) {
      		transport_packagesLogger.warn("Thrown trying to insert a UserGroup", dbe);
	        // A failure affects only this group; it is logged, reported, and the loop continues
	        // with the next group.
	        addToReport(session, "Import:" + dbe.toString(), context);
      	}
      }
    }
  }
  
  
  /**
   * Appends the user info line for the given text to the report of the context's process info.
   */
  private void addToReport(Session session, String userLogin, TransportItemContext context) {    
    String reportLine = UserTransportPackageHelper.getUserInfoLine(userLogin);
    
    // get id of PI
    String processInfoKey = context.getProcessInfoKey();
    updateProcessInfoReport(session, processInfoKey, reportLine);
	}

  /**
   * Counts as existing when the alias is one of the two built-in repository names, null or empty,
   * or a child of the "reddot.idea.nds" registry attribute. If that registry attribute is absent,
   * any other alias counts as missing.
   */
  private boolean ndsConnectorExistsWhenNotNull(String ndsConnectorAlias) {
    // first check the standard nds connectors
    boolean exists = "RedDot LiveServer Repository".equals(ndsConnectorAlias) || "Internal Repository".equals(ndsConnectorAlias);
    if (!exists) {
	    if (ndsConnectorAlias == null || BasicStringTool.isEmptyString(ndsConnectorAlias)) {
	    	exists = true;
	    } else {
	      Attribute ndsRoot = RegistryUtils.getAttribute("reddot.idea.nds");
	      if (ndsRoot != null)
	      	exists = (BAO.Attribute().getChildByNameNoEx(ndsRoot, ndsConnectorAlias) != null);
	    }
    }
    return exists;
	}

	public boolean isDoNotImportIfUserExists() {
		return doNotImportIfUserExists;
	}

	public void setDoNotImportIfUserExists(boolean doNotImportIfUserExists) {
		this.doNotImportIfUserExists = doNotImportIfUserExists;
	}

	public boolean isUseExistingUserUserGroups() {
		return useExistingUserUserGroups;
	}

	public void setUseExistingUserUserGroups(boolean useExistingUserUserGroups) {
		this.useExistingUserUserGroups = useExistingUserUserGroups;
	}

	public String getGroupImportBehaviour() {
		return groupImportBehaviour;
	}

	public void setGroupImportBehaviour(String groupImportBehaviour) {
		this.groupImportBehaviour = groupImportBehaviour;
	}

	public boolean isUseExistingUserNdsReference() {
		return useExistingUserNdsReference;
	}

	public void setUseExistingUserNdsReference(boolean useExistingUserNdsReference) {
		this.useExistingUserNdsReference = useExistingUserNdsReference;
	}

	public String getNdsImportBehaviour() {
		return ndsImportBehaviour;
	}

	public void setNdsImportBehaviour(String ndsImportBehaviour) {
		this.ndsImportBehaviour = ndsImportBehaviour;
	}

	public boolean isCreateMissingUserGroups() {
		return createMissingUserGroups;
	}

	public void setCreateMissingUserGroups(boolean createMissingUserGroups) {
		this.createMissingUserGroups = createMissingUserGroups;
	}

  /**
   * Ignored roles are removed first; then the role mapping from the context is applied, or the
   * default mapping from UserUtils when the context holds none.
   */
  private void mappingUserRole(User user, TransportItemContext context) {
    UsersUpdateUtils.removeIgnoredRoles(user);


      @SuppressWarnings("unchecked")
      Map<String, String> map = (Map<String, String>) context.get("rde.trpackage.userRoleMapping");
    if (map == null) {
      map = UserUtils.getUserMappingRole();
    }
    UsersUpdateUtils.userRoleMapping(user, map);
  }

  /**
   * Shows only the login, not the import stage or settings.
   */
  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("UserTransportItem{");
    sb.append("userLogin=").append(this.userLogin);
    sb.append('}');
    return sb.toString();
  }

}

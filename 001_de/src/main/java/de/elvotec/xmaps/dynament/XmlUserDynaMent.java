/*
 * Runs the user DynaMent: it reads the mode attribute of a dynament element and carries out user
 * work, such as reporting users or groups, creating, updating, loading or deleting a user, editing
 * group memberships, checking existence or sessions, and logging in or out. doProcess runs while
 * the document is processed. The modes login, login-trusted, logout and session only prepare there
 * and set the post-process flag, and doPostProcess later does their work against the weblet
 * session. Repository and directory-service access goes through iolet requests, while reports page
 * through the user and group managers. Failures are mostly reported as error codes on the
 * processing context rather than thrown, so callers check that code instead of the returned
 * element, which is often null.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.db.access.manager.user.UserGroupIdentity;
import de.elvotec.db.access.manager.user.UserGroupManager;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectBao;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.asynch.AsynchronousService;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.attr.reporter.AttributeReporter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.UserDmModeReportRedundantStructureCallback;
import de.elvotec.idea.bb.user.UserFAttrSearchCallback;
import de.elvotec.idea.bb.user.UserFAttrsAttributeValue;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.bb.user.UserUpdateByFilterProcess;
import de.elvotec.idea.bb.user.UsersUpdateAttributes;
import de.elvotec.idea.bb.user.UsersUpdateByFilterProcess;
import de.elvotec.idea.bb.user.authentication.PasswordUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.nds.NdsConnector;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.nds.NdsUserImpl;
import de.elvotec.idea.nds.NdsUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * User DynaMent.
 */

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlUserDynaMent extends XmlDynaMent {

    /**
     * Two loggers with separate roles: logLogger gets the stack traces of unexpected exceptions,
     * and userLogger gets one-line audit entries about the user handled by each mode.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

    /**
     * Both services are looked up in config. asynchService is needed only when an update is queued
     * with asynchronous set; webletSessionPool is needed by logout to anonymize the session. Both
     * stay null until config has run.
     */
    private AsynchronousService asynchService;
    private WebletSessionPool webletSessionPool;
    /**
     * Listed for load mode in the attribute table below; it is never read elsewhere in this class.
     */
    private static final String ATTR_LEVEL = "level";

    /**
     * The public ATTR_ constants below name dynament element attributes. Pre-processing reads them
     * through getProcessedAttribute, and post-processing reads them straight from the DOM element
     * with getAttribute.
     */
    public static final String DM_USER = "rde-dm:user";
    public static final String DEFAULT_TAG = "rde-idea:user";
    public static final String ATTR_USER = "user";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_NDS = "directory-service";
    public static final String ATTR_LOGIN_CONTENT = "login-content";
    public static final String ATTR_LOGOUT_CONTENT = "logout-content";
    public static final String ATTR_LOGIN_FAIL_CONTENT = "login-fail";
    public static final String ATTR_LOGIN_COOKIE = "login-cookie";
    /**
     * Value pair for login-cookie: logout expires the authentication cookie unless the attribute
     * equals "keep" exactly, so "expire" and any other value both expire it.
     */
    public static final String ATTR_AUTH_COOKIE_EXPIRE = "expire";
    public static final String ATTR_AUTH_COOKIE_NOT_EXPIRE = "keep";
    public static final String ATTR_REDIRECT = "redirect";
    public static final String ATTR_REDIRECT_PARAMETER = "redirect-parameter";
    public static final String ATTR_LOGIN_URL = "login-url";
    public static final String ATTR_LOGIN_FAIL_URL = "login-fail-url";
    public static final String ATTR_LOGOUT_URL = "logout-url";
    /**
     * When relogin is positive, a login for the user who is already logged in with authentication
     * status 3 is not short-circuited, and the credentials are checked again.
     */
    public static final String ATTR_RELOGIN = "relogin";
    /*
     * If set, the login is only checked without doing a login.
     * This is used with OTDS, where the login redirect is done via POST.
     */
    public static final String ATTR_CHECKONLY = "checkonly";
    /**
     * Used only during logout with redirect: unless this attribute counts as negative,
     * txNoCookieAuth=yes& is appended to the redirect parameters.
     */
    public static final String ATTR_SUPPRESS_COOKIE_RELOGIN = "suppress-cookie-relogin";

    /**
     * Attribute of the user filter in the mode "redundant-structure".
     * Names the database structure that contains the redundant user information.
     */
    private static final String ATTR_DB_STRUCTURE = "db-structure";

    /**
     * The only non-empty op value that report mode accepts; any other op makes report mode return
     * an empty result element.
     */
    public static final String DEFAULT_USER = "user";
    /**
     * Values of the mode attribute that doProcess and doPostProcess dispatch on. An empty mode is
     * treated as session.
     */
    public static final String MODE_REPORT = "report";
    public static final String MODE_REPORT_GROUP = "report-group";
    public static final String MODE_SESSION = "session";
    public static final String MODE_CREATE = "create";
    public static final String MODE_UPDATE = "update";
    public static final String MODE_DELETE = "delete";
    public static final String MODE_LOGIN = "login";
    public static final String MODE_LOGIN_TRUSTED = "login-trusted";
    public static final String MODE_LOGOUT = "logout";
    public static final String MODE_LOAD = "load";
    public static final String MODE_EXISTS = "exists";
    public static final String MODE_SESSIONCHECK = "session-check";

    /**
     * Special mode in order to look for redundant information of the user-tree.
     */
    private static final String MODE_REDUNDANT_STRUCTURE = "redundant-structure";

    /**
     * Selects the source for update mode: with user-filter, update changes every user matched by
     * the filter, while create ignores this attribute and always works on the single loaded user.
     */
    public static final String ATTR_USERS_TYPE = "type";
    public static final String USERS_TYPE_LOADEDUSER = "loaded-user";
    public static final String USERS_TYPE_USERFILTER = "user-filter";

    /**
     * For mode groups, type picks the target (the loaded user's attribute tree or a filtered set
     * of users). op picks whether the rde-rd:group children are applied or all groups are removed.
     */
    public static final String MODE_GROUPS = "groups";
    public static final String ATTR_GROUPS_TYPE = "type";
    public static final String GROUPS_TYPE_LOADEDUSER = "loaded-user";
    public static final String GROUPS_TYPE_USERFILTER = "user-filter";
    public static final String GROUPS_OP_UPDATE = "update";
    public static final String GROUPS_OP_REMOVEALL = "remove-all";

    /**
     * Comma-separated list. If it contains the entry "groups", the user's groups are cleared
     * before the loaded values are applied during update.
     */
    public static final String ATTR_UPDATE_PROPERTY_TYPES = "property-types";
    public static final String UPDATE_PROPERTY_GROUPS = "groups";

    /**
     * Sort keys for report mode. Only "name" (case-insensitive) changes the sort column; any other
     * value keeps sorting by login.
     */
    public static final String SORT_FIELD_LOGIN = "username";
    public static final String SORT_FIELD_NAME = "name";

    public static final String VALID_UPDATE_TYPES = "groups";

    /**
     * Per-child values of the mode attribute on rde-rd:group elements; children with any other
     * mode are ignored.
     */
    public static final String UPDATE_MODE_ADD = "add";
    public static final String UPDATE_MODE_REMOVE = "remove";

    /**
     * Read from each rde-rd:group child, not from the dynament element. When it is positive, an
     * added group path must already exist in the user-group database.
     */
    public static final String ATTR_GROUPS_CHECKPATH = "check-path";

    /**
     * When positive, bulk group or property updates are queued on the asynchronous processor
     * instead of running in the request thread.
     */
    public static final String ATTR_UPDATE_ASYNCH = "asynchronous";

    /**
     * rdeCurrentSessionUser: login value of the mode "load", which selects the user of the current session.
     */
    public static final String RDE_CURRENT_SESSION_USER = "rdeCurrentSessionUser";

    /**
     * Only report-group mode uses these names to build its result: one item element per group,
     * with nested attributes/attribute/values/value elements for group attributes.
     */
    private static final String ATTR_PATHPREFIX = "pathprefix";
    private static final String ELEMENT_NAME_GROUPS = "groups";
    private static final String ELEMENT_NAME_GROUP = "group";
    private static final String ATTRIBUTE_NAME_PATH = "path";
    private static final String ATTRIBUTE_NAME_NAME = "name";
    private static final String ATTRIBUTE_NAME_DEPTH = "depth";
    private static final String ELEMENT_NAME_ATTRIBUTES = "attributes";
    private static final String ELEMENT_NAME_ATTRIBUTE = "attribute";
    private static final String ELEMENT_NAME_VALUES = "values";
    private static final String ELEMENT_NAME_VALUE = "value";

    /**
     * Enables/disables the authentication-session-cookie functionality, defaults to enabled.
     */
    private static final String ATTR_AUTH_COOKIE = "auth-cookie";

    /**
     * Each row gives an attribute name, two flags, an empty column and the default value in column
     * index 4. Report mode reads column 4 through getAttributeInfo when chunk numbers don't parse,
     * so both chunk defaults of "0" leave chunking off. The trailing comments name the modes that
     * use each attribute.
     */
    public static final String[][] dmPrivateAttributes = { { "item-tag",                       "no", "yes", "", "rde-idea:user-item" }, // Reporting
        { "op",                             "no", "yes", "", DEFAULT_USER }, // All
        { "depth",                          "no", "yes", "", "10" }, // Reporting
        { "buffersize",                     "no", "yes", "", "32" }, // Reporting
        { "user",                           "no", "yes", "", "" }, // All
        { "password",                       "no", "yes", "", "" }, // All
        { "relogin",                        "no", "yes", "", "" }, // Login
        { "login-content",                  "no", "yes", "", "" }, // Login
        { "login-fail",                     "no", "yes", "", "" }, // Login
        { "logout-content",                 "no", "yes", "", "" }, // Logout
        { "redirect",                       "no", "yes", "", "" }, // Login, Logout
        { "redirect-parameter",             "no", "yes", "", "" }, // Login, Logout
        { "login-url",                      "no", "yes", "", "" }, // Login
        { "login-fail-url",                 "no", "yes", "", "" }, // Login
        { "logout-url",                     "no", "yes", "", "" }, // Logout
        { "directory-service",              "no", "yes", "", "" }, // All
        { "path",                           "no", "yes", "", "" }, // Load, Update
        { ATTR_LEVEL,                           "no", "yes", "", "" }, // Load
        { "delim",                          "no", "yes", "", ";" }, // Report
        { "resulttype",                     "no", "yes", "", "csv" }, // Report, shared with the AttributeReporter
        { "filename",                       "no", "yes", "", "" }, // Report, shared with the AttributeReporter
        { "login-cookie",                   "no", "yes", "", ATTR_AUTH_COOKIE_EXPIRE }, // Login
        { "suppress-cookie-relogin",        "no", "yes", "", "" }, // Login
        { "encoding",                       "no", "yes", "", "" }, // Report, shared with the AttributeReporter
        { "chunksize",                      "no", "yes", "", "0" }, // Report,
        { "chunk",                          "no", "yes", "", "0" }, // Report,
        { "sortedby",                       "no", "yes", "", SORT_FIELD_LOGIN }, // Report
        { "sortorder",                      "no", "yes", "", "asc" }, // Report
        { ATTR_UPDATE_PROPERTY_TYPES,            "no", "yes", "", "" }, // Update
        { ATTR_USERS_TYPE,                       "no", "yes", "", "" }, // MODE_GROUPS, Update
        { ATTR_AUTH_COOKIE,                 "no", "yes", "", "true" }, // Login
        { ATTR_GROUPS_CHECKPATH,                 "no", "yes", "", "no" }, // MODE_GROUPS add to check if group path exists
        { ATTR_UPDATE_ASYNCH,                    "no", "yes", "", "no" }, // MODE_GROUPS asynchronous (write a process report)
        { ATTR_CHECKONLY,                   "no", "yes", "", "no" }, // Login
    };

    /**
     * Also used as the key when doProcess records the complexity of a run.
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.USER;
    }

    /**
     * Merges this DynaMent's private attributes with the standard set once per instance, so every
     * mode sees the same attribute table and defaults.
     */
    public XmlUserDynaMent() {
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * The superclass is configured first, then the two services are fetched. Processing modes that
     * queue work or anonymize sessions before config has run would meet null services.
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        asynchService = context.getService(AsynchronousService.class);
        webletSessionPool = context.getService(WebletSessionPool.class);
    }

    /**
     * Dispatches on mode. Modes that work on the repository run here, and the session, login and
     * logout modes only set the post-process flag so doPostProcess finishes them. The returned
     * element is null for every mode except report, report-group and the pre-dispatch op check in
     * report.
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;
        // DOM getAttribute returns an empty string, never null, for a missing attribute, so the
        // length test below is how the default is detected.
        String mode = context.getDynamentElement().getAttribute("mode");
        // Complexity is recorded with the raw mode, before an empty mode is replaced by session.
        XmlDynamentHelper.noteComplexity(this.getType(), mode, 1);
        if (mode.length() == 0) {
            mode = MODE_SESSION;
        }

        // Unless cachingtime is exactly "-1", a minimum leasing time of 0 is put on the document
        // request protocol for every user mode, because user results depend on the session.
        if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
            context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "User-DynaMent");
        }

        if (mode.equals(MODE_REPORT)) {
            result = processReportMode(context);
        } else if (mode.equals(MODE_REPORT_GROUP)) {
            result = processReportGroup(context);
        } else if (mode.equals(MODE_CREATE)) {
            result = processUpdateMode(context, true);
        } else if (mode.equals(MODE_UPDATE)) {
            result = processUpdateMode(context, false);
        } else if (mode.equals(MODE_DELETE)) {
            result = processDeleteMode(context);
        } else if (mode.equals(MODE_LOGIN) || mode.equals(MODE_LOGIN_TRUSTED)) {
            result = processLoginMode(context);
        } else if (mode.equals(MODE_LOGOUT)) {
            // Logout only bumps the processing-instruction reference and marks the element for
            // post-processing with appserver="no"; postprocessLogoutMode does the actual logout.
            context.forceDocumentRequestProtocol().incProcessingInstructionReference();
            context.getDynamentProcessingInformation().setPostProcess(true);
            context.getDynamentElement().setAttribute("appserver", "no");
        } else if (mode.equals(MODE_LOAD)) {
            result = processLoadMode(context);
        } else if (mode.equals(MODE_EXISTS)) {
            result = processExistsMode(context);
        } else if (mode.equals(MODE_SESSIONCHECK)) {
            result = processSessionCheck(context);
        } else if (mode.equals(MODE_SESSION) || mode.length() == 0) {
            // postprocess will handle everything.
            context.getDynamentElement().setAttribute("mode", "session");
            this.setAttributeDefaultValue(context, "tag", DEFAULT_TAG);
            context.forceDocumentRequestProtocol().incProcessingInstructionReference();
            context.getDynamentProcessingInformation().setPostProcess(true);
        } else if (mode.equals(MODE_GROUPS)) {
            result = processGroupsMode(context);
        } else if (mode.length() > 0) {
            XmlDynamentHelper.reportError(this, context, -313, "Warn", "Unknown mode '" + mode + "'.");
        }

        return result;
    }

    /**
     * The type defaults to loaded-user. Any value other than the two known types does nothing and
     * reports no error.
     */
    private Element processGroupsMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        String type = this.getProcessedAttribute(context, ATTR_GROUPS_TYPE, GROUPS_TYPE_LOADEDUSER);
        if (GROUPS_TYPE_LOADEDUSER.equals(type)) {
            result = processGroupsInLoadedUser(context);
        } else if (GROUPS_TYPE_USERFILTER.equals(type)) {
            result = processUserFilterUpdate(context);
        }

        return result;
    }

    /**
     * Applies group additions and removals to every user matched by the rde-rd:user-filter child,
     * through a UserUpdateByFilterProcess. Without a filter child nothing is changed, and the
     * result is always null.
     */
    private Element processUserFilterUpdate(XmlDynaMentProcessingContext context) {

        Element result = null;
        List<String> removePaths = new LinkedList<>();
        List<String> addPaths = new LinkedList<>();

        // Group paths are gathered before the filter is checked, so check-path database lookups
        // and their -6623 warnings happen even when no filter element is present.
        getGroupPathsFromChildElements(context, removePaths, addPaths);

        Element filterNode = DOMHelper.getChildElementByName(context.getDynamentElement(), "rde-rd:user-filter");
        boolean asynchronous;
        String op;
        asynchronous = BasicStringTool.isPositive(getProcessedAttribute(context, ATTR_UPDATE_ASYNCH, "no"));
        op = getProcessedAttribute(context, "op", GROUPS_OP_UPDATE);
        UserQuery query;
        if (filterNode != null) {
            if (context.getDebugProcessInformation() != null) {
                // in debugging mode, the content of the filter-node becomes part of the result.
                context.getDynamentProcessingInformation().addChild(context, filterNode, true);
            }
            // createUserQuery returns null only for an invalid redundant-structure filter, and it
            // has already reported the error then.
            query = createUserQuery(context, filterNode);
            if (query == null) {
                return result;
            }
            UserUpdateByFilterProcess updateProcess = new UserUpdateByFilterProcess();

            // The op attribute maps to the process op mode: update gives 1, remove-all gives 0,
            // and anything else reports -6624 and stops before any process is built.
            if (GROUPS_OP_UPDATE.equals(op)) {
                updateProcess.setOpMode(1);
            } else if (GROUPS_OP_REMOVEALL.equals(op)) {
                updateProcess.setOpMode(0);

            } else {
                XmlDynamentHelper.reportError(this, context, -6624, "Error", "op=" + op);
                return result;
            }
            updateProcess.setGroupsToAdd(addPaths);
            updateProcess.setGroupsToRemove(removePaths);
            updateProcess.setUserQuery(query);
            // The task alias joins the current project and content ids, e.g. project 5 and content
            // 7 give UserDynaMentGroups-Project-5-Content-7.
            updateProcess.setTaskAlias("UserDynaMentGroups" + "-Project-" + context.getCurrentProjectId() + "-Content-"
                + context.getCurrentContentId());
            // The current time in milliseconds becomes the process key. It is forced into the
            // iolet session and, for asynchronous runs, also set on the process, so both carry the
            // same key.
            String procInfoKey = Long.toString(System.currentTimeMillis());
            context.getIoletSession().forceProcessKey(procInfoKey);
            updateProcess.setIoletSession(context.getIoletSession());
            updateProcess.setInteractive(false);

            String taskQueue = updateProcess.getTaskQueue();
            // Asynchronous runs go to the queue named by the process; synchronous runs execute
            // here and never touch asynchService.
            if (asynchronous) {
                updateProcess.setProcessInfoKey(procInfoKey);
                asynchService.getAsynchronousProcessor().addProcess(taskQueue, updateProcess);
            } else {
                // writeReport sits in finally, so a report is written even when runMe throws; the
                // exception still reaches the caller.
                try {
                    updateProcess.runMe(false);
                } finally {
                    updateProcess.writeReport();
                }
            }
        }
        return result;
    }

    /**
     * Edits the rde-groups child of the attribute at path (default rde-edit-user) in the session
     * user's attribute tree. Memberships are child attributes named groupN whose value is the
     * group path. Only the in-session tree changes here; nothing is written to the repository.
     */
    private Element processGroupsInLoadedUser(XmlDynaMentProcessingContext context) {
        Element result = null;
        String path = this.getProcessedAttribute(context, "path", "rde-edit-user");
        String op = this.getProcessedAttribute(context, "op", GROUPS_OP_UPDATE);

        User sessionUser = context.getBaseSession().getSessionUserData().getUser();
        // If no user was loaded at this path, -6521 is reported and nothing is changed.
        Attribute editUserAttr = BAO.Attributes().getNamedAttribute(sessionUser.getAttributes(), path);
        if (editUserAttr == null) {
            XmlDynamentHelper.reportError(this, context, -6521, "Warn", "Attribute path missing.");
            userLogger.info("User-DynaMent mode=groups, path={} No user loaded on this path", path);

        } else {

            // A missing rde-groups container is created empty, so additions always have a parent
            // to append to.
            Attribute groupsAttr = BAO.Attribute().getAttributeByNameNoEx(editUserAttr, "rde-groups");
            if (groupsAttr == null) {
                groupsAttr = BAO.Attribute().setAttrValue(editUserAttr, "rde-groups", "");
            }

            if (GROUPS_OP_UPDATE.equals(op)) {
                // groupCount ends as the highest numeric suffix among existing groupN children,
                // e.g. group1 and group3 give 3, so the next new child is named group4.
                int groupCount = Integer.MIN_VALUE;
                Map<String, Attribute> groups = new HashMap<>();

                String name;
                String grpPath;
                if (groupsAttr != null) {
                    for (Attribute groupAttr : BAO.Attribute().collectChilds(groupsAttr, null, false)) {
                        name = groupAttr.getName();
                        grpPath = BAO.Attribute().get(groupAttr);
                        // The map key is the group path, so lookups for removal and duplicate
                        // checks work on paths, not on child names.
                        groups.put(grpPath, groupAttr);
                        String c = name.substring("group".length());
                        // Children whose name after "group" is not a number stay in the map but do
                        // not affect numbering.
                        try {
                            int newGC = Integer.parseInt(c);
                            if (newGC > groupCount) {
                                groupCount = newGC;
                            }
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace(Console.ignore);
                        }

                    }
                }

                List<String> removePaths = new LinkedList<>();
                List<String> addPaths = new LinkedList<>();
                getGroupPathsFromChildElements(context, removePaths, addPaths);

                Attribute groupAttr;
                // Removals run before additions. A path that is both removed and added in one
                // request is dropped first and then re-added under a new groupN name, unless a
                // parent or descendant path blocks it.
                for (String updatePath : removePaths) {
                    groupAttr = groups.get(updatePath);
                    if (groupAttr != null) {
                        groups.remove(updatePath);
                        BAO.Attribute().removeChild(groupsAttr, groupAttr);
                    }
                }

                for (String updatePath : addPaths) {
                    boolean alreadyBelongs = false;
                    if (groups.get(updatePath) == null) { // group is not used yet in the list

                        // check if parent-paths are already in groups-list
                        String[] parentPaths = updatePath.split("\\.");
                        StringBuilder parentPath = new StringBuilder();
                        String currentPath;
                        for (int i = 0; i < parentPaths.length - 1; i++) {
                            parentPath.append(parentPaths[i]);
                            currentPath = parentPath.toString();
                            if (groups.containsKey(currentPath)) {
                                alreadyBelongs = true;
                                break;
                            }
                            parentPath.append('.');
                        }

                        // check if descendant is already in groups-list
                        String pathToCheck = updatePath + '.';
                        if (!alreadyBelongs) {
                            for (String gPath : groups.keySet()) {
                                if (gPath.startsWith(pathToCheck)) {
                                    alreadyBelongs = true;
                                    break;
                                }
                            }
                        }

                        if (!alreadyBelongs) {
                            // New children are marked automatic and added to the map at once, so
                            // later paths in the same request are checked against them too.
                            groupCount++;
                            Attribute newGroup = BAO.Attribute().newAttribute("group" + groupCount, updatePath);
                            newGroup.setCisAutomatic(true);
                            BAO.Attribute().appendChild(groupsAttr, newGroup);
                            groups.put(updatePath, newGroup);
                        }
                    }
                }
            } else if (GROUPS_OP_REMOVEALL.equals(op)) {
                // remove-all drops every child of rde-groups but keeps the container itself.
                groupsAttr.childsClear();
            }
        }
        return result;
    }

    /**
     * Reads the mode attribute again, as left by doProcess; an empty mode was rewritten to session
     * there. Create, update, load and the other modes have no post-process step.
     */
    @Override
    public Element doPostProcess(XmlWebServerProcessingContext context) {
        Element result = null;
        String mode = context.getDynamentElement().getAttribute("mode");
        if (mode.equals(MODE_LOGIN)) {
            // normal user-login
            result = postprocessLoginMode(context, false);
        } else if (mode.equals(MODE_LOGOUT)) {
            result = postprocessLogoutMode(context);
        } else if (mode.equals(MODE_LOGIN_TRUSTED)) {
            // trusted login
            result = postprocessLoginMode(context, true);
        } else if (mode.equals(MODE_SESSION)) {
            result = postprocessSessionMode(context);
        }

        return result;
    }

    /**
     * Builds an rde-idea:user element describing the current session user, including the attribute
     * tree if depth is positive.
     */
    private Element postprocessSessionMode(XmlWebServerProcessingContext context) {
        Document document = getDocument(context);
        Element result = document.createElementNS("http://www.elvotec.de/rde/ns/idea", "rde-idea:user");

        Session currentSession = context.getBaseSession();
        User currentUser = currentSession.getSessionUserData().getUser();

        addUserToResultElement(result, currentUser, context);
        return result;
    }

    /**
     * Lists all user groups in pages of 128 and keeps those within depth (a negative depth keeps
     * all) whose path starts with pathprefix. Items are sorted by path through a locale Collator
     * and then appended in that order.
     */
    private Element processReportGroup(XmlDynaMentProcessingContext context) {
        Document document = getDocument(context);

        // An unparsable or missing depth becomes -1, which means no limit. For example, depth 1
        // keeps groups of depth 0 and 1.
        int depth = BasicStringTool.toInt(this.getProcessedAttribute(context, "depth", "-1"), -1);
        String itemTag = this.getProcessedAttribute(context, "item-tag", "group");
        // The empty default prefix matches every path.
        final String pathPrefix = this.getProcessedAttribute(context, ATTR_PATHPREFIX, "");

        Element result = document.createElementNS("http://www.elvotec.de/rde/ns/idea", ELEMENT_NAME_GROUPS);
        UserGroupManager groupManager = ManagerFactory.getUserGroupManager();

        Page<UserGroupIdentity> page = groupManager.list(DBIdent.RDEUSER, null, null, 128, null);

        Collator collator = Collator.getInstance();

        // Keys are compared with the default-locale Collator, so paths appear in collation order
        // rather than by char value, and two paths the collator judges equal share one entry, the
        // later replacing the earlier.
        Map<String, Element> elements = new TreeMap<>(collator);
        boolean hasMore;
        do {
            hasMore = false;
            for (UserGroupIdentity oid : page) {
                if (depth < 0 || oid.getDepth() <= depth) {
                    if (oid.getPath().startsWith(pathPrefix)) {
                        Element group = document.createElement(itemTag);
                        elements.put(oid.getPath(), group);
                        group.setAttribute(ATTRIBUTE_NAME_PATH, oid.getPath());
                        group.setAttribute(ATTRIBUTE_NAME_NAME, oid.getName());
                        group.setAttribute(ATTRIBUTE_NAME_DEPTH, Integer.toString(oid.getDepth()));

                        // The attributes element is added only when the group has attributes. Each
                        // attribute gets a values element, which stays empty when its value array
                        // is null.
                        if (!oid.getAttributes().isEmpty()) {
                            Element attributes = document.createElement(ELEMENT_NAME_ATTRIBUTES);
                            group.appendChild(attributes);
                            for (Map.Entry<String, String[]> entry : oid.getAttributes().entrySet()) {
                                Element attribute = document.createElement(ELEMENT_NAME_ATTRIBUTE);
                                attributes.appendChild(attribute);
                                attribute.setAttribute(ATTRIBUTE_NAME_PATH, entry.getKey());

                                Element valuesElement = document.createElement(ELEMENT_NAME_VALUES);
                                attribute.appendChild(valuesElement);
                                if (entry.getValue() != null) {
                                    for (String value : entry.getValue()) {
                                        Element valueElement = document.createElement(ELEMENT_NAME_VALUE);
                                        valuesElement.appendChild(valueElement);
                                        valueElement.appendChild(document.createTextNode(value));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // pageDown refills the same page object, and the loop ends once the manager reports no
            // further page.
            if (page.moreDown()) {
                groupManager.pageDown(null, page, null);
                hasMore = true;
            }
        } while (hasMore);

        for (Element element : elements.values()) {
            result.appendChild(element);
        }

        return result;
    }

    /**
     * Processes the mode "report".
     */
    private Element processReportMode(XmlDynaMentProcessingContext context) {
        // Created first so that an unsupported op can return this empty element. The try block
        // below resets result and replaces it with the reporter's element.
        Document document = getDocument(context);
        Element result = document.createElementNS("http://www.elvotec.de/rde/ns/idea", DEFAULT_TAG);
        this.setAttributeDefaultValue(context, "tag", DEFAULT_TAG);

        Page<UserIdentity> page;
        TransactionHandler tha = null;
        boolean withChunking = false;
        boolean hasMore;
        // Column codes for the manager's sort. The default sorts by login, and sortedby=name (any
        // case) switches to 22.
        int userField = 6;

        String sortField = getProcessedAttribute(context, "sortedby", null);
        String sortOrder = getProcessedAttribute(context, "sortorder", null);
        if (SORT_FIELD_NAME.equalsIgnoreCase(sortField)) {
            userField = 22;
        }
        // A missing or invalid sortorder falls back to asc. Descending order is produced by paging
        // upward with pageUp rather than by a reverse query.
        if (!("asc".equalsIgnoreCase(sortOrder) || "desc".equalsIgnoreCase(sortOrder))) {
            sortOrder = "asc";
        }
        boolean sortAscending = "asc".equals(sortOrder);

        int chunkno;
        int chunksize;
        // Chunking needs both chunk and chunksize above 0. For chunk=3 and chunksize=10 the report
        // skips the first 20 matches and prints at most the next 10. If either value doesn't
        // parse, both fall back to the table default "0" and chunking stays off.
        try {
            chunkno = Integer.parseInt(getProcessedAttribute(context, "chunk", null));
            chunksize = Integer.parseInt(getProcessedAttribute(context, "chunksize", null));
            withChunking = (chunksize > 0) && (chunkno > 0);
        } catch (NumberFormatException e) {
            chunkno = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this, "chunk", 4));
            chunksize = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this, "chunksize", 4));
        }
        String op = this.getProcessedAttribute(context, "op", null);
        // Only an empty op or "user" produces a report; other ops return the empty element with no
        // error.
        if (op != null && op.length() != 0 && !DEFAULT_USER.equals(op)) {
            return result;
        }
        final UserQuery query;

        try {

            result = null;
            int depth = BasicStringTool.toInt(getProcessedAttribute(context, "depth", null));
            String path = this.getProcessedAttribute(context, "path", null);
            String user = this.getProcessedAttribute(context, ATTR_USER, null);
            // A user attribute takes precedence and selects one login. Otherwise a user-filter
            // child builds the query, and with neither, "*" reports every login.
            if (user.length() != 0) {
                query = new UserQuery();
                query.setLogin(user);
            } else {
                Element filterNode = DOMHelper.getChildElementByName(context.getDynamentElement(), "rde-rd:user-filter");
                if (filterNode != null) {
                    if (context.getDebugProcessInformation() != null) {
                        // in debugging mode, the content of the filter-node becomes part of the result.
                        context.getDynamentProcessingInformation().addChild(context, filterNode, true);
                    }
                    query = createUserQuery(context, filterNode);
                    if (query == null) {
                        // Returning here yields null, because result was reset above; the
                        // redundant-structure error is already reported.
                        return result;
                    }
                } else {
                    query = new UserQuery();
                    query.setLogin("*");
                }
            }
            // buffersize is in kilobytes: 32 gives 32 * 1024 = 32768. Reporting stops once the
            // reporter's buffer reaches that size, even before the chunk is full.
            int maxBuffer = StringTool.toInt(getProcessedAttribute(context, "buffersize", null)) * 1024;
            String delim = getProcessedAttribute(context, "delim", null);
            String resultType = getProcessedAttribute(context, "resulttype", null);
            String fileName = this.getProcessedAttribute(context, "filename", null);
            String itemTag = this.getProcessedAttribute(context, "item-tag", "rde-idea:user-item");
            String encoding = EncodingHelper.getDefaultEncoding();
            // The encoding attribute is honored only when a filename is given; in-memory output
            // always uses the default encoding.
            if (fileName != null && fileName.length() > 0) {
                encoding = getProcessedAttribute(context, "encoding", encoding);
            }
            // Only csv output limits the reported attribute paths to those of the query; other
            // result types receive null and report the attributes given by depth and path.
            List<String> initialAttributeList = AttributeReporter.createUserAttributePathList(context, context.getDynamentElement(), depth, path,
                    "csv".equals(resultType) ? query : null);  // only in the csv format the reported data is restricted to the elements of the user-query

            AttributeReporter reporter = new AttributeReporter(document, 0, DEFAULT_TAG, initialAttributeList, path, depth, resultType, delim, itemTag,
                    fileName, XmlDynamentHelper.reportAttributes(this, context), encoding);

            UserManager userManager = ManagerFactory.getUserManager();
            boolean nextPage = false;
            page = null;
            int pos = 0;
            boolean report = true; // false while the start of the chunk is not reached
            int counter = 0;
            // First zero-based position to report, e.g. chunk 3 of size 10 starts at 20. Without
            // chunking it is unused.
            final int start = (chunkno - 1) * chunksize;
            int pageSize = Math.min(20, Math.max(400, start + chunksize));

            Filter filter = null;
            do {
                // Group-filtered queries page through listByGroup with the relation filter; others
                // use list with the user filter, plus a callback when the query searches redundant
                // attributes. After the first round the same page object is moved down or up
                // instead of running a new query.
                if (query.getGroupPath() != null && query.getGroupPath().length() != 0) {
                    filter = query.getPamRelationDbFilter();
                    if (nextPage && page != null) {
                        ((PageImpl<UserIdentity>) page).setPageSize(pageSize);
                        if (sortAscending) {
                            userManager.pageDown(null, page, null);
                        } else {
                            userManager.pageUp(null, page, null);
                        }
                    } else {
                        page = userManager.listByGroup(DBIdent.RDEUSER, null, filter, pageSize, null, userField, sortAscending,
                                false);
                    }
                } else {
                    filter = query.getUserDbFilter();
                    if (nextPage && page != null) {
                        ((PageImpl<UserIdentity>) page).setPageSize(pageSize);
                        if (sortAscending) {
                            userManager.pageDown(null, page, null);
                        } else {
                            userManager.pageUp(null, page, null);
                        }
                    } else {
                        UserFAttrSearchCallback callback = null;
                        if (query.isSearchWithRedundantAttributes()) {
                            callback = new UserFAttrSearchCallback(query);
                        }
                        page = userManager.list(DBIdent.RDEUSER, null, filter, pageSize, callback, userField, sortAscending, false);

                    }
                }
                // From now on each pass moves the existing page rather than starting a new query.
                nextPage = true;
                Iterator<UserIdentity> iter = page.iterator();

                // pos counts skipped users across pages. A page with fewer entries than remain to
                // skip is consumed whole, report stays false, and the next pass fetches the
                // following page.
                if (withChunking) {
                    // Skip items until we are at the chunk
                    while (pos < start && iter.hasNext()) {
                        iter.next();
                        pos++;
                    }
                    report = pos >= start;
                } else {
                    // no limit
                    chunksize = Integer.MAX_VALUE;
                }

                if (report) {
                    pageSize = Math.min(20, Math.max(400, chunksize));

                    de.elvotec.dbaccess.manager.UserManager userManager2 = ManagerService.getUserManager();
                    tha = null;
                    // Each user is read in its own transaction and its groups are resolved before
                    // printing. A failure prints the exception into the report and moves on to the
                    // next user instead of aborting.
                    while (counter < chunksize && reporter.getBufferSize() < maxBuffer && iter.hasNext()) {
                        UserIdentity oid = iter.next();
                        try {
                            try {
                                tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
                                tha.beginIfFirst();
                                User user1 = userManager.read(tha, (ObjectIdentityImpl) oid, null);
                                userManager2.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, user1);
                                reporter.print(user1);
                                counter++;
                            } finally {
                                // The transaction is cleaned up whether the read succeeds or
                                // fails.
                                TransactionHandlerUtils.cleanup(tha);
                            }
                        } catch (Exception ex) {
                            reporter.print(ex);
                            userLogger.info("UserDynamentReport", ex);
                        }
                    }
                }

                // More data lies in the direction the page is being moved, matching the sort order
                // chosen above.
                if (sortAscending) {
                    hasMore = page.moreDown();
                } else {
                    hasMore = page.moreUp();
                }
            } while (counter < chunksize && reporter.getBufferSize() < maxBuffer && hasMore);

            // The reporter is closed before its element is taken, so buffered output is complete.
            reporter.close();
            result = reporter.toElement();
            // For chunk info, counter is replaced by the total number of matching users (relation
            // count for group queries, user count otherwise), so getChunkinfo works from chunk
            // number, chunk size and that total.
            if (withChunking) {
                if (query.getGroupPath() != null && query.getGroupPath().length() != 0) {
                    counter = userManager.countRelation(DBIdent.RDEUSER, null, filter);
                } else {
                    ManagerCallback callback = new UserDmModeReportRedundantStructureCallback(query);
                    counter = userManager.count(DBIdent.RDEUSER, null, filter, callback);
                }
                int[] chunkinfo = XmlDynamentHelper.getChunkinfo(chunkno, chunksize, counter);
                XmlDynamentHelper.addChunkInfo(result, chunkinfo);
            }
            return result;
        } catch (Exception ex) {
            userLogger.info("UserDynamentReport", ex);
            result = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:user",
                "UserDynament: An Exception has occured. Cannot finished the report. " + ex);
            return result;
        }
    }

    /**
     * Updates a User with the Properties given as a xPath on the loaded User (loadmode)
     *
     * @param dmpContext processing context
     * @param modeCreate whether the user is created
     */
    private Element processUpdateMode(XmlDynaMentProcessingContext dmpContext, boolean modeCreate) {
        Element result = null;

        String typ = this.getProcessedAttribute(dmpContext, ATTR_USERS_TYPE, USERS_TYPE_LOADEDUSER);
        // Create always works on the single user described by the loaded attribute tree; update
        // does too unless type is user-filter, which switches to the bulk update by filter.
        if ((modeCreate) || !USERS_TYPE_USERFILTER.equals(typ)) {
            StringBuilder logText = new StringBuilder("User-DynaMent processUpdateMode modeCreate=").append(modeCreate);

            try {
                // The subtree at path (default rde-edit-user) in the session user's attributes
                // holds the values to write, with login and password under rde-fields.
                String path = this.getProcessedAttribute(dmpContext, "path", "rde-edit-user");
                String typesValue = this.getProcessedAttribute(dmpContext, ATTR_UPDATE_PROPERTY_TYPES, "");
                // e.g. "groups, roles" splits into "groups" and " roles"; after trimming, only
                // "groups" sets groupsProperty.
                String[] propTypes = typesValue.split(",");
                boolean groupsProperty = false;
                for (String propType : propTypes) {
                    String type = propType.trim();
                    if (isAValidType(type) && UPDATE_PROPERTY_GROUPS.equals(type)) {
                        groupsProperty = true;
                    }

                }

                Session currentSession = dmpContext.getBaseSession();
                User currentUser = currentSession.getSessionUserData().getUser();

                Attribute attrUser = BAO.User().getAttributeByNameNoEx(currentUser, path);
                if (attrUser != null) {

                    Attribute loginAttr = BAO.Attribute().getAttributeByNameNoEx(attrUser, "rde-fields.login");
                    String login = loginAttr != null ? BAO.Attribute().get(loginAttr) : null;
                    Attribute passwordAttr = BAO.Attribute().getAttributeByNameNoEx(attrUser, "rde-fields.password");
                    String password = passwordAttr != null ? BAO.Attribute().get(passwordAttr) : null;

                    // The password is masked in the audit line, and only its presence is implied.
                    logText.append(" login=").append(login).append(" password=*****");
                    userLogger.info("{}", logText.toString());

                    // A null login or one failing the name syntax check is reported as -6503 and
                    // nothing is written.
                    if (login != null && PamObjectBao.checkNameSyntax(login, 1)) {
                        Message passwordMsg = null;

                        // Passing false means only a lock (-6513) is reported here, so a missing
                        // user is not yet an error; the decision comes below.
                        User repositoryUser = getRepositoryUser(dmpContext, login, false);

                        // The password goes through PasswordUtils as both new and confirmation
                        // value. A returned Message means rejection (-6504), while a null password
                        // skips the check.
                        if (password != null) {
                            passwordMsg = PasswordUtils.checkUserNewPassword(currentSession, repositoryUser,
                                null, password, password);
                        }
                        if (passwordMsg == null) {
                            // password is ok or empty

                            String ldapAlias = getProcessedAttribute(dmpContext, ATTR_NDS, null);
                            if (BasicStringTool.isEmptyString(ldapAlias)) {
                                ldapAlias = NdsUtils.getLdapAliasForUser(repositoryUser, null, 5, true);
                            }

                            // The loaded attribute subtree is converted into an NDS user carried
                            // by ndsContext. fromNdsUser later copies its values onto the user
                            // being written.
                            NdsUserImpl ndsUser = new NdsUserImpl(null);

                            NdsProcessingContextImpl ndsContext = new NdsProcessingContextImpl(null, currentSession);

                            ndsContext.setToEncodeAllScopes(true);
                            ndsUser.fromAttributeTree(attrUser, null, ndsContext);
                            ndsContext.setInlineFunctionParser(dmpContext.forceInlineFunctionParser(this));
                            ndsContext.doNotUseConnectorAlias();
                            ndsContext.setNdsUser(ndsUser);

                            User resultUser = null;
                            // search user in repository
                            if (repositoryUser != null) {
                                resultUser = repositoryUser;
                                logText.append(" found in repository");
                            } else {
                                // user not found in repository, search in the NDS
                                if (ldapAlias != null) {
                                    resultUser = getDirectoryServiceUser(dmpContext, ldapAlias, login);
                                    if (resultUser != null) {
                                        logText.append(" found in directoryService=").append(ldapAlias);
                                    }
                                }
                            }

                            // A missing user is an error only for update; create continues to
                            // insert.
                            if (resultUser == null) {
                                logText.append(" found nowhere");
                                if (!modeCreate) {
                                    XmlDynamentHelper.reportError(this, dmpContext, -6511, "Warn", "User '" + login
                                        + "' not found for update");
                                }
                            }

                            if (userLogger.isDebugEnabled()) {
                                userLogger.debug("{}", logText.toString());
                            }

                            boolean doUpdate = true;
                            // Create refuses an existing user with -6512 and skips the update.
                            // Otherwise it inserts a new user (with an empty password for
                            // anonymous or when none was given) and reads it back, so the update
                            // below applies the loaded values to the stored record.
                            if (modeCreate) {
                                if (resultUser != null) {
                                    doUpdate = false;
                                    XmlDynamentHelper.reportError(this, dmpContext, -6512, "Warn", "User '" + login
                                        + "' already exists.");
                                    userLogger.debug("{} Cannot create, user already exists  errCode={}", logText.toString(),
                                        -6512);
                                } else {
                                    userLogger.debug("{}: insert created user", logText);
                                    User newUser = BAO.User().newUser(login);
                                    if (!"anonymous".equals(login)) {
                                        newUser.setPassword(password != null ? password : "");
                                    } else {
                                        newUser.setPassword("");
                                    }
                                    insertUser(dmpContext, newUser);

                                    UserUtils.logAttributes("user-dynament mode update - insert User", newUser);
                                    // This read passes true, so if the insert did not produce a
                                    // readable user, not-found is reported here as -6511 and the
                                    // later branch does not repeat it.
                                    resultUser = getRepositoryUser(dmpContext, login, true);
                                    UserUtils.logAttributes("user-dynament mode update - result User", resultUser);
                                }
                            }
                            userLogger.debug("{} before update: errorCode={} has resultUser={}", logText.toString(),
                                getErrorCode(dmpContext), (resultUser != null));
                            // The error code is read from the context: a lock reported by
                            // getRepositoryUser (-6513) stops the update even though no exception
                            // occurred.
                            if (getErrorCode(dmpContext) == -6513) { // locked
                                // nothing to do, if locked
                            } else if (doUpdate) {
                                // do an update
                                if (resultUser != null) {
                                    String resultUserLogin = resultUser.getLogin();

                                    // user properties are updated
                                    if ((!"anonymous".equals(resultUserLogin)) && (password != null)) {
                                        // the password of anonymous users is not updated

                                        resultUser.setPassword(password);
                                    }

                                    // clear the groups before updating, if the groups property type is given
                                    ndsContext.setClearGroupsBeforeUpdating(groupsProperty);
                                    // Merges the NDS values into the user; with groupsProperty
                                    // set, existing groups are cleared before the loaded groups
                                    // apply.
                                    resultUser = NdsUtils.fromNdsUser(ndsContext, resultUser);

                                    UserUtils.logAttributes("user-dynament mode update - update User", resultUser);

                                    updateUser(dmpContext, resultUser, ndsContext);
                                } else if (getErrorCode(dmpContext) != -6511) {
                                    XmlDynamentHelper.reportError(this, dmpContext, -6511, "Warn", "User for update not found in repository or "
                                        + "directory service, login name '" + login + "'");
                                    userLogger.info("{} user not found", logText.toString());
                                }
                            }
                        } else {
                            XmlDynamentHelper.reportError(this, dmpContext, -6504, "Warn", "Incorrect password");
                            logText.append(passwordMsg.getText());
                            userLogger.info("{} incorrect password", logText.toString());
                        }
                    } else {
                        XmlDynamentHelper.reportError(this, dmpContext, -6503, "Warn", "Incorrect login name '" + login + "'");
                        userLogger.info("{} incorrect name syntax", logText.toString());
                    }
                    userLogger.info("User-DynaMent updateUser done login={} code={}", login, getErrorCode(dmpContext));
                } else {
                    XmlDynamentHelper.reportError(this, dmpContext, -6521, "Warn", "Attribute path missing.");
                    userLogger.info("User-DynaMent updateUser login={} no attribute path to update from");
                }
            } catch (Exception ex) {
                logLogger.info("", ex);
                XmlDynamentHelper.reportError(this, dmpContext, ex, "update login is null");
            }
        } else {
            result = processUsersFilterUpdate(dmpContext);
        }

        return result;
    }

    /**
     * Process the mode "exists"
     */
    private Element processExistsMode(XmlDynaMentProcessingContext dmpContext) {
        // Reports existence through the error code only: 6210 when the user exists, 6200 when not.
        // The returned element is always null.
        Element result = null;
        String login = null;

        try {
            login = getProcessedAttribute(dmpContext, ATTR_USER, null);
            userLogger.info("User-DynaMent existsUser check login={}", login);

            boolean doesExistsCps = false;
            boolean doesExistsLdap = false;
            String ldapAlias = null;

            // An empty directory-service attribute counts as none prescribed.
            String prescribedDirectoryService = getProcessedAttribute(dmpContext, ATTR_NDS, null);
            if (BasicStringTool.isEmptyString(prescribedDirectoryService)) {
                prescribedDirectoryService = null;
            }

            // first search user in repository
            if (prescribedDirectoryService == null
                || "Internal Repository".equals(prescribedDirectoryService)
                || "RedDot LiveServer Repository".equals(prescribedDirectoryService)) {
                doesExistsCps = existsRepositoryUser(dmpContext, login);
            }

            // if user was not found in repository, search in the NDS
            if (!doesExistsCps) {
                if (prescribedDirectoryService == null) {
                    ldapAlias = NdsUtils.getLdapAliasForUser(null, null, 5);
                } else {
                    ldapAlias = prescribedDirectoryService;
                }
                doesExistsLdap = existsDirectoryServiceUser(dmpContext, ldapAlias, login);
            }

            if (doesExistsCps || doesExistsLdap) {
                XmlDynamentHelper.reportError(this, dmpContext, 6210);
            } else {
                XmlDynamentHelper.reportError(this, dmpContext, 6200);
            }

            userLogger.info("User-DynaMent existsUser check login={} CPS repository={} directory service={}", login, doesExistsCps,
                    doesExistsCps ? "not checked" : " alias=" + ldapAlias + ": " + doesExistsLdap);
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, dmpContext, ex, "exists login=" + login);
        }

        return result;
    }

    /**
     * Process the mode "Load"
     */
    private Element processLoadMode(XmlDynaMentProcessingContext context) {
        // Finds a user and copies it into the session user's attribute tree at path (default
        // rde-edit-user), where update and groups modes read it later. Nothing is returned;
        // failures are reported as error codes.
        Element result = null;
        String login = null;
        User resultUser = null;
        boolean errorIsReported = false;

        try {
            Session currentSession = context.getBaseSession();
            User currentUser = currentSession.getSessionUserData().getUser();

            // Try to get the requested user.
            login = this.getProcessedAttribute(context, ATTR_USER, (currentUser != null) ? currentUser.getLogin() : "");
            String userPassword = this.getProcessedAttribute(context, ATTR_PASSWORD, null);

            // if requested, we return the currently logged in user
            if (RDE_CURRENT_SESSION_USER.equals(login)) {
                resultUser = currentUser;
            } else {
                // The project comes from the project parameter, otherwise from the system default.
                // With neither, no request is made and the user is reported as not found.
                String project = XmlDynamentHelper.handleProjectParameter(this, context, -6516);
                if (project == null) {
                    project = ProjectPropertyUtils.getDefaultProject();
                }

                if (project != null) {
                    // With a password the request authenticates normally. Without one, the
                    // external status OK is passed, so the user is looked up without a password
                    // check. txIgnoreUserStatus asks for the user regardless of status.
                    IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH, "CheckUserAuthenticate", login);

                    if (userPassword != null && userPassword.length() > 0) {
                        iReq.setParameter("txPassword", userPassword);
                    } else {
                        iReq.setParameter("txExtstatus", AuthenticationConstants.AuthenticationStatus.OK);
                    }
                    iReq.setParameter("txAuthMethod", AuthenticationConstants.AuthenticationMethod.API);
                    iReq.setParameter("txIgnoreUserStatus", "yes");

                    String prescribedDirectoryService = getProcessedAttribute(context, ATTR_NDS, null);
                    if (prescribedDirectoryService != null && prescribedDirectoryService.length() > 0) {
                        // A non-repository service without configuration is reported (-6315), but
                        // the request is still sent with that service.
                        if (!"Internal Repository".equals(prescribedDirectoryService)
                                && !"RedDot LiveServer Repository".equals(prescribedDirectoryService)) {
                            if (!new NdsConnector(prescribedDirectoryService, currentSession).hasConfiguration()) {
                                XmlDynamentHelper.reportError(this, context, -6315, "Error", prescribedDirectoryService);
                            }
                        }
                        iReq.setParameter("txDirService", prescribedDirectoryService);
                    }
                    iReq.setParameter("txProject", project);

                    IoletResponse iResp = currentSession.executeIoletRequest(iReq);

                    // The response value decides the outcome: a Message reports -6511 with its
                    // text, the Integer 7 reports -6501 and suppresses the later not-found, and a
                    // User is accepted. When a password was given, it must also have auth status 3
                    // or 7.
                    Object val = iResp.getValue();
                    if (val instanceof Message) {
                        XmlDynamentHelper.reportError(this, context, -6511, "Error", ((Message) val).getText());
                    } else if (val instanceof Integer) {
                        int status = (Integer) val;
                        if (status == 7) {
                            errorIsReported = true;
                            XmlDynamentHelper.reportError(this, context, -6501, "Error", null);
                        }
                    } else if (val instanceof User) {
                        User user = (User) val;
                        if (userPassword.length() > 0) {
                            if (BAO.User().getAuthStatus(user) != 3
                                    && BAO.User().getAuthStatus(user) != 7) {
                                XmlDynamentHelper.reportError(this, context, -6501, "Error", null);
                            } else {
                                resultUser = user;
                            }
                        } else {
                            resultUser = user;
                        }
                    }
                }
            }

            if (resultUser != null) {
                // Replace the loaded-user in the currently loaded-user
                String fullpath = this.getProcessedAttribute(context, "path", "rde-edit-user");
                // Splits path into parent and name: "rde-edit-user" gives name rde-edit-user and
                // no parent, while "a.b.c" gives name c under parent a.b.
                int posSep = fullpath.lastIndexOf('.');
                String name;
                String path;
                if (posSep == -1) {
                    name = fullpath;
                    path = null;
                } else {
                    name = fullpath.substring(posSep + 1);
                    path = fullpath.substring(0, posSep);
                }

                // only replace the subtree, not the whole attributes. Otherwise the original user is overridden.
                Attributes attrs = BAO.User().getAttributes(currentUser);
                // The old subtree is removed first, so fields of an earlier loaded user do not
                // survive in the new one.
                BAO.Attributes().remove(attrs, fullpath);
                Attribute resultAttribute = BAO.Attribute().newAttribute(name);
                resultAttribute.setCisReserved(true);
                BAO.User().toAttributeTree(resultUser, resultAttribute);

                // At last override the attribute at the path with resultAttribute below parent path
                BAO.Attributes().forceAttribute(attrs, path, resultAttribute);

                UserUtils.logAttributes("user-dynament mode load", resultUser);
            } else {
                // A not-found message is added only if no authentication error was already
                // reported for status 7.
                if (!errorIsReported) {
                    XmlDynamentHelper.reportError(this, context, -6511, "Error", "User '" + login + "' not found.");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(Console.err);
            XmlDynamentHelper.reportError(this, context, ex, "load login=" + login);
        }
        return result;
    }

    /**
     * Process the mode "Delete"
     */
    private Element processDeleteMode(XmlDynaMentProcessingContext context) {
        // Deletes one repository user. If a password is given it must match, while an empty or
        // absent password skips the check. Errors are reported as codes and the result is always
        // null.
        Element result = null;

        String explicitCachingtime = getProcessedAttribute(context, "cachingtime", "");
        if (!"-1".equals(explicitCachingtime)) {
            context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "UserDynaMent mode=delete");
        }

        String userLogin = null;

        try {
            // Try to get the requested user.
            userLogin = this.getProcessedAttribute(context, ATTR_USER, null);
            // A missing user attribute is reported as -301 and nothing is deleted.
            if (userLogin.length() > 0) {
                boolean doDelete = false;

                // Passing true reports a missing user (-6511), and then doDelete stays false.
                User repositoryUser = getRepositoryUser(context, userLogin, true);
                if (repositoryUser != null) {
                    doDelete = true;

                    // check correctness of password
                    String userPassword = this.getProcessedAttribute(context, ATTR_PASSWORD, null);
                    // checkRepositoryUserPassword accepts a null or empty password, so deletion
                    // without a password is allowed here.
                    if (!checkRepositoryUserPassword(repositoryUser, userPassword)) {
                        doDelete = false;
                        XmlDynamentHelper.reportError(this, context, -6501, "Warn", "Password not accepted");
                    }
                }

                if (doDelete) {
                    deleteUser(context, repositoryUser);
                }
            } else {
                String errMsg = "User-DynaMent. Missing Parameter: 'user'";
                XmlDynamentHelper.reportError(this, context, -301, "Error", errMsg);
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "delete login=" + userLogin);
        }

        return result;
    }

    /**
     * Process the mode "Login"
     */
    private Element processLoginMode(XmlDynaMentProcessingContext context) {
        // Validates login and project during processing; the actual authentication happens in
        // postprocessLoginMode.
        Element result = null;
        String login = this.getProcessedAttribute(context, ATTR_USER, null);

        // An empty user attribute is reported as -301, and no post-processing is scheduled.
        if (login.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "Parameter missing: 'user'");
            return result;
        }

        Session currentSession = context.getBaseSession();

        // Project order: the project attribute, then the session default, then the rdeProjectID
        // request parameter, then the system default.
        String project = this.getProcessedAttribute(context, "project", null);
        if (project == null || project.length() == 0) {
            // project id has not been specified by the DynaMent. So try to get the default project id.
            project = getRdeDefaultProjectIdValue(currentSession, context);
        }

        // An unknown project is reported as -320 and login is not scheduled.
        if (!ProjectPropertyUtils.projectExists(project)) {
            XmlDynamentHelper.reportError(this, context, -320, "Error", "project not found:" + project);
            return result;

        }
        // The resolved project is written into the element because postprocessLoginMode reads it
        // back from there.
        context.getDynamentElement().setAttribute("project", project);

        User currentUser = currentSession.getSessionUserData().getUser();

        // The same user already authenticated with status 3 only gets the info code 6220;
        // post-processing is still scheduled and then grants access without checking credentials.
        if (login.equals(currentSession.getLogin())
            && !BasicStringTool.isPositive(context.getDynamentElement().getAttribute(ATTR_RELOGIN))
            && currentUser.getAuthenticationStatus() == 3) {
            XmlDynamentHelper.reportError(this, context, 6220, "Info", "User already logged in - no relogin required");
        }

        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);
        context.getDynamentElement().setAttribute("appserver", "no");

        return result;
    }

    /**
     * Performs the login on the weblet session. trusted passes status OK instead of UNKNOWN to
     * handleLogin, and checkonly asks for a check without logging in. It then sets the redirect
     * request parameters, or a forward form for one directory-service alias, depending on the
     * outcome.
     */
    private Element postprocessLoginMode(XmlWebServerProcessingContext context, boolean trusted) {
        Element result = null;
        // Post-processing reads the raw element attributes, not processed ones; the user and
        // project were checked during processing.
        String login = context.getDynamentElement().getAttribute(ATTR_USER);
        String password = context.getDynamentElement().getAttribute(ATTR_PASSWORD);
        // only check, if the login is ok, without logging in
        boolean checkonly = BasicStringTool.isPositive(context.getDynamentElement().getAttribute(ATTR_CHECKONLY));
        String ldapAlias = context.getDynamentElement().getAttribute(ATTR_NDS);
        try {
            WebletSession currentSession = context.getWebletSession();
            User currentUser = currentSession.getSessionUserData().getUser();

            boolean accessGranted = false;
            userLogger.info("User-DynaMent loginUser call for login={} current user={} status={}", login, currentUser.getLogin(), BAO.User().getAuthenticationStatusDescription(currentUser));

            // Same short-circuit as in processLoginMode: the already authenticated user is granted
            // access without calling handleLogin.
            if (login.equals(currentSession.getLogin())
                    && !BasicStringTool.isPositive(context.getDynamentElement().getAttribute(ATTR_RELOGIN))
                    && currentUser.getAuthenticationStatus() == 3) {
                accessGranted = true;
            } else {
                // Check login of the user using the authentication util library
                DSWebletRequest req = (DSWebletRequest) context.getValue("webletrequest");
                // Without the weblet request no login can run; -2 is reported and access stays
                // denied.
                if (req != null) {
                    String project = context.getDynamentElement().getAttribute("project");

                    // The session default project is set before authenticating, so it holds even
                    // when the login fails.
                    currentSession.setAttribute("rdeDefaultProjectId", project);
                    req.setParameter("txLogin", login);
                    req.setParameter("txPassword", password);
                    req.setParameter("txAuthMethod", AuthenticationConstants.AuthenticationMethod.USER_DYNAMENT.name());
                    req.setParameter("txProject", project);

                    if (!BasicStringTool.isEmptyString(ldapAlias)) {
                        req.setParameter("txDirService", ldapAlias);
                    }

                    // handleLogin returning 0 is the only case counted as granted.
                    accessGranted = (AuthenticationUtils.handleLogin(context.getWebletSession(), req,
                            null,
                            (trusted ? AuthenticationConstants.AuthenticationStatus.OK
                            : AuthenticationConstants.AuthenticationStatus.UNKNOWN), checkonly) == 0);
                } else {
                    XmlDynamentHelper.reportError(this, context, -2, "Error", "WebletRequest is null");
                }
            }

            boolean doRedirect = BasicStringTool.isPositive(context.getDynamentElement().getAttribute(ATTR_REDIRECT));
            String redirectParams;
            Map<String, String> extraRequestParameters = new HashMap<>();

            // Session and user are read again so the logged attributes and the password expiry
            // reflect the state after handleLogin.
            currentSession = context.getWebletSession();
            currentUser = currentSession.getSessionUserData().getUser();
            UserUtils.logAttributes("user-dynament mode login", currentUser);

            String redirectUrl = null;
            if (!accessGranted) {
                // A response code of 5 is reported as -6522 (Info); any other failure is -6502
                // (Warn).
                int currentCode = BasicStringTool.toInt(currentSession.getUserParameterHandler().getParameter("reddot.xmaps.xauth.response.code"));
                boolean forcePwdChange = (currentCode == 5);
                if (forcePwdChange) {
                    XmlDynamentHelper.reportError(this, context, -6522, "Info", "new password force for:'" + login + "'");
                } else {
                    XmlDynamentHelper.reportError(this, context, -6502, "Warn", "Authentication failed for user '" + login + "'");
                }

                String loginFailContent = context.getDynamentElement().getAttribute(ATTR_LOGIN_FAIL_CONTENT);

                context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-content", loginFailContent);
                String loginFailUrl = context.getDynamentElement().getAttribute(ATTR_LOGIN_FAIL_URL);
                // On failure the redirect goes to login-fail-url, or to the login-fail content
                // when that URL is empty.
                if (doRedirect) {
                    redirectUrl = BasicStringTool.isEmptyString(loginFailUrl) ? loginFailContent : loginFailUrl;
                }
            } else {
                // end of the password validity
                long pvd = BAO.User().getEndOfValidPassword(currentUser);
                if (pvd < 0) { //never
                    pvd = Long.MAX_VALUE;
                }
                String sPwdDays = Long.toString(pvd);
                extraRequestParameters.put("rdePwdDays", sPwdDays);
                context.getData().getRequestParameters().setParameter("rdePwdDays", sPwdDays);

                // The login content is set as redirect content except for the auto-submit alias
                // when redirecting without checkonly, because that path posts the data itself.
                if (!("OTDS".equals(ldapAlias) && doRedirect && !checkonly)) {
                    // otds login redirection is an autosubmit form, which will post the data. no content required here
                    context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-content", context.getDynamentElement().getAttribute(ATTR_LOGIN_CONTENT));
                }
                String loginUrl = context.getDynamentElement().getAttribute(ATTR_LOGIN_URL);
                if (doRedirect) {
                    redirectUrl = BasicStringTool.isEmptyString(loginUrl) ? context.getDynamentElement().getAttribute(ATTR_LOGIN_CONTENT) : loginUrl;
                }

                // Only a negative auth-cookie value disables the cookie, by storing "false" in the
                // base session; an empty value keeps it enabled.
                boolean authenticationCookie = !BasicStringTool.isNegative(context.getDynamentElement().getAttribute(ATTR_AUTH_COOKIE));

                if (!authenticationCookie) {
                    context.getBaseSession().putValue("rdeUserAuthenticationCookie", "false");
                }
            }

            if (doRedirect) {
                redirectParams = context.getDynamentElement().getAttribute(ATTR_REDIRECT_PARAMETER);
                if (BasicStringTool.isEmptyString(redirectParams)) {
                    redirectParams = "";
                }
                // A non-zero final error code is passed to the redirect target as rdeDmResult.
                if (context.getDynamentProcessingInformation().getFinalErrorCode() != 0) {
                    extraRequestParameters.put("rdeDmResult",
                            Integer.toString(context.getDynamentProcessingInformation().getFinalErrorCode()));
                }

                /*
                 * If the user is logged in via OTDS and the login is ok, the redirect-url is processed via the
                 * OTDS-autosubmit form, which is rendered as a post.
                 */
                if ("OTDS".equals(ldapAlias) && accessGranted && !checkonly) {
                    context.setProcessMode("forward");
                    String targetUrl = redirectUrl;
                    Element autosubmitFormElem = AuthenticationUtils.buildOtdsRedirectAutoSubmitForm(login, password,
                            targetUrl, extraRequestParameters, redirectParams);
                    context.setProcessModeElement(autosubmitFormElem);

                } else {

                    context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect", "yes");
                    String effectiveRedirectUrl = redirectUrl;
                    if (redirectUrl == null) {
                        redirectUrl = "";
                    }

                    // A relative target is wrapped into an internal URL: "home" becomes
                    // #RDE-URL:/home/#, and "home/" becomes the same. Targets starting with "/" or
                    // "#RDE-", or containing ':', pass unchanged.
                    if (!redirectUrl.startsWith("/") && !redirectUrl.startsWith("#RDE-") && redirectUrl.indexOf(':') < 0) {
                        final StringBuilder effectiveRedirectUrlSB = new StringBuilder("#RDE-URL:/").append(redirectUrl);

                        if (!(redirectUrl == null || redirectUrl.endsWith("/"))) {
                            effectiveRedirectUrlSB.append("/");
                        }
                        effectiveRedirectUrl = effectiveRedirectUrlSB.append("#").toString();
                    }

                    context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-url", effectiveRedirectUrl);

                    // The extra parameters, such as rdePwdDays and rdeDmResult, are appended as a
                    // query string to the configured redirect-parameter text.
                    StringBuilder erp = new StringBuilder(redirectParams);
                    URIHelper.mapToQueryString(erp, extraRequestParameters);
                    context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-params", erp.toString());
                }
            }
            userLogger.info("User-DynaMent loginUser called for login={} {}", login, getErrorCode(context) == -6502 ? " login failed"
                : " login successful");
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "loginUser login=" + login);
        }

        return result;
    }

    /**
     * Logs the session out by clearing portlet state and anonymizing the weblet session, then sets
     * redirect parameters and expires the authentication cookie unless login-cookie is keep.
     */
    private Element postprocessLogoutMode(XmlWebServerProcessingContext context) {
        Element result = null;

        WebletSession currentSession = context.getWebletSession();

        try {
            String prjId = context.getDynamentElement().getAttribute("project");
            // A given but unknown project is reported as -320 and ends the logout before the
            // session is anonymized.
            if (prjId.length() != 0) {
                if (!ProjectPropertyUtils.projectExists(prjId)) {
                    XmlDynamentHelper.reportError(this, context, -320, "Error", null);
                    return result;

                }

                currentSession.setAttribute("rdeDefaultProjectId", prjId);
            }

            // Portlet data is cleared before anonymizing, so no portlet state of the old user
            // carries over to the anonymous session.
            invalidatePortlets(currentSession);
            webletSessionPool.anonymizeSession(currentSession);

            String redirectUrl = null;
            boolean doRedirect = false;
            // A redirect happens when redirect is positive or when logout-url is non-blank; the
            // target is logout-url, or the logout content when the URL is empty.
            String shallRedirect = context.getDynamentElement().getAttribute(ATTR_REDIRECT);
            if (BasicStringTool.isPositive(shallRedirect)) {
                doRedirect = true;
            }
            String logoutContent = context.getDynamentElement().getAttribute(ATTR_LOGOUT_CONTENT);
            context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-content", logoutContent);

            String logoutUrl = context.getDynamentElement().getAttribute(ATTR_LOGOUT_URL);
            if (logoutUrl != null && logoutUrl.trim().length() > 0) {
                doRedirect = true;
            }

            if (doRedirect) {
                redirectUrl = BasicStringTool.isEmptyString(logoutUrl) ? logoutContent : logoutUrl;

                String effectiveRedirectUrl = redirectUrl;

                // Same wrapping as in login: "bye" becomes #RDE-URL:/bye/#, while absolute,
                // "#RDE-" and ':' targets are kept.
                if (!redirectUrl.startsWith("/") && !redirectUrl.startsWith("#RDE-") && redirectUrl.indexOf(':') < 0) {
                    final StringBuilder effectiveRedirectUrlSB = new StringBuilder("#RDE-URL:/").append(redirectUrl);
                    if (!redirectUrl.endsWith("/")) {
                        effectiveRedirectUrlSB.append("/");
                    }
                    effectiveRedirectUrl = effectiveRedirectUrlSB.append("#").toString();
                }
                context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-url", effectiveRedirectUrl);
                context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect", "yes");

                // Parameters end with '&' so more can follow: "a=1" becomes "a=1&", and with
                // cookie relogin suppressed "a=1&txNoCookieAuth=yes&".
                String redirectParams = context.getDynamentElement().getAttribute(ATTR_REDIRECT_PARAMETER);
                if (BasicStringTool.isEmptyString(redirectParams)) {
                    redirectParams = "";
                } else {
                    redirectParams += '&';
                }

                String suppressCookieRelogin = context.getDynamentElement().getAttribute(ATTR_SUPPRESS_COOKIE_RELOGIN);
                if (!BasicStringTool.isNegative(suppressCookieRelogin)) {
                    redirectParams += "txNoCookieAuth=yes&";
                }

                context.getData().getRequestParameters().setParameter("rde-xchg-xml-redirect-params", redirectParams);
            }

            /*
             * The auth-cookie is expired, unless the login-cookie attribute has the value keep.
             */
            String authCookie = context.getDynamentElement().getAttribute(ATTR_LOGIN_COOKIE);
            // The cookie is expired for the default project unless login-cookie is exactly keep.
            if (!ATTR_AUTH_COOKIE_NOT_EXPIRE.equals(authCookie)) {
                String projectId = XmlDynamentHelper.getDefaultProjectID(context, null);
                CookieHandler.expireAuthCookie(currentSession, (DSWebletRequest) context.getWebletRequest(), projectId);
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "logoutUser");
        }

        return result;
    }

    /**
     * Removes portlet state and preference attributes from the session and unbinds every
     * naming-service cache entry whose key starts with "pdm:".
     */
    private void invalidatePortlets(WebletSession webletSession) {
        // clear portlet states cache
        webletSession.removeAttribute("rdePortletStates");
        webletSession.removeAttribute("nonBookmarkabelParameters");

        // clear preferences
        Enumeration<String> e = webletSession.getAttributeKeysEnumeration();
        while (e.hasMoreElements()) {
            String name = e.nextElement();
            if (name.startsWith("rdeSessionPortletPreferences")) {
                webletSession.removeAttribute(name);
            }
        }

        // Portlet Manager Cache entry must become invalid.
        ObjectNamingService ons = ObjectNamingService.getInstance();
        // The cache entries are first copied into a list, so unbinding does not alter the
        // collection being iterated.
        List<CacheEntry<?>> cacheEntries = new ArrayList<>(ons.getCurrentNumberOfEntries());
        ons.addCacheEntries(cacheEntries);
        for (CacheEntry<?> cacheEntry : cacheEntries) {
            if (cacheEntry.getKey().startsWith("pdm:")) {
                ons.unbind(cacheEntry);
            }
        }

    }

    /**
     * Runs the session check for the current project and user and reports its integer result
     * directly as the error code; the result is always null.
     */
    private Element processSessionCheck(XmlDynaMentProcessingContext context) {
        Element result = null;

        String login = getProcessedAttribute(context, ATTR_USER, null);
        try {
            int resultSessionCheck = MultiplicityHelper.doSessionCheck(WebletSessionPoolType.XMAPS, context.getCurrentProjectId(), login);
            XmlDynamentHelper.reportError(this, context, resultSessionCheck);
        } catch (Exception e) {
            logLogger.info("", e);
            XmlDynamentHelper.reportError(this, context, e, "loginCheck");
        }

        return result;
    }

    /**
     * Appends the user's fields as namespaced child elements. Status, auth status and the three
     * dates carry their numeric value in a code attribute. A positive depth attribute adds the
     * attribute tree down to that depth, limited to the subtree at path when one is given.
     */
    private void addUserToResultElement(Element resultElement, User currentUser, XmlWebServerProcessingContext context) {
        Document document = getDocument(context);

        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:login", currentUser.getLogin()));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:name", currentUser.getName()));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:firstname", currentUser.getFirstName()));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:lastname", currentUser.getLastName()));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:email", currentUser.getEmail()));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:directory-service", BAO.User().getDirectoryServiceLinkConnector(currentUser)));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:locale", LocaleUtils.toString(BAO.User().getLocale(currentUser))));

        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:language", LocaleUtils.getLanguage(BAO.User().getLocale(currentUser))));
        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:country", BAO.User().getLocale(currentUser).getCountry()));

        resultElement.appendChild(DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea",
            "rde-idea:locale", LocaleUtils.toString(BAO.User().getLocale(currentUser))));
        Element e = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:status",
            BAO.User().getStatusDescription(currentUser));
        e.setAttribute("code", Integer.toString(currentUser.getStatus()));
        resultElement.appendChild(e);

        e = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:authstatus", BAO.User()
            .getAuthenticationStatusDescription(currentUser));
        e.setAttribute("code", Integer.toString(BAO.User().getAuthStatus(currentUser)));
        resultElement.appendChild(e);

        e = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:created", BAO.User()
            .getCreationDate(currentUser).toString());
        e.setAttribute("code", Long.toString(currentUser.getCreated()));
        resultElement.appendChild(e);

        e = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:lastlogin", BAO.User()
            .getLastLoginDate(currentUser).toString());
        e.setAttribute("code", Long.toString(currentUser.getLastLogin()));
        resultElement.appendChild(e);

        e = DOMHelper.createElementWithTextNodeNS(document, "http://www.elvotec.de/rde/ns/idea", "rde-idea:lastpasswordchange",
            BAO.User().getLastPasswordChangeDate(currentUser).toString());
        e.setAttribute("code", Long.toString(currentUser.getLastPasswordChange()));
        resultElement.appendChild(e);

        // Depth and path are read raw from the element. Depth 0 or a non-number adds no
        // attributes, and a path that does not resolve adds nothing.
        int attributeReportDepth = StringTool.toInt(context.getDynamentElement().getAttribute("depth"));
        if (attributeReportDepth > 0) {
            // we have to report the session-user attributes
            Attributes currentAttributes = BAO.User().getAttributes(currentUser);
            if (currentAttributes != null) {
                XmlConvertableHelper.ToXml converter = XmlConvertableHelper.getToXml(document, 1);
                converter.setParam("maxDepth", attributeReportDepth);
                String path = context.getDynamentElement().getAttribute("path");

                if (path.length() == 0) {
                    resultElement.appendChild(converter.toXmlNode(currentAttributes));
                } else {
                    Attribute attribute = BAO.Attributes().getNamedAttribute(currentAttributes, path);
                    if (attribute != null) {
                        converter.setParam("path", StringTool.getPath(path));
                        resultElement.appendChild(converter.toXmlNode(attribute));
                    }
                }
            }
        }
    }

    /**
     * Reads a repository user through the SelectUser iolet request. A Message answer yields null:
     * code USI0002W maps to -6513 and is always reported, while other messages map to -6511 and
     * are reported only when the flag is set. Exceptions are logged and also yield null.
     */
    private User getRepositoryUser(XmlDynaMentProcessingContext context, String login, boolean doReportOtherThanLockError) {
        User user = null;
        try {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", login);
            IoletResponse response = context.handleRequest(request);

            Object o = response.getValue();
            if (o instanceof User) {
                user = (User) o;
            } else if (o instanceof Message) {
                Message msg = (Message) o;

                String msgText = msg.getText();
                int code = -6511;

                if ("USI0002W".equals(msg.getCode())) {
                    // User is currently blocked
                    code = -6513;
                }
                userLogger.info("User-DynaMent getRepositoryUser login={} code={} {}", login, code, msgText);
                if (doReportOtherThanLockError || code == -6513) {
                    // locked user is reported always, other cases reported on request only
                    XmlDynamentHelper.reportError(this, context, code, "Warn", "User '" + login + "' not found: " + msgText);
                }
            }
        } catch (Exception ex) {
            userLogger.info("*** User-DynaMent getRepositoryUser login={}", ex, login);
        }

        userLogger.debug("User-DynaMent getRepositoryUser requestedLogin={} resultLogin={}", login, user == null ? "none" : user.getLogin());
        return user;
    }

    /**
     * Only a Boolean.TRUE answer means the user exists; any other value or an exception gives
     * false.
     */
    private boolean existsRepositoryUser(XmlDynaMentProcessingContext context, String login) {
        boolean doesExist = false;
        try {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ExistUser", login);
            IoletResponse response = context.handleRequest(request);

            Object o = response.getValue();
            if (Boolean.TRUE.equals(o)) {
                doesExist = true;
            }
        } catch (Exception ex) {
            userLogger.info("*** User-DynaMent existsRepositoryUser login={}", ex, login);
        }

        userLogger.debug("User-DynaMent existsRepositoryUser requestedLogin={} result={}", login, doesExist);
        return doesExist;
    }

    /**
     * Sends a fresh User carrying only the login as payload, with the alias as nds-alias. Only a
     * User answer is returned, and anything else gives null.
     */
    private User getDirectoryServiceUser(XmlDynaMentProcessingContext context, String ldapAlias, String login) {
        User user = null;
        try {
            User requestUser = BAO.User().newUser(login);
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.INDS, "RetrieveDsUser", requestUser);
            request.setParameter("nds-alias", ldapAlias);
            IoletResponse response = context.handleRequest(request);

            Object o = response.getValue();
            if (o instanceof User) {
                user = (User) o;
            }
        } catch (Exception ex) {
            userLogger.info("*** User-DynaMent getDirectoryServiceUser login={}", ex, login);
        }

        userLogger.debug("User-DynaMent getDirectoryServiceUser requestedLogin={} resultLogin={}", login, user == null ? "none" : user.getLogin());
        return user;
    }

    private boolean existsDirectoryServiceUser(XmlDynaMentProcessingContext context, String ldapAlias, String login) {
        boolean doesExist = false;

        // Empty aliases and the two repository names are never sent to the directory service; they
        // give false without a request.
        if (ldapAlias != null && ldapAlias.length() > 0
            && (!"Internal Repository".equals(ldapAlias)) && (!"RedDot LiveServer Repository".equals(ldapAlias))) {
            try {
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.INDS, "ExistsDsUser", login);
                request.setParameter("nds-alias", ldapAlias);
                IoletResponse response = context.handleRequest(request);
                if (Boolean.TRUE.equals(response.getValue())) {
                    doesExist = true;
                }
            } catch (Exception ex) {
                userLogger.info("*** User-DynaMent existsDirectoryServiceUser login={}", ex, login);
            }

            userLogger.debug("User-DynaMent existsDirectoryServiceUser requestedLogin={} result={}", login, doesExist);
        }

        return doesExist;
    }

    /**
     * Inserts with perm=no. Any answer other than Boolean.TRUE is reported as -2, and exceptions
     * are reported with the login.
     */
    private void insertUser(XmlDynaMentProcessingContext context, User user) {
        try {
            String login = user.getLogin();
            userLogger.info("User-DynaMent insert User call login={}", login);

            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "InsertUser", user);
            request.setParameter("perm", "no");

            IoletResponse response = context.handleRequest(request);

            Object o = response.getValue();

            if (!Boolean.TRUE.equals(o)) {
                XmlDynamentHelper.reportError(this, context, -2);
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "insertUser login=" + user.getLogin());
        }
    }

    /**
     * Roles are always flagged for update, and groups only when the NDS context says they changed.
     * A non-success Message reports its own error code, or -2 when it has none.
     */
    private void updateUser(XmlDynaMentProcessingContext context, User user, NdsProcessingContextImpl processingContext) {
        String login = null;
        try {
            login = user.getLogin();
            userLogger.info("User-DynaMent updateUser call login={}", login);

            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);

            request.setParameter("user.roles.update", "yes");

            // Indicate the groups have been updated
            if (processingContext.isToUpdateUserGroups()) {
                request.setParameter("user.groups.update", "true");
            }

            request.setParameter("perm", "no");

            IoletResponse response = context.handleRequest(request);

            Object o = response.getValue();

            if (o instanceof Message && !((Message) o).isSuccess()) {
                Message msg = (Message) o;
                // internal error '-2', if the message has no error code
                int errCode = -2;
                if (msg.getErrorCode() != 0) {
                    errCode = msg.getErrorCode();
                }
                XmlDynamentHelper.reportError(this, context, errCode, "Warn", msg.getText());
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "updateUser login=" + login);
        }
    }

    /**
     * Deletes by login with perm=no. A Message answer reports its error code (or -2), and any
     * other non-TRUE answer reports -2.
     */
    private void deleteUser(XmlDynaMentProcessingContext context, User user) {
        try {
            String login = user.getLogin();
            userLogger.info("User-DynaMent deleteUser call for login={}", login);
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "DeleteUser", user.getLogin());
            request.setParameter("perm", "no");

            IoletResponse response = context.handleRequest(request);
            Object o = response.getValue();
            if (!Boolean.TRUE.equals(o)) {
                if (o instanceof Message) {
                    Message msg = (Message) o;
                    // internal error '-2', if the message has no error code
                    int errCode = -2;
                    if (msg.getErrorCode() != 0) {
                        errCode = msg.getErrorCode();
                    }
                    XmlDynamentHelper.reportError(this, context, errCode, "Warn", msg.getText());
                } else {
                    XmlDynamentHelper.reportError(this, context, -2);
                }
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            XmlDynamentHelper.reportError(this, context, ex, "deleteUser login=" + user.getLogin());
        }
    }

    /**
     * Builds a UserQuery from the filter element. In redundant-structure mode it delegates and
     * returns null when that fails. Otherwise each child element with non-empty text sets one
     * criterion after variable replacement. The query is returned even if validateValues fails,
     * since that result is only logged.
     */
    private UserQuery createUserQuery(XmlDynaMentProcessingContext dmpContext, Element node) {
        UserQuery ret = new UserQuery();

        String mode = DOMHelper.getAttributeByName(node, "mode");
        mode = XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, mode);

        if (MODE_REDUNDANT_STRUCTURE.equals(mode)) {
            if (!createRedundantStructureQuery(ret, dmpContext, node)) {
                return null;
            }
        } else {

            NodeList filterNodes = node.getChildNodes();
            int filterLen = filterNodes.getLength();

            for (int n = 0; n < filterLen; n++) {
                Node filterNode = filterNodes.item(n);
                String filterNodeName = filterNode.getNodeName();

                String filterNodeValue = null;
                Node childNode = DOMHelper.getFirstRelevantChild(filterNode);
                if (childNode != null) {
                    filterNodeValue = DOMHelper.getTextValuesFromElement(filterNode, true);
                }

                // Children with empty text are skipped; only rde-rd:attributes is handled
                // regardless of text, below.
                if (filterNodeValue != null && filterNodeValue.length() > 0) {

                    // specify user data
                    if ("rde-rd:username".equalsIgnoreCase(filterNodeName)) {
                        ret.setLogin(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:name".equalsIgnoreCase(filterNodeName)) {
                        ret.setName(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:firstname".equalsIgnoreCase(filterNodeName)) {
                        ret.setFirstName(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:lastname".equalsIgnoreCase(filterNodeName)) {
                        ret.setLastName(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:email".equalsIgnoreCase(filterNodeName)) {
                        ret.setEmail(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:status".equalsIgnoreCase(filterNodeName)) {
                        // Non-numeric values for status, dates or days are ignored silently apart
                        // from a trace entry, leaving that criterion unset.
                        try {
                            ret.setStatus(Integer.parseInt(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true,
                                    filterNodeValue)));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }
                    if ("rde-rd:language".equalsIgnoreCase(filterNodeName)) {
                        ret.setLocaleString(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:group".equalsIgnoreCase(filterNodeName)) {
                        ret.setGroupPath(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }
                    if ("rde-rd:role".equalsIgnoreCase(filterNodeName)) {
                        ret.setRoleName(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, filterNodeValue));
                    }

                    // restrict range for user data
                    if ("rde-rd:created-from".equalsIgnoreCase(filterNodeName)) {
                        // Date bounds are epoch milliseconds, e.g. 0 means the start of 1970 UTC;
                        // other formats are ignored.
                        try {
                            ret.setCreationBegin(new Date(Long.parseLong(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext,
                                    true, filterNodeValue))));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }
                    if ("rde-rd:created-to".equalsIgnoreCase(filterNodeName)) {
                        try {
                            ret.setCreationEnd(new Date(Long.parseLong(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext,
                                    true, filterNodeValue))));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }
                    if ("rde-rd:last-logon-from".equalsIgnoreCase(filterNodeName)) {
                        try {
                            ret.setLastLogBegin(new Date(Long.parseLong(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext,
                                    true, filterNodeValue))));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }
                    if ("rde-rd:last-logon-to".equalsIgnoreCase(filterNodeName)) {
                        try {
                            ret.setLastLogEnd(new Date(Long.parseLong(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext,
                                    true, filterNodeValue))));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }
                    if ("rde-rd:password-expired".equalsIgnoreCase(filterNodeName)) {
                        int passwordExpiredDays = -1;
                        try {
                            passwordExpiredDays = Integer.parseInt(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext,
                                    true, filterNodeValue));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                        // Only non-negative day counts are applied; -1 and unparsable values leave
                        // the criterion unset.
                        if (passwordExpiredDays > -1) {
                            ret.setPasswordExpiredForDays(passwordExpiredDays);
                        }
                    }

                    if ("rde-rd:forcePasswordOnLogin".equalsIgnoreCase(filterNodeName)) {
                        try {
                            ret.setForcePasswordOnLogin(BasicStringTool.isPositive(XmlDynamentHelper.replaceAttributeVariable(this,
                                    dmpContext, true, filterNodeValue)));
                        } catch (NumberFormatException ignored) {
                            dynament_processingLogger.trace("{}.createUserQuery", ignored, this.getClass().getName());
                        }
                    }

                }

                // Only the first relevant child of rde-rd:attributes is read, and it must be
                // rde-rd:attribute with a path. Its trimmed text becomes the attribute value when
                // non-empty.
                if ("rde-rd:attributes".equalsIgnoreCase(filterNodeName)) {
                    Node attributeChild = DOMHelper.getFirstRelevantChild(filterNode);
                    if (attributeChild != null) {
                        String nodeName = attributeChild.getNodeName();
                        if ("rde-rd:attribute".equalsIgnoreCase(nodeName)) {
                            Node pathNode = attributeChild.getAttributes().getNamedItem("path");
                            String path = pathNode != null ? pathNode.getNodeValue() : null;
                            if (path != null) {
                                ret.setAttrName(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, path));
                                Node valueNode = DOMHelper.getFirstRelevantChild(attributeChild);
                                String attributeValue = null;
                                if (valueNode != null) {
                                    // element node
                                    attributeValue = DOMHelper.getTextValuesFromElement(attributeChild, false).trim();
                                }
                                if (attributeValue != null && attributeValue.length() > 0) {
                                    ret.setAttrValue(XmlDynamentHelper.replaceAttributeVariable(this, dmpContext, true, attributeValue));
                                }
                            }
                        }
                    }
                }
            }

            // The validation result is only traced and does not stop the query from being
            // returned.
            boolean validQuery = ret.validateValues();

            if (dynament_processingLogger.isTraceEnabled()) {
                dynament_processingLogger.trace("UserQuery: valid:{}", validQuery);

                List<String> report = ret.createReport();
                if (report.isEmpty() == false) {
                    dynament_processingLogger.trace("UserQuery: reporting set filter criterion ");
                }
                for (String entry : report) {
                    dynament_processingLogger.trace("UserQuery.{}", entry);
                }
            }

        }

        return ret;
    }

    /**
     * Fills the query for a search in the redundant user structure named by the db-structure attribute of the
     * filter element.
     *
     * @param result query to fill
     * @param context Processing-Context
     * @param filterElem Element, which contains the parameters, which define which attributes shall be searched in
     *                   which mode
     * @return Is set to <code>true</code>, if the parameters succeed to create a query.
     *
     * @see #createUserQuery(XmlDynaMentProcessingContext, Element)
     * @see UserFAttrSearchCallback
     */
    private boolean createRedundantStructureQuery(UserQuery result, XmlDynaMentProcessingContext context, Element filterElem) {
        // The result is true when a login or name is given or when at least one attribute carries
        // a value. A missing path or an attribute unknown to the index sets it false and stops the
        // scan.
        boolean validParams = false;
        result.setSearchWithRedundantAttributes(true);

        String redundantStructureName = DOMHelper.getAttributeByName(filterElem, ATTR_DB_STRUCTURE);
        redundantStructureName = XmlDynamentHelper.replaceAttributeVariable(this, context, true, redundantStructureName);
        if (BasicStringTool.isEmptyString(redundantStructureName)) {
            XmlDynamentHelper.reportError(this, context, -301, "Error", "missing parameter: " + ATTR_DB_STRUCTURE);
        } else {
            // The named structure must exist among the loaded target indexes; otherwise -6701 is
            // reported and the query is invalid.
            Map<String, TargetIndex> indexes = UserFAttrsController.loadTargetIndexes(false);
            TargetIndex index = indexes.get(redundantStructureName);
            if (index == null) {
                XmlDynamentHelper.reportError(this, context, -6701, "Error", "redundant DB structure not exists: " + redundantStructureName);
            } else {
                result.setTargetIndex(index);
                Element loginElem = DOMHelper.getChildElementByName(filterElem, "rde-rd:username");
                String login = loginElem != null ? StringUtils.trimToNull(DOMHelper.getTextValuesFromElement(loginElem, true)) : null;
                result.setLogin(login);
                Element nameElem = DOMHelper.getChildElementByName(filterElem, "rde-rd:name");
                String name = nameElem != null ? StringUtils.trimToNull(DOMHelper.getTextValuesFromElement(nameElem, true)) : null;
                result.setName(name);
                // Login and name are trimmed to null, so whitespace-only text counts as absent.
                validParams = (login != null) | (name != null);

                Map<FieldInfo, UserFAttrsAttributeValue> attrData = new HashMap<>();
                NodeList attributeElems;

                attributeElems = XPathHelper.selectNodeList(filterElem, "rde-rd:attributes/rde-rd:attribute");

                if (attributeElems != null) {
                    for (int i = 0; i < attributeElems.getLength(); i++) {
                        Element attrElem = (Element) attributeElems.item(i);
                        String alias = DOMHelper.getAttributeByName(attrElem, "alias");
                        alias = XmlDynamentHelper.replaceAttributeVariable(this, context, true, alias);

                        String path;
                        // An alias maps to rde-structure.<alias>, e.g. alias city gives
                        // rde-structure.city; without an alias the path attribute is used.
                        if (BasicStringTool.isEmptyString(alias)) {
                            path = DOMHelper.getAttributeByName(attrElem, "path");
                            path = XmlDynamentHelper.replaceAttributeVariable(this, context, true, path);
                        } else {
                            path = "rde-structure." + alias;
                        }

                        if (BasicStringTool.isEmptyString(path)) {
                            XmlDynamentHelper.reportError(this, context, -301, "Error", "missing parameter: path");
                            validParams = false;
                            break;
                        }
                        FieldInfo fieldInfo = index.getFieldInfo(path);
                        if (fieldInfo == null) {
                            XmlDynamentHelper.reportError(this, context, -6702, "rde-rd:level", "redundant structure '" + redundantStructureName
                                    + "' does not contain the attribute '" + path + "' (alias: '" + alias + "')");
                            validParams = false;
                            break;
                        }

                        String op = DOMHelper.getAttributeByName(attrElem, "op");
                        op = XmlDynamentHelper.replaceAttributeVariable(this, context, true, op);
                        // A blank op falls back to the equality operator. Attributes with empty
                        // values are skipped and neither add data nor make the query valid.
                        op = StringUtils.trimToNull(op);
                        op = op != null ? op : AttributeConstants.OP_EQ;
                        String value = DOMHelper.getTextValuesFromElement(attrElem, true);
                        value = XmlDynamentHelper.replaceAttributeVariable(this, context, true, value);
                        if (!BasicStringTool.isEmptyString(value)) {
                            attrData.put(fieldInfo, new UserFAttrsAttributeValue(op, value));
                            validParams = true;
                        }
                    }

                    // The collected attribute data is set even when empty, provided the XPath
                    // returned a node list.
                    result.setAttributeData(attrData);
                }
            }
        }
        return validParams;
    }

    /**
     * Return the value of the rdeDefaultProjectId-session-parameter.
     * <p/>
     * If the parameter has not been set or is not available. Try to get and return then the rdeProjectID-parameter from
     * request parameters. <p/> If both are not available, return the system default value.
     *
     * @param session current session.
     * @param context Processing-Context.
     * @return A project id.
     */
    private String getRdeDefaultProjectIdValue(Session session, XmlDynaMentProcessingContext context) {
        String rdeDefaultProjectId = (String) session.getAttribute("rdeDefaultProjectId");

        if (rdeDefaultProjectId == null || rdeDefaultProjectId.length() == 0) {
            // The request parameter is read only when the session holds no default project, and
            // the system default only when neither is set.
            rdeDefaultProjectId = context.getData().getRequestParameters().getParameter("rdeProjectID");

            if (rdeDefaultProjectId == null || rdeDefaultProjectId.length() == 0) {
                rdeDefaultProjectId = ProjectPropertyUtils.getDefaultProject();
            }
        }

        return rdeDefaultProjectId;
    }

    /**
     * A null or empty password is accepted without a check. Otherwise the digest check decides,
     * and a null user with a non-empty password fails.
     */
    private boolean checkRepositoryUserPassword(User user, String password) {
        boolean result = (password == null) || (password.length() == 0);
        if (!result) {
            if (user != null) {
                DigestHandler dh = DigestHandler.newInstance();
                result = dh.checkUserPassword(password, user);
            }
        }

        return result;
    }

    private boolean isAValidType(String type) {
        // String.contains on "groups" is a substring test, so the caller also requires the exact
        // value "groups" before enabling group updates.
        return (type != null && VALID_UPDATE_TYPES.contains(type));
    }

    /**
     * Splits rde-rd:group children into remove and add lists by their mode attribute. Empty paths
     * and paths ending in '.' are skipped. With check-path positive, an added path is kept only if
     * the group exists; otherwise -6623 is reported.
     */
    private void getGroupPathsFromChildElements(XmlDynaMentProcessingContext context, Collection<String> removePaths,
                                                List<String> addPaths) {
        List<Element> opNodes = DOMHelper.getChildElementsByName(context.getDynamentElement(), "rde-rd:group");
        String updateOp;
        String updatePath;
        for (Element opNode : opNodes) {
            updateOp = XmlDynamentHelper.replaceAttributeVariable(this, context, true, opNode.getAttribute("mode"));
            updatePath = XmlDynamentHelper.replaceAttributeVariable(this, context, true, DOMHelper.getTextValueFromElement(opNode, true));
            if (updatePath == null || updatePath.endsWith(".") || updatePath.length() == 0) {
                continue;
            }
            if (UPDATE_MODE_REMOVE.equals(updateOp) && removePaths != null) {
                removePaths.add(updatePath);
            } else if (UPDATE_MODE_ADD.equals(updateOp) && addPaths != null) {
                boolean checkPath = BasicStringTool.isPositive((XmlDynamentHelper.replaceAttributeVariable(this, context, true,
                    opNode.getAttribute(ATTR_GROUPS_CHECKPATH))));
                if (!checkPath) {
                    addPaths.add(updatePath);
                } else {
                    boolean exists = false;
                    de.elvotec.dbaccess.manager.UserGroupManager groupManager = ManagerService.getUserGroupManager();
                    TransactionHandler tha = null;
                    try {
                        tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
                        tha.beginIfFirst();
                        // The path is split into the parent segments and the name: "a.b.c" looks
                        // up group c under ["a","b"]. A database error leaves exists false, so the
                        // path is dropped with the warning.
                        String[] pathElements = updatePath.split("\\.");
                        String[] parentPath = new String[pathElements.length - 1];
                        System.arraycopy(pathElements, 0, parentPath, 0, parentPath.length);
                        exists = groupManager.selectUserGroupByName(DBIdent.RDEUSER, tha, parentPath,
                            pathElements[pathElements.length - 1]) != null;
                    } catch (DatabaseException de1) {
                        userLogger.warn("User-DynaMent mode=groups, path={}", de1, updatePath);
                    } finally {
                        TransactionHandlerUtils.cleanup(tha);
                    }
                    if (!exists) {
                        XmlDynamentHelper.reportError(this, context, -6623, "Warn", "UserGroup=" + updatePath + " does not exist");
                        userLogger.info("User-DynaMent mode=groups, path={}Attempt to add non-existent UserGroup",
                            updatePath);
                    } else {
                        addPaths.add(updatePath);
                    }

                }
            }
        }
    }

    /**
     * Returns null when there is no user-filter child or the redundant-structure filter is
     * invalid; in debug mode the filter is echoed into the result.
     */
    private UserQuery getUserQuery(XmlDynaMentProcessingContext context) {
        UserQuery query = null;
        Element filterNode = DOMHelper.getChildElementByName(context.getDynamentElement(), "rde-rd:user-filter");
        if (filterNode != null) {
            if (context.getDebugProcessInformation() != null) {
                // in debugging mode, the content of the filter-node becomes part of the result.
                context.getDynamentProcessingInformation().addChild(context, filterNode, true);
            }
            query = createUserQuery(context, filterNode);
        }
        return query;
    }

    /**
     * Converts the loaded attribute subtree at path (default rde-edit-user) into the properties
     * that a bulk update writes to every matched user.
     */
    private UsersUpdateAttributes getUserPropertyToUpdate(XmlDynaMentProcessingContext context) {
        UsersUpdateAttributes property = new UsersUpdateAttributes();
        String path = this.getProcessedAttribute(context, "path", "rde-edit-user");
        IoletSession currentSession = context.getIoletSession();
        User currentUser = currentSession.getSessionUserData().getUser();
        Attribute attrUser = BAO.User().getAttributeByNameNoEx(currentUser, path);
        NdsUserImpl ndsUser = new NdsUserImpl(null);
        NdsProcessingContextImpl ndsContext = new NdsProcessingContextImpl(null, currentSession);

        ndsContext.setToEncodeAllScopes(true);
        ndsUser.fromAttributeTree(attrUser, null, ndsContext);
        ndsContext.setInlineFunctionParser(context.forceInlineFunctionParser(this));
        ndsContext.doNotUseConnectorAlias();
        ndsContext.setNdsUser(ndsUser);

        property.fromNdsUser(ndsContext);

        return property;
    }

    /**
     * Bulk property update for update mode with type user-filter. Properties are built from the
     * loaded user even when no query exists, but nothing runs without a query. A synchronous run
     * writes its report in finally, like the group filter update.
     */
    private Element processUsersFilterUpdate(XmlDynaMentProcessingContext context) {
        Element result = null;

        boolean asynchronous;
        asynchronous = BasicStringTool.isPositive(getProcessedAttribute(context, ATTR_UPDATE_ASYNCH, "no"));

        UserQuery query = getUserQuery(context);
        UsersUpdateAttributes propertyToUpdate = getUserPropertyToUpdate(context);
        if (query != null) {
            UsersUpdateByFilterProcess updateProcess = new UsersUpdateByFilterProcess();
            updateProcess.setUserQuery(query);
            updateProcess.setUserProperty(propertyToUpdate);
            updateProcess.setTaskAlias("UserDynaMent" + "-Project-" + context.getCurrentProjectId() + "-Content-"
                + context.getCurrentContentId());
            // The millisecond process key is shared between the iolet session and, for
            // asynchronous runs, the queued process.
            String procInfoKey = Long.toString(System.currentTimeMillis());
            context.getIoletSession().forceProcessKey(procInfoKey);
            updateProcess.setIoletSession(context.getIoletSession());
            updateProcess.setInteractive(false);
            String taskQueue = updateProcess.getTaskQueue();
            if (asynchronous) {
                updateProcess.setProcessInfoKey(procInfoKey);
                asynchService.getAsynchronousProcessor().addProcess(taskQueue, updateProcess);
            } else {
                try {
                    updateProcess.runMe(false);
                } finally {
                    updateProcess.writeReport();
                }
            }
        }

        return result;
    }

}

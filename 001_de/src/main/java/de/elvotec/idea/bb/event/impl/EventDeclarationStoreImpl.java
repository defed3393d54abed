package de.elvotec.idea.bb.event.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.Event;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventDeclarationStore;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.ContentGroupEventDeclarationData;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The event declaration store of the server: finds the declaration that applies to a fired event
 * and returns its actions. Declarations are read where they are stored (system and project wide
 * as user attribute trees "event-RDEMASTER" / "event-&lt;project&gt;", content, content group,
 * import task and import definition wide at those objects). The first matching active declaration
 * of the most specific level wins:
 * <ul>
 * <li>import task events: import definition, import task, project</li>
 * <li>events fired with a declaration name (import definitions): project, system, only
 * declarations of that name</li>
 * <li>content events: content, its content groups up to the root, project, system; a content or
 * group that does not apply inherited events ends the search</li>
 * <li>all other events: project, system</li>
 * </ul>
 * System and project declarations are kept after the first read until the event declarations
 * change (cluster notification with an event declaration action).
 */
public class EventDeclarationStoreImpl implements EventDeclarationStore, MessageListener {

	private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

	/**
	 * Context values are read with these keys, so they must equal the keys under which the values
	 * are put into the context.
	 */
	private static final String CTX_KEY_PREFIX = "de.elvotec.idea.bb.event.eventctx-param-key.";
	private static final String CTX_EVENT_NAME = CTX_KEY_PREFIX + "EventName";
	private static final String CTX_SESSION = CTX_KEY_PREFIX + "Session";
	private static final String CTX_PROJECT_ID = CTX_KEY_PREFIX + "ProjectId";
	private static final String CTX_CONTENT = CTX_KEY_PREFIX + "Content";
	private static final String CTX_CONTENT_TYPE = CTX_KEY_PREFIX + "ContentType";
	private static final String CTX_CONTENT_GROUP = CTX_KEY_PREFIX + "ContentGroup";
	private static final String CTX_GROUP_PATH = CTX_KEY_PREFIX + "GroupPath";
	private static final String CTX_CONTENT_ATTRIBUTE_NAME = CTX_KEY_PREFIX + "ContentAttributeName";
	private static final String CTX_DECLARATION_NAME = CTX_KEY_PREFIX + "EventDeclarationName";
	private static final String CTX_IMPORT_TASK = CTX_KEY_PREFIX + "ContentImportTask";
	private static final String CTX_IMPORT_DEFINITION = CTX_KEY_PREFIX + "ContentImportDefinition";
	private static final String CTX_USER = CTX_KEY_PREFIX + "User";

	// constraint parameters of the event declarations
	private static final String PARAM_CONTENT_TYPE = "type";
	private static final String PARAM_CONTENT_ATTR_PATH = "contentAttrPath";
	private static final String PARAM_USER_GROUPS = "UserEventParam-lsrep_groups";
	private static final String PARAM_APPLY_FOR_EXTERNAL_USERS = "UserEventParam-applyForExternalUsers";
	/** the user group value for users without a group */
	private static final String NO_USER_GROUP = "---";

	/** ends the search of a content event: no declaration applies */
	private static final EventDeclaration NOT_APPLY_INHERITED_EVENTS_DECLARATION = new EventDeclaration(null, null, null);

	/** active system declarations, null while not read */
	private List<EventDeclaration> systemDeclarations;
	/** active declarations by project id */
	private final Map<String, List<EventDeclaration>> projectDeclarations = new HashMap<String, List<EventDeclaration>>();

	/**
	 * Null means keep searching at the next level; the sentinel
	 * NOT_APPLY_INHERITED_EVENTS_DECLARATION means stop with no actions, and it is told apart only
	 * by identity.
	 */
	@Override
	public List<EventAction> lookup(Event event, EventContext eventCtx, Set<String> excludedParams) {
		// Without an event or an event name no search is done and the result is an empty list.
		String eventName = eventCtx.getValue(CTX_EVENT_NAME);
		EventDeclaration declaration = null;
		if (event != null && eventName != null) {
			String declName = eventCtx.getValue(CTX_DECLARATION_NAME);
			// Import task events go first, so for them a declaration name in the context is not
			// used.
			if (EventDeclarationHelper.IMPORT_TASK_EVENT_NAMES.contains(eventName)) {
				declaration = lookupImportTaskDeclaration(eventName, eventCtx, excludedParams);
			} else if (declName != null) {
				declaration = lookupProjectOrSystemDeclaration(eventName, declName, eventCtx, excludedParams);
			} else if (EventDeclarationHelper.CONTENT_EVENT_NAMES.contains(eventName)) {
				declaration = lookupContentDeclaration(eventName, eventCtx, excludedParams);
			} else {
				declaration = lookupProjectOrSystemDeclaration(eventName, null, eventCtx, excludedParams);
			}
		}

		if (eventLogger.isTraceEnabled()) {
			String declString = declaration != null ? declaration.toString() : null;
			eventLogger.trace("lookup event declaration event={}, project={}, declaration: {}", eventName, eventCtx.getValue(CTX_PROJECT_ID), declString);
		}

		List<EventAction> result = new ArrayList<EventAction>();
		// The sentinel yields no actions; the result is always a new list, so the caller may
		// change it.
		if (declaration != null && declaration != NOT_APPLY_INHERITED_EVENTS_DECLARATION && declaration.getActionList() != null) {
			result.addAll(declaration.getActionList());
		}
		return result;
	}

	/**
	 * Import definition, then import task, then project declarations; no system declarations.
	 */
	private EventDeclaration lookupImportTaskDeclaration(String eventName, EventContext eventCtx, Set<String> excludedParams) {
		EventDeclaration result = null;
		ContentImportDefinition importDefinition = eventCtx.getValue(CTX_IMPORT_DEFINITION);
		if (importDefinition != null) {
			// A match at the import definition skips the import task and the project; system
			// declarations are never searched here.
			result = findDeclaration(readDeclarations(importDefinition.getEventDeclarations()), eventName, null, eventCtx, excludedParams);
		}
		ImportTask importTask = eventCtx.getValue(CTX_IMPORT_TASK);
		if (result == null && importTask != null) {
			result = findDeclaration(readDeclarations(importTask.getEventDeclarations()), eventName, null, eventCtx, excludedParams);
		}
		String projectId = eventCtx.getValue(CTX_PROJECT_ID);
		// An empty project id skips the project level, leaving null.
		if (result == null && !isEmpty(projectId)) {
			result = findDeclaration(getProjectDeclarations(eventCtx, projectId), eventName, null, eventCtx, excludedParams);
		}
		return result;
	}

	/**
	 * Project declarations (when the context names a project), then system declarations.
	 *
	 * @param declName the name a declaration must have, null for any
	 */
	private EventDeclaration lookupProjectOrSystemDeclaration(String eventName, String declName, EventContext eventCtx, Set<String> excludedParams) {
		return lookupProjectOrSystemDeclaration(eventName, declName, eventCtx.getValue(CTX_PROJECT_ID), eventCtx, excludedParams);
	}

	private EventDeclaration lookupProjectOrSystemDeclaration(String eventName, String declName, String projectId, EventContext eventCtx, Set<String> excludedParams) {
		EventDeclaration result = null;
		// Without a project id only system declarations are searched.
		if (!isEmpty(projectId)) {
			result = findDeclaration(getProjectDeclarations(eventCtx, projectId), eventName, declName, eventCtx, excludedParams);
		}
		if (result == null) {
			result = findDeclaration(getSystemDeclarations(eventCtx), eventName, declName, eventCtx, excludedParams);
		}
		return result;
	}

	/**
	 * Content, its groups from the own group up to the root, project and system declarations.
	 */
	private EventDeclaration lookupContentDeclaration(String eventName, EventContext eventCtx, Set<String> excludedParams) {
		EventDeclaration result = null;
		StandardContent content = eventCtx.getValue(CTX_CONTENT);
		String projectId;
		ContentGroup group;
		if (content != null) {
			// With a content the project comes from the content's own id, not from the context.
			projectId = content.getDbIdent().getProjectId();
			group = content.getContentGroup();

			// declarations of the content itself
			result = findDeclaration(readDeclarations(content.getEventDeclarations()), eventName, null, eventCtx, excludedParams);
			// The sentinel is non-null, so the group, project and system levels below are all
			// skipped.
			if (result == null && content.getNotApplyInheritedEvents()) {
				result = NOT_APPLY_INHERITED_EVENTS_DECLARATION;
			}
		} else {
			projectId = eventCtx.getValue(CTX_PROJECT_ID);
			group = eventCtx.getValue(CTX_CONTENT_GROUP);
		}

		// declarations of the content groups
		if (result == null) {
			if (group != null) {
				result = lookupContentGroupDeclaration(group, eventName, eventCtx, excludedParams);
			} else if (content == null) {
				String groupPath = eventCtx.getValue(CTX_GROUP_PATH);
				if (!isEmpty(groupPath) && !isEmpty(projectId)) {
					result = lookupContentGroupDeclaration(projectId, groupPath, eventName, eventCtx, excludedParams);
				}
			}
		}

		if (result == null) {
			result = lookupProjectOrSystemDeclaration(eventName, null, projectId, eventCtx, excludedParams);
		}
		return result;
	}

	/**
	 * Walks from the group up to the root group.
	 */
	private EventDeclaration lookupContentGroupDeclaration(ContentGroup group, String eventName, EventContext eventCtx, Set<String> excludedParams) {
		EventDeclaration result = null;
		ContentGroup currentGroup = group;
		// The sentinel, being non-null, also ends the walk.
		while (result == null && currentGroup != null) {
			result = findDeclaration(readDeclarations(currentGroup.getEventDeclarations()), eventName, null, eventCtx, excludedParams);
			if (result == null && currentGroup.getNotApplyInheritedEvents()) {
				result = NOT_APPLY_INHERITED_EVENTS_DECLARATION;
			}
			// The root group has no parent, which ends the walk.
			currentGroup = currentGroup.getParent();
		}
		return result;
	}

	/**
	 * Walks from the group of the path up to the root group, reading each group.
	 */
	private EventDeclaration lookupContentGroupDeclaration(String projectId, String groupPath, String eventName, EventContext eventCtx, Set<String> excludedParams) {
		EventDeclaration result = null;
		Session session = eventCtx.getValue(CTX_SESSION);
		String currentPath = groupPath;
		// Ends on a match, on the sentinel, or when the parent path is null or empty.
		while (result == null && !isEmpty(currentPath)) {
			ContentGroupEventDeclarationData groupData = EventDeclarationHelper.getEventDeclarationsFromContentgroup(session, projectId, currentPath);
			result = findDeclaration(groupData.getDeclarations(), eventName, null, eventCtx, excludedParams);
			// A true status ends the search here with no actions.
			if (result == null && groupData.getApplyInheritedEventsStatus()) {
				result = NOT_APPLY_INHERITED_EVENTS_DECLARATION;
			}
			currentPath = ContentDirectoryPathSeparator.getParentPath(currentPath);
		}
		return result;
	}

	/**
	 * @return the first declaration of the event (and name) whose constraints match, null if none
	 */
	private EventDeclaration findDeclaration(List<EventDeclaration> declarations, String eventName, String declName, EventContext eventCtx, Set<String> excludedParams) {
		if (declarations != null) {
			for (EventDeclaration declaration : declarations) {
				// The first match wins, so the stored order of the declarations decides between
				// several that match.
				if (eventName.equals(declaration.getEventName())
						&& (declName == null || declName.equals(declaration.getDeclarationName()))
						&& checkConstraintParameters(declaration, eventCtx, excludedParams)) {
					return declaration;
				}
			}
		}
		return null;
	}

	/**
	 * @return the active declarations of the attribute tree, an empty list for none
	 */
	private static List<EventDeclaration> readDeclarations(Attribute declarationsAttr) {
		if (declarationsAttr == null) {
			return Collections.emptyList();
		}
		return EventDeclarationHelper.getEventDeclarationListFromAttribute(declarationsAttr, true);
	}

	// ///////////////////////////////////////////////////////////////////
	// constraint parameters
	// ///////////////////////////////////////////////////////////////////

	/**
	 * All constraint parameters of the declaration that are not excluded must match the context.
	 * The user group parameters are checked together against the user of the context.
	 */
	private boolean checkConstraintParameters(EventDeclaration declaration, EventContext eventCtx, Set<String> excludedParams) {
		// No constraint parameters means the declaration matches every context of its event.
		Map<String, EventParameter> params = declaration.getConstraintParams();
		if (params == null || params.isEmpty()) {
			return true;
		}
		boolean result = true;
		boolean userParams = false;
		for (EventParameter param : params.values()) {
			String paramName = param.getName();
			// Excluded parameters are skipped, e.g. with "type" excluded a declaration for another
			// content type still matches.
			if (excludedParams != null && excludedParams.contains(paramName)) {
				continue;
			}
			if (PARAM_USER_GROUPS.equals(paramName) || PARAM_APPLY_FOR_EXTERNAL_USERS.equals(paramName)) {
				// The user check waits until after the loop, so it runs only when all other
				// parameters match.
				userParams = true;
			} else if (PARAM_CONTENT_TYPE.equals(paramName)) {
				result = checkContentType(param.getValue(), eventCtx);
			} else if (PARAM_CONTENT_ATTR_PATH.equals(paramName)) {
				result = checkAttributePath(param.getValue(), eventCtx);
			} else {
				// a parameter the events do not know never matches
				result = false;
			}
			if (!result) {
				// The first failing parameter decides; the rest are not checked.
				break;
			}
		}
		if (result && userParams) {
			// checkUser reads both user parameters from the full map, so one excluded alone is
			// still used there.
			result = checkUser(params, eventCtx);
		}

		if (eventLogger.isTraceEnabled()) {
			eventLogger.trace("{}: checkConstraintParams name={} declaration={} parameters={}", result, eventCtx.getValue(CTX_EVENT_NAME), declaration.getDeclarationName(), params);
		}
		return result;
	}

	/**
	 * The type name of the content of the context (or the content type of the context) must equal
	 * the value; "ALL" matches every type.
	 */
	private static boolean checkContentType(String value, EventContext eventCtx) {
		// The wildcard entry of CONTENT_TYPES matches even without content or content type in the
		// context.
		if (ContentConstants.CONTENT_TYPES[9].equals(value)) {
			return true;
		}
		StandardContent content = eventCtx.getValue(CTX_CONTENT);
		// A content in the context takes precedence over the content type; neither present gives
		// no match.
		String contentType = content != null ? BAO.StandardContent().getTypeName(content) : eventCtx.getValue(CTX_CONTENT_TYPE);
		return value.equals(contentType);
	}

	/**
	 * The content attribute name of the context must equal the value; "*x" / "x*" (one separator
	 * after or before the star) match by suffix / prefix; an empty value matches everything.
	 */
	private static boolean checkAttributePath(String value, EventContext eventCtx) {
		// An empty pattern matches even when the context has no attribute name.
		if (value.length() == 0) {
			return true;
		}
		String attrPath = eventCtx.getValue(CTX_CONTENT_ATTRIBUTE_NAME);
		boolean result = false;
		// Without an attribute name a non-empty pattern never matches.
		if (!isEmpty(attrPath)) {
			if (value.startsWith("*")) {
				// Two characters are dropped: "*.title" matches "meta.title" through the suffix
				// "title"; a lone "*" matches nothing.
				result = value.length() >= 2 && attrPath.endsWith(value.substring(2));
			} else if (value.endsWith("*")) {
				// "meta.*" matches "meta.author" through the prefix "meta".
				result = value.length() >= 2 && attrPath.startsWith(value.substring(0, value.length() - 2));
			} else {
				result = value.equals(attrPath);
			}
		}
		return result;
	}

	/**
	 * Without a user in the context the declaration applies only if it is set to apply for
	 * external users. One of the group paths listed in the value (separated by tab or line breaks)
	 * must be a group of the user; a user without groups matches the listed group "---".
	 */
	private static boolean checkUser(Map<String, EventParameter> params, EventContext eventCtx) {
		Object userValue = eventCtx.getValue(CTX_USER);
		// A missing context user or one of another type counts as external; without the external
		// parameter the declaration does not apply.
		if (!(userValue instanceof User)) {
			EventParameter externalParam = params.get(PARAM_APPLY_FOR_EXTERNAL_USERS);
			return externalParam != null && externalParam.getValueAsBoolean();
		}

		Set<String> groupPaths = new HashSet<String>();
		// A null enumeration is treated as a user without groups.
		for (Enumeration<UserGroup> groups = ((User) userValue).getGroupsEnumeration(); groups != null && groups.hasMoreElements();) {
			groupPaths.add(groups.nextElement().getPath());
		}
		EventParameter groupsParam = params.get(PARAM_USER_GROUPS);
		// Without a group parameter only users without groups match.
		String groupsValue = groupsParam != null ? groupsParam.getValue().trim() : NO_USER_GROUP;
		// Gives groupless users the "---" entry, so a declaration listing "---" matches them.
		if (groupPaths.isEmpty()) {
			groupPaths.add(NO_USER_GROUP);
		}
		// Spaces do not separate entries, so a group path with spaces stays whole; "/a\n/b"
		// matches a user in "/b".
		for (StringTokenizer st = new StringTokenizer(groupsValue, "\t\n\r\f"); st.hasMoreTokens();) {
			if (groupPaths.contains(st.nextToken().trim())) {
				return true;
			}
		}
		return false;
	}

	// ///////////////////////////////////////////////////////////////////
	// system and project declarations
	// ///////////////////////////////////////////////////////////////////

	/**
	 * @return the active system declarations, read on first use
	 */
	private synchronized List<EventDeclaration> getSystemDeclarations(EventContext eventCtx) {
		// Synchronized so only one thread reads; the session of the first caller reads for all
		// later callers until reset.
		if (systemDeclarations == null) {
			eventLogger.trace("load event declarations on system level");
			Session session = eventCtx.getValue(CTX_SESSION);
			// Unmodifiable because the same list is handed to every caller and iterated outside
			// the lock.
			systemDeclarations = Collections.unmodifiableList(EventDeclarationHelper.getEventDeclarationsFromDb(session, null));
		}
		return systemDeclarations;
	}

	/**
	 * @return the active declarations of the project, read on first use
	 */
	private synchronized List<EventDeclaration> getProjectDeclarations(EventContext eventCtx, String projectId) {
		// Projects are kept until reset, which drops all of them at once.
		List<EventDeclaration> result = projectDeclarations.get(projectId);
		if (result == null) {
			eventLogger.trace("load event declarations on project level project={}", projectId);
			Session session = eventCtx.getValue(CTX_SESSION);
			result = Collections.unmodifiableList(EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId));
			projectDeclarations.put(projectId, result);
		}
		return result;
	}

	/**
	 * Drops the system and project declarations read so far; they are read again on next use.
	 */
	public synchronized void reset() {
		// Takes effect on the next lookup; a lookup already running keeps the lists it has.
		systemDeclarations = null;
		projectDeclarations.clear();
	}

	// ///////////////////////////////////////////////////////////////////
	// cluster notifications
	// ///////////////////////////////////////////////////////////////////

	@Override
	public Priority getPriority() {
		return Priority.EVENTDECLARATIONSTORE;
	}

	/**
	 * An event declaration action (event declarations imported, project imported or deleted)
	 * drops the declarations read so far.
	 */
	@Override
	public NotificationResult handleNotification(Notification notification) {
		// Only action notifications of type NOTIFICATION are looked at; other notifications leave
		// the cache as it is.
		if (notification.getType() == Notification.NotificationType.NOTIFICATION && notification instanceof ActionNotification) {
			for (Action action : (ActionNotification) notification) {
				if (action.getActionType() == Action.ActionType.EVENTDECLARATION) {
					eventLogger.debug("event declarations changed, reload on next use");
					// One event declaration action is enough; the other actions are not looked at.
					reset();
					break;
				}
			}
		}
		// The same result is returned whether or not the cache was dropped.
		return ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
	}

	private static boolean isEmpty(String s) {
		// A string of spaces does not count as empty.
		return s == null || s.length() == 0;
	}
}

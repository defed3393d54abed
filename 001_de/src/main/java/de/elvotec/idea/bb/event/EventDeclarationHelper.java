/*
 * Static helpers for event declarations: they read declaration trees stored as user attributes,
 * with one system-wide tree and one tree per project, turn them into EventDeclaration lists, and
 * merge the system, project and content-group levels so that nearer levels override farther ones.
 * A second path compares an old and a new version of a content, covering its localized text data
 * and its per-language attributes. When declarations exist for the attribute create, update or
 * delete events, getContentExcerpt fills a ContentExcerpt, and fireContentAttributeEvents later
 * fires one event per changed attribute and language through FireEventUtils. Declarations of
 * generic dialogs live inside the system tree and are copied out, saved or deleted by rewriting
 * that whole tree. Other helpers build content data by type code, format names and parameters, and
 * render a form select. The class has no instance state; its shared data are unmodifiable sets and
 * a map filled once in the static initializer.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.session.CoaIoletSession;
import de.elvotec.idea.apiutil.common.session.CoaWebletSession;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventFactory;
import de.elvotec.idea.bb.event.model.ChangedContentAttributeData;
import de.elvotec.idea.bb.event.model.ContentGroupEventDeclarationData;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 62247 $", name = "$Name: 16.0.0.687_201612052302 $")
public class EventDeclarationHelper {

    /**
     * Logger for iolet failures that are caught and not rethrown; these calls pass an empty
     * message and the exception, so only the stack trace shows the cause.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Logger for errors and warnings specific to event declarations, including failed saves or
     * deletes of dialog declarations.
     */
    private static Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

    /**
     * Fully qualified names of the content and content-attribute events, exposed as an
     * unmodifiable view so callers sharing the constant cannot change it.
     */
    public static final Set<String> CONTENT_EVENT_NAMES;
    /**
     * The two content import task event names, also exposed as an unmodifiable view.
     */
    public static final Set<String> IMPORT_TASK_EVENT_NAMES;
    /**
     * Maps a name suffix, including its leading underscore, to a declaration domain key; only
     * getDeclarationDomainForSuffix reads it.
     */
    private static final Map<String, String> SYSTEM_SUBDOMAINS;

    static {

        Set<String> contentEventNames = new HashSet<String>();
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentLoadEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentIndexEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentCreateEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentUpdateEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentDeleteEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.OnContentIncludeEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.eventclasses.OnContentReleaseEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.AfterContentAttributeCreateEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent");
        contentEventNames.add("de.elvotec.idea.bb.event.AfterContentAttributeDeleteEvent");

        // The wrapped set is reachable only through this view once the initializer ends, so the
        // public set cannot change after class loading.
        CONTENT_EVENT_NAMES = Collections.unmodifiableSet(contentEventNames);

        Set<String> importTaskEventNames = new HashSet<String>();
        importTaskEventNames.add("de.elvotec.idea.bb.event.BeforeContentImportTaskEvent");
        importTaskEventNames.add("de.elvotec.idea.bb.event.AfterContentImportTaskEvent");

        IMPORT_TASK_EVENT_NAMES = Collections.unmodifiableSet(importTaskEventNames);

        Map<String, String> tempMap = new HashMap<String, String>();
        // Example: "editor_dialogEvent" ends in the suffix "_dialogEvent", which resolves to the
        // domain "__dialog__".
        tempMap.put("_dialogEvent", "__dialog__");

        SYSTEM_SUBDOMAINS = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Private constructor: every member is static, so no instances are created.
     */
    private EventDeclarationHelper() {
    }

    /**
     * Passes a null project id, so it reads the system tree (bind name "event-RDEMASTER") with its
     * dialog subdomains stripped, and tags each entry with level 1, the level the inheritance
     * methods use for system declarations.
     */
    public static List<EventDeclaration.ListEntry> getSuperEventDeclarationsOfProject(WebletSession session) {
        List<EventDeclaration> list = EventDeclarationHelper.getEventDeclarationsFromDb(session, null);
        List<EventDeclaration.ListEntry> result = EventDeclarationHelper.createEventDeclarationEntryList(list, 1, null);
        return result;
    }

    /**
     * Reads the tree through UserAttributeDbController under the bind name from getDbBindName and
     * returns only active declarations. Any exception, including a failed read, is logged and
     * yields an empty list, so callers cannot tell "no declarations" apart from "read failed".
     */
    public static List<EventDeclaration> getEventDeclarationsFromDb(Session session, String projectId) {
        List<EventDeclaration> result;
        try {
            Attribute rootAttr = UserAttributeDbController.readAttributeTree(DBIdent.fromAlias(projectId), EventDeclarationHelper.getDbBindName(projectId));
            // A null project id selects the system tree; its subdomain children are removed in
            // place so that declarations kept for dialogs do not appear as system-wide ones.
            if (projectId == null) {
                EventDeclarationHelper.removeSubDomainsFromSystemEventDeclarations(rootAttr);
            }
            result = EventDeclarationHelper.getEventDeclarationListFromAttribute(rootAttr, true);
        } catch (Exception e) {
            eventLogger.error("failed: get event declarations from database, project={}", e, new Object[]{
                projectId
            });
            result = new LinkedList<EventDeclaration>();
        }

        return result;
    }

    /**
     * Collects the declarations a group inherits. It starts at parentGroupPath and walks up
     * through the parents, then adds the project (level 2) and system (level 1) levels unless some
     * group opts out. Group entries get level 4 and carry their group path. Example: child group C
     * under parent P, with no opt-out, gives the lists [C, P, project, system]. These are reversed
     * to [system, project, P, C] and merged, so C overrides P, which overrides project and system.
     * A true grpStatusOfNotApplyInheritedEvents returns an empty list at once.
     */
    public static List<EventDeclaration.ListEntry> getSuperEventDeclarationsOfContentGroup(WebletSession session, String parentGroupPath, boolean grpStatusOfNotApplyInheritedEvents) {
        List<List<EventDeclaration.ListEntry>> allSuperDeclarations = new ArrayList<List<EventDeclaration.ListEntry>>();
        List<EventDeclaration.ListEntry> result;
        if (!grpStatusOfNotApplyInheritedEvents) {
            // Every group lookup is scoped to the project id stored in the session under
            // "xmaps.project.id".
            String projectId = (String) session.getValue("xmaps.project.id");
            boolean notApplyInheritedEvents = false;

            String currentGrpPath = parentGroupPath;
            ContentGroup contentGroup;
            // The walk ends when a group has no parent, when a lookup returns nothing, or when a
            // group opts out of inherited events.
            while ((currentGrpPath != null) && (currentGrpPath.length() > 0)) {
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENTGRP, "SelectContentGroup", currentGrpPath);
                request.setParameter("prjid", projectId);
                contentGroup = null;
                try {
                    IoletResponse response = session.handleRequest(request);
                    // A message response carries no ContentGroup, so it is handled like a missing
                    // group.
                    if (!IoletUtils.isMessage(response)) {
                        contentGroup = (ContentGroup) response.getValue();
                    }
                } catch (Exception e) {
                    logLogger.info("", e, new Object[0]);
                }
                // A failed or empty lookup stops the walk, but the project and system levels are
                // still appended because notApplyInheritedEvents stays false.
                if (contentGroup == null) {
                    break;
                }
                Attribute declsAttr = contentGroup.getEventDeclarations();
                List<EventDeclaration> groupDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(declsAttr, true);
                List<EventDeclaration.ListEntry> listEntries = EventDeclarationHelper.createEventDeclarationEntryList(groupDecls, 4, currentGrpPath);
                allSuperDeclarations.add(listEntries);

                // The declarations of the group that opts out have already been added; only the
                // levels above it, including project and system, are cut off.
                if (contentGroup.getNotApplyInheritedEvents()) {
                    notApplyInheritedEvents = true;
                    break;
                }
                // continue with the parent group
                contentGroup = contentGroup.getParent();
                // The parent's path drives the next request; a null parent gives a null path,
                // which ends the loop.
                currentGrpPath = contentGroup == null ? null : contentGroup.getPath();
            }

            // Project and system lists go after all group lists, so once the list is reversed they
            // come first and every group can override them.
            if (!notApplyInheritedEvents) {
                List<EventDeclaration> projectDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId);
                List<EventDeclaration.ListEntry> listEntries = EventDeclarationHelper.createEventDeclarationEntryList(projectDecls, 2, null);
                allSuperDeclarations.add(listEntries);

                List<EventDeclaration> systemDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, null);
                List<EventDeclaration.ListEntry> sdystemListEntries = EventDeclarationHelper.createEventDeclarationEntryList(systemDecls, 1, null);
                allSuperDeclarations.add(sdystemListEntries);
            }
            // The lists were collected nearest level first; finalInheritedList needs the farthest
            // level first so that each nearer level can override it.
            Collections.reverse(allSuperDeclarations);
            result = EventDeclarationHelper.finalInheritedList(allSuperDeclarations);
        } else {
            result = new ArrayList<EventDeclaration.ListEntry>();
        }

        return result;
    }

    /**
     * Folds the levels from left to right. Starting from the first (farthest) list, each step
     * keeps the accumulated entries that the next list does not override and then appends that
     * list. Example: [S1, S2] followed by [P1], where P1 overrides S2, gives [S1, P1]. An empty
     * input gives an empty list. With a single level, that level's own list object is returned.
     */
    private static List<EventDeclaration.ListEntry> finalInheritedList(List<List<EventDeclaration.ListEntry>> declList) {
        List<EventDeclaration.ListEntry> result = new LinkedList<EventDeclaration.ListEntry>();
        if (declList.size() > 0) {
            List<EventDeclaration.ListEntry> superList = declList.get(0);
            List<EventDeclaration.ListEntry> subList;
            for (int i = 1; i < declList.size(); ++i) {
                subList = declList.get(i);
                superList = EventDeclarationHelper.getInheritedEventDeclarations(superList, subList);
                superList.addAll(subList);
            }
            result = superList;
        }
        return result;
    }

    /**
     * Reads one group's own active declarations without inheritance, together with the group's
     * getNotApplyInheritedEvents flag. If the request throws or returns a message, declsAttr stays
     * null, so the list is empty and the flag is false.
     */
    public static ContentGroupEventDeclarationData getEventDeclarationsFromContentgroup(Session session, String prjId, String groupPath) {
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENTGRP, "SelectContentGroup", groupPath);
        request.setParameter("prjid", prjId);
        ContentGroup contentGroup = null;
        Attribute declsAttr = null;
        try {
            IoletResponse response = session.handleRequest(request);
            if (!IoletUtils.isMessage(response)) {
                contentGroup = (ContentGroup) response.getValue();
                declsAttr = contentGroup.getEventDeclarations();
            }
        } catch (Exception e) {
            logLogger.info("", e, new Object[0]);
        }
        List<EventDeclaration> groupDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(declsAttr, true);
        boolean applyInheritedEventDeclarationStatus = false;
        if (contentGroup != null) {
            applyInheritedEventDeclarationStatus = contentGroup.getNotApplyInheritedEvents();
        }
        return new ContentGroupEventDeclarationData(groupDecls, applyInheritedEventDeclarationStatus);
    }

    /**
     * Returns the super entries that survive the sub level. A super entry is dropped when a sub
     * entry has the same event name and either their constraint parameter maps have different key
     * sets, or the key sets match and compareConstraintParameters reports a match. Example: a
     * super OnContentLoadEvent with keys {type} and a sub OnContentLoadEvent with keys {group}
     * differ in key sets, so the super entry is dropped. Sub entries are not added here;
     * finalInheritedList appends them.
     */
    public static List<EventDeclaration.ListEntry> getInheritedEventDeclarations(List<EventDeclaration.ListEntry> superList, List<EventDeclaration.ListEntry> subList) {
        List<EventDeclaration.ListEntry> result = new LinkedList<EventDeclaration.ListEntry>();

        for (EventDeclaration.ListEntry superDeclEntry : superList) {

            EventDeclaration superDecl = superDeclEntry.getEventDeclaration();

            boolean foundSame = false;
            for (EventDeclaration.ListEntry subDeclEntry : subList) {

                EventDeclaration subDecl = subDeclEntry.getEventDeclaration();

                if (superDecl.getEventName().equals(subDecl.getEventName())) {

                    if (hasSameKeySets(superDecl.getConstraintParams(), subDecl.getConstraintParams())) {

                        // A mismatch leaves foundSame false and the search goes on; once foundSame
                        // is true the inner loop stops and later sub entries are not checked.
                        foundSame = superDecl.compareConstraintParameters(subDecl);
                    } else {
                        foundSame = true;
                    }
                }
                if (foundSame) {
                    break;
                }
            }

            if (!foundSame) {
                result.add(superDeclEntry);
            }
        }
        return result;
    }

    /**
     * Compares only the key sets, not the values; the raw Map types accept whatever
     * getConstraintParams returns.
     */
    private static boolean hasSameKeySets(Map left, Map right) {
        boolean result = left.keySet().equals(right.keySet());
        return result;
    }

    /**
     * Each direct child of attr is parsed by EventDeclaration.declarationFromAttribute, and
     * children that do not parse (null) are skipped. With active set to true, only declarations
     * whose isActive is true are kept. A null attr gives an empty list.
     */
    public static List<EventDeclaration> getEventDeclarationListFromAttribute(Attribute attr, boolean active) {
        List<EventDeclaration> result = new ArrayList<EventDeclaration>();
        if (attr != null) {
            for (Attribute declarationAttr : BAO.Attribute().getChildIterator(attr)) {
                EventDeclaration declaration = EventDeclaration.declarationFromAttribute(declarationAttr);
                if (declaration != null) {
                    if (!active) {
                        result.add(declaration);
                    } else {
                        if (declaration.isActive()) {
                            result.add(declaration);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Example: project "p1" gives "event-p1"; a null id gives "event-RDEMASTER", the bind name of
     * the system tree.
     */
    public static String getDbBindName(String projectId) {
        String result = "event-";
        return projectId != null ? result + projectId : result + "RDEMASTER";
    }

    /**
     * Wraps each declaration with the same level and extra string and keeps the input order.
     * Callers pass level 1 for system, 2 for project, and 4 for a group together with its path.
     */
    public static List<EventDeclaration.ListEntry> createEventDeclarationEntryList(List<EventDeclaration> eventDecls, int declLevel, String additionalString) {
        List<EventDeclaration.ListEntry> result = new ArrayList<EventDeclaration.ListEntry>(eventDecls.size());
        for (EventDeclaration declaration : eventDecls) {
            result.add(new EventDeclaration.ListEntry(declaration, declLevel, additionalString));
        }
        return result;
    }

    /**
     * Returns the identity of the start group and of every descendant reachable without passing a
     * group that opts out of inherited events. A child that opts out is left out together with its
     * whole subtree, while the start group is always included.
     */
    public static Set<String> getScriptAffectedGroupsPreEdit(ContentGroup group) {
        Set<String> result = new HashSet<String>();
        result = EventDeclarationHelper.getAffectedGroups(group, result);
        return result;
    }

    /**
     * Depth-first recursion that adds to one shared set, so duplicates collapse; a null child
     * iterator is treated as no children.
     */
    private static Set<String> getAffectedGroups(ContentGroup group, Set<String> result) {
        result.add(BAO.ContentGroup().getIdentity(group));
        Iterator<ContentGroup> iter = BAO.ContentGroup().childGroupIterator(group);
        if (iter != null) {
            while (iter.hasNext()) {
                ContentGroup childGroup = iter.next();
                if (!childGroup.getNotApplyInheritedEvents()) {
                    result = EventDeclarationHelper.getAffectedGroups(childGroup, result);
                }
            }
        }
        return result;
    }

    /**
     * Keys are declaration names. Only active OnContentLoadEvent declarations are inspected, and
     * only their actions named "PythonContentAction" are kept; if one declaration has several such
     * actions, the last one in its action list wins.
     */
    public static Map<String, EventAction> getAllPythonContentActions(Attribute eventDeclAttr) {
        Map<String, EventAction> result = new HashMap<String, EventAction>();
        List<EventDeclaration> declList = EventDeclarationHelper.getEventDeclarationListFromAttribute(eventDeclAttr, true);
        for (EventDeclaration declaration : declList) {
            if ("de.elvotec.idea.bb.event.OnContentLoadEvent".equals(declaration.getEventName())) {
                for (EventAction action : declaration.getActionList()) {
                    if (action.getActionName().equals("PythonContentAction")) {
                        result.put(declaration.getDeclarationName(), action);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks preEdit and removes from both copies every name whose action is also in postEdit and
     * is equal there (by equals, or both null). The first mismatch or missing name stops the walk
     * and leaves entries behind, so the result is true. Names found only in postEdit stay in
     * postEditCopy and also make the result true. Example: pre {a: X} and post {a: X, b: Y} gives
     * true because b remains.
     */
    public static boolean isPythonContentActionConfigChanged(Map<String, EventAction> preEdit, Map<String, EventAction> postEdit) {
        Map<String, EventAction> preEditCopy = new HashMap<String, EventAction>(preEdit);
        Map<String, EventAction> postEditCopy = new HashMap<String, EventAction>(postEdit);
        for (Map.Entry<String, EventAction> entry : preEdit.entrySet()) {
            String declNamePre = entry.getKey();
            if (postEdit.containsKey(declNamePre)) {
                EventAction actionPre = entry.getValue();
                EventAction actionPost = postEdit.get(declNamePre);

                if (actionPre == null && actionPost != null) {
                    break;
                }
                if (actionPre != null && actionPost == null) {
                    break;
                }
                if (actionPre != null && actionPost != null && !actionPre.equals(actionPost)) {
                    break;
                }
                preEditCopy.remove(declNamePre);
                postEditCopy.remove(declNamePre);
            } else {
                break;
            }
        }
        boolean changed = !preEditCopy.isEmpty() || !postEditCopy.isEmpty();
        return changed;
    }

    /**
     * IoletSession is checked before WebletSession; any other Requestor, or null, yields null.
     */
    public static CoaSession createCoaSessionFromSession(Requestor session) {
        Object o = null;

        if (session instanceof IoletSession) {
            o = new CoaIoletSession((IoletSession) session);
        } else if (session instanceof WebletSession) {
            o = new CoaWebletSession((WebletSession) session);
        }
        return (CoaSession) o;
    }

    /**
     * Keeps only entries whose event name is in desiredEvents, then formats each one as the
     * declaration name followed by the localized event name in parentheses, e.g. "myDecl (" +
     * bundle text + ")". The bundle lookup uses the resource key that EventFactory gives for the
     * event name.
     */
    public static List<String> getEventDeclarationNamesAsList(Session session, List<EventDeclaration.ListEntry> eventDecls, Set<String> desiredEvents) {
        eventDecls = EventDeclarationHelper.filterDeclarationListEntries(eventDecls, desiredEvents);
        List<String> list = new ArrayList<String>();

        for (EventDeclaration.ListEntry declEntry : eventDecls) {
            StringBuilder result = new StringBuilder();
            EventDeclaration decl = declEntry.getEventDeclaration();

            // name
            result.append(decl.getDeclarationName());

            // localized event name
            result.append(" (");

            String eventNameKey = EventFactory.getInstance().getResourceKey(decl.getEventName());
            CisResourceBundle rsrc = session.getResourceBundle();

            result.append(rsrc.get(eventNameKey));
            result.append(")");

            list.add(result.toString());
        }
        return list;
    }

    /**
     * Keeps the input order; an entry whose event name is not in desiredSet is dropped.
     */
    public static List<EventDeclaration.ListEntry> filterDeclarationListEntries(List<EventDeclaration.ListEntry> declList, Set<String> desiredSet) {
        List<EventDeclaration.ListEntry> result = new LinkedList<EventDeclaration.ListEntry>();
        for (EventDeclaration.ListEntry entry : declList) {
            String eventName = entry.getEventDeclaration().getEventName();
            if (desiredSet.contains(eventName)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Reports whether the localized text data differs between the two versions. Only type codes 0,
     * 1 and 7 take part; if either content has another type the answer is false. A null oldContent
     * counts as updated, and newContent must not be null because its type is read unconditionally.
     */
    public static boolean isContentDataUpdated(StandardContent oldContent, StandardContent newContent) {
        if (oldContent != null && !EventDeclarationHelper.checkAllowedTypes(oldContent)) {
            return false;
        }

        if (!EventDeclarationHelper.checkAllowedTypes(newContent)) {
            return false;
        }

        boolean result = false;
        if (oldContent == null) {
            result = true;
        }

        // A change between allowed codes, e.g. from 0 to 7, counts as an update without comparing
        // any text.
        if (!result && (oldContent.getType() != newContent.getType())) {
            result = true;
        }

        if (!result) {
            // First collects the old locales, then ticks off each new locale whose text matches.
            // Example: old {de, en} and new {de} with equal de text leaves en in oldLocales, so
            // the result is true.
            Set<Locale> oldLocales = new HashSet<Locale>();
            ContentLocalizedValueSet r = BAO.StandardContent().getData(oldContent);
            Iterator<Map.Entry<String, ContentData>> iter = BAO.ContentLocalizedValueSet().entryIterator(r);
            while (iter.hasNext()) {
                Map.Entry<String, ContentData> entry = iter.next();
                oldLocales.add(LocaleHelper.getInstance().toLocale(entry.getKey()));
            }

            Iterator<ContentData> iter1 = BAO.StandardContent().dataIterator(newContent);
            while (iter1.hasNext()) {
                ContentData newContentData = iter1.next();
                Locale currentLocale = BAO.ContentData().getLocale(newContentData);
                // A locale that exists only in the new content is an update.
                if (oldLocales.contains(currentLocale)) {
                    ContentData oldContentData = BAO.StandardContent().get(oldContent, currentLocale);
                    // A locale recorded for the old content but with no data stored under it is
                    // also treated as a change.
                    if (oldContentData != null) {
                        if (!EventDeclarationHelper.compareContentData(oldContentData, newContentData, oldContent.getType())) {
                            result = true;
                            break;
                        }
                        oldLocales.remove(currentLocale);
                    } else {
                        result = true;
                        break;
                    }
                } else {
                    result = true;
                    break;
                }
            }
            // Any locale left over existed only in the old content, meaning a translation was
            // removed.
            if (!result) {
                result = !oldLocales.isEmpty();
            }
            return result;
        }
        return result;
    }

    /**
     * Compares the extracted text only; for types other than 0, 1 and 7 both sides become "" and
     * compare equal.
     */
    private static boolean compareContentData(ContentData leftData, ContentData rightData, short type) {
        // comparison is based on the text values of the content data
        String leftDataString = getValueStringFromContentData(leftData, type);
        String rightDataString = getValueStringFromContentData(rightData, type);
        boolean result = leftDataString.equals(rightDataString);
        return result;
    }

    /**
     * Types 0, 1 and 7 are read through the TextData view; a null text becomes "", so missing text
     * equals empty text.
     */
    private static String getValueStringFromContentData(ContentData contentData, short type) {
        String result = null;
        switch (type) {
            case 0:
            case 1:
            case 7:
                result = BAO.TextData().getText((TextData) contentData);
                break;
            default:
                break;
        }
        result = result != null ? result : "";
        return result;
    }

    /**
     * The allowed type codes are 0, 1 and 7; isContentDataUpdated returns false for any other.
     */
    private static boolean checkAllowedTypes(StandardContent content) {
        boolean result = content.getType() == 7
                || content.getType() == 0
                || content.getType() == 1;
        return result;
    }

    public static boolean hasActiveEventDeclaration(List<EventDeclaration> declList, String eventName) {
        return true;
    }

    /**
     * Parses the active declarations under declAttr (a null attribute gives an empty list) and
     * hands them to the list overload.
     */
    public static boolean hasActiveEventDeclaration(Attribute declAttr, String eventName) {
        List<EventDeclaration> declList = EventDeclarationHelper.getEventDeclarationListFromAttribute(declAttr, true);
        boolean result = EventDeclarationHelper.hasActiveEventDeclaration(declList, eventName);
        return result;
    }

    /**
     * Joins the names of the session user's groups with ", ", e.g. "editors, admins"; a user
     * without groups yields "".
     */
    public static String getUserGroupNames(CoaSession session) {
        StringBuilder sb = new StringBuilder();
        Enumeration iter = session.getCoaUser().getGroupsEnumeration();
        while (iter.hasMoreElements()) {
            CoaUserGroup userGroup = (CoaUserGroup) iter.nextElement();
            sb.append(userGroup.getName());
            if (iter.hasMoreElements()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Excerpts all content attributes of the content into a map <attribute path, <language, attribute values>>.
     * @param content The content for which all attributes shall be excerpted
     * @return a Map<String, Map<String, String>>
     */
    public static Map<String, Map<String, String>> excerptContentAttributeData(StandardContent content) {
        // A null content yields an empty map, so a missing version can still be compared against
        // the other one.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        if (content != null) {
            EventDeclarationHelper.putLocalizedContentAttributesIntoMap(result, content);
        }
        return result;
    }

    /**
     * Languages come from the content's fattr entries, keyed by language tag, and the empty tag is
     * skipped. Every attribute path gets an inner map even when the attribute has no values, so
     * such an attribute appears with an empty per-language map. Values are read as one string via
     * getValuesAsString(attr, 0, false). Example: path P with values in de and en gives {P: {de:
     * ..., en: ...}}.
     */
    private static void putLocalizedContentAttributesIntoMap(Map<String, Map<String, String>> attributeMap, StandardContent content) {
        Iterator<Map.Entry<String, FAttrOwner>> iter = content.fattrEntryIterator();
        while (iter.hasNext()) {
            Map.Entry<String, FAttrOwner> entry = iter.next();
            String languageTag = entry.getKey();
			if(languageTag.length() == 0) {
				continue;
			}
            FAttrOwner attrOwner = entry.getValue();
            Iterator<Attribute> iterator = attrOwner.attributesIterator();

            while (iterator.hasNext()) {
                Attribute attr = iterator.next();
                Map<String, String> attributeValuesMap = attributeMap.get(attr.getPath());
                if (attributeValuesMap == null) {
                    attributeValuesMap = new HashMap<String, String>();
                    attributeMap.put(attr.getPath(), attributeValuesMap);
                }
                if (attr.hasValues()) {
                    attributeValuesMap.put(languageTag, BAO.Attribute().getValuesAsString(attr, 0, false));
                }
            }
        }
    }

    /**
     * Calculates the difference between two maps. Attributes, which were newly added or deleted,
     * are ignored/not added to the resulting map. Only attributes, which are contained in both supplied
     * maps, are considered.
     * @param leftAttributes first attribute map
     * @param rightAttributes second attribute map
     */
    public static Map<String, ChangedContentAttributeData> getChangedContentAttributes(Map<String, Map<String, String>> leftAttributes, Map<String, Map<String, String>> rightAttributes) {
        // Looks only at paths present in both maps. Per language, a left-only value gives (left,
        // ""), differing values give (left, right), a right-only value gives ("", right), and
        // equal values add nothing. Example: P left {de: "a", en: "b"}, right {de: "a", fr: "c"}
        // records en as "b" to "" and fr as "" to "c".
        Map<String, ChangedContentAttributeData> result = new HashMap<String, ChangedContentAttributeData>();
        Set<String> leftAttributeNames = new HashSet<String>(leftAttributes.keySet());
        Set<String> rightAttributeNames = new HashSet<String>(rightAttributes.keySet());
        leftAttributeNames.retainAll(rightAttributeNames);
        for (String leftAttrName : leftAttributeNames) {
            Map<String, String> leftValues = leftAttributes.get(leftAttrName);
            Map<String, String> rightValues = rightAttributes.get(leftAttrName);
            ChangedContentAttributeData changedAttrData = new ChangedContentAttributeData(leftAttrName);

            // collect values per language
            Set<String> leftLanguages = new HashSet<String>(leftValues.keySet());
            Set<String> rightLanguages = new HashSet<String>(rightValues.keySet());
            // Each language on the left is removed from rightLanguages, so after this loop it
            // holds only the languages added on the right.
            for (String language : new HashSet<String>(leftLanguages)) {
                String leftValue = leftValues.get(language);
                String rightValue = rightValues.get(language);
                if (rightValue == null) {
                    changedAttrData.addChangedValues(language, leftValue, "");
                } else if (!leftValue.equals(rightValue)) {
                    changedAttrData.addChangedValues(language, leftValue, rightValue);
                }
                rightLanguages.remove(language);
            }
            for (String language : rightLanguages) {
                String rightValue = rightValues.get(language);
                changedAttrData.addChangedValues(language, "", rightValue);
            }

            // if attribute was really changed then put it to result
            if (!changedAttrData.isEmpty()) {
                result.put(leftAttrName, changedAttrData);
            }
        }
        return result;
    }

    public static void fireContentAttributeEvents(Session session, ContentExcerpt contentExcerpt) {
        EventDeclarationHelper.fireContentAttributeEvents(session, contentExcerpt, false);
    }

    /**
     * Does nothing when the thread's EVENTDECLARATIONHELPER_FIRECONTENTATTRIBUTEEVENTS_DISABLED
     * parameter is positive, unless forceFireEvents is set, or when the session or excerpt is
     * null. Each of the three event kinds fires only when the excerpt holds a non-empty action
     * list for it, as stored by getContentExcerpt.
     */
    public static void fireContentAttributeEvents(Session session, ContentExcerpt contentExcerpt, boolean forceFireEvents) {
        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
        if (forceFireEvents || !BasicStringTool.isPositive(threadInfo.getParameter(ThreadInfo.ParameterType.EVENTDECLARATIONHELPER_FIRECONTENTATTRIBUTEEVENTS_DISABLED))) {
            if (session != null && contentExcerpt != null) {
                // update events
                Map<String, ChangedContentAttributeData> changedAttributes = contentExcerpt.getChangedAttributes();
                List<EventAction> eventActionList = contentExcerpt.getAfterContentAttributeUpdateEventActions();
                if (eventActionList.size() > 0) {
                    // Update events use the changed-attribute map already computed in the excerpt
                    // instead of comparing the maps again.
                    EventDeclarationHelper.fireAfterContentAttributeUpdateEvents(session, contentExcerpt, changedAttributes);
                }

                // create events
                eventActionList = contentExcerpt.getAfterContentAttributeCreateEventActions();
                if (eventActionList.size() > 0) {
                    // Created attributes are paths in the new map but not in the old. Example: old
                    // paths {A} and new {A, B} give {B: new values of B}.
                    Map<String, Map<String, String>> attributeDifference = EventDeclarationHelper.getMapDifference(contentExcerpt.getNewAttributes(), contentExcerpt.getOldAttributes());
                    EventDeclarationHelper.fireAfterContentAttrCreateOrDeleteEvents(session, eventActionList, attributeDifference, contentExcerpt, "de.elvotec.idea.bb.event.eventctx-param-key.CreatedContentAttributeData", "de.elvotec.idea.bb.event.AfterContentAttributeCreateEvent");

                }

                // delete events
                eventActionList = contentExcerpt.getAfterContentAttributeDeleteEventActions();
                if (eventActionList.size() > 0) {
                    // Deleted attributes are the reverse: paths in the old map but not in the new,
                    // each carrying its old values.
                    Map<String, Map<String, String>> attributeDifference = EventDeclarationHelper.getMapDifference(contentExcerpt.getOldAttributes(), contentExcerpt.getNewAttributes());
                    EventDeclarationHelper.fireAfterContentAttrCreateOrDeleteEvents(session, eventActionList, attributeDifference, contentExcerpt, "de.elvotec.idea.bb.event.eventctx-param-key.DeletedContentAttributeData", "de.elvotec.idea.bb.event.AfterContentAttributeDeleteEvent");
                }
            }
        }
    }

    /**
     * Fires all update events as single events for each changed content attribute. Standard attribute parts
     * like name, language, old data and new data are set into the event context.
     * @param session session to fire the events
     * @param contentExcerpt content excerpt containing content attribute data
     * @param changedAttributes map of changed attribute datas
     */
    private static void fireAfterContentAttributeUpdateEvents(Session session, ContentExcerpt contentExcerpt, Map<String, ChangedContentAttributeData> changedAttributes) {
        for (ChangedContentAttributeData changedAttrData : changedAttributes.values()) {
            Iterator<Map.Entry<String, String>> newValuesIter = changedAttrData.getNewValues().entrySet().iterator();
            Iterator<Map.Entry<String, String>> oldValuesIter = changedAttrData.getOldValues().entrySet().iterator();
            List<EventAction> eventActionList;
            // The old and new value maps are walked in step, and the language is taken from the
            // old entry. newValues must have at least as many entries as oldValues, because next()
            // is called on it once per old entry.
            while (oldValuesIter.hasNext()) {
                Map.Entry<String, String> oldEntry = oldValuesIter.next();
                Map.Entry<String, String> newEntry = newValuesIter.next();

                EventContext eventCtx = contentExcerpt.getEventContext();
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName", changedAttrData.getName());
                String language = oldEntry.getKey();
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeLanguage", language);
                String oldValues = oldEntry.getValue();
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ChangedContentAttributeOldData", oldValues);
                String newValues = newEntry.getValue();
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ChangedContentAttributeNewData", newValues);
                EventDeclarationHelper.putContentInformationIntoEventCtx(contentExcerpt, eventCtx);

                // fire event for change attr
                eventActionList = FireEventUtils.getEventActionList(session, "de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent", eventCtx, null);
                if (eventActionList.size() > 0) {
                    eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList", eventActionList);
                    FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent", eventCtx);
                }
            }
        }
    }

    /**
     * Fires all create or delete events as single events for each changed content attribute.
     * Standard attribute parts like name, language and data are set into the event context.
     * @param session session to fire the events
     * @param eventActionList List of defined event actions defined by the event declaration
     * @param attributeDifference map of created or deleted attribute datas
     * @param contentExcerpt content excerpt containing content attribute data
     * @param contextKeyAttributeData event constraint parameter key for attribute data
     * @param eventName event name of event to fire
     */
    private static void fireAfterContentAttrCreateOrDeleteEvents(Session session, List<EventAction> eventActionList, Map<String, Map<String, String>> attributeDifference, ContentExcerpt contentExcerpt, String contextKeyAttributeData, String eventName) {
        for (Map.Entry<String, Map<String, String>> entry : attributeDifference.entrySet()) {
            Map<String, String> values = entry.getValue();
            // A path with an empty language map, such as an attribute without values, fires a
            // single event with the data key set to null and no language key set. Otherwise one
            // event fires per language, carrying that language's value string.
            if (values.entrySet().isEmpty()) {
                EventContext eventCtx = contentExcerpt.getEventContext();
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName", entry.getKey());
                eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList", eventActionList);
                eventCtx.putValue(contextKeyAttributeData, null);
                EventDeclarationHelper.putContentInformationIntoEventCtx(contentExcerpt, eventCtx);

                // fire event for change attr
                eventActionList = FireEventUtils.getEventActionList(session, eventName, eventCtx, null);
                if (eventActionList.size() > 0) {
                    eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList", eventActionList);
                    FireEventUtils.fireEvent(session, eventName, eventCtx);
                }
            } else {
                for (Map.Entry<String, String> element : values.entrySet()) {
                    String language = element.getKey();
                    String attrValue = element.getValue();

                    EventContext eventCtx = contentExcerpt.getEventContext();
                    eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName", entry.getKey());
                    eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeLanguage", language);
                    eventCtx.putValue(contextKeyAttributeData, attrValue);
                    eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList", eventActionList);
                    EventDeclarationHelper.putContentInformationIntoEventCtx(contentExcerpt, eventCtx);

                    // fire event for change attr
                    eventActionList = FireEventUtils.getEventActionList(session, eventName, eventCtx, null);
                    if (eventActionList.size() > 0) {
                        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ExpandedEventActionList", eventActionList);
                        FireEventUtils.fireEvent(session, eventName, eventCtx);
                    }
                }
            }
        }
    }

    /**
     * Collects the values which exclusively belongs to the left map and not to the right map.
     * @param leftMap left map which values are used to calcualate the difference
     * @param rightMap right map which values are used to calculate the difference
     * @return Map containing all values which only belongs to the left map
     */
    private static <T> Map<String, T> getMapDifference(Map<String, T> leftMap, Map<String, T> rightMap) {
        Map<String, T> result = new HashMap<String, T>();
        Set<String> leftKeys = new HashSet<String>(leftMap.keySet());
        for (String key : leftKeys) {
            T o = leftMap.get(key);
            Set<String> rightKeys = new HashSet<String>(rightMap.keySet());
            rightKeys.remove(key);
            if (rightKeys.size() == rightMap.size()) {
                result.put(key, o);
            }
        }
        return result;
    }

    /**
     * Collects all relevant informations for a content excerpt and sets the informations to the result object.
     * The method uses the event constraint parameters of the declarations for each event to filter out the
     * contents relevant for the event action list. For this calculation constraint parameter information
     * must be stored with the content.
     * @param result ContentExcerpt which shall be filled with the information
     * @param session Session for which the excerpt are taken
     * @param oldContent old content from where information shall be excerpted
     * @param newContent new content from where information shall be excerpted. This content should contain informations belonging to constraint parameters.
     * @param excludedEventConstraintParams set of event constraint parameters excluded when collecting the event actions
     */
    public static void getContentExcerpt(ContentExcerpt result, Session session, StandardContent oldContent, StandardContent newContent, Set<String> excludedEventConstraintParams) {
        // Events are matched against the old content's event context when there is one, otherwise
        // the new one's; newContent must be non-null when oldContent is null.
        EventContext evtContext = null;
        if (oldContent != null) {
            evtContext = oldContent.getEventContext();
        } else {
            evtContext = newContent.getEventContext();
        }
        List<EventAction> afterCntAttrUpdateActions = FireEventUtils.getEventActionList(session, "de.elvotec.idea.bb.event.AfterContentAttributeUpdateEvent", evtContext, excludedEventConstraintParams);
        List<EventAction> afterCntAttrCreateActions = FireEventUtils.getEventActionList(session, "de.elvotec.idea.bb.event.AfterContentAttributeCreateEvent", evtContext, excludedEventConstraintParams);
        List<EventAction> afterCntAttrDeleteActions = FireEventUtils.getEventActionList(session, "de.elvotec.idea.bb.event.AfterContentAttributeDeleteEvent", evtContext, excludedEventConstraintParams);
        if (afterCntAttrCreateActions.size() > 0 || afterCntAttrUpdateActions.size() > 0 || afterCntAttrDeleteActions.size() > 0) {
            // the content excerption is only set, if at least one of the events has declarations
            result.setAfterContentAttributeCreateEventActions(afterCntAttrCreateActions);
            result.setAfterContentAttributeUpdateEventActions(afterCntAttrUpdateActions);
            result.setAfterContentAttributeDeleteEventActions(afterCntAttrDeleteActions);

            // put informations of old content into content excerpt
            Map<String, Map<String, String>> oldAttributesMap = EventDeclarationHelper.excerptContentAttributeData(oldContent);
            result.setOldAttributes(oldAttributesMap);

            // put informations of new content into content excerpt
            Map<String, Map<String, String>> newAttributesMap = EventDeclarationHelper.excerptContentAttributeData(newContent);
            result.setNewAttributes(newAttributesMap);

            // calculate changed content attributes and set into content excerpt
            Map<String, ChangedContentAttributeData> changedAttributesMap = EventDeclarationHelper.getChangedContentAttributes(oldAttributesMap, newAttributesMap);
            result.setChangedAttributes(changedAttributesMap);

            // content information is taken from the old content, or from the new one if there is no old content
            if (oldContent == null) {
                oldContent = newContent;
            }
            result.setContentInformation(session, oldContent);
        }
    }

    /**
     * Gets all children attributes names and values from a ParameterHandler an putting the values into a map. Empty values are skipped.
     * @param handler {@link ParameterHandler} from which children name and values shall be taken
     * @param notConsideredNames Set of attribute names which should be not considered
     * @param firstCharToLowerCase whether the first character of each name is lower-cased
     * @return Map containing names and values from children of the attribute
     */
    public static Map<String, String> getChildValuesFromAttribute(ParameterHandler handler, Set<String> notConsideredNames, boolean firstCharToLowerCase) {
        // A null set becomes an empty one so the contains check below never fails on null.
        if (notConsideredNames == null) {
            notConsideredNames = Collections.emptySet();
        }
        Map<String, String> result = new HashMap<String, String>();
        // Reads the direct children of the handler root (empty path) and drops null and empty
        // values. The exclusion check uses the original name, before any lower-casing. Example:
        // children "Foo"="1" and "Bar"="" with lower-casing give {"foo": "1"}. Two names that
        // differ only in the case of their first letter map to one key, and the later one
        // overwrites.
        for (String name : handler.getChildren("")) {
            if (!notConsideredNames.contains(name)) {
                String value = handler.getParameter(name);
                if (value != null && value.length() != 0) {
                    if (firstCharToLowerCase) {
                        name = EventDeclarationHelper.firstCharToLowerCase(name);
                    }
                    result.put(name, value);
                }
            }
        }
        return result;
    }

    /**
     * Drops everything up to the last dot and the last five characters (the length of "Event"),
     * then lower-cases the first character. Example: "de.elvotec.idea.bb.event.OnContentLoadEvent"
     * gives "OnContentLoad", then "onContentLoad". The part after the last dot must be at least
     * six characters long; otherwise substring or setCharAt throws.
     */
    public static String getEventNameFromInternalName(final String eventName) {
        int index = eventName.lastIndexOf('.');
        if (index != -1) {
            ++index;
        } else {
            index = 0;
        }
        StringBuilder result = new StringBuilder(eventName.substring(index, eventName.length() - "Event".length()));
        EventDeclarationHelper.firstCharToLowerCase(result);
        return result.toString();
    }

    /**
     * Changes the builder in place and returns the same builder; an empty builder throws
     * StringIndexOutOfBoundsException.
     */
    private static StringBuilder firstCharToLowerCase(StringBuilder sb) {
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb;
    }

    /**
     * Example: "Foo" gives "foo"; s must be non-empty.
     */
    public static String firstCharToLowerCase(String s) {
        StringBuilder result = new StringBuilder(s);
        EventDeclarationHelper.firstCharToLowerCase(result);
        return result.toString();
    }

    /**
     * Builds the request parameters for the dynamic processing action from the given parameters; null values are skipped.
     * @param paramMap map of parameters
     * @return all request parameters for the dyn processing action
     */
    public static <T> Map<String, T> getRequestParametersForDynamentProcessingAction(Map<String, T> paramMap) {
        // Each key gets the prefix "rde-rd:eventParam-", e.g. "group" becomes
        // "rde-rd:eventParam-group". Null values are dropped, so the result can have fewer entries
        // than the input.
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<String, T> entry : paramMap.entrySet()) {
            String reqParamName = "rde-rd:eventParam-" + entry.getKey();
            T o = entry.getValue();
			if(o != null) {
				result.put(reqParamName, o);
			}
        }
        return result;
    }

    /**
     * Formats a given date as a parameter value.
     * @param date the date in milliseconds
     * @return formatted date string
     */
    public static String formatDateToMapParamValue(long date) {
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state and a
        // shared instance would need synchronization. The JVM default time zone applies, so 0 ms
        // gives "1970-01-01, 00:00:00" only where that zone is UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
        return formatter.format(new Date(date));
    }

    /**
     * Same merge as for groups but without group levels: system (level 1) comes first and project
     * (level 2) second, so project declarations override matching system ones.
     */
    public static List<EventDeclaration.ListEntry> getInheritedEventsOfContentsWithoutGroup(Session session, String projectId) {
        List<List<EventDeclaration.ListEntry>> allSuperDeclarations = new ArrayList<List<EventDeclaration.ListEntry>>();
        List<EventDeclaration> projectDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId);

        List<EventDeclaration.ListEntry> projectEntries = EventDeclarationHelper.createEventDeclarationEntryList(projectDecls, 2, null);
        allSuperDeclarations.add(projectEntries);

        List<EventDeclaration> systemDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, null);
        List<EventDeclaration.ListEntry> systemEntries = EventDeclarationHelper.createEventDeclarationEntryList(systemDecls, 1, null);
        allSuperDeclarations.add(systemEntries);

        Collections.reverse(allSuperDeclarations);
        List<EventDeclaration.ListEntry> result = EventDeclarationHelper.finalInheritedList(allSuperDeclarations);
        return result;
    }

    /**
     * Uses the group chain when the content's group has a non-empty name or when the content opts
     * out of inherited events; in the opt-out case getSuperEventDeclarationsOfContentGroup returns
     * an empty list at once. Otherwise the content's own project id selects the project and system
     * declarations.
     */
    public static List<EventDeclaration.ListEntry> getCurrentSuperDeclarationsOfContent(WebletSession session, StandardContent content) {
        List<EventDeclaration.ListEntry> allSuperDeclarations = null;
        String groupName = null;
        if (content.getContentGroup() != null) {
            groupName = content.getContentGroup().getName();
            if (BasicStringTool.isEmptyString(groupName)) {
                groupName = null;
            }
        }

        if (groupName != null || content.getNotApplyInheritedEvents()) {
            allSuperDeclarations = EventDeclarationHelper.getSuperEventDeclarationsOfContentGroup(session, BAO.ContentGroup().getIdentity(content.getContentGroup()), content.getNotApplyInheritedEvents());
        } else {
            allSuperDeclarations = EventDeclarationHelper.getInheritedEventsOfContentsWithoutGroup(session, content.getDbIdent().getProjectId());
        }
        // A null result becomes Collections.emptyList(), which is immutable, so callers must not
        // add to the returned list.
        if (allSuperDeclarations == null) {
            allSuperDeclarations = Collections.emptyList();
        }
        return allSuperDeclarations;
    }

    /**
     * Copies the project id, group name, group path and content type from the excerpt into the
     * context, so every attribute event fired for one content carries the same content details.
     */
    private static void putContentInformationIntoEventCtx(ContentExcerpt contentExcerpt, EventContext eventCtx) {
        String prjId = contentExcerpt.getProjectId();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId);

        String groupName = contentExcerpt.getGroupName();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.GroupName", groupName);

        String groupPath = contentExcerpt.getGroupPath();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.GroupPath", groupPath);

        String contentType = contentExcerpt.getContentType();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentType", contentType);
    }

    /**
     * Debug output to the console; null values print as "null".
     */
    public static void printMapValues(Map<?, ?> paramMap) {
        Console.out.println("#### map values:");
        for (Map.Entry<?, ?> entry : paramMap.entrySet()) {
            String value = entry.getValue() != null ? entry.getValue().toString() : null;
            Console.out.println(entry.getKey() + "=" + value);
        }
    }

    /**
     * Reads the attribute tree containing all event declarations via the user attribute iolet.
     * If non is available, a new one is created
     * @param session The session to execute the iolet request
     * @param projectId a project id or null if system declarations shall be read
     * @return the attribute tree containing all event declarations
     */
    public static Attribute readEventDeclarationsAttribute(Session session, String projectId) {
        // Any request failure is logged and rethrown wrapped in IllegalStateException, whereas
        // getEventDeclarationsFromDb swallows errors. A null response value gives a new "event"
        // attribute, which is not written back here.
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", EventDeclarationHelper.getDbBindName(projectId));
        request.setParameter("txProjectID", projectId);
        Attribute declAttrTree = null;
        try {
			IoletResponse ioletResp = session.handleRequest(request);
			declAttrTree = (Attribute) ioletResp.getValue();
		} catch (Exception e) {
			logLogger.info("", e, new Object[0]);
			throw new IllegalStateException("Cannot read event declarations, project=" + projectId, e);
		}
        if (declAttrTree == null) {
            declAttrTree = BAO.Attribute().newAttribute("event");
        }
        return declAttrTree;
    }

    /**
     * Removes all subdomain parts from a attribute tree containing system event declaration.
     * @param rootAttr The system event declaration attribute tree (in the format of EventDeclaration tree)
     */
    public static void removeSubDomainsFromSystemEventDeclarations(Attribute rootAttr) {
        // Changes rootAttr in place: each name in RdeEventConstants.SYTEM_DECLARATION_SUBDOMAINS
        // that exists as a direct child is removed, absent names are ignored, and a null tree is
        // ignored.
        if (rootAttr != null) {
            for (int i = 0; i < RdeEventConstants.SYTEM_DECLARATION_SUBDOMAINS.length; i++) {
                Attribute childToRemove = BAO.Attribute().getChildByNameNoEx(rootAttr, RdeEventConstants.SYTEM_DECLARATION_SUBDOMAINS[i]);
                if (childToRemove != null) {
                    BAO.Attribute().removeChild(rootAttr, childToRemove);
                }
            }
        }
    }

    /**
     * Gets copies of all subdomain parts from a attribute tree containing system event declarations.
     * E.g. List subdomains = getSubdomainAttributesFromSystemEventDeclarations(withSubdomainsAttr);
     * @param rootAttr The system event declaration attribute tree (in the format of EventDeclaration tree)
     * @return all subdomain parts of an event declaration attribute tree
     */
    public static List<Attribute> getSubdomainAttributesFromSystemEventDeclarations(Attribute rootAttr) {
        // Each subdomain found is replicated by DBReplicationVisitor with new GUIDs requested, so
        // the returned attributes do not share identities with the source tree. Unlike the removal
        // method, rootAttr is not checked for null here.
        List<Attribute> result = new LinkedList<Attribute>();
        for (int i = 0; i < RdeEventConstants.SYTEM_DECLARATION_SUBDOMAINS.length; i++) {
            Attribute subdomainAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, RdeEventConstants.SYTEM_DECLARATION_SUBDOMAINS[i]);
            if (subdomainAttr != null) {
                DBReplicationVisitor replVis = new DBReplicationVisitor();
                replVis.setNewGuid(true);
                subdomainAttr = replVis.replicate(subdomainAttr);
                result.add(subdomainAttr);
            }
        }
        return result;
    }

    /**
     * Gets the event declaration domain for the suffix (starting at the last '_') of a string.
     * @param s The string from which the domain shall be determined
     * @return the declaration domain, or null if none matches
     */
    public static String getDeclarationDomainForSuffix(String s) {
        String result = null;
        // The suffix keeps its underscore. A string without '_', or one ending in it, yields null,
        // and so does any unmatched suffix; every null result is logged as a warning. Example:
        // "editor_dialogEvent" gives "_dialogEvent", then "__dialog__".
        int index = s.lastIndexOf('_');
        if (index != -1 && index != s.length() - 1) {
            String suffix = s.substring(index);
            result = SYSTEM_SUBDOMAINS.get(suffix);
        }
        if (result == null) {
            eventLogger.warn("Cannot get event declaration domain from string s={}", new Object[]{s});
        }
        return result;
    }

    /**
     * Gets the sorted names of all active declarations.
     * @param rootAttr The event declaration attribute tree
     * @return Names of all active declarations
     */
    public static List<String> getAllActiveDeclarationNames(Attribute rootAttr) {
        // A declaration counts as active when the value of its "active" child is positive
        // according to BasicStringTool.isPositive. The TreeSet sorts names in natural String order
        // and drops duplicates before they are copied into a list.
        Set<String> sortedSet = new TreeSet<String>();
        for (Attribute declAttr : BAO.Attribute().getChildIterator(rootAttr)) {
            Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(declAttr, "active");
            String activeAttrValue = BAO.Attribute().getValue(activeAttr);
            if (BasicStringTool.isPositive(activeAttrValue)) {
                String declName = declAttr.getName();
                sortedSet.add(declName);
            }
        }
        return new LinkedList<String>(sortedSet);
    }

    /**
     * Gets a copy of the event declarations related to a dialog, or a new empty declaration tree if there are none.
     * @param dialogId id of the dialog
     * @param editEntryName name of the edit entry
     * @return the attribute tree of event declarations related to the dialog
     */
    public static Attribute getDeclarationsOfGenericDialog(WebletSession session, String declarationDomain, String dialogId, String editEntryName) {
        // Looks up the declarations at domain.dialogId.editEntryName.event inside the system tree,
        // e.g. "__dialog__.d1.e1.event". A subtree that is found is replicated with new GUIDs, so
        // edits to the returned tree stay apart from the loaded system tree. A missing subtree or
        // an empty or null editEntryName gives a new empty "event" attribute. Read failures
        // propagate as IllegalStateException.
        Attribute allSystemData = EventDeclarationHelper.readEventDeclarationsAttribute(session, null);
        String dialogAttrRootPath = declarationDomain + "." + dialogId + "." + editEntryName;
        dialogAttrRootPath = dialogAttrRootPath + "." + "event";
        Attribute dialogEventData = BAO.Attribute().getAttributeByNameNoEx(allSystemData, dialogAttrRootPath);
        if (dialogEventData != null && editEntryName != null && editEntryName.length() != 0) {
            DBReplicationVisitor replVis = new DBReplicationVisitor();
            replVis.setNewGuid(true);
            dialogEventData = replVis.replicate(dialogEventData);
        } else {
            dialogEventData = BAO.Attribute().newAttribute("event");
        }
        return dialogEventData;
    }

    /**
     * Saves the event declarations for a generic dialog.
     * @param dialogId id of the dialog
     * @param editEntryName name of the edit entry
     */
    public static void saveDeclarationsOfDialog(WebletSession session, String declarationDomain, String dialogId, String editEntryName) {
        // The edited tree comes from the session attribute "event.dialogEventDeclarationTree";
        // without it nothing is read or written.
        Attribute dialogEventData = (Attribute) session.getAttribute("event.dialogEventDeclarationTree");
        if (dialogEventData != null) {
            Attribute allSystemData = EventDeclarationHelper.readEventDeclarationsAttribute(session, null);
            String dialogRootPath = declarationDomain + "." + dialogId + "." + editEntryName;
            String completePath = dialogRootPath + "." + "event";
            Attribute oldDecls = BAO.Attribute().getAttributeByNameNoEx(allSystemData, completePath);
            Attribute dialogRootAttr = null;
            // An existing "event" subtree is detached from its parent, and the new tree takes its
            // place under the same parent. Otherwise the path domain.dialogId.editEntryName is
            // created first.
            if (oldDecls != null) {
                dialogRootAttr = oldDecls.getParent();
                BAO.Attribute().removeChild(dialogRootAttr, oldDecls);
            } else {
				dialogRootAttr = BAO.Attribute().forceAttributePath(allSystemData, dialogRootPath);
			}
            BAO.Attribute().appendChild(dialogRootAttr, dialogEventData);
            // The whole system tree is written back under the system bind name with a null project
            // id; a write failure is only logged, so the caller is not told the save failed.
            IoletRequest ioletReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", allSystemData);
            ioletReq.setParameter("txProjectID", null);
            ioletReq.setParameter("userattriolet.bindname", EventDeclarationHelper.getDbBindName(null));
            try {
                session.handleRequest(ioletReq);
            } catch (Exception e) {
                eventLogger.info("Cannot save event declarations of a generic dialog dialogId={}, editEntryName={}", new Object[]{dialogId, editEntryName});
                eventLogger.info("Failed while writing event declarations into database", e, new Object[0]);
            }
        }
    }

    public static void deleteDeclarationsOfDialog(WebletSession session, String declarationDomain, String dialogId, String editEntryName) {
        Attribute allSystemData = EventDeclarationHelper.readEventDeclarationsAttribute(session, null);
        // Unlike the save path, this path has no ".event" suffix, so the whole edit-entry node and
        // its declarations are removed. Nothing is written when the node does not exist.
        String completePath = declarationDomain + "." + dialogId + "." + editEntryName;
        Attribute oldDecls = BAO.Attribute().getAttributeByNameNoEx(allSystemData, completePath);
        if (oldDecls != null) {
            Attribute parentAttr = oldDecls.getParent();
            BAO.Attribute().removeChild(parentAttr, oldDecls);
            IoletRequest ioletReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", allSystemData);
            ioletReq.setParameter("txProjectID", null);
            ioletReq.setParameter("userattriolet.bindname", EventDeclarationHelper.getDbBindName(null));
            try {
                session.handleRequest(ioletReq);
            } catch (Exception e) {
                eventLogger.info("Cannot delete event declarations of a generic dialog dialogId={}, editEntryName={}", new Object[]{dialogId, editEntryName});
                eventLogger.info("Failed while writing event declarations into database", e, new Object[0]);
            }
        }
    }

    /**
     * Returns the project's active declarations for one event name; a null eventName gives an
     * empty list, and so does a failed read.
     */
    public static List<EventDeclaration> getProjectEvents(Session session, String projectId, String eventName) {
        List<EventDeclaration> result = new LinkedList<EventDeclaration>();
        List<EventDeclaration> projectDecls = getEventDeclarationsFromDb(session, projectId);
        if (eventName != null) {
            for (EventDeclaration currentDecl : projectDecls) {
                if (eventName.equals(currentDecl.getEventName()) && currentDecl.isActive()) {
                    result.add(currentDecl);
                }
            }
        }
        return result;
    }

    /**
     * Types 0 and 1 are read as XmlContentData and types 4 and 7 as TextContentData; any other
     * type, or null data, gives null. contentData must be of the class that matches its type, or
     * the cast fails.
     */
    public static String getContentDataValue(ContentData contentData, short type) {
        String result = null;

        if (contentData != null) {
            switch (type) {
                case 0:
                case 1:
                    XmlContentData r = (XmlContentData) contentData;
                    result = BAO.XmlContentData().getText(r);
                    break;

                case 4:
                case 7:
                    result = BAO.TextData().getText((TextContentData) contentData);
                    break;
            }
        }

        return result;
    }

    /**
     * For types 0 and 1 the string is parsed into an XML document before it is set; types 4 and 7
     * store the string as is; other types leave the data unchanged.
     */
    public static void setContentDataValue(ContentData contentData, short type, String value) {
        switch (type) {
            case 0:
            case 1:
                BAO.ContentData().set(contentData, XmlDocumentStringHandler.createDocument(value));
                break;

            case 4:
            case 7:
                BAO.ContentData().set(contentData, value);
                break;
        }
    }

    /**
     * Creates the data object that matches the type, fills it through setContentDataValue and sets
     * its locale; any other type code yields null.
     */
    public static ContentData createContentData(short type, String value, Locale locale) {
        ContentData result = null;
        switch (type){
            case 0:
            case 1:
                result = BAO.XmlContentData().newXmlContentData();
                EventDeclarationHelper.setContentDataValue(result, type, value);
                BAO.ContentData().setLocale(result, locale);
                break;

            case 4:
            case 7:
                result = BAO.TextContentData().newTextContentData();
                EventDeclarationHelper.setContentDataValue(result, type, value);
                BAO.ContentData().setLocale(result, locale);
                break;
        }
        return result;
    }

    /**
     * Shows at most five rows: 8 names give a select of size 5 and 3 names a size of 3. Each
     * option uses the same string as value and label. A null or empty list gives a WebFormSpace,
     * so callers never receive null.
     */
    public static WebFormElement getEventDeclarationNamesAsWebFormSelect(WebletSession session, List<String> declarations) {
        WebFormElement result = null;
        if (declarations != null && !declarations.isEmpty()) {
            int size = declarations.size();
            if (size > 5) {
                size = 5;
            }
            final WebFormSelect webFormSelect = new WebFormSelect(session, "dummy", size, true);
            for (String value : declarations) {
                webFormSelect.addOption(value, value);
            }
            result = webFormSelect;
        } else {
            // avoid null
            result = new WebFormSpace(session);
        }
        return result;
    }
}

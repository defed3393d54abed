package de.elvotec.idea.bb.event;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.model.NamedTreeNode;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Das EventDeclarationStore wird zum Persistieren von Eventdeklarationen verwendet. Eventdeklarationen können entweder
 * auf Systemebene (__System__) oder auf Projektebene (__User__) oder auf Dialogebene (__dialog__) erstellt werden.
 */
@RevisionInfo(revision = "$Revision: 1.33 $", name = "$Name: 11.0.0.329_201201102318 $")
public class EventDeclarationStore extends DefaultService implements Serializable, MessageListener {

    private static final long serialVersionUID = 4931673711080530878L;

    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    public static final String SYSTEM_DECLARATION = "__System__";
    public static final String USER_DECLARATION = "__User__";
    public static final String USER_DECLARATION_NO_GROUP = "__User-nogroup__";

    public static final String PROJECT_WIDE = "__project-wide__";
    public static final String PROJECT_IMPORTS = "__project-imports__";
    public static final String DIALOG = "__dialog__";

    protected static final String ROOT_NAME = "root";

    /**
     * Marker instances compared by identity; they carry no event name, constraints or actions, so
     * calling toAttribute on them fails.
     */
    public static final EventDeclaration DUMMY_DECLARATION = new EventDeclaration(null, null, null);
    public static final EventDeclaration NOT_APPLY_INHERITED_EVENTS_DECLARATION = new EventDeclaration(null, null, null);

    // ///////////////////////////////////////////////////////////////////
    // section: properties
    // ///////////////////////////////////////////////////////////////////
    /** an Hierarchy of List objects containing EventDeclaration objects */
    private NamedTreeNode<List> root;
    private ClusterCommunicationService clusterCommunicationService;
    private Set<String> fromInheritanceExcludedGroups = new HashSet<String>();

    // ///////////////////////////////////////////////////////////////////
    // section: constructor
    // ///////////////////////////////////////////////////////////////////
    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        root = new NamedTreeNode<List>(ROOT_NAME);

        Event.setDeclarationStore(this);
    }

    // ///////////////////////////////////////////////////////////////////
    // section: public methods
    // ///////////////////////////////////////////////////////////////////

    @Override
    public void start() {
        super.start();
        // The listener is registered before the first fill so a reload notification sent while
        // loading is not missed.
        clusterCommunicationService.registerMessageListener(this);
        fill();
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        this.clusterCommunicationService = (ClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
    }

    @Override
    public void stop() {
        super.stop();
        clusterCommunicationService.unregisterMessageListener(this);
    }

    // ///////////////////////////////////////////////////////////////////
    // section: private methods
    // ///////////////////////////////////////////////////////////////////

    /** Load the System-EventDeclaration from Db. */
    private void fill() {
        // A new root is built, so every project, user and dialog declaration set earlier is
        // dropped and only system declarations are reloaded; the exclusion set is kept.
        root = new NamedTreeNode<List>(ROOT_NAME);

        DBIdent dbIdent = DBIdent.fromAlias(null); // System EventDeclaration

        // read the event parameter from the database:
        Attribute attr = UserAttributeDbController.readAttributeTree(dbIdent, EventDeclarationHelper.getDbBindName(null));
        if (attr != null) {
            // Read from the database; if nothing is stored, an empty "event" tree is used so the
            // system node still gets a list.
            EventDeclarationHelper.removeSubDomainsFromSystemEventDeclarations(attr);
        }
        else {
            attr = BAO.Attribute().newAttribute("event");
        }

        // insert into memory
        List<EventDeclaration> declarationList = EventDeclarationHelper.getEventDeclarationListFromAttribute(attr, true);
        setEventDeclarations(SYSTEM_DECLARATION, null, declarationList, false);
    }

    /**
     * @return Priority
     */
    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.EVENTDECLARATIONSTORE;
    }

    /**
     * @param notification The notification to handle
     * @return result
     */
    public NotificationResult handleNotification(Notification notification) {
        // Always returns the ignore result; a reload action triggers fill once for each matching
        // action in the notification.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

        switch (notification.getType()) {
            case NOTIFICATION:
                ActionNotification actionNotification = (ActionNotification) notification;
                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case EVENTDECLARATION:
                            fill();
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
                break;
            default:
                // other notification types are ignored
                break;
        }

        return result;
    }

    /**
     * Inserts a list of event declarations into the container. Should there already be a list with the given key then
     * replace it.
     * <p>
     * Caution: a List must be 'UNMODIFIABLE' else it is not thread safe !
     * </p>
     * 
     * @param category an unique identifier be the list
     * @param subCategory an sub unique identifier be the list
     * @param declarations a list of event declarations
     * @param excludeFromInheritance if true no inheritance is processed
     */
    @SuppressWarnings("unchecked")
    public void setEventDeclarations(String category, String subCategory, List<EventDeclaration> declarations, boolean excludeFromInheritance) {
        // The store instance is the lock for all writes and for isGroupInExcludeSet; reads of the
        // tree through getDeclarationsByPath take no lock, which is why lists must be
        // unmodifiable.
        synchronized (this) {
            if (declarations == null || category == null) {
                throw new NullPointerException();
            }
            else if (SYSTEM_DECLARATION.equals(category)) {
                setSystemDeclarations(declarations);
            }
            else {
                setProjectOrUserDeclarations(category, subCategory, declarations);
            }
            if (excludeFromInheritance) {
                // The key joins category and subCategory with a dot; a null subCategory is stored
                // as "null" in the key.
                fromInheritanceExcludedGroups.add(category + '.' + subCategory);
            }
        }
    }

    /**
     * Inserts a list of event declarations on dialog level into the container. Should there already be a list with the
     * given key then replace it.
     * <p>
     * Caution: a List must be 'UNMODIFIABLE' else it is not thread safe !
     * </p>
     * 
     * @param dialogId id of dialog
     * @param entryId id of action in dialog
     * @param declarations a list of event declarations
     */
    public void setDialogEventDeclarations(String dialogId, String entryId, List declarations) {
        synchronized (this) {
            if (dialogId == null || entryId == null) {
                throw new NullPointerException();
            }
            else {
                // Dialog lists are stored under "__dialog__.dialogId.entryId"; a null declarations
                // list is accepted here, unlike setEventDeclarations.
                String path = DIALOG + '.' + dialogId + '.' + entryId;
                root.forceChildByPath(path, '.', declarations);
            }
        }
    }

    /**
     * Inserts a list of event declarations on system level into the container.
     * 
     * @param declarations a list of event declarations
     */
    @SuppressWarnings("unchecked")
    private void setSystemDeclarations(List declarations) {
        NamedTreeNode<List> systemNode = root.getChild(SYSTEM_DECLARATION);
        if (systemNode == null) {
            systemNode = new NamedTreeNode<List>(SYSTEM_DECLARATION);
            root.addChild(systemNode);
        }
        systemNode.setUserObject(declarations);
    }

    /**
     * Inserts a list of event declarations into the container. Should there already be a list with the given key then
     * replace it.
     * <p>
     * Caution: a List must be 'UNMODIFIABLE' else it is not thread safe !
     * </p>
     * 
     * @param category an unique identifier be the list
     * @param subCategory an unique identifier be the list
     * @param declarations a list of event declarations
     */
    @SuppressWarnings("unchecked")
    private void setProjectOrUserDeclarations(String category, String subCategory, List declarations) {
        NamedTreeNode<List> catNode = root.getChild(category);
        if (catNode == null) {
            catNode = new NamedTreeNode<List>(category);
            root.addChild(catNode);
        }
        // The sub category node is created when missing, so the list always sits two levels below
        // root; a null subCategory is passed straight to the tree.
        NamedTreeNode<List> subCatNode = catNode.getChild(subCategory);
        if (subCatNode == null) {
            subCatNode = new NamedTreeNode<List>(subCategory);
            catNode.addChild(subCatNode);
        }
        subCatNode.setUserObject(declarations);
    }

    /**
     * The lookup method invokes of the belong strategy to execute the correct action or recall the event process for a
     * new event.
     * 
     * @param event the event to look up
     * @param eventCtx the context of the event
     * @param excludedParams The parameters for the current event that should be ignored for matching against defined
     *           event declarations.
     * @return A list containing all possible action matches for the given event
     */
    public List<EventAction> lookup(Event event, EventContext eventCtx, Set excludedParams) {

        List<EventAction> actionList = null;
        if (event != null) {
            actionList = event.getLookupStrategy().lookup(event, eventCtx, this, excludedParams);
        }
        else {
            // declaration for event not found

            if (eventLogger.isTraceEnabled()) {
                String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
                eventLogger.debug("lookup for event declaration event={} not found.", new Object[] {eventName});
            }
        }
        // Never returns null; an unknown event or a strategy returning null yields an empty,
        // modifiable list.
        return actionList != null ? actionList : new ArrayList<EventAction>();
    }

    /**
     * @param path an path corresponding the 'NamedTreeNode' tree of event declarations
     * @return a NamedTreeNode if they exists else returns 'null'
     */
    protected NamedTreeNode getDeclarationsByPath(String path) {
        return root.getChildByPath(path, '.');
    }

    /**
     * @param path an path corresponding the 'NamedTreeNode' tree of event declarations
     * @param delim path delimiter
     * @return a NamedTreeNode if they exists else returns 'null'
     */
    protected NamedTreeNode getDeclarationsByPath(String path, char delim) {
        return root.getChildByPath(path, delim);
    }

    /**
     * checks if the given group is excluded from inheritance.
     * 
     * @param path
     * @return <b>true</b> if the given group is excluded from inheritance else returns <b>false</b>
     */
    protected boolean isGroupInExcludeSet(String path) {
        synchronized (this) {
            return fromInheritanceExcludedGroups.contains(path);
        }
    }
}

/*
 * Carries one event definition between systems as a transport item, keeping the project, event
 * name, import behaviour and the do-not-overwrite flag, which are read from dialog data and
 * written back as metadata under a "dialogData" child. On import, importObject keeps the parsed
 * event tree in currentEventAttr. It then does one of two things. It may return a list dialog of
 * Java method references that are not among the registered ones. Otherwise it writes the event
 * into the project's event declarations through a WriteUserAttribute iolet request. When the
 * dialog is answered, importObject is called again with a null object, applies the chosen methods
 * to the stored tree and writes it.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.RegisteredJavaMethodsHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
        revision = "$Revision: 68321 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class EventDefinitionTransportItem extends AbstractTransportItem {

    private static final long serialVersionUID = 12340222458205567_89L;

    /**
     * Returned by getTypeName; the zip strategy also uses the same literal "eventdefinition" to
     * build its entry paths.
     */
    public static final String TYPE_NAME = "eventdefinition";
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    private String project;
    private String eventName;

    /**
     * Holds "import" or "interactiveDialog", the two options the dialog select box offers;
     * importEvent writes only when the value is "import".
     */
    private String defaultImportBehaviour;
    /**
     * When true, insertEvent runs without overwrite, so an event that already exists is left as it
     * is.
     */
    private boolean notImportIfEventExists;

    /**
     * The event tree being imported. It is set by importObject, survives the interactive round
     * trip, is edited by updateJavaMethod, and is appended to the declarations tree and then
     * cleared in insertEvent.
     */
    private Attribute currentEventAttr;

    @Override
    public void fromDialogData(Attribute dialogData
    ) {
        super.fromDialogData(dialogData);
        // These keys match the attribute names in the dialog definition and the children that
        // getMetadata writes.
        project = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
        eventName = TransportPackageHelper.getUserAttributeValue(dialogData, "eventdefinitiondialog");
        defaultImportBehaviour = TransportPackageHelper.getUserAttributeValue(dialogData, "eventDefinitionImportBehaviour");
        notImportIfEventExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "doNotImportIfEventExists"));
    }

    @Override
    public void setExternConfiguration() {
        // Replaces the interactive choice with plain import, so importObject takes its
        // non-interactive branch and never builds a selection list.
        if ("interactiveDialog".equals(defaultImportBehaviour)) {
            defaultImportBehaviour = "import";
        }
    }

    @Override
    public void fromMetadata(Attribute metadataAttr
    ) {
        // Metadata stores the dialog values under a "dialogData" child in the same shape
        // getMetadata writes, so fromDialogData can read them.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", project));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("eventdefinitiondialog", eventName));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("eventDefinitionImportBehaviour", defaultImportBehaviour));
        // The flag is stored as the text "true" or "false".
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("doNotImportIfEventExists", Boolean.valueOf(notImportIfEventExists).toString()));
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new EventDefinitionTransportItemDialogHelper();
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context
    ) {
        TransportItemImportResult result = null;
        boolean finished = true;

        // The import goes on only when no project is set or its database exists; otherwise
        // finished stays true and null is returned without writing anything.
        if (BasicStringTool.isEmptyString(project) || databaseExists(session, project, context.getProcessInfoKey(), "Project '" + project + "' for import EventDefinition '" + eventName + "' not exists")) {
            // The first call passes the parsed event tree. The call after the dialog passes null
            // and reuses the tree stored by the first call.
            if (importObject != null) {
                currentEventAttr = (Attribute) importObject;
            }

            if (importObject == null) {
                //  import from list -> param data from listComponentModel
                updateParameter(context);
            }

            //<editor-fold defaultstate="collapsed" desc="-select data-">  
            // create selection list with all java methods that are invoked in this event 
            //and that are not registered
            if (eventContainsJavaMethod(null) && getJavaMethod(session) != null && "interactiveDialog".equals(defaultImportBehaviour)) {
                result = prepareInteractiveImport(session);
                // No unregistered references were found. The behaviour is already "import" at this
                // point, so importEvent writes the event straight away.
                if (result == null) {
                    //if result is null -> no unregistered methods
                    importEvent(session, context);
                }
            } else {
                //<editor-fold defaultstate="collapsed" desc="-default import behaviour-"> 
                if ("interactiveDialog".equals(defaultImportBehaviour)) {
                    // Without this switch, importEvent would skip the write, because it acts only
                    // on "import".
                    setDefaultImportBehaviour("import");
                }
                importEvent(session, context);
                //</editor-fold> 
            } //</editor-fold> 

            // A pending dialog is returned to the caller and the item is left unfinished, so the
            // caller invokes importObject again.
            if (result != null) {
                finished = false;
            }
        }

        setFinished(finished);
        return result;
    }

    //<editor-fold defaultstate="collapsed" desc="-check java method-">    
    private boolean eventContainsJavaMethod(String javaMethod) {
        // Checks the method-and-class parameter of every event action. A null argument matches any
        // action that has the parameter, and action_name is not checked here.
        boolean result = false;

        Attribute eventActionsAttr = BAO.Attribute().getChildByNameNoEx(currentEventAttr, "event_actions");
        if (eventActionsAttr != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(eventActionsAttr);
            while (iter.hasNext()) {
                Attribute itemAttr = iter.next();
                if (itemAttr != null) {
                    Attribute actionParametersAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "action_parameters");
                    if (actionParametersAttr != null) {
                        Attribute javaMethodAttr = BAO.Attribute().getChildByNameNoEx(actionParametersAttr, "executeJavaMethodAction-methodAndClassName");
                        if (javaMethodAttr != null) {
                            String javaMethodValue = BAO.Attribute().getValue(javaMethodAttr);
                            if (javaMethodValue.equals(javaMethod) || javaMethod == null) {
                                //contains the given java method, or any java method if none is given
                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    //</editor-fold> 
    private TransportItemImportResult importEvent(Session session, TransportItemContext context) {
        TransportItemImportResult result = null;

        String processInfoKey = context.getProcessInfoKey();
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        String reportLine = getReportLine(eventName, project, null);
        processInfo.setProgressDetail(reportLine);

        // Any other behaviour value imports nothing and returns null.
        if ("import".equals(defaultImportBehaviour)) {
            // Overwrite exactly when the "do not import if event exists" flag is off.
            if (!notImportIfEventExists) {
                result = insertEvent(session, true, context);
            } else {
                result = insertEvent(session, false, context);
            }
        }
        return result;
    }

    private TransportItemImportResult insertEvent(Session session, boolean overwrite, TransportItemContext context
    ) {
        TransportItemImportResult result = null;
        String reportLine = getReportLine(eventName, project, null);
        // An empty project becomes a null id, both for reading the declarations and for the iolet
        // parameters.
        String currentPrjId = null;
        if (null != project && project.length() != 0) {
            currentPrjId = project;
        }

        //first read the current iolet data
        Attribute eventAttrTree = EventDeclarationHelper.readEventDeclarationsAttribute(session, currentPrjId);
        //Check if user attribute already exists
        Attribute oldEvent = BAO.Attribute().getChildByNameNoEx(eventAttrTree, eventName);

        // Example: the event exists and notImportIfEventExists is true, so overwrite is false and
        // oldEvent is non-null; nothing is written and no report line is added.
        if (overwrite || oldEvent == null) {
            //remove the current event from the tree
            if (oldEvent != null) {
                // The old child is removed first so the tree does not end up with two events of
                // the same name.
                BAO.Attribute().removeChild(eventAttrTree, oldEvent);
            }
            //insert the imported event
            BAO.Attribute().appendChild(eventAttrTree, currentEventAttr);

            // The whole declarations tree is written back, not only the imported event.
            IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB,
                    "WriteUserAttribute", eventAttrTree
            );
            ioletRequest.setParameter("txProjectID", currentPrjId);
            ioletRequest.setParameter("userattriolet.bindname", EventDeclarationHelper.getDbBindName(currentPrjId));
            // A write failure is logged and marked " - FAILED" in the report line but not
            // rethrown, so the report is still written.
            try {
                session.handleRequest(ioletRequest);

            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while updating attributes events tree, current event = {}:{}",
                        e, new Object[]{currentPrjId, eventName});
                reportLine += " - FAILED";

            }
            // Dropped after every write attempt, whether it succeeded or not.
            currentEventAttr = null;

            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            processInfo.addToReport(reportLine);
        }

        return result;
    }

    /**
     * return the project attribute from the transportitemattribute
     */
    protected String getProject() {
        return project;
    }

    /**
     * return the event definition name attribute from the transportitemattribute
     */
    protected String getEventName() {
        return eventName;
    }

    /**
     * Null parts are left out. Example: project "P1", event "onSave", info null gives "Event
     * Definition project=P1 Event Definition Name=onSave".
     */
    public String getReportLine(String eventName, String project, String info) {
        String result = "Event Definition";

        if (null != project) {
            result += " project=" + project;
        }
        if (null != eventName) {
            result += " Event Definition Name=" + eventName;
        }
        if (null != info) {
            result += " - " + info;
        }
        return result;
    }

    //<editor-fold defaultstate="collapsed" desc="-accessor-">
    /**
     * What should be done when import EventDefinitionTransport
     * item. (options: import, interactiveDialog)
     *
     * @param defaultImportBehaviour
     */
    public void setDefaultImportBehaviour(String defaultImportBehaviour
    ) {
        this.defaultImportBehaviour = defaultImportBehaviour;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="-select data-">
    private Map<String, SortedSet<String>> getJavaMethod(Session session
    ) {
        // Builds a map of registered class names to sorted method names; an empty map is turned
        // into null so importObject can test for "no registered methods" with a null check.
        RegisteredJavaMethodsHelper javaMethodsHelper = RegisteredJavaMethodsHelper.getInstance();
        Attribute javaMethodsAttr = javaMethodsHelper.forceMethodNames(session);
        Map<String, SortedSet<String>> allJavaMethods = javaMethodsHelper.getRegisteredMethods(javaMethodsAttr);
        if (allJavaMethods.isEmpty()) {
            allJavaMethods = null;
        }

        return allJavaMethods;
    }

    /**
     * Adds one row per action whose referenced method is not in the option list. Each row shows
     * the unresolved name and a select box of every registered "Class::method", keyed by the
     * action attribute's name. That key comes back through getSelectboxParams and is used by
     * updateJavaMethod.
     */
    private TransportItemImportResult prepareInteractiveImport(Session session) {
        TransportItemImportResultImpl result = null;
        ListComponentModel componentModel = null;
        if (currentEventAttr != null) {
            List<String> optList = getEventOptionList(session);
            Attribute eventActionsAttr = BAO.Attribute().getChildByNameNoEx(currentEventAttr, "event_actions");
            if (eventActionsAttr != null) {
                Iterator<Attribute> iter = BAO.Attribute().getChildIterator(eventActionsAttr);
                while (iter.hasNext()) {
                    Attribute itemAttr = iter.next();
                    String javaMethodName = getJavaMethodName(itemAttr);
                    // action invokes a java method that is not among the registered java methods
                    if (javaMethodName != null && itemAttr != null && !optList.isEmpty()&& !optList.contains(javaMethodName)) {
                        if (componentModel == null) {
                            CisResourceBundle rsrc = session.getResourceBundle();
                            componentModel = new ListComponentModel(rsrc.get("titJavaReference"), new String[]{"hdrJaveUnresolvedRef", "hdrNewJavaMethod"});
                        }
                        ListComponentRowData.SelectboxCellData selectboxCellData = new ListComponentRowData.SelectboxCellData(session, itemAttr.getName());
                        for (String name : optList) {
                            selectboxCellData.addOption(name, name, false);
                        }
                        // fill one line with cell data
                        ListComponentRowData.ListComponentCellData[][] columnData = {{new ListComponentRowData.ListComponentCellData(javaMethodName, null, false)},
                        {selectboxCellData}
                        };
                        componentModel.addRowData(new ListComponentRowData(columnData));
                    }
                }
                // add result only if new unregistered java method exists (found in selection list)
                if (componentModel != null) {
                    componentModel.setOkButtonEnabled(true);
                    result = new TransportItemImportResultImpl();
                    result.setInteractiveActions(componentModel);
                }
            }
            // The behaviour is set to import whether or not rows were found, so the next
            // importObject call for this item writes the event instead of asking again.
            setDefaultImportBehaviour("import");
        }
        return result;
    }

    /**
     * Returns the reference only for actions whose action_name is ExecuteJavaMethodAction, and
     * null for every other action.
     */
    private String getJavaMethodName(Attribute itemAttr) {
        String javaMethodName = null;
        if (itemAttr != null) {
            String actionType = BAO.Attribute().getChildValueNoEx(itemAttr, "action_name");
            if ("ExecuteJavaMethodAction".equals(actionType)) {
                Attribute actionParametersAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "action_parameters");
                if (actionParametersAttr != null) {
                    Attribute javaMethodAttr = BAO.Attribute().getChildByNameNoEx(actionParametersAttr, "executeJavaMethodAction-methodAndClassName");
                    if (javaMethodAttr != null) {
                        javaMethodName = BAO.Attribute().getValue(javaMethodAttr);
                    }
                }
            }
        }
        return javaMethodName;
    }

    /**
     * Flattens the registry into "Class::method" strings, with classes in TreeSet order and
     * methods in their set's order. Example: {"a.B": {"run", "save"}} gives "a.B::run" and
     * "a.B::save".
     */
    private List<String> getEventOptionList(Session session) {
        List<String> list = new ArrayList<>();

        Map<String, SortedSet<String>> allJavaMethods = getJavaMethod(session);

        SortedSet<String> sortedClassNames = new TreeSet<>(allJavaMethods.keySet());
        for (String className : sortedClassNames) {
            Set<String> sortedMethodNames = allJavaMethods.get(className);
            for (String methodName : sortedMethodNames) {
                list.add(className + "::" + methodName);
            }
        }
        return list;
    }

    /**
     * Sets the method parameter on every action whose attribute name equals item; actions without
     * that parameter are left unchanged.
     */
    private void updateJavaMethod(String item, String newJavaMethod) {
        Attribute eventActionsAttr = BAO.Attribute().getChildByNameNoEx(currentEventAttr, "event_actions");
        if (eventActionsAttr != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(eventActionsAttr);
            while (iter.hasNext()) {
                Attribute itemAttr = iter.next();
                if (itemAttr != null) {
                    if (itemAttr.getName().equals(item)) {
                        Attribute actionParametersAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "action_parameters");
                        if (actionParametersAttr != null) {
                            Attribute javaMethodAttr = BAO.Attribute().getChildByNameNoEx(actionParametersAttr, "executeJavaMethodAction-methodAndClassName");
                            if (javaMethodAttr != null) {
                                BAO.Attribute().setValue(javaMethodAttr, newJavaMethod);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateParameter(TransportItemContext context) {
        // The list model from the earlier interactive result, with the user's selections. If it is
        // absent, the stored tree is imported unchanged.
        ListComponentModel listModel = (ListComponentModel) context.get("rde.trpackage.listComponentModel");
        if (listModel != null) {
            Map<String, String> map = listModel.getSelectboxParams();
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    updateJavaMethod(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // </editor-fold>
    @Override
    public String toString() {
        return "EventDefinitionTransportItem{" + "project=" + project + ", eventName=" + eventName + '}';
    }

}

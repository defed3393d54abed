/*
 * Transport item for a scheduled asynchronous job. Settings come from dialog data, either directly
 * or through fromMetadata, which reads the nested "dialogData" child. getMetadata writes them back
 * under the same keys, storing the four export and import flags negated as "doNot..." values.
 * importObject adds the job attribute to the scheduler list. A first call gets the job attribute.
 * A later call with null reads the user's answers from the list component model in the context and
 * applies them to the handler kept from the first call. When a server id or credentials are
 * missing, it returns a result carrying a dialog model and marks itself unfinished.
 */
package de.elvotec.xmaps.transport.itemimpl.asynch;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.asynch.SchedulerSupportUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.Collection;

@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchTransportItem extends AbstractTransportItem {
    private static final long serialVersionUID = 1234022245820556789L;

    private static final TransportPackageHelper trpackageHelper = TransportPackageHelper.getBaseInstance();

    public static final String TYPE_NAME = "asynchjob";

    private String jobName;

    private boolean notImportIfAsynchJobExists;

    /**
     * "doNotImport" aborts the import when the job's server id is not a started cluster node; any
     * other value asks the user to pick a node.
     */
    private String serverIdNotExistBehaviour;

    /**
     * "interactiveDialog" makes importObject prompt for user name and password when the job has no
     * user set.
     */
    private String userPasswordBehaviour;

    /**
     * Both are kept between calls, because a follow-up call with a null import object works on the
     * attribute and handler from the first call.
     */
    private Attribute asynchJobAttribute;
    private ParameterHandler handler;

    private boolean exportUsername;
    private boolean exportPassword;
    private boolean importPassword;
    private boolean importUsername;

    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);

        jobName = TransportPackageHelper.getUserAttributeValue(dialogData, "asynchjobdialog");

        // Unlike the four flags below, this one is stored with its "doNot" meaning as is, not
        // negated.
        notImportIfAsynchJobExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotImportIfAsynchJobExists"));
        serverIdNotExistBehaviour = TransportPackageHelper.getUserAttributeValue(dialogData, "ServerID");

        userPasswordBehaviour = TransportPackageHelper.getUserAttributeValue(dialogData,
                "usernameAndPasswordImportBehaviour");
        // A field is true when its "doNot..." value counts as negative; getMetadata writes the
        // negation back, so the flag survives a round trip through metadata.
        exportPassword = BasicStringTool.isNegative(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotExportPassword"));
        importPassword = BasicStringTool.isNegative(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotImportPassword"));
        exportUsername = BasicStringTool.isNegative(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotExportUserName"));
        importUsername = BasicStringTool.isNegative(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotImportUserName"));
    }

    @Override
    public void fromMetadata(Attribute metadataAttr) {
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    @Override
    public Attribute getMetadata() {
        // The dialog values are nested in a "dialogData" child because fromMetadata reads them
        // from there.
        Attribute result = super.getMetadata();

        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);

        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute("asynchjobdialog", jobName));
        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute("ServerID", serverIdNotExistBehaviour));
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotImportIfAsynchJobExists",
                        Boolean.valueOf(notImportIfAsynchJobExists).toString()));
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotExportPassword",
                        Boolean.valueOf(!exportPassword).toString()));
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotImportPassword",
                        Boolean.valueOf(!importPassword).toString()));
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotExportUserName",
                        Boolean.valueOf(!exportUsername).toString()));
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotImportUserName",
                        Boolean.valueOf(!importUsername).toString()));

        return result;
    }
    
    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new AsynchTransportItemDialogHelper();
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        TransportItemImportResultImpl result = null;
        boolean finished = true;
        boolean abort = false;

        String processInfoKey = context.getProcessInfoKey();
        // update the detail line of the process info
        updateProcessInfoDetails(session, processInfoKey, "asynchJob " + jobName);

        // A non-null object starts a fresh import; it must be an Attribute, and the handler wraps
        // it as a user-source parameter set.
        if (importObject != null) {
            asynchJobAttribute = (Attribute) importObject;
            handler = new AttributeParameterHandler(asynchJobAttribute, AttributeConstants.Source.USER);
        }

        // Follow-up pass after an interactive dialog; it relies on handler and asynchJobAttribute
        // set by an earlier call with a non-null object on this instance.
        if (importObject == null) {
            // import interactive Actions
            ListComponentModel listModel = (ListComponentModel) context
                    .get("rde.trpackage.listComponentModel");
            String serverId = listModel.getSelectboxParams().get("ServerID");
            if (serverId != null) {
                handler.setParameter("ServerID", serverId);
            }

            String user = listModel.getTextfieldParams().get("User");
            String pwd = listModel.getTextfieldParams().get("Password");

            // User and password are applied only as a pair; entering just one of them changes
            // nothing.
            if (!BasicStringTool.isEmptyString(user) && !BasicStringTool.isEmptyString(pwd)) {
                handler.setParameter("User", user);
                handler.setParameter("Password", pwd);
            }
        }

        // check if the server exists
        String serverId = handler.getParameter("ServerID");
        // The server check runs only when the job names a server, and compares it with the cluster
        // nodes currently started.
        if (!BasicStringTool.isEmptyString(serverId)) {
            Collection<String> clusterNodes = ManagerFactory.getClusterNodeManager().listStarted();
            if (!clusterNodes.contains(serverId)) {
                if (serverIdNotExistBehaviour.equals("doNotImport")) {
                    abort = true;
                    updateProcessInfoReport(session, processInfoKey, "asynchJob " + jobName
                            + " - failed unknwon serverId " + serverId);
                } else {
                    // an interactive dialog has to choose the serverId
                    result = new TransportItemImportResultImpl();
                    CisResourceBundle rsrc = session.getResourceBundle();

                    // Dialog with two columns: the job name and a select box listing every started
                    // cluster node, so the user can pick a replacement server.
                    ListComponentModel componentModel = new ListComponentModel(rsrc.get("trp-asynchjob"),
                            new String[] { "lblName", "hflServer" });
                    componentModel.setOkButtonEnabled(true);
                    ListComponentRowData.SelectboxCellData selectboxCellData = new ListComponentRowData.SelectboxCellData(
                            session, "ServerID");
                    for (String name : clusterNodes) {
                        selectboxCellData.addOption(name, name, false);
                    }
                    ListComponentRowData.ListComponentCellData firstColumnData = new ListComponentRowData.ListComponentCellData(
                            asynchJobAttribute.getName(), null, false);
                    ListComponentRowData.ListComponentCellData[][] columnData = { { firstColumnData },
                            { selectboxCellData } };
                    componentModel.addRowData(new ListComponentRowData(columnData));
                    result.setInteractiveActions(componentModel);
                    abort = true;
                    finished = false;
                }
            }
        }

        // The credential prompt is skipped if the server dialog was already built or the import
        // aborted, so at most one dialog is returned per call. It is pre-filled with the stored
        // user and password.
        String oldUserName = handler.getParameter("User");
        if (result == null && !abort && BasicStringTool.isEmptyString(oldUserName)
                && "interactiveDialog".equals(userPasswordBehaviour)) {
            result = new TransportItemImportResultImpl();
            CisResourceBundle rsrc = session.getResourceBundle();
            String title = rsrc.get("trp-asynchjob") + ": '" + jobName + "'";
            String[] columnHeaders = new String[2];
            columnHeaders[0] = "hdrType";
            columnHeaders[1] = "hdrValue";
            ListComponentModel listCompModel = TransportPackageHelper.getInitialListModelForTextFieldImportActions(
                    title, columnHeaders);

            TransportPackageHelper.addTextfieldImportAction(listCompModel, "User",
                    rsrc.get("hfl_rdb_login"), 80, 150, false, oldUserName);

            String oldPassword = handler.getParameter("Password");
            TransportPackageHelper.addTextfieldImportAction(listCompModel, "Password",
                    rsrc.get("lblPassword"), 80, 150, true, oldPassword);

            result.setInteractiveActions(listCompModel);
            abort = true;
            finished = false;
        }

        // Installing happens only when no dialog was requested and no failure was reported.
        if (!abort) {
            Attribute schedulers = SchedulerSupportUtils.getSchedules();
            // A job with the same name is replaced unless notImportIfAsynchJobExists is set, in
            // which case the item reports failure and is not installed.
            Attribute previous = BAO.Attribute().getChildByNameNoEx(schedulers, asynchJobAttribute.getName());
            if (previous != null) {
                if (!notImportIfAsynchJobExists) {
                    // remove the existing job of the same name
                    BAO.Attribute().removeChild(schedulers, previous);
                } else {
                    updateProcessInfoReport(session, processInfoKey, "asynchJob " + jobName + " - failed not overwritten");
                    abort = true;
                }
            }
            if (!abort) {
                BAO.Attribute().appendChild(schedulers, asynchJobAttribute);
                // The item counts as finished only when setSchedules reports success.
                finished = SchedulerSupportUtils.setSchedules(schedulers);
                updateProcessInfoReport(session, processInfoKey, "asynchJob " + jobName);
            }
        }
        // The result is null on success and on an abort without a dialog; it is non-null only when
        // user input is needed.
        setFinished(finished);
        return result;
    }

    public String getJobName() {
        return jobName;
    }

    public boolean isExportPassword() {
        return exportPassword;
    }

    public boolean isExportUsername() {
        return exportUsername;
    }

    public boolean isImportPassword() {
        return importPassword;
    }

    public boolean isImportUsername() {
        return importUsername;
    }

    @Override
    public String toString() {
        return "AsynchTransportItem{" + "jobName=" + jobName + '}';
    }
}

/*
 * Represents one transportable web component definition, identified by a project id and a
 * component name, plus a flag that stops an existing definition from being overwritten.
 * fromDialogData fills these fields from the dialog, and getMetadata writes them back under a
 * dialogData child, which fromMetadata later passes through the same parsing. importObject
 * receives an already parsed component attribute, loads the project's webcomponentsdef tree,
 * replaces or keeps the child with the same name, writes the tree back and adds a report line.
 * getReportLine builds the text that import and the zip strategy's export both report.
 */
package de.elvotec.xmaps.transport.itemimpl.webcomponentdef;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentDefTransportItem extends AbstractTransportItem {

    private static final long serialVersionUID = 1L;

    /**
     * Type name of WebComponentDefTransportItem
     */
    public static final String TYPE_NAME = "webcomponentdef";

    /**
     * Project whose webcomponentsdef tree is read and written; it is set only through
     * fromDialogData.
     */
    private String projectId;

    /**
     * Name of the child attribute in that tree that is exported or replaced.
     */
    private String webComponentName;

    /**
     * When true, import keeps an existing definition of the same name instead of replacing it.
     */
    private boolean noImportIfComponentDefExists;

    public WebComponentDefTransportItem() {
        setResourceKey("trp-webcomponentdef");
    }

    @Override
    public void fromDialogData(Attribute dialogData) {
        // The base class reads its own dialog values first; the three fields here come from user
        // attributes whose names match the dialog helper's rows.
        super.fromDialogData(dialogData);
        projectId = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
        webComponentName = TransportPackageHelper.getUserAttributeValue(dialogData, "webComponentName");
        // The flag is true only when isPositive accepts the checkbox value.
        noImportIfComponentDefExists = BasicStringTool
                .isPositive(TransportPackageHelper.getUserAttributeValue(dialogData, "doNotImportIfWebComponentDefExists"));
    }

    @Override
    public void fromMetadata(Attribute metadataAttr) {
        // The values sit under a dialogData child, as getMetadata writes them, so restoring reuses
        // the dialog parsing.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    @Override
    public Attribute getMetadata() {
        // Base metadata comes first; the dialogData child added below carries exactly the three
        // values that fromMetadata reads back.
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", projectId));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("webComponentName", webComponentName));
        // Boolean.valueOf(...).toString() stores the flag as the text "true" or "false".
        BAO.Attribute().appendChild(
                dialogDataAttr,
                BAO.Attribute().newAttribute("doNotImportIfWebComponentDefExists",
                        Boolean.valueOf(noImportIfComponentDefExists).toString()));
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new WebComponentDefTransportItemDialogHelper();
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {

        String processInfoKey = context.getProcessInfoKey();
        // The process info selected by the context's key collects the report lines for this
        // import.
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

        // If the project is missing, nothing is written, the item is not marked finished and null
        // is returned.
        if (!databaseExists(session, projectId, processInfoKey, "Project '" + projectId
                + "' for import webcompoent '" + webComponentName + "' not exists")) {
            return null;
        }

        String reportLine = getReportLine(webComponentName, projectId);

        Attribute componentAttr = (Attribute) importObject;

        // The project's whole definition tree is loaded, changed in memory and written back as one
        // unit.
        Attribute rootAttr = TransportPackageHelper.getAttributeFromDb(session, "webcomponentsdef", "webcomponentsdef",
                projectId);
        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(rootAttr, webComponentName);

        // Example: flag true and a child with the same name present, so the tree stays unchanged
        // and the report says " - not overwritten".
        if (noImportIfComponentDefExists && oldChild != null) {
            reportLine = reportLine + " - not overwritten";
            processInfo.addToReport(reportLine);
            
        } else {
            if (oldChild != null) {
                // Removing the old child first leaves a single child with this name after the
                // append.
                BAO.Attribute().removeChild(rootAttr, oldChild);
            }

            BAO.Attribute().appendChild(rootAttr, componentAttr);

            TransportPackageHelper.writeAttributeIntoDb(session, rootAttr, "webcomponentsdef", projectId);

            processInfo.addToReport(reportLine);
        }
        // Both branches mark the item finished, and every path returns null.
        setFinished(true);

        return null;
    }

    public String getReportLine(String webComponentName, String projectId) {
        // Example: project p1 and component c give Web Component definition 'p1:c'.
        return "Web Component definition '" + projectId + ":" + webComponentName + "'";
    }

    public String getProjectId() {
        return projectId;
    }

    public String getWebComponentName() {
        return webComponentName;
    }

    @Override
    public String toString() {
        return "WebComponentDefTransportItem{" + "projectId=" + projectId + ", webComponentName=" + webComponentName + '}';
    }
}

/*
 * Represents one named formatting rule, with or without a project, as a transport package item and
 * writes that rule into the rule tree on import. The project, the rule name and the
 * do-not-overwrite flag are read from dialog data or from the dialogData child of stored metadata.
 * getMetadata writes them back in the same shape, so the values survive a round trip. importObject
 * keeps the rule attribute passed in by the zip strategy. insertRule then reads the current rule
 * tree, replaces or adds the rule, and sends the tree back through a SetAttributeRuleTree iolet
 * request. Progress and report lines go to the ProcessInfo for the context's process key.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.FormattingRuleTransportItemImExHelper;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

/**
 * Transport item for formatting rules.
 */
@RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FormattingRuleTransportItem extends AbstractTransportItem
{
    private static final long serialVersionUID = 3814136812925945778L;

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * Type name of this item; the zip strategy also uses it as the first path segment when it
     * reads this item's entries.
     */
    public static final String TYPE_NAME = "formattingrule";

    private String project;
    private String ruleName;
    /**
     * When true, a rule of the same name that already exists is kept and the imported rule is
     * dropped.
     */
    private boolean notImportIfRuleExists;
    /**
     * Holds the rule attribute between importObject and insertRule; it is set to null after each
     * attempt to write the tree, including a failed one.
     */
    private Attribute currentRuleAttr;

    /**
     * Create an instance.
     */
    public FormattingRuleTransportItem()
    {
        setResourceKey("trp-formattingrule");
    }

    public void fromDialogData(Attribute dialogData)
    {
        super.fromDialogData(dialogData);

        project = TransportPackageHelper.getUserAttributeValue(dialogData, "project");
        ruleName = TransportPackageHelper.getUserAttributeValue(dialogData, "ruleName");
        // The flag is parsed with BasicStringTool.isPositive, and getMetadata stores it as "true"
        // or "false", which that parser reads back.
        notImportIfRuleExists = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(dialogData,
                "doNotImportIfRuleExists"));
    }

    public void fromMetadata(Attribute metadataAttr)
    {
        // Reads the dialogData child that getMetadata writes, so stored metadata is handled the
        // same way as fresh dialog input.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    public Attribute getMetadata()
    {
        Attribute result = super.getMetadata();

        // The fields are nested under dialogData so that fromMetadata can pass that child straight
        // to fromDialogData.
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("project", project));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("ruleName", ruleName));

        BAO.Attribute().appendChild(dialogDataAttr,
                BAO.Attribute().newAttribute("doNotImportIfRuleExists", Boolean.valueOf(notImportIfRuleExists).toString()));

        return result;
    }

    public TransportItemDialogHelper getDialogHelper()
    {
        return new FormattingRuleTransportItemDialogHelper();
    }

    /**
     * Returns the type name of this transport item.
     */
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    /**
     * Imports the object into the database
     */
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context)
    {
        // The database check runs only when a project is set; an empty or null project skips it
        // and works on the rule tree without a project. A missing project returns null and leaves
        // the item unfinished.
        if( !BasicStringTool.isEmptyString(project)
                && !databaseExists(session, project, context.getProcessInfoKey(), "Project '" + project
                        + "' for import FormattingRule '" + ruleName + "' not exists") )
        {
            return null;
        }
        // A null import object keeps whatever rule attribute was stored before.
        if( importObject != null )
        {
            currentRuleAttr = (Attribute) importObject;
        }
        importRule(session, context);
        // The item is marked finished whether the rule was written, skipped because it exists, or
        // failed in the iolet request.
        setFinished(true);
        return null;
    }

    protected String getReportLine(String ruleName, String projectId)
    {
        String currentPrjId = null;
        // An empty project id is treated like null, so rule "r1" without a project gives the line
        // "formattingrule: null : r1".
        if( projectId != null && projectId.length() != 0 )
        {
            currentPrjId = projectId;
        }
        String result = "formattingrule: " + currentPrjId + " : " + ruleName;
        return result;
    }

    private TransportItemImportResult importRule(Session session, TransportItemContext context)
    {
        String processInfoKey = context.getProcessInfoKey();
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        String reportLine = getReportLine(ruleName, project);
        processInfo.setProgressDetail(reportLine);
        // The flag is negated here: a false flag means existing rules are overwritten.
        if( !notImportIfRuleExists )
        {
            // overwrite rules
            insertRule(session, true, context);
        }
        else
        // don't overwrite
        {
            insertRule(session, false, context);
        }
        return null;
    }

    /**
     * Insert rule into database and add it to report. If rule exists and overwrite argument is false, rule is not reimported
     */
    private void insertRule(Session session, boolean overwrite, TransportItemContext context)
    {
        String reportLine = getReportLine(ruleName, project);
        String currentPrjId = null;
        // An empty project becomes null, so both readRulesFromDB and the PROJECT_ID parameter
        // receive null for a rule without a project.
        if( project != null && project.length() != 0 )
        {
            currentPrjId = project;
        }

        Attribute rulesAttrTree = FormattingRuleTransportItemImExHelper.readRulesFromDB(session, currentPrjId);
        Attribute oldRule = BAO.Attribute().getChildByNameNoEx(rulesAttrTree, ruleName);
        // Cases: overwrite replaces the rule; no overwrite with a missing rule adds it; no
        // overwrite with an existing rule writes nothing and adds no report line.
        if( overwrite || oldRule == null )
        {
            // The old child is removed first so that the tree does not hold two rules with the
            // same name.
            if( oldRule != null )
            {
                BAO.Attribute().removeChild(rulesAttrTree, oldRule);
            }

            // overwrite / add new rule
            BAO.Attribute().appendChild(rulesAttrTree, currentRuleAttr);
            IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.IARULES, "SetAttributeRuleTree",
                    rulesAttrTree);
            ioletRequest.setParameter("PROJECT_ID", currentPrjId);
            try
            {
                // A failure is logged, and " - FAILED" is appended to the report line instead of
                // the exception propagating.
                session.handleRequest(ioletRequest);
            }
            catch( Exception e )
            {
                transport_packagesLogger.info(
                        "Unexpected exception while updating attributes rules tree, current rule = {}:{}", e, currentPrjId,
                        ruleName);
                reportLine += " - FAILED";
            }

            currentRuleAttr = null;

            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            // The report line is added only when a write was attempted, with the FAILED suffix if
            // the request threw.
            processInfo.addToReport(reportLine);
        }
    }

    protected String getProject()
    {
        return this.project;
    }

    protected String getRuleName()
    {
        return this.ruleName;
    }

    public String toString()
    {
        return "FormattingRuleTransportItem{" + "project=" + project + ", ruleName=" + ruleName + '}';
    }
}

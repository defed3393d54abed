/*
 * Serves online reports in two ways. getReportData picks a report action from
 * OnlineReportActionFactory and runs it. The other two methods read the predefined-report XML held
 * by the ReportConnectors entry of the discovered DBDataStore. That XML has report elements with a
 * name attribute, each holding sql children keyed by a type attribute; one method lists every name
 * and type pair, and the other fetches the SQL text for one pair. PredefinedReportInfo carries the
 * listed pairs back to callers.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OnlineReportController {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    /**
     * Get report data by executing the report action registered for the report name, falling
     * back to the default report action.
     * 
     * @return result pair of the executed action, or an empty pair if no action was found
     */
    public Object[] getReportData(Element resultElem,
            XmlDynaMentProcessingContext context, ConnectorData connectorData, String reportName,
            Map<String, String> reportParams, ParameterHandler requestParams) {
        // Both slots start as null and are returned unchanged when no action matches.
        Object[] resultPair = new Object[2];
        // getInstance is null until the factory's init has run, so this method needs that service
        // initialised first.
        OnlineReportActionFactory actionFactory = OnlineReportActionFactory.getInstance();
        OnlineReportAction action = actionFactory.getAction(reportName);
        if (action == null) {
            // A report name without its own mapping falls back to the action registered as
            // defaultReportAction; nothing is executed only when that action is missing too.
            action = actionFactory.getAction("defaultReportAction");
        }
        if (action == null) {
            trackLogger.debug("no action found for report reportName={}", reportName);
        } else {
            resultPair =
                    action.execute(resultElem, context.getBaseSession(), reportName, reportParams,
                            connectorData, requestParams);
        }
        return resultPair;
    }

    /**
     * Get list of all predefined online reports.
     * 
     * @param session
     * @param withSql currently not evaluated; SQL code is never added to the result list.
     * @return all predefined online reports.
     */
    public List<PredefinedReportInfo> getAllPredefinedReportInfo(IoletSession session,
            boolean withSql) {
        List<PredefinedReportInfo> result = new ArrayList<>();
        DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);
        ReportConnectors connectors = dataStore.get(ReportConnectors.class);
        // Uses the same document and lookup path as getSqlOfPredefinedReport and
        // OnlineReportHelper.getParamsOfPredefinedOnlineReport.
        Document reportsDoc = connectors.getPredefinedOnlineReports();
        List<Element> reportNodeList =
                DOMHelper.getChildElementsByName(reportsDoc.getDocumentElement(), "report");
        // Produces one entry per sql child, so a report with SQL for two database types appears
        // twice under the same name, and a report without sql children is not listed at all.
        for (Element reportElem : reportNodeList) {
            final String reportName = reportElem.getAttribute("name");
            List<Element> sqlStatements = DOMHelper.getChildElementsByName(reportElem, "sql");
            for (Element sqlElem : sqlStatements) {
                String databaseType = sqlElem.getAttribute("type");
                PredefinedReportInfo reportInfo = new PredefinedReportInfo();
                reportInfo.setName(reportName);
                reportInfo.setDatabaseType(databaseType);
                result.add(reportInfo);
            }
        }
        return result;
    }

    /**
     * Reads sql for given predefinedReport with given databaseType.
     * 
     * @param session
     * @param reportName of report.
     * @param databaseType of connected rdb-connector.
     * 
     * @return sql string.
     */
    public String getSqlOfPredefinedReport(IoletSession session, String reportName,
            String databaseType) {
        DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);
        ReportConnectors connectors = dataStore.get(ReportConnectors.class);
        Document reportsDoc = connectors.getPredefinedOnlineReports();
        // The relative path is evaluated from the document's root element, and toXPathLiteral
        // quotes both values so a quote inside a name stays part of the value; reportName top and
        // databaseType x give report[@name='top']/sql[@type='x'].
        String xpath = "report[@name=" + OnlineReportHelper.toXPathLiteral(reportName)
                + "]/sql[@type=" + OnlineReportHelper.toXPathLiteral(databaseType) + "]";
        String result = XPathHelper.evalString(reportsDoc.getDocumentElement(), xpath);
        return result;
    }

    /**
     * Data holder for elements within a predefined report
     */
    @RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class PredefinedReportInfo {

        /**
         * getAllPredefinedReportInfo sets only name and databaseType, so description and sql stay
         * null there.
         */
        private String name;
        private String description;

        private String databaseType;

        private String sql;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getDatabaseType() {
            return databaseType;
        }

        public void setDatabaseType(String databaseType) {
            this.databaseType = databaseType;
        }

    }
}

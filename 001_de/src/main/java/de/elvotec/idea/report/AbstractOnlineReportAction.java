package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorData;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.XmlDynamentRequestImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;

import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 65568 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public abstract class AbstractOnlineReportAction implements OnlineReportAction {
    private final static Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);
    protected final static OnlineReportHelper onlineReportHelper = OnlineReportHelper.getInstance();

    /**
     * Index in the result-array (Object[]) of this page-method. Used to store a result-code as Integer-value.
     */
    public static final int INDEX_RESULT_CODE = 0;
    /**
     * Index in the result-array (Object[]) of this page-method. Used to store a result-message as String-value.
     */
    public static final int INDEX_RESULT_MESSAGE = 1;

    /**
     * A user-defined report wins over the predefined one; its text gets inline expressions
     * resolved, while predefined SQL instead gets report parameters substituted. Returns null if
     * neither exists.
     */
    protected String getSql(Session session, String reportName, ConnectorData connectorData,
                            Map<String, String> reportParams, ParameterHandler requestParams) {
        String result = connectorData.getUserDefinedReport(reportName);
        if (result != null) {
            result = replaceInlineExpressionsOfUserDefinedSql(session, result, requestParams);
        } else {
            // no manual sql definition
            result = getPredefinedSql(reportName, connectorData);
            if (result != null) {
                result = onlineReportHelper.replaceSqlParametersWithValues(session, result, reportParams);
            }
        }
        return result;
    }

    /**
     * Execute the given SQL-statement against the external RDB data source, which is specified via the alias-name 'rdbConnector'.
     * The statement is executed via an RDB-DynaMent call. Its result is returned as XML-document; result code and
     * message are stored in 'resultPair'.
     */
    protected Document callRdbDynaMent(Session session, String rdbConnector, String sqlStr,
                                       Map<String, String> reportParams, Object[] resultPair) {
        Document result = null;

        //
        // Clean the sql of line feeds. Otherwise, this causes an xml parser error.
        //
        sqlStr = sqlStr.trim();
        sqlStr = sqlStr.replaceAll("\r\n", " ");
        sqlStr = sqlStr.replaceAll("\r", " ");
        sqlStr = sqlStr.replaceAll("\n", " ");

        //
        // Example dynament-tag to be executed:
        //
        // <root>
        //     <rde-dm:rdb
        //         mode='statement'
        //         alias='alias-name-of-db-connection'
        //         sql="the-sql-statement-to-run"
        //         report-tag='report'
        //     />
        // </root>
        //
        String xmlStr = "<root><rde-dm:rdb mode='statement' alias='" + escapeXmlAttribute(rdbConnector) + "' "
                + "sql=\"" + escapeXmlAttribute(sqlStr) + "\" "
                + "report-tag='report' "
                + "/>"
                + "</root>";

        DynamentConnectorService service =
                new DynamentConnectorService(session, new DynamentConnectorData(session, "dummy"));
        XmlDynamentRequestImpl dynamentReq = new XmlDynamentRequestImpl(session, xmlStr);
        try {
            DynamentResult dynamentResult = service.execute(dynamentReq);
            int resultCode = dynamentResult.getCode();
            // A non-zero code is only logged; the document and code are still returned so the
            // caller can inspect the error.
            if (resultCode != 0) {
                // Error dynament call
                trackLogger.debug("Performing a RDB-DynaMent call: result={}", new Object[]{Integer.toString(resultCode)});
            }
            result = dynamentResult.getXmlDocument();
            // return result code
            resultPair[INDEX_RESULT_CODE] = resultCode;
            // read xpath: /root/report/rde-rd:details/rde-rd:detail/rde-rd:message
            String resultMessage = XPathHelper.evalString(
                    result.getDocumentElement(),
                    "report/rde-rd:details/rde-rd:detail/rde-rd:message"
            );
            // return result message
            resultPair[INDEX_RESULT_MESSAGE] = resultMessage;
        } catch (Exception e) {
            // Error: call failed
            trackLogger.info("Unexpected exception while performing a RDB-DynaMent call", e);
        }

        return result;
    }

    private String replaceInlineExpressionsOfUserDefinedSql(Session session, String sqlStr, ParameterHandler requestParams) {
        InlineFunctionParser parser = InlineFunctionUtils
                .createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, requestParams));
        String result = parser.replaceInlineExpression(sqlStr);
        return result;
    }

    /**
     * Search through the xml-document with predefined online report sql-statements. Find the statement which matches the given
     * report name and sql database type, falling back to the "standard" type. Return null, if no such statement is registered.
     *
     * @param reportName   the name of the report which is to search for
     * @param connectorData provides the database type of the connector
     * @return the statement in raw format or null
     */
    private String getPredefinedSql(String reportName, ConnectorData connectorData) {
        String result = null;
        String databaseType = connectorData.getDatabaseType();
        DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
        ReportConnectors reportConnectors = dataStore.get(ReportConnectors.class);
        Document predefinedOnlineReports = reportConnectors.getPredefinedOnlineReports();
        if (predefinedOnlineReports != null) {
            // The report name is quoted safely, but databaseType is inserted raw inside single
            // quotes.
            String xpath = "report[@name=" + toXPathLiteral(reportName) + "]/sql[@type='" + databaseType + "']";
            result = XPathHelper.evalString(predefinedOnlineReports.getDocumentElement(), xpath);
            // Falls back to the "standard" variant when no type-specific SQL exists or it is
            // empty.
            if ((result == null) || (result.length() == 0)) {
                xpath = "report[@name=" + toXPathLiteral(reportName) + "]/sql[@type='" + "standard" + "']";
                result = XPathHelper.evalString(predefinedOnlineReports.getDocumentElement(), xpath);
            }
            if ((result == null) || (result.length() == 0)) {
                // log, if no result was found
                trackLogger.trace("Predefined online report not found report={}, sqlType={}", reportName, databaseType);
            }
        }
        return result;
    }

    /**
     * Encode the given text for use inside a quoted XML attribute value.
     */
    private static String escapeXmlAttribute(String value) {
        // String.valueOf turns null into "null", so a missing value is encoded as that text rather
        // than failing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // Single quotes are escaped too, so the result fits attributes quoted either way.
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Quote the given text as an XPath string literal, so quotes in it cannot alter the expression.
     */
    private static String toXPathLiteral(String value) {
        // As above, a null value is quoted as the text "null".
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // XPath 1.0 literals have no escape syntax, so text with both quote kinds is split.
        // Example: a'b"c becomes concat('a',"'",'b"c').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }
}

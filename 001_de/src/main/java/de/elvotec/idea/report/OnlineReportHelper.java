/*
 * Collects helper routines for online reports, reached through one shared instance. Two methods
 * send a GetConfigurationNoLock request through the caller's session and read the returned system
 * configuration attributes: one for the names of the configured rdb connectors, the other for a
 * connector's driver, which it reduces to a short database label. Other methods expand inline
 * functions and parameters into SQL text, list a predefined report's input parameter names from
 * the same XML that OnlineReportController reads, and work out which row columns feed the x and y
 * axes. toXPathLiteral is shared with OnlineReportController to quote values placed into XPath
 * expressions.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OnlineReportHelper {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    /**
     * The class keeps no instance state, so one eagerly created instance serves every caller.
     */
    private static final OnlineReportHelper INSTANCE = new OnlineReportHelper();

    private OnlineReportHelper() {
    }

    public static OnlineReportHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Search sysconfig, read names of the rdb connectors.
     * 
     * @param session
     * @return names of the rdb connectors, never {@code null}.
     */
    public Set<String> getAllRdbConnectors(Session session) {
        Set<String> result = new HashSet<>();
        IoletRequest request =
                new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "GetConfigurationNoLock", null);
        Attribute rdbRoot = null; //sysconfig entry "reddot.idea.rdb.services"
                
        try {
            // Any exception from the request or the casts is logged and leaves rdbRoot null, so
            // the caller gets an empty set rather than a failure.
            IoletResponse response = session.handleRequest(request);
            if (!IoletUtils.isMessage(response)) {
                Attributes sysConfig = (Attributes) response.getValue();
                rdbRoot = BAO.Attributes().getNamedAttribute(sysConfig, "reddot.idea.rdb.services");
            } else {
                Message message = (Message) response.getValue();
                trackLogger.warn("Cannot get names of rdb connectors from sysconfig message={}",
                        (message != null ? message.getText() : ""));
            }
        } catch (Exception e) {
            trackLogger.info(
                    "Exception while reading system configuration to get the rdb connector names",
                    e);
        }
        if (rdbRoot != null) {
            // Each direct child of the services entry counts as one connector, and its attribute
            // name is taken as the connector name; the set drops duplicate names.
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(rdbRoot);
            while (iter.hasNext()) {
                result.add(iter.next().getName());
            }
        }

        return result;
    }

    /**
     * Do research, read driver property from sysconfig.
     * 
     * @param session
     * @param rdbConnector name of rdb connector.
     * @return one string of <i> mysql, oracle, db2, sqlserver </i>. If cannot be detected, empty
     *         string returned.
     */
    public String getDatabaseType(Session session, String rdbConnector) {
        String result = null;
        trackLogger.trace("Get database type from rdb connector data rdb-connector={}",
                rdbConnector);
        IoletRequest request =
                new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "GetConfigurationNoLock", null);
        String driverName = null;
        try {
            IoletResponse response = session.handleRequest(request);
            if (!IoletUtils.isMessage(response)) {
                Attributes sysConfig = (Attributes) response.getValue();
                // The driver path is the services prefix, then the connector name, then driver;
                // connector abc gives the prefix followed by .abc.driver.
                Attribute driverAttr = BAO.Attributes().getNamedAttribute(sysConfig,
                        "reddot.idea.rdb.services." + rdbConnector + "." + "driver");
                if (driverAttr != null) {
                    driverName = driverAttr.getValue();
                    if (driverName != null) {
                        // The checks are case-sensitive substring tests taken in this order, so
                        // the first label found in the driver name wins; a driver matching none of
                        // the four leaves result null.
                        if (driverName.contains("mysql")) {
                            result = "mysql";
                        } else if (driverName.contains("oracle")) {
                            result = "oracle";
                        } else if (driverName.contains("db2")) {
                            result = "db2";
                        } else if (driverName.contains("sqlserver")) {
                            result = "sqlserver";
                        }
                    }
                }
            } else {
                Message message = (Message) response.getValue();
                trackLogger.warn("Cannot get rdb connector from sysconfig message={}",
                        (message != null ? message.getText() : ""));
            }
        } catch (Exception e) {
            trackLogger.info(
                    "Exception while reading system configuration to get the rdb connector names",
                    e);
        }

        if (result == null) {
            trackLogger.debug(
                    "Execute online report: cannot determine the database type rdbConnector={}, driver={}",
                    rdbConnector, driverName);
        }
        // A failed lookup and an unknown driver both end as an empty string, never null, so
        // callers can compare the result without a null check.
        return result != null ? result : "";
    }

    /**
     * Do the InlineFunction-replacing and direct replacement of parameters. Result: SQL string where
     * no parameters and InlineFunctions are inside.
     * 
     * @param session
     * @param sqlStr SQL query string.
     * @param reportParams parameter values for the query.
     * @return ready-to-use SQL query string.
     */
    public String replaceSqlParametersWithValues(Session session, String sqlStr,
            Map<String, String> reportParams) {
        // The parser context takes an array of values per name, so each report parameter becomes a
        // one-element array; reportParams must not be null.
        Map<String, String[]> simpleContext = convertStringValuesToArrays(reportParams);

        // evaluate input parameter for the sql query at request-time
        InlineFunctionParser parser = InlineFunctionUtils
                .createInlineFunctionParser(new BasicInlineFunctionParserDatas(simpleContext));
        // Inline expressions in sqlStr are resolved against these parameters at request time, so
        // the returned text holds the substituted values.
        String result = parser.replaceInlineExpression(sqlStr);
        return result;
    }

    /**
     * Return parameter names for input parameters for a predefined online report.
     * 
     * @param session
     * @param reportName
     * @return Set of parameter names for input parameters for a predefined online report. never
     *         {@code null}.
     */
    public Set<String> getParamsOfPredefinedOnlineReport(Session session, String reportName) {
        Set<String> result = new HashSet<>();
        DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);
        ReportConnectors connectors = dataStore.get(ReportConnectors.class);
        Document reportsDoc = connectors.getPredefinedOnlineReports();
        // Unlike the path in OnlineReportController, this one is absolute from the document node,
        // and only the first report with a matching name is read.
        NodeList reportNodeList = XPathHelper.selectNodeList(reportsDoc,
                "/ls-online-reports/report[@name=" + toXPathLiteral(reportName) + "]");
        if (reportNodeList != null && reportNodeList.getLength() != 0) {
            Element reportElem = (Element) reportNodeList.item(0);
            Element parametersElem = DOMHelper.getChildElementByName(reportElem, "parameters");
            List<Element> paramElems = DOMHelper.getChildElementsByName(parametersElem, "param");
            for (Element paramElem : paramElems) {
                final String paramName = paramElem.getAttribute("name");
                result.add(paramName);
            }
        } else {
            // A missing report yields an empty set and is only logged at debug level.
            trackLogger.debug("Cannot found predefined online report name={}", reportName);
        }
        return result;
    }

    /**
     * Discover the column names in the data row
     * 
     * @param rowElem row element to search columns
     * @param paramMap parameter map
     * @return 2 column descriptors: 1 for "x-axis" and 1 for "y-axis"
     */
    public List<List<String>> getDataColumnsFromRowElem(Element rowElem,
            Map<String, Object> paramMap) {
        List<List<String>> result = new ArrayList<>();
        List<String> xDataColumns = new ArrayList<>();
        List<String> yDataColumns = new ArrayList<>();
        result.add(xDataColumns);
        result.add(yDataColumns);

        if (rowElem != null) {
            // Fewer than two returned elements leave both lists empty, since the default x and y
            // columns are the first and second element.
            List<Element> children = DOMHelper.getChildElementsByName(rowElem, "*");
            if (children.size() >= 2) {
                // An explicit mapping wins over the default: datamapping-x set to " a, ,b" gives
                // columns a and b, while without that parameter the first child's node name is
                // used.
                List<String> xColumns = getColumnDataMapping("datamapping-x", paramMap);
                if (xColumns.isEmpty()) {
                    String xColumnName = children.get(0).getNodeName();
                    xDataColumns.add(xColumnName);
                } else {
                    xDataColumns.addAll(xColumns);
                }

                // The same rule applies to the y axis with datamapping-y, which defaults to the
                // second child's node name.
                List<String> yColumns = getColumnDataMapping("datamapping-y", paramMap);
                if (yColumns.isEmpty()) {
                    String yColumnName = children.get(1).getNodeName();
                    yDataColumns.add(yColumnName);
                } else {
                    yDataColumns.addAll(yColumns);
                }
            }
        }
        return result;
    }

    /**
     * Wrap each String value of the mapping in a one-element String array.
     * 
     * @param m with values to be wrapped.
     * @return map with wrapped values, never {@code null}.
     */
    private Map<String, String[]> convertStringValuesToArrays(Map<String, String> m) {
        Map<String, String[]> result = new HashMap<>();

        for (Map.Entry<String, String> entry : m.entrySet()) {
            result.put(entry.getKey(), new String[] {entry.getValue()});
        }

        return result;
    }

    /**
     * Splits the named parameter at commas, trims each piece and drops empty ones; a missing
     * parameter gives an empty list, and a value that is not a String throws ClassCastException.
     */
    private List<String> getColumnDataMapping(String paramName, Map<String, Object> paramMap) {
        List<String> result = new LinkedList<>();
        String value = (String) paramMap.get(paramName);
        if (value != null) {
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                String finalValue = st.nextToken().trim();
                if (finalValue.length() != 0) {
                    result.add(finalValue);
                }
            }
        }
        return result;
    }

    /**
     * Quote a value as XPath 1.0 string literal, so quotes in the value cannot alter the expression.
     */
    static String toXPathLiteral(String value) {
        // String.valueOf turns null into the text null, so a null value is matched literally as
        // that text.
        String text = String.valueOf(value);
        // There are three cases: a value without an apostrophe uses single quotes, a value with
        // apostrophes but no double quotes uses double quotes, and a value with both needs concat,
        // because an XPath 1.0 literal cannot escape its own quote character.
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        // Each apostrophe closes the current single-quoted piece, adds a double-quoted apostrophe
        // and reopens; for a'b"c this gives concat('a',"'",'b"c').
        return "concat('" + text.replace("'", "',\"'\",'") + "')";
    }
}

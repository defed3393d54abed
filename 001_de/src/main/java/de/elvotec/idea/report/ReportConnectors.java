/*
 * Holds the reporting connector settings read from an attribute tree and answers lookups by
 * connector name, project id and pixel name. The constructor walks the root's children once. Every
 * child name goes into a sorted list. Only children whose "active" value is positive become
 * ConnectorData entries, and those entries also fill the pixel-name maps. From the entries it
 * builds, per project, two connector-name sets and a summary of report options and attribute
 * paths. The online-reports XML and the report-name properties are loaded only when
 * initPredefinedOnlineReports and initReportNames are called, so their getters depend on those
 * calls having run first.
 */
package de.elvotec.idea.report;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.dom.DOMHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@RevisionInfo(revision = "$Revision: 67080 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportConnectors extends DefaultStoreEntry {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    /**
     * Maps a project id to the names of every active connector that lists it; filled by
     * initProjectsMap.
     */
    private final Map<String, Set<String>> projects = new HashMap<>();
    /**
     * Same shape as projects, but holds only connectors whose isDoNotTrackSupported is false, so a
     * request that asks not to be tracked reaches just these.
     */
    private final Map<String, Set<String>> projectsIgnoreDoNotTrack = new HashMap<>();

    /**
     * Per-project union of report options and attribute paths, built from projects, so it has
     * exactly the same keys.
     */
    private final Map<String, ProjectConnectorsInformation> projectsReportData = new HashMap<>();

    /**
     * Holds active connectors only, keyed by attribute name; inactive children appear only in
     * allConnectors.
     */
    private final Map<String, ConnectorData> connectorData = new HashMap<>();

    /**
     * Keyed by non-empty browser pixel name; if two connectors share a name, the one iterated
     * later replaces the earlier.
     */
    private final Map<String, ConnectorData> browserPixelNames = new HashMap<>();

    private final Map<String, ConnectorData> acknowledgePixelNames = new HashMap<>();

    /**
     * Names of all children, active or not, sorted once at the end of initConnectorData.
     */
    private final List<String> allConnectors = new ArrayList<>();

    private final Set<String> activeConnectors = new HashSet<>();

    /**
     * Stays null until initPredefinedOnlineReports parses the file successfully.
     */
    private Document predefinedOnlineReports;

    /**
     * Stays null until initReportNames runs, even when the properties file does not exist.
     */
    private Properties reportAlias2reportDesignName;

    private static final String REPORT_NAMES_PROPERTIES = "report_names.properties";

    public ReportConnectors(Attribute rootAttr) {
        init(rootAttr);
    }

    /**
     * A header value of exactly "1" selects only connectors without do-not-track support; any
     * other value, including null, selects all of them. Example: if A supports it and B does not,
     * both on project p, "1" gives {B} and anything else gives {A, B}. An unknown project gives an
     * immutable empty set; otherwise the stored set itself is returned, not a copy.
     */
    public Set<String> getActiveConnectors(String prjId, String dntHeaderValue) {
        Set<String> result;
        if ("1".equals(dntHeaderValue)) {
            result = projectsIgnoreDoNotTrack.get(prjId);
        } else {
            result = projects.get(prjId);
        }
        if (result == null) {
            result = Collections.emptySet();
        }
        return result;
    }

    /**
     * The order is required: each step reads the map filled by the step before it, so
     * connectorData must exist before projects, and projects before projectsReportData.
     */
    private void init(Attribute rootAttr) {
        initConnectorData(rootAttr);
        initProjectsMap();
        initProjectsReportDataMap();
    }

    private void initProjectsMap() {
        for (Map.Entry<String, ConnectorData> entry : connectorData.entrySet()) {
            final ConnectorData connector = entry.getValue();
            // A project that one connector lists twice is still recorded once, because the names
            // are kept in sets.
            for (String currentProject : connector.getProjects()) {
                Set<String> connectorNames = projects.get(currentProject);
                if (connectorNames == null) {
                    connectorNames = new HashSet<>();
                    projects.put(currentProject, connectorNames);
                }
                connectorNames.add(entry.getKey());
                if (!connector.isDoNotTrackSupported()) {
                    connectorNames = projectsIgnoreDoNotTrack.get(currentProject);
                    if (connectorNames == null) {
                        connectorNames = new HashSet<>();
                        projectsIgnoreDoNotTrack.put(currentProject, connectorNames);
                    }
                    connectorNames.add(entry.getKey());
                }
            }
        }
    }

    /**
     * A report option is enabled for a project if any of its connectors enables it. Attribute
     * paths from all of its connectors are merged by source.
     */
    private void initProjectsReportDataMap() {
        for (Map.Entry<String, Set<String>> entry : projects.entrySet()) {
            final ProjectConnectorsInformation connectorsInfo = new ProjectConnectorsInformation();
            Set<String> connectorNames = entry.getValue();
            if (connectorNames != null) {
                for (String connectorName : connectorNames) {
                    // Every name in projects came from a connectorData key, so this lookup finds a
                    // connector.
                    final ConnectorData connector = connectorData.get(connectorName);
                    for (String currentOption : ProjectConnectorsInformation.ALL_REPORT_OPTIONS) {
                        if (connector.isReportOptionEnabled(currentOption)) {
                            connectorsInfo.addReportOption(currentOption);
                        }
                    }
                    ReportDataCollector.Attributes attributes = connector.getAttributes();
                    // Only the attribute paths, which are the keys of each source's map, are
                    // collected; the map values are ignored here.
                    for (Iterator<Map.Entry<String, Map<String, String>>> i = attributes.getAllAttributes(); i.hasNext();) {
                        Map.Entry<String, Map<String, String>> sourceEntry = i.next();
                        Map<String, String> attrMap = sourceEntry.getValue();
                        if (attrMap != null) {
                            for (String attrPath : attrMap.keySet()) {
                                connectorsInfo.addAttribute(sourceEntry.getKey(), attrPath);
                            }
                        }
                    }
                }
            }
            projectsReportData.put(entry.getKey(), connectorsInfo);
        }
    }

    private void initConnectorData(Attribute rootAttr) {
        Attribute currentAttr;

        for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(rootAttr); iter.hasNext();) {
            currentAttr = iter.next();
            allConnectors.add(currentAttr.getName());
            Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "active");
            // The "active" child is fetched with the NoEx variant; only a value that
            // BasicStringTool treats as positive makes the connector active.
            if (BasicStringTool.isPositive(BAO.Attribute().getValue(activeAttr))) {
                activeConnectors.add(currentAttr.getName());
                ConnectorData connector = new ConnectorData(currentAttr);
                connectorData.put(currentAttr.getName(), connector);
                //
                // Create browserPixel -> ConnectorData map
                //
                if (connector.isBrowserDataEnabled()) {
                    // Now we are sure the attribute exists
                    Attribute browserDataAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "browser_data");
                    Attribute browserPixelAttr = BAO.Attribute().getChildByNameNoEx(browserDataAttr, "browser_pixel_name");
                    String browserPixelName = BAO.Attribute().getValue(browserPixelAttr);
                    // A null or empty pixel name is not registered, so it cannot match an incoming
                    // pixel.
                    if (browserPixelName != null && browserPixelName.length() != 0) {
                        browserPixelNames.put(browserPixelName, connector);
                    }
                }
                // Create aknowledge pixel map
                if (connector.isAcknowledgeEnabled()) {
                    String acknowledgePixel = connector.getAcknowledgePixelName();
                    if (acknowledgePixel != null && acknowledgePixel.length() != 0) {
                        acknowledgePixelNames.put(acknowledgePixel, connector);
                    }
                }
            }
        }
        // Sorting after the loop makes the list order independent of the order in which the
        // children are iterated.
        Collections.sort(allConnectors);
    }

    /**
     * Reads XML file with predefined online reports
     */
    public void initPredefinedOnlineReports() {
        File onlineReportsXml = FileAccessUtils.createFile(FileNames.getConfDir(), "reporting", "online-reports.xml");
        try {
            final DocumentBuilder docBuilder = DOMHelper.getBuilderFactory().newInstance(false, false).newDocumentBuilder();
            // The reader decodes the bytes as UTF-8 itself, so the parser sees characters and does
            // not decode by any encoding declared in the XML.
            final InputSource in = new InputSource(new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(onlineReportsXml), "UTF-8")));
            predefinedOnlineReports = docBuilder.parse(in);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            trackLogger.info("Unexpected exception while loading the XML file with predefined online reports", e);
        }
        if (predefinedOnlineReports == null) {
            trackLogger.debug("Failed: Initializing of predefined online reports ");
        }
    }

    public void initReportNames() {
        // A new Properties object is created on every call before the file check. A missing file
        // therefore leaves no aliases, and a read error keeps only the entries loaded before it.
        reportAlias2reportDesignName = new Properties();
        File file = FileAccessUtils.createFile(FileNames.getConfDir(), "reporting", REPORT_NAMES_PROPERTIES);
        if (file.exists()) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(DSIOMonitorUtils.newInputStream(file));
                reportAlias2reportDesignName.load(in);
            } catch (Exception e) {
                trackLogger.info("Unexpected exception while reading report_names.properties", e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    public ConnectorData getConnector(String connectorName) {
        return connectorData.get(connectorName);
    }

    /**
     * Returns false for a project that no active connector lists.
     */
    public boolean isReportOptionEnabled(String prjId, String reportOption) {
        boolean result = false;
        ProjectConnectorsInformation connectorsInfo = projectsReportData.get(prjId);
        if (connectorsInfo != null) {
            result = connectorsInfo.isOptionEnabled(reportOption);
        }
        return result;
    }

    /**
     * The project must be listed by some active connector; only those ids have a summary in
     * projectsReportData to read from.
     */
    public Map<String, String> getAttributes(String prjId, String src) {
        final ProjectConnectorsInformation connectorsInfo = projectsReportData.get(prjId);
        final Map<String, String> result = connectorsInfo.getAttributes(src);
        return result;
    }

    public ConnectorData getConnectorForBrowserPixelName(String browserPixel) {
        ConnectorData result = browserPixelNames.get(browserPixel);
        return result;
    }

    public ConnectorData getConnectorForAcknowledgePixelName(String acknowledgePixel) {
        ConnectorData result = acknowledgePixelNames.get(acknowledgePixel);
        return result;
    }

    /**
     * Returns the internal sorted list itself.
     */
    public List<String> getAllConnectorNames() {
        return allConnectors;
    }

    public boolean isActiveConnector(String connectorName) {
        return activeConnectors.contains(connectorName);
    }

    public boolean hasActiveConnectors() {
        return !activeConnectors.isEmpty();
    }

    public Document getPredefinedOnlineReports() {
        return predefinedOnlineReports;
    }

    /**
     * Returns null for a null alias. Any other alias needs initReportNames to have created the
     * properties object first.
     */
    public String getReportDesignName(String alias) {
        return alias != null ? reportAlias2reportDesignName.getProperty(alias) : null;
    }

    /**
     * Returns null both for an unknown or inactive connector and for a missing report; only the
     * second case is traced.
     */
    public String getUserdefinedReport(String connectorName, String reportName) {
        String result = null;
        ConnectorData connector = connectorData.get(connectorName);
        if (connector != null) {
            result = connector.getUserDefinedReport(reportName);
            if (result == null) {
                trackLogger.trace("user defined report not found connector={}, report={}", connectorName, reportName);
            }
        }
        return result;
    }

    /**
     * The entry is dropped from the store when the notification carries the
     * "reporting:connector-data" action, as decided by containsStringAction.
     */
    @Override
    public boolean removeFromStore(Notification notification) {
        return containsStringAction(notification, "reporting:connector-data");
    }
}

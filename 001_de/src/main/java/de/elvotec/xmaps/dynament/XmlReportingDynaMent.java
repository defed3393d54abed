/*
 * Renders the <rde-dm:reporting> dynament, which emits reporting markup for a connector looked up
 * in the data store that config() fetches, so config must run before any processing. doPreProcess
 * lets processing go on only when a processed connector attribute is present, with one exemption
 * for report mode. doProcess first records a do-not-track condition in the request protocol when
 * the connector supports it, and may stop there. Otherwise it dispatches on the mode attribute.
 * Acknowledge and browser modes build an rd:reporting element holding a CDATA pattern, while the
 * two report modes hand off by reflection to an extension class loaded by name at runtime.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.report.ConnectorData;
import de.elvotec.idea.report.ReportConnectors;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * &lt;rde-dm:reporting&gt; implementation.
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlReportingDynaMent
        extends XmlDynaMent {
    /**
     * The dynament name.
     */
    public final static String DM_REPORT = "rde-dm:reporting";

    /**
     * The Element and attribute name for the iReport/Birt data source.
     */
    private final static String DATASOURCE = "datasource";

    /**
     * The attribute name of the report name.
     */
    private final static String ATTR_REPORT_NAME = "name";

    /**
     * The report modes.
     */
    private final static String MODE_REPORT = "report",
            MODE_RPT_REPORT = "rpt-report";

    /**
     * Dynament attributes.
     */
    private final static String[][] DM_PRIVATE_ATTRIBUTES = new String[][]{
            {DM_REPORT, "no", "yes", "", ""}, {"connector", "no", "yes", "", ""}, {"mode",
            "no", "yes", "", ""}, {"connector", "no", "yes", "", ""}, {"name", "no",
            "yes", "", ""}, {"cache-id", "no", "yes", "", ""}, {"cache-id-attribute", "no",
            "yes", "", ""}};


    public final static int ERROR_OFFSET = 28000;

    /**
     * The data store to access the report configuration.
     */
    private DBDataStore dataStore;


    /**
     * Creates a new reporting dynament.
     */
    public XmlReportingDynaMent() {
        // Registers the private attribute table merged with the standard one, so attributes such
        // as mode and connector are declared alongside the standard set.
        setDynamentAttributes(XmlDynamentHelper
                .mergeDynamentAttributesWithStandard(DM_PRIVATE_ATTRIBUTES));
    }

    /**
     * Gives back the Dynament type.
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.REPORTING;
    }


    /**
     * Configures the dynament.
     */
    @Override
    public void config(ServiceConfigContext pConfigContext) {
        // The base configuration runs first; the data store fetched afterwards is the only source
        // of ReportConnectors for every mode below, so processing before config() would meet a
        // null dataStore.
        super.config(pConfigContext);
        //
        // Get data store
        //
        dataStore = pConfigContext.getService(DBDataStore.class);
    }

    /**
     * Process this dynament.
     *
     * @param pContext The dynament processing context.
     * @return The last added result node.
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext pContext) {
        Element result = null;

        // Reads the raw connector attribute; for a missing attribute the DOM returns an empty
        // string, which is looked up like any other name.
        String connectorName = pContext.getDynamentElement().getAttribute("connector");
        ReportConnectors connectors = dataStore
                .get(ReportConnectors.class);
        ConnectorData connectorData = connectors.getConnector(connectorName);
        // An unknown connector is reported by the mode that needs one, not here.
        if (connectorData != null && connectorData.isDoNotTrackSupported()) {
            // The do-not-track value is read as the request attribute rde-rd:httpHeader-dnt,
            // through the parameter handler that the context's handler list holds for this
            // NameBean.
            final NameBean nameBean = new NameBean(AttributeConstants.Source.REQUEST,
                    "rde-rd:httpHeader-dnt");
            final ParameterHandler requestParameter = pContext.getParameterHandlerList()
                    .get(nameBean);
            String dnt = requestParameter.getParameter(nameBean.getAttributeName());
            // Only the exact value "1" opts out: the condition is marked as met and logged to the
            // request protocol, and null is returned, so no mode runs and nothing is added to the
            // page.
            if ("1".equals(dnt)) {
                UserAttributeCondition uac = new UserAttributeCondition(nameBean,
                        1, "1", dnt, false, null);
                uac.setResult(true);


                // The protocol note starts with the current content's identity when the context
                // holds one; without content it reads just "; do not trace".
                StandardContent oc = pContext.getValue(
                        "rde-rd:content", StandardContent.class);
                pContext.forceDocumentRequestProtocol().addAttributeCondition(uac,
                        (oc == null ? "" : BAO.StandardContent().getIdentity(oc))
                                + "; do not trace");
                return null;
            }

            // add a conditions for protocol
            UserAttributeCondition uac = new UserAttributeCondition(nameBean,
                    3, "1", dnt, false, null);
            uac.setResult(true);
            StandardContent oc = pContext.getValue(
                    "rde-rd:content", StandardContent.class);
            pContext.forceDocumentRequestProtocol().addAttributeCondition(uac,
                    (oc == null ? "" : BAO.StandardContent().getIdentity(oc))
                            + "; do not trace");


        }

        String mode = pContext.getDynamentElement().getAttribute("mode");
        // Counts one unit of complexity under this dynament type and the raw mode string, before
        // the mode is checked.
        XmlDynamentHelper.noteComplexity(getType(), mode, 1);
        // Example: mode="browser" goes to processBrowserDataMode, and "report" and "rpt-report" go
        // to the reflective handlers, while an empty mode and any other non-empty value both fall
        // back to acknowledge mode.
        if ("acknowledge".equals(mode) || mode.isEmpty()) {
            result = processAcknowledgeMode(pContext);
        } else if ("browser".equals(mode)) {
            result = processBrowserDataMode(pContext);
        } else if (MODE_REPORT.equals(mode)) {
            result = processReportMode(pContext);
        } else if (MODE_RPT_REPORT.equals(mode)) {
            result = processRptReportMode(pContext);
        } else if (mode.length() > 0) {
            result = processAcknowledgeMode(pContext);
        } else {
            XmlDynamentHelper.reportError(this, pContext, -313,
                    "Error", "Unknown mode '" + mode + "'.");
        }

        return result;
    }

    /**
     * Processes the acknowledge mode.
     */
    private Element processAcknowledgeMode(XmlDynaMentProcessingContext pContext) {
        Element result = null;

        String connectorName = pContext.getDynamentElement().getAttribute("connector");
        ReportConnectors connectors = dataStore
                .get(ReportConnectors.class);
        ConnectorData connectorData = connectors.getConnector(connectorName);
        // A missing connector and a connector with acknowledge disabled share error -311; the
        // method then returns null, so no element is added.
        if (connectorData == null || !connectorData.isAcknowledgeEnabled()) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -311,
                    "Error",
                    "Unknown reporting connector or acknowledge is disabled '"
                            + connectorName + "'.");
        } else {
            Document document = getDocument(pContext);
            // The result element lives in the rd namespace; its only child is the CDATA section
            // built by one of the two helpers below.
            result = document.createElementNS(
                    "http://www.elvotec.de/2000/rde/rd",
                    "rde-rd:reporting");
            // The connector's javascript-enabled report option picks between a bare tracking image
            // and a script that also reports whether JavaScript ran.
            if (!connectorData
                    .isReportOptionEnabled("javascript-enabled")) {
                createSimpleAcknowledgeElement(result, connectorData, document);
            } else {
                createAcknowledgeElementWithJsDetection(result, connectorData, document);
            }
        }
        return result;
    }

    /**
     * Creates the acknowledge template file with the simple acknowledge image.
     */
    private void createSimpleAcknowledgeElement(Element pResult,
                                                ConnectorData pConnectorData,
                                                Document pDocument) {
        // Example: for pixel name px the CDATA reads <img src="#RDE-REPORTING:px.acknowledge/#"
        // height="1" width="1" alt="">; it goes in as CDATA so the markup is carried as text
        // rather than built as DOM nodes.
        StringBuilder cdataValue = new StringBuilder();

        // <img src="#RDE-REPORTING:<pixel-alias>.acknowledge/#"
        // height="1" width="1" alt="">
        cdataValue.append("<img src=\"").append("#")
                .append("RDE-REPORTING").append(":")
                .append(pConnectorData.getAcknowledgePixelName()).append(".")
                .append("acknowledge").append("/#\"");
        cdataValue.append(" height=\"1\" width=\"1\" alt=\"\">");

        CDATASection cdata = pDocument.createCDATASection(cdataValue.toString());
        pResult.appendChild(cdata);
    }

    /**
     * Creates the acknowledge template file with an additional JavaScript
     * function to detect whether the browser has switched on support to load images
     * via JavaScript.
     */
    private void createAcknowledgeElementWithJsDetection(Element pResult,
                                                         ConnectorData pConnectorData,
                                                         Document pDocument) {
        // Both halves request the same acknowledge pattern and differ only in rdeReportingJs: the
        // script sets true and the noscript image sets false, so the request that arrives shows
        // which branch the browser took.
        StringBuilder cdataValue = new StringBuilder();

        // <script type="text/javascript">
        // <!--
        // var rdeReportingImg = new Image();
        // rdeReportingImg.src =
        // "#RDE-REPORTING:<pixel-name>.acknowledge/#&rdeReportingJs=true"
        // -->
        // </script>
        // <noscript>
        // <img
        // src="#RDE-REPORTING:<pixel-name>.acknowledge/#&rdeReportingJs=false"
        // height="1" width="1" alt="">
        // </noscript>
        cdataValue.append("<script type=\"text/javascript\"><!--\n");
        cdataValue.append("  var rdeReportingImg = new Image();\n");
        cdataValue.append("  rdeReportingImg.src = \"").append("#")
                .append("RDE-REPORTING").append(":")
                .append(pConnectorData.getAcknowledgePixelName()).append(".")
                .append("acknowledge").append("/#&")
                .append("rdeReportingJs")
                .append("=true\";\n");
        // The HTML comment markers around the script body and the closing noscript tag must stay
        // paired with the opening pieces above, since the whole string is emitted verbatim inside
        // CDATA.
        cdataValue.append("  --></script>\n").append("<noscript>\n")
                .append("  <img src=\"").append("#")
                .append("RDE-REPORTING").append(":")
                .append(pConnectorData.getAcknowledgePixelName()).append(".")
                .append("acknowledge").append("/#&")
                .append("rdeReportingJs")
                .append("=false\"");
        cdataValue.append(" height=\"1\" width=\"1\" alt=\"\">\n").append(
                "</noscript>");

        CDATASection cdata = pDocument.createCDATASection(cdataValue.toString());
        pResult.appendChild(cdata);
    }

    /**
     * Processes the browser data mode.
     */
    private Element processBrowserDataMode(XmlDynaMentProcessingContext pContext) {
        Element result = null;

        String connectorName = pContext.getDynamentElement().getAttribute("connector");
        ReportConnectors connectors = dataStore
                .get(ReportConnectors.class);
        ConnectorData connectorData = connectors.getConnector(connectorName);
        // Same -311 code as acknowledge mode, with browser-data wording; null is returned when the
        // connector is missing or browser data is disabled.
        if (connectorData == null || !connectorData.isBrowserDataEnabled()) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -311,
                    "Error",
                    "Unknown reporting connector or reporting of browser data is disabled '"
                            + connectorName + "'.");
        } else {
            Document document = getDocument(pContext);
            result = document.createElementNS(
                    "http://www.elvotec.de/2000/rde/rd",
                    "rde-rd:reporting");
            // generate RD- reporting pattern
            StringBuilder cdataValue = new StringBuilder();
            // Unlike acknowledge mode this is a bare pattern without markup, built from the
            // connector's separate browser pixel name; for pixel px the CDATA is
            // #RDE-REPORTING:px.browser/#.
            cdataValue.append("#").append("RDE-REPORTING").append(":")
                    .append(connectorData.getBrowserPixelName()).append(".")
                    .append("browser").append("/#");

            CDATASection cdata = document.createCDATASection(cdataValue.toString());
            result.appendChild(cdata);
        }
        return result;
    }


    /**
     * Returns the constraints path.
     *
     * @param pContext The current dynament processing context.
     * @return The constraints path.
     */
    @Override
    public String getConstraintsPath(XmlDynaMentProcessingContext pContext) {
        // Uses the raw connector attribute, whereas doPreProcess checks the processed value; an
        // absent attribute yields an empty path.
        return pContext.getDynamentElement().getAttribute(
                "connector");
    }

    /**
     * Prepares the processing of the dynament.
     *
     * @param pContext The dynament processing context.
     * @return True if processing must continue; false otherwise.
     */
    @Override
    public boolean doPreProcess(XmlDynaMentProcessingContext pContext) {
        // The connector is read through attribute processing with null as default; ok is false
        // whenever the string helper judges the result empty.
        String strConnectorName = getProcessedAttribute(pContext,
                "connector", null);
        boolean ok = !BasicStringTool.isEmptyString(strConnectorName);
        if (!ok) {
            // validate 'datasource' with
            // 'report' attribute too
            String strMode = pContext.getDynamentElement().getAttribute(
                    "mode");
            // Only mode report is exempt: it may name no connector if it has an rd:datasource
            // child element; rpt-report and every other mode still need a connector.
            if (MODE_REPORT.equals(strMode)) {
                Element dsElem = DOMHelper.getChildElementByNamespaceName(
                        pContext.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd",
                        DATASOURCE);
                if (dsElem != null) {
                    ok = true;
                }
            }
            // Error -301 is reported and false returned, which tells the caller that processing
            // must not continue.
            if (!ok) {
                XmlDynamentHelper.reportError(
                        this,
                        pContext,
                        -301,
                        "Error",
                        "Missing parameter 'connector'.");
            }
        }
        return ok;
    }

    /**
     * Process the mode report to generate a report with a given report name.
     *
     * @param pContext The process context.
     * @return Return the Element which was appended to the current context element.
     */
    private Element processReportMode(XmlDynaMentProcessingContext pContext) {
        Element result = null;
        try {
            // The extension class is loaded and instantiated by name at call time, so this class
            // has no compile-time dependency on it; the first string argument is passed to
            // ReflectionHelper as it stands.
            Object oExtension = ReflectionHelper
                    .newInstance("de.elvotec.xmaps.dynament.XmlReportingDynaMent.processReportMode(XmlDynaMentProcessingContext)",
                            "de.elvotec.xmaps.dynament.BirtDynamentExtension");
            // The target must be a method processReportMode taking exactly (DBDataStore,
            // XmlDynaMentProcessingContext, XmlDynaMent) on the instance's class; invoke passes
            // the data store, the context and this dynament in that order.
            Method oMet = ReflectionHelper
                    .getMethod(
                            "de.elvotec.xmaps.dynament.XmlReportingDynaMent.processReportMode(XmlDynaMentProcessingContext)",
                            oExtension.getClass(), "processReportMode",
                            new Class[]{DBDataStore.class,
                                    XmlDynaMentProcessingContext.class, XmlDynaMent.class});
            // The extension's return value is cast to Element and becomes this dynament's result,
            // so whatever it builds, or null, is what doProcess returns.
            result = (Element) ReflectionHelper.invoke(
                    "de.elvotec.xmaps.dynament.BirtDynamentExtension", oMet, oExtension,
                    new Object[]{dataStore, pContext, this});
        } catch (NoSuchMethodException e) {
            // Each of the four caught reflection failures, including an exception thrown inside
            // the extension method itself, reports the same code -2 and message, logs the cause as
            // a warning and leaves result null.
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (IllegalAccessException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (IllegalArgumentException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (InvocationTargetException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        }
        return result;
    }

    /**
     * Process the mode rpt-report to generate a report with a given report name.
     *
     * @param pContext The process context.
     * @return Return the Element which was appended to the current context element.
     */
    private Element processRptReportMode(XmlDynaMentProcessingContext pContext) {
        Element result = null;
        try {
            // Same reflective handoff as report mode, with the same label string and extension
            // class; only the looked-up method name differs.
            Object oExtension = ReflectionHelper
                    .newInstance("de.elvotec.xmaps.dynament.XmlReportingDynaMent.processReportMode(XmlDynaMentProcessingContext)",
                            "de.elvotec.xmaps.dynament.BirtDynamentExtension");
            // Here the required method is processRptReportMode, with the same three parameter
            // types and the same argument order.
            Method oMet = ReflectionHelper
                    .getMethod(
                            "de.elvotec.xmaps.dynament.XmlReportingDynaMent.processReportMode(XmlDynaMentProcessingContext)",
                            oExtension.getClass(), "processRptReportMode",
                            new Class[]{DBDataStore.class,
                                    XmlDynaMentProcessingContext.class, XmlDynaMent.class});
            result = (Element) ReflectionHelper.invoke(
                    "de.elvotec.xmaps.dynament.BirtDynamentExtension", oMet, oExtension,
                    new Object[]{dataStore, pContext, this});
        } catch (NoSuchMethodException e) {
            // Failures are handled exactly as in processReportMode: code -2, a warning log entry
            // and a null result.
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (IllegalAccessException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (IllegalArgumentException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        } catch (InvocationTargetException e) {
            XmlDynamentHelper.reportError(
                    this,
                    pContext,
                    -2,
                    "Error",
                    "BirtDynamentExtension required - install the birt reporting transport package."
            );
            log.warn("", e);
        }
        return result;
    }
}

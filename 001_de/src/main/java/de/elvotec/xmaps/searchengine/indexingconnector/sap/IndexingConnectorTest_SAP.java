/*
 * Tests an indexing connector's setup against a remote portal repository manager and turns the
 * result into a text report for content managers. createTestReport first calls
 * analyseRemoteTestResponse. That method sends one HTTP GET to the configured URL, cuts tagged
 * values out of the response body and stores them in the inherited remoteSettings. It also stores
 * the parsed manager configuration and a connection report there. buildReport then reads those
 * settings back and runs the general, communication and project checks plus an optional
 * confirmation analysis; each check returns an empty string when it finds nothing. The two steps
 * share state only through remoteSettings, so the analysis must run before the report is built.
 */
package de.elvotec.xmaps.searchengine.indexingconnector.sap;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.util.Registry;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.indexingconnector.AbstractIndexingConnectorTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

/**
 * Specific implementation for SAP to test configuration of an indexing connector.
 */
@RevisionInfo(revision = "$Revision: 65046 $",
                name = "$Name: 16.0.0.687_201612052302 $")
public class IndexingConnectorTest_SAP extends AbstractIndexingConnectorTest {

    /**
     * Shared by all instances and used only for warnings about failures that are also written into
     * the report text.
     */
    private static Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);


    /* Keys (within remote settings map) for important remote response attributes */
    private static final String REPORT_PROBLEM            = "problem";
    /**
     * Each of these names serves twice: as the XML tag that extractValue reads from the remote
     * response, and as the key under which that value is stored in remoteSettings.
     */
    private static final String REPORT_MANAGER_NAME       = "repository_manager_name";
    private static final String REPORT_INDEX_NAME         = "index_name";
    private static final String REPORT_MANAGER_CONFIG     = "repository_manager_config";
    private static final String REPORT_INDEX_CONFIG       = "index_config";
    private static final String REPORT_TEST_CONFIRMATION  = "test_confirm";


    /**
     * Constructs the SAP specific indexing connector test.
     * @param session       iolet session
     * @param confAttr      config attribute
     */
    public IndexingConnectorTest_SAP(IoletSession session, Attribute confAttr) {
        super(session, confAttr);
    }


    /**
     * Creates a report that may help content managers to identify problems.
     * @return text report
     */
    @Override
    public String createTestReport() {
        // Must run before buildReport, because it fills remoteSettings, including the connection
        // report that buildReport starts from.
        analyseRemoteTestResponse();

        String report = buildReport();

        return report;
    }



    /**
     * Fetches the configuration details given by SAP and stores them in the remote settings
     * together with the connection report.
     */
    private void analyseRemoteTestResponse() {

        // A connector without a non-blank HTTP URL gets only the header and a notice in its
        // report; no request is sent and the settings are not marked available here.
        String connName = configuration.getName();
        String url      = configuration.getParameter("protocol_params.http-url");

        StringBuilder remRep = new StringBuilder("Report for Indexing Job Connector '").append(connName).append("':\n");
        remRep.append("URL:").append(url);

        if(url == null || url.trim().length() == 0) {
            remRep.append("No HTTP-URL given within the connector settings.");

        } else {
            HttpClient client = new HttpClient();
            // Parameters are joined with '&', so the configured URL is expected to carry a query
            // string already; the test mode flag is always added.
            StringBuilder testUrl = new StringBuilder(url).append("&mode=testxml");

            // The three test ids are sent only when isConfirmationTestActive finds the flag set
            // and all ids non-blank, so a confirmation result can come back under the test_confirm
            // tag.
            if(isConfirmationTestActive()) {
                String userId = configuration.getParameter("test_userid");
                String prjId  = configuration.getParameter("test_projectid");
                String cntId  = configuration.getParameter("test_contentid");

                testUrl.append("&t_userid=").append(userId)
                       .append("&t_prjid=").append(prjId)
                       .append("&t_cntid=").append(cntId);
            }

            // instantiate the method object with the GET method
            remRep.append("\nFetch response from URL:").append(testUrl);
            // The full test URL, including any test ids, is written into the report before the
            // request, so it shows up even when the call fails.
            GetMethod method = new GetMethod(testUrl.toString());

            try {

                // Any status other than 200 only adds the status and its text to the report;
                // nothing is parsed and the settings are not marked available. A 500 also adds a
                // template of the expected URL layout.
                int status = client.executeMethod(method);
                if(status != HttpStatus.SC_OK) {

                    remRep.append("\nCannot get remote settings due to connection problem:\n reponseStatus=")
                            .append(status).append("/ message=").append(method.getStatusText())
                            .append("\n\n").toString();

                    if(status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                        remRep.append("Maybe the URL is not typed in correctly:\n")
                            .append("http://SAP_HOST:SAP_PORT/irj/servlet/prt/portal/prtroot/com.reddot.pct.connector.trex.svc.RedDotIndexComponent")
                            .append("?j_user=USERNAME&j_password=USERPWD&rd_repman_name=REPOSITORYMANAGERNAME_NOT_PREFIX")
                            .toString();
                    }
                } else {

                    String body;
                    try (InputStream inputStream = method.getResponseBodyAsStream()) {
                        // The whole body is read into memory before try-with-resources closes the
                        // stream, because the text is scanned several times below.
                        body = IOUtils.toString(inputStream, method.getRequestCharSet());
                    }

                    // A body without this marker is still processed: the warning and the raw body
                    // go into the report, and any missing tags turn into empty values below.
                    if(!body.contains("ds_configuration_test")) {
                        remRep.append("\n\nERROR: The response has not the expected format - it might be that the version of Portal Manager is to old.\n")
                            .append("The test functionality requires at least Portal Manager version >= 10.0");
                        remRep.append("\nThe following test report might be incorrect or include unknown data")
                            .append(" (e.g. shown as 'null')");
                        remRep.append("\n\nResponse was:");
                        remRep.append("\n------------------");
                        remRep.append(body);
                        remRep.append("\n------------------");
                    }

                    // extractValue returns an empty string for an absent tag and never null, so
                    // each setting below is stored even when the response lacks it.
                    String repoManagerName          = extractValue(body, REPORT_MANAGER_NAME);
                    String indexName                = extractValue(body, REPORT_INDEX_NAME);
                    String repoManagerConfig        = extractValue(body, REPORT_MANAGER_CONFIG);
                    String indexConfig              = extractValue(body, REPORT_INDEX_CONFIG);
                    String confirmationTestResult   = extractValue(body, REPORT_TEST_CONFIRMATION);
                    String problem                  = extractValue(body, REPORT_PROBLEM);

                    remoteSettings.setRemoteSetting(REPORT_MANAGER_NAME,      repoManagerName);
                    remoteSettings.setRemoteSetting(REPORT_INDEX_NAME,        indexName);
                    remoteSettings.setRemoteSetting(REPORT_MANAGER_CONFIG,    repoManagerConfig);
                    remoteSettings.setRemoteSetting(REPORT_INDEX_CONFIG,      indexConfig);
                    remoteSettings.setRemoteSetting(REPORT_TEST_CONFIRMATION, confirmationTestResult);
                    remoteSettings.setRemoteSetting(REPORT_PROBLEM,           problem);


                    try {
                        // The manager configuration is a key/value listing whose entries are
                        // handed to remoteSettings, where the check methods look them up by key,
                        // such as class or rd.privatekey. A parse failure is logged and reported,
                        // but the settings are still marked available afterwards.
                        parseConfigDetails(repoManagerConfig);
                    } catch (Exception e) {
                        logger.warn("IndexingConnectorTest_SAP.analyseRemoteTestResponse", e);
                        remRep.append("Cannot parse Portal Repository Manager configuration:\n").append(exceptionToString(e));
                    }

                    // Set only after a 200 answer was processed; buildReport runs its check
                    // sections only when this flag is set.
                    remoteSettings.setSettingsAvailable(true);
                }
            } catch (IOException ioex) {
                // IOException is caught before the general case, so connection failures get their
                // own heading and no log entry, while other failures are also logged.
                remRep.append("Cannot get remote settings (Connection problem):\n").append(exceptionToString(ioex));
            } catch (Exception oex) {
                logger.warn("IndexingConnectorTest_SAP.analyseRemoteTestResponse", oex);
                remRep.append("Cannot get remote settings:\n").append(exceptionToString(oex));
            }
        }
        // Runs on every path, so the stored report holds at least the header whatever failed.
        remoteSettings.setReport(remRep.toString());
    }


    /**
     * Builds a Test report, based on parameters and locally fetched configuration (where necessary).
     * @return  String report
     */
    private String buildReport() {

        // Starts from the connection report saved by analyseRemoteTestResponse, then appends the
        // sections in a fixed order: problems, the three checks, the confirmation result and the
        // raw configuration.
        StringBuilder sb = new StringBuilder(remoteSettings.getReport());

        /*
         * Problems reported by the remote Portal Repository Manager
         * (e.g. no SAP configuration was found)
         */
        String generalProblems = remoteSettings.getRemoteSetting(REPORT_PROBLEM);
        // Remote problems are shown before any check section; a null or empty problem value adds
        // nothing.
        if(generalProblems != null && generalProblems.length() != 0) {
            appendSettingToReport(sb, REPORT_PROBLEM, "\n\nProblems occured:\n");
        }

        // Without a processed answer, only the connection report and the problems appear. If the
        // manager configuration came back as the literal text "null", all check sections are
        // skipped as well.
        if(remoteSettings.isSettingsAvailable()) {
            /*
             * if there's NO supported configuration for the indexing.
             * type - that is, if the field REPORT_MANAGER_CONFIG is empty
             */
            if("null".equals(remoteSettings.getRemoteSetting(REPORT_MANAGER_CONFIG))) {
                // nothing to do (problem message already exists, see above).
            } else {

                // Each of the three check sections prints a pass line when its check returns null
                // or empty, and otherwise prints the check's own message block.
                sb.append("\n================================================================================\n")
                  .append("Portal Repository Manager general settings:\n");
                    String msgGeneralAssertionsCheck = checkGeneralAssertions();
                    if(msgGeneralAssertionsCheck == null || msgGeneralAssertionsCheck.length() == 0) {
                        sb.append("Test passed successfully. \n");
                    } else {
                        sb.append(msgGeneralAssertionsCheck).append("\n");
                    }

                sb.append("\n================================================================================\n")
                  .append("Portal Repository Manager communication settings:\n");
                    String msgCommunicationAssertionsCheck = checkCommunicationSettings();
                    if(msgCommunicationAssertionsCheck == null || msgCommunicationAssertionsCheck.length() == 0) {
                        sb.append("Test passed successfully. \n");
                    } else {
                        sb.append(msgCommunicationAssertionsCheck).append("\n");
                    }


                sb.append("\n================================================================================\n")
                  .append("Delivery Server project settings:\n");
                    String msgProjectSettingsCheck = checkProjectSettings();
                    if(msgProjectSettingsCheck == null || msgProjectSettingsCheck.length() == 0) {
                        sb.append("Test passed successfully. \n");
                    } else {
                        sb.append(msgProjectSettingsCheck).append("\n");
                    }

                // This section has no pass line; it appears only when the confirmation analysis
                // produced text, and that happens only when the test_confirmation parameter is
                // "true".
                String msgDSConstraintsTest = analyseDSConstraintTest();
                if(msgDSConstraintsTest != null && msgDSConstraintsTest.length() > 0) {
                    sb.append("Result of DS Contraints test:\n")
                        .append(msgDSConstraintsTest).append("\n");
                }

                /*
                 * Configuration details
                 */
                sb.append("\n================================================================================\n")
                  .append("Detailed data for Support:");
                // The raw manager and index configurations come last, tidied by
                // transformTextResponse; a setting that is null is left out entirely.
                appendSettingToReport(sb, REPORT_MANAGER_CONFIG, "\nManager Configuration:");
                appendSettingToReport(sb, REPORT_INDEX_CONFIG,   "\nIndex Configuration:\n");
            }
        }

        return sb.toString();
    }



    /**
     * Compares any remote SAP configuration settings (retrieved from remote settings) with targeted values.
     * @return  problem messages, empty if none
     */
    private String checkGeneralAssertions() {

        // There are two accepted value sets: each manager check passes if the remote value equals
        // the entry from either set, but the failure message names only the second set's value.
        String targetRemoteRepositoryManager1 = "com.reddot.pct.connector.trex.RedDotRepositoryManager";
        String targetRemotePropertyManager1   = "com.reddot.pct.connector.trex.RedDotPropertyManager";
        String targetRemoteContentManager1    = "com.reddot.pct.connector.trex.RedDotContentManager";
        String targetRemoteNamespaceManager1  = "com.reddot.pct.connector.trex.RedDotNamespaceManager";
        String targetRemoteSecurityManagerRef1= "RedDotSecurityManager";

        String targetRemoteRepositoryManager2   = "com.weldero.pct.wsmpm.connector.rep.OpenTextRepositoryManager";
        String targetRemotePropertyManager2     = "com.weldero.pct.wsmpm.connector.rep.OpenTextPropertyManager";
        String targetRemoteContentManager2      = "com.weldero.pct.wsmpm.connector.rep.OpenTextContentManager";
        String targetRemoteNamespaceManager2    = "com.weldero.pct.wsmpm.connector.rep.OpenTextNamespaceManager";
        String targetRemoteSecurityManagerRef2  = "OpenTextSecurityManager";

        /*
         * Get remote values
         */
        String remoteRepositoryManager  = remoteSettings.getRemoteSetting("class");
        String remoteSecurityManagerRef = remoteSettings.getRemoteSetting("securitymgr.ref");
        String remotePropertyManager    = remoteSettings.getRemoteSetting("propertymgr.class");
        String remoteNamespaceManager   = remoteSettings.getRemoteSetting("namespacemgr.class");
        String remoteContentManager     = remoteSettings.getRemoteSetting("contentmgr.class");
        String remotePropertySearchManager = remoteSettings.getRemoteSetting("propertysearchmgr.class");
        String remoteVersioningManager  = remoteSettings.getRemoteSetting("versioningmgr.class");
        String remoteACLManagerCacheId  = remoteSettings.getRemoteSetting("securitymgr.aclcacheid");
        String remoteLockManager        = remoteSettings.getRemoteSetting("lockmgr.class");
        // All of these keys come from the configuration listing handed over by parseConfigDetails,
        // not from the tagged values of the response.
        String remoteUrlDsContentdelivery = remoteSettings.getRemoteSetting("rd.delivery.host");
        String remoteUrlDsSearch          = remoteSettings.getRemoteSetting("rd.search.host");
        String remoteXslStylesheet        = remoteSettings.getRemoteSetting("rd.delivery.stylesheet");
        String remoteCachingTime_sec      = remoteSettings.getRemoteSetting("rd.cache.metadata.ttl");

        /*
         * Do the checks and fill buffer
         */
        StringBuilder generalConfigMsgSb = new StringBuilder();

        // equals is called on the constant, so a null remote value simply fails both matches and
        // is printed as 'null' without throwing.
        if(!(targetRemoteRepositoryManager1.equals(remoteRepositoryManager)) &&
           !(targetRemoteRepositoryManager2.equals(remoteRepositoryManager))) {
            generalConfigMsgSb.append("  - The chosen Portal Repository Manager must be of type '")
                    .append(targetRemoteRepositoryManager2)
                    .append("'\n    but is set to '")
                    .append(remoteRepositoryManager)
                    .append("'.\n");
        }

        if(!(targetRemoteSecurityManagerRef1.equals(remoteSecurityManagerRef)) &&
           !(targetRemoteSecurityManagerRef2.equals(remoteSecurityManagerRef))) {
            generalConfigMsgSb.append("  - The chosen Security Manager must be of type '")
                    .append(targetRemoteSecurityManagerRef2)
                    .append("'\n    but is set to '")
                    .append(remoteSecurityManagerRef)
                    .append("'.\n");
        }

        if(!(targetRemoteContentManager1.equals(remoteContentManager)) &&
           !(targetRemoteContentManager2.equals(remoteContentManager))) {
            generalConfigMsgSb.append("  - The chosen Content Manager must be of type '")
                    .append(targetRemoteContentManager2)
                    .append("'\n    but is set to '")
                    .append(remoteContentManager)
                    .append("'.\n");
        }

        if(!(targetRemoteNamespaceManager1.equals(remoteNamespaceManager)) &&
           !(targetRemoteNamespaceManager2.equals(remoteNamespaceManager))) {
            generalConfigMsgSb.append("  - The chosen Namespace Manager must be of type '")
                    .append(targetRemoteNamespaceManager2)
                    .append("'\n    but is set to '")
                    .append(remoteNamespaceManager)
                    .append("'.\n");
        }

        if(!(targetRemotePropertyManager1.equals(remotePropertyManager)) &&
           !(targetRemotePropertyManager2.equals(remotePropertyManager))) {
            generalConfigMsgSb.append("  - The chosen Property Manager must be of type '")
                    .append(targetRemotePropertyManager2)
                    .append("'\n    but is set to '")
                    .append(remotePropertyManager)
                    .append("'.\n");
        }

        // For these four settings the only accepted value is the literal text "null"; any other
        // value, including a null one, is reported as set.
        if(!"null".equals(remotePropertySearchManager)) {
            generalConfigMsgSb.append("  - The Property Search Manager must not be set but is set to '")
                    .append(remotePropertySearchManager)
                    .append("'.\n");
        }

        if(!"null".equals(remoteVersioningManager)) {
            generalConfigMsgSb.append("  - The Versioning Manager must not be set but is set to '")
                    .append(remoteVersioningManager)
                    .append("'.\n");
        }

        if(!"null".equals(remoteACLManagerCacheId)) {
            generalConfigMsgSb.append("  - The ACL Manager Cache must not be set but is set to '")
                    .append(remoteACLManagerCacheId)
                    .append("'.\n");
        }

        if(!"null".equals(remoteLockManager)) {
            generalConfigMsgSb.append("  - The Lock Manager must not be set but is set to '")
                    .append(remoteLockManager)
                    .append("'.\n");
        }

        // These three checks report only the literal text "null" as undefined.
        if("null".equals(remoteUrlDsContentdelivery)) {
            generalConfigMsgSb.append("  - The Delivery Server URL for content delivery is undefined.\n");
        }

        if("null".equals(remoteUrlDsSearch)) {
            generalConfigMsgSb.append("  - The Delivery Server URL for search is undefined.\n");
        }

        if("null".equals(remoteXslStylesheet)) {
            generalConfigMsgSb.append("  - The XSL Stylesheet is undefined.\n");
        }

        // Thresholds are in seconds. Below 1800 gives the stronger recommendation, 1800 to 7199
        // gives a milder note, and 7200 or more gives nothing; e.g. 3600 yields the note about
        // being under two hours. A null or non-numeric value makes parseInt throw
        // NumberFormatException and is reported as unparseable.
        int cachingTime_sec = 0;
        try {
            cachingTime_sec = Integer.parseInt(remoteCachingTime_sec);

            if(cachingTime_sec < 7200) { //sec

                if(cachingTime_sec < 1800) {
                    generalConfigMsgSb.append("  - It is recommended to choose a greater caching time (t_cache >= 7200 sec).")
                                .append("\n    Current value: '").append(remoteCachingTime_sec).append("'.\n");
                } else {
                    generalConfigMsgSb.append("  - The caching time chosen is lower than 2 hours (7200 sec).")
                                .append("\n    Current value: '").append(remoteCachingTime_sec).append("'.\n");
                }
            }
        } catch (NumberFormatException nfex) {
            generalConfigMsgSb.append("  - The caching time '").append(remoteCachingTime_sec)
                        .append("' cannot be parsed to a number.\n");
        }


        String generalConfigMsg = generalConfigMsgSb.toString();
        // The heading is added only when some check failed, so a passing configuration returns the
        // empty string that buildReport reads as a pass.
        if(generalConfigMsg.length() > 0) {
            generalConfigMsg = "\n The chosen SAP Portal Repository Manager"
                            + " is not configured correctly:\n" + generalConfigMsg;
        }

        return generalConfigMsg;
    }


    /**
     * Compares any remote SAP communication settings (retrieved from remote settings) with the settings
     * of the local indexing connector.
     * @return  problem messages, empty if none
     */
    private String checkCommunicationSettings() {

        // Local values come from the connector configuration. The private key is read decrypted so
        // that it can be compared directly with the remote rd.privatekey value.
        String localConnectorName = configuration.getName();
        String remoteConnectorName = remoteSettings.getRemoteSetting("rd.connector.name");

        String localDigest = configuration.getParameterDecrypted("private-key");

        // The trigger alias is checked only for presence; it has no remote counterpart.
        String localTriggerAlias = configuration.getParameter("trigger-alias");

        String remoteDigest = remoteSettings.getRemoteSetting("rd.privatekey");


        String remoteMetadataTemplate = remoteSettings.getRemoteSetting("rd.xml.metadata");
        String remoteDeleteTemplate   = remoteSettings.getRemoteSetting("rd.xml.delete");

        // The template list is used for exact membership tests below, so a remote template name
        // must match a local name character for character.
        List<String> localTemplates = getTemplatenames();
        List<String> localProjects = getProjectNames();


        // Each failing check adds one indented entry, and the checks are independent, so several
        // entries can appear. The connector name must equal the remote rd.connector.name exactly,
        // case included.
        StringBuilder assertionsMsgSb = new StringBuilder();
        /*
         * Name of Indexing Job Connector
         */
        if(!localConnectorName.equals(remoteConnectorName)) {
            assertionsMsgSb.append("  - Property mismatch: Name of Indexing Job Connector")
                    .append("\n    Portal Repository Manager: '").append(remoteConnectorName).append("'")
                    .append("\n    DS Indexing Job Connector: '").append(localConnectorName).append("'")
                    .append("\n    The chosen Portal Repository Manager use the Indexing Job Connector '")
                    .append(remoteConnectorName)
                    .append("'\n    but must use the current Indexing Job Connector '")
                    .append(localConnectorName).append("'.\n");
        }

        /*
         * Trigger XML for scheduler (internal: alias)
         */
        if (localTriggerAlias == null || localTriggerAlias.length() == 0) {
            assertionsMsgSb.append("  - Property missing: Trigger XML")
                .append("\n    The Trigger XML is not set for the current Indexing Job Connector.\n");
        }

        /*
         * Private key for digest
         */
        if(localDigest == null || localDigest.length() == 0) {
            // A missing local key is reported as missing and the comparison is skipped. Otherwise
            // any difference from the remote key, including a null remote key, counts as a
            // mismatch.
            assertionsMsgSb.append("  - Property missing: Private key for digest")
                .append("\n    The Private key for digest is not set for the current Indexing Job Connector.\n");
        } else if(!localDigest.equals(remoteDigest)) {
            assertionsMsgSb.append("  - Property mismatch: Private key for digest")
                .append("\n    The chosen Portal Repository Manager must use the same")
                .append("\n    Private key for digest as the current Indexing Job Connector.\n");
        }

        /*
         * Assigned projects
         */
        if(localProjects == null || localProjects.isEmpty()) {
            // An empty or null project list is reported here; checkProjectSettings then has no
            // project to check.
            assertionsMsgSb.append("  - Property missing: Assigned projects")
            .append("\n    There is no project assigned to the current Indexing Job Connector.\n");
        }


        /*
         * XML metadata template
         */
        if(!localTemplates.contains(remoteMetadataTemplate)) {
            // The remote metadata and delete template names must each be among the local template
            // names, and each is reported separately.
            assertionsMsgSb.append("  - Property mismatch: XML metadata template:")
                    .append("\n    Portal Repository Manager: '").append(remoteMetadataTemplate).append("'")
                    .append("\n    DS Indexing Job Connector: UNDEFINED")
                    .append("\n    The chosen Portal Repository Manager uses an XML metadata template '")
                    .append(remoteMetadataTemplate)
                    .append("'\n    which is not (yet) defined for the current Indexing Job Connector.\n");
        }

        /*
         * XML delete template
         */
        if(!localTemplates.contains(remoteDeleteTemplate)) {
            assertionsMsgSb.append("  - Property mismatch: XML delete template:")
                    .append("\n    Portal Repository Manager: '").append(remoteDeleteTemplate).append("'")
                    .append("\n    DS Indexing Job Connector: UNDEFINED")
                    .append("\n    The chosen Portal Repository Manager uses an XML delete template '")
                    .append(remoteDeleteTemplate)
                    .append("'\n    which is not (yet) defined for the current Indexing Job Connector.\n");
        }

        String assertionsMsg = assertionsMsgSb.toString();
        // The heading is added only when some entry was written, so an empty return means all
        // checks passed.
        if(assertionsMsg.length() > 0) {
            assertionsMsg = "\n Settings of chosen SAP Portal Repository Manager"
                            + " doesn't match Indexing Job Connector settings:\n" + assertionsMsg;
        }

        return assertionsMsg;
    }


    /**
     * Checks the remote XSL stylesheet setting against the projects assigned to the indexing connector.
     * @return  problem messages, empty if none
     */
    private String checkProjectSettings() {

        // The checks run only when the remote stylesheet setting is non-empty; otherwise this
        // returns the empty string, which buildReport shows as a pass.
        List<String> projectNames = getProjectNames();

        String remoteXslStylesheet = remoteSettings.getRemoteSetting("rd.delivery.stylesheet");

        StringBuilder sb = new StringBuilder();

        /*
         * Check URL and stylesheet
         */
        if(remoteXslStylesheet != null && remoteXslStylesheet.length() > 0) {

            // A trailing "/-" or "/-/" marks a stylesheet meant for unique names, and the marker
            // is cut off before the lookup. For example, "/a/b/-/" first loses its final slash to
            // become "/a/b/-", then its last two characters to become "/a/b"; a plain "/a/b/" just
            // becomes "/a/b".
            boolean uniqueNamesStylesheet = remoteXslStylesheet.endsWith("/-")
                                         || remoteXslStylesheet.endsWith("/-/");

            String stylesheetPath = remoteXslStylesheet.endsWith("/")
                    ? remoteXslStylesheet.substring(0, remoteXslStylesheet.length() -1)
                    : remoteXslStylesheet;

            if (uniqueNamesStylesheet) {
                stylesheetPath = stylesheetPath.substring(0, stylesheetPath.length() -2);
            }

            // Each assigned project gets two independent checks, so one project can produce two
            // entries.
            Iterator<String> iter = projectNames.iterator();
            while (iter.hasNext()) {
                String prjName = iter.next();

                /*
                 * 1. exists stylesheet in project
                 *        NOTE that for unique names it's necessary to remove the final names
                 *        "/-" or "/-/" in stylesheet
                 */
                CoaContentController ccc = CoaContentControllerFactory.getCoaContentController();
                boolean contentExists = false;
                try {
                    // A lookup failure for one project is logged and reported, but it stops
                    // neither the loop nor that project's second check.
                    contentExists = ccc.coaContentExists(getSession(), prjName, stylesheetPath, 1);

                    if (!contentExists) {
                        sb.append("  - Configured XSL-stylesheet '").append(remoteXslStylesheet)
                          .append("' does not exist within project '").append(prjName).append("'.\n");
                    }
                } catch(Exception e) {
                    logger.warn("IndexingConnectorTest_SAP.checkProjectSettings", e);
                    sb.append("  - Problem while checking configured XSL-stylesheet '")
                      .append(remoteXslStylesheet).append("':\n")
                      .append(e.toString()).append("'.\n");
                }

                /*
                 * 2. does the project's unique names setting match the stylesheet
                 */
                boolean unique_names = true;

                // A project counts as using unique names when the registry or its attribute for
                // the project is missing. Boolean.parseBoolean treats any value other than "true"
                // (ignoring case) as false.
                String regKey = "reddot.xmaps.projects." + prjName + ".unique_names";
                Registry registry = Registry.getInstance();

                if (registry != null) {
                    CoaAttribute attr = registry.getCoaAttribute(regKey);

                    if (attr != null) {
                        unique_names = Boolean.parseBoolean(attr.getValue());
                    }
                }

                // A mismatch between the project setting and the stylesheet marker is reported,
                // e.g. a project using unique names paired with a stylesheet path that has no
                // "/-".
                if (unique_names != uniqueNamesStylesheet) {
                    // problem !
                    sb.append("  - Configured XSL-stylesheet '").append(remoteXslStylesheet)
                      .append("' does not go with project '").append(prjName).append("'")
                      .append(" as its content and group names are ")
                      .append((unique_names) ? "" : "NOT ")
                      .append("only unique within the respective parent group.\n");
                }
            } // next projectName
        }

        String messages = sb.toString();
        if (messages.length() != 0) {
            // The heading is added only when some project produced an entry.
            messages = "\nThe following problems are detected:\n" + messages;
        }

        return messages;
    }

    /**
     * Compares evaluation result done by DS with current evaluation to validate correct configuration.
     * XLetConfirm must be configured correct and same digest.
     * @return  report
     */
    private String analyseDSConstraintTest() {

        StringBuilder sb = new StringBuilder();
        // Returns an empty string unless test_confirmation is exactly "true", and buildReport then
        // omits the section.
        String confirmationTest = configuration.getParameter("test_confirmation");

        if("true".equals(confirmationTest)) {

            // ... parameters for evaluation
            String userId = configuration.getParameter("test_userid");
            String prjId  = configuration.getParameter("test_projectid");
            String cntId  = configuration.getParameter("test_contentid");

            // This is the same condition analyseRemoteTestResponse used, so when it is false no
            // test ids were sent and only the raw parameters are listed.
            if(!isConfirmationTestActive()) {
                sb.append("\n DS Constraints Test wasn't executed due to missing parameter !!")
                  .append("\n  userId:").append(userId)
                  .append("\n  prjId:").append(prjId)
                  .append("\n  cntId:").append(cntId)
                  .append("\n");
            } else {

                // The test_confirm value uses the same key/value lines as the manager
                // configuration. The keys read here are confirmed, user, project, content and
                // resourceId, and any missing key prints as null. Any failure in parsing, lookup
                // or the reflective call below lands in the catch, which logs it and appends an
                // error line.
                String confirmationResult = remoteSettings.getRemoteSetting(REPORT_TEST_CONFIRMATION);
                try {
                    Map<String, String> confirmationResults = parseDetails(confirmationResult);

                    String confirmed = confirmationResults.get("confirmed");
                    // Any value other than exactly "true" counts as a failed confirmation.
                    if(!"true".equals(confirmed)) {

                        sb.append(" Problem: DS Constraints Test was NOT successful !!\n");

                        /*
                         * Give some more information about what might be wrong
                         */
                        Weblet confirmationWeblet = (Weblet) WebletCache.getWeblet("xconfirm", true);

                        // The weblet cached as "xconfirm" is passed the remote private key through
                        // its public compareDigest(String) method, found by reflection on its
                        // runtime class; a false result adds the reason line.
                        @SuppressWarnings("unchecked")
                        Class<? extends Weblet> clazz = (Class<? extends Weblet>) confirmationWeblet.getClass();

                        Object[] methodParam = new Object[1];
                        methodParam[0] = remoteSettings.getRemoteSetting("rd.privatekey");
                        Method m = clazz.getMethod("compareDigest", String.class);

                        Boolean digestMatched = (Boolean) ReflectionHelper.invoke("IndexingConnectorTest_SAP.analyseDSConstraintTest",
                                m, confirmationWeblet,
                                new Object[]{remoteSettings.getRemoteSetting("rd.privatekey")});

                        // A null result would throw on unboxing; like any failure in this block,
                        // that skips the summary below and ends in the catch.
                        boolean digestMatch = digestMatched.booleanValue();
                        if (!digestMatch) {
                            sb.append(" Reason: Digest configured in cps/WEB-INF/etc/xlets/confirm.properties does not match with private key of chosen SAP Portal Repository Manager.\n");
                        }
                    }

                    // The summary is appended for success and failure alike, after any problem or
                    // reason lines.
                    sb.append("\n  DS Constraints Test (optional): ")
                      .append("\n   userId:").append(confirmationResults.get("user"))
                      .append("\n   project:").append(confirmationResults.get("project"))
                      .append("\n   content:").append(confirmationResults.get("content"))
                      .append("\n   resourceId:").append(confirmationResults.get("resourceId"))
                      .append("\n   result:").append(confirmationResults.get("confirmed"))
                      .append("\n");
                } catch (Exception ex) {
                    logger.warn("IndexingConnectorTest_SAP.analyseDSConstraintTest", ex);
                    sb.append("\n Error: Cannot get constraint evaluation result: ").append(ex.toString());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Checks if confirmation test is wished and can be evaluated.
     * @return  <code>true</code> if the confirmation test can be executed.
     */
    private boolean isConfirmationTestActive() {

        // All four parameters must be present: the flag must be exactly "true" (case-sensitive)
        // and each id must be non-blank after trimming. For example, a flag of "TRUE" or an id
        // made only of spaces disables the test.
        String confirmationTest = configuration.getParameter("test_confirmation");
        String userId = configuration.getParameter("test_userid");
        String prjId  = configuration.getParameter("test_projectid");
        String cntId  = configuration.getParameter("test_contentid");

        boolean confirmationTestActive = "true".equals(confirmationTest)
               && userId != null && userId.trim().length() > 0
               && prjId != null && prjId.trim().length() > 0
               && cntId != null && cntId.trim().length() > 0;

        return confirmationTestActive;
    }



    /**
     * Fetches value for given key from remote settings and appends this to report buffer.
     * @param s     buffer
     * @param key   key for setting to append
     * @param remark    leading text
     */
    private void appendSettingToReport(StringBuilder s, String key, String remark) {
        // A null setting appends nothing, not even the remark, and the stored value itself is
        // never changed here.
        String value = remoteSettings.getRemoteSetting(key);
        if(value != null) {
            s.append(remark).append(transformTextResponse(value));
        }
    }


    /**
     * Extracts the XML content between the given tags (which will be removed from result).
     * @param   source      response
     * @param   tagname     XML tag name
     * @return  extracted value
     */
    private String extractValue(String source, String tagname) {

        // Only the first start tag counts, and the end tag is searched after it. For example,
        // "<index_name>abc</index_name>" gives a start index of 0 + 12 = 12 and an end index of
        // 15, so the result is "abc". A missing start or end tag gives the empty string, never
        // null.
        String value = "";

        String startTag = "<" + tagname + ">";
        String endTag   = "</" + tagname + ">";

        int idxStart = source.indexOf(startTag);
        if(idxStart > -1) {
            idxStart += startTag.length();
            int idxEnd = source.indexOf(endTag, idxStart);
            if(idxEnd > -1) {
                value = source.substring(idxStart, idxEnd);
            }
        }

        return value;
    }


    /**
     * Parses the remote configuration details and adds them to the remote settings.
     * @param   configDetails   string-serialized properties-list (key:value)
     */
    private void parseConfigDetails(String configDetails) throws IOException {
        // The parsed map is passed to remoteSettings, and the later key lookups in the check
        // methods depend on it.
        Map<String, String> info = parseDetails(configDetails);
        remoteSettings.addRemoteSettings(info);
    }


    /**
     * Parses a serialized properties string (content from SAP responses), one "key:... value:..." entry per line.
     * @param   details     String serialized configuration details
     * @return  map of parsed properties
     */
    @SuppressWarnings("resource")
    private Map<String, String> parseDetails(String details) throws IOException {

        // For the line "key:class value:com.x", "key:" is found at 0, so the key starts at 4; "
        // value:" is found at 9, so the key is "class" and the value starts at 16, giving "com.x".
        // Lines lacking either marker are skipped, and a repeated key keeps its last value.
        Map<String, String> info = new HashMap<>();

        String line;
        int idxStartKey; int idxStartValue; int idxEndKey;
        String key; String value;

        // A null input makes the StringReader constructor throw NullPointerException, which the
        // callers' catch blocks turn into report text. Reading a StringReader involves no real
        // I/O.
        BufferedReader r = new BufferedReader(new StringReader(details));
        line = r.readLine();
        while (line != null)  {
            idxStartKey = line.indexOf("key:");
            if(idxStartKey > -1) {
                idxStartKey += 4;
                // " value:" is searched from the start of the line, so the key is the text between
                // "key:" and the first " value:", and the value runs to the end of the line.
                idxEndKey = line.indexOf(" value:");
                if(idxEndKey > -1) {
                    idxStartValue = idxEndKey + 7;
                    key = line.substring(idxStartKey, idxEndKey);
                    value = line.substring(idxStartValue);
                    info.put(key, value);
                }
            }
            line = r.readLine();
        }
        r.close();
        return info;
    }

    /**
     * Transforms text responses string:
     * "\n&lt;br&gt;" to line breaks, removes &amp;nbsp;.
     * @param resp String
     * @return transformed String
     */
    private String transformTextResponse(String resp) {
        // Applied only to the text placed in the report; the two replacements run one after the
        // other on the whole string.
        resp = StringTool.replace(resp, "\n<br>", "\n");
        resp = StringTool.replace(resp, "&nbsp;", "");

        return resp;
    }
}

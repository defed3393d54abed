/*
 * Turns a batch of document records into an indexing XML message and delivers it to a configured
 * connector over HTTP, FTP or a local file. notifyIndexingConnectors reads the connector's
 * settings from the data store and has createIndexingXmlDocument build and parse the XML. It opens
 * a transfer log writer when the connector's log level is above zero, then dispatches on the
 * protocol number. createXmlStringFromTemplate produces the text: it expands each index-item
 * fragment of the template once per record, merges in keyword and constraint sub-fragments and
 * context placeholders, and then runs inline expressions over the whole text. During that step,
 * keyword values and constraint expressions are hidden behind numbered tokens held in an
 * ID2ValueMap and put back afterwards.
 */
package de.elvotec.xmaps.searchengine.indexingconnector;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.ftp.FtpClient2;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlParser;
import de.elvotec.xmaps.searchengine.ExprConstraintInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

/**
 * This class contains the methods to send the given data to the indexing connector.
 * It creates the indexing xml and try to send it by he specified protocol to the server.
 * The protocol http, ftp and the send to filesystem is supported.
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IndexingConnectorUtils {

    /**
     * Receives warnings for failed template or XML builds, and info-level details for parse, FTP
     * and write errors.
     */
    private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /**
     * System property holding the base address used in content URLs; when it is unset, a localhost
     * address built from the server port property is used instead.
     */
    private static final String SE_WEBSERVER_SYSPROPPATH = "reddot.searchengine.delivery";

    /**
     * Placeholders inside constraint fragments, filled once per constraint of a record.
     */
    private static final String PLACEHOLDER_CONSTRAINT_MODE = "[#context:constraint-mode#]";
    private static final String PLACEHOLDER_CONSTRAINT_VALUE = "[#context:constraint-value#]";

    /**
     * Context placeholders filled per record in each index-item fragment after the keyword and
     * constraint fragments have been merged in, so those fragments may use them too.
     */
    private static final String PLACEHOLDER_MODE = "[#context:mode#]";
    private static final String PLACEHOLDER_CONTENT_ID = "[#context:content-id#]";
    private static final String PLACEHOLDER_LANGUAGE = "[#context:language#]";
    private static final String PLACEHOLDER_PROJECT = "[#context:project#]";
    private static final String PLACEHOLDER_CONTENT_URL = "[#context:content-url#]";
    private static final String PLACEHOLDER_QUENENAME = "[#context:queuename#]";
    private static final String PLACEHOLDER_TASK_GUID = "[#context:task-guid#]";
    private static final String PLACEHOLDER_MIME_TYPE = "[#context:mime-type#]";
    private static final String PLACEHOLDER_BLOB_SIZE = "[#context:blob-size#]";
    /**
     * Mode values written for the mode placeholder; getIndexingAction decides which action maps to
     * which.
     */
    private static final String INSERT = "insert";
    private static final String DELETE = "delete";
    private static final String DELETE_INDEX = "delete-index";

    /**
     * Placeholders inside keyword fragments, filled once per keyword that passes the connector
     * filter.
     */
    private static final String PLACEHOLDER_KEYWORD_NAME = "[#context:keyword-name#]";
    private static final String PLACEHOLDER_KEYWORD_TYPE = "[#context:keyword-type#]";
    private static final String PLACEHOLDER_KEYWORD_VALUE = "[#context:keyword-value#]";

    /**
     * Prefix of the transfer log file name; the connector name is appended, so each connector gets
     * its own log.
     */
    private static final String TRANSFER_LOG_FILE_PREFIX = "se-index-task-";
    private static final String[] LOG_FILE_HEADER = {
            "#Fields: date time s-message"
    };

    /**
     * Prefix of the data file names, which take the form indexitems_<yyyyMMddHHmmss>_7.xml.
     */
    private static final String FILE_NAME_PREFIX = "indexitems";

    /**
     * Separate counters for file-system and FTP names; incrementAndGet makes the first number 1
     * and keeps concurrent callers from drawing the same value.
     */
    private static final AtomicInteger fileNo = new AtomicInteger();
    private static final AtomicInteger ftpFileNo = new AtomicInteger();

    /**
     * The class holds only static helpers, so no instances are created.
     */
    private IndexingConnectorUtils() {}

    /**
     * Send a trigger to the indexing connector.
     *
     * @param connectorName  the indexing task trigger definition name
     * @param queueName      the key of the queue containg <code>contentList</code>
     * @param documentList   the content list
     * @param indexingAction the action specifying how to handle the items
     * @throws Exception it failed to send the data to the buffer, file.
     */
    public static void notifyIndexingConnectors(final String connectorName, final String queueName, final List<DocumentRecord> documentList, final SearchEngineTaskAction.Action indexingAction, boolean sendAsynchron)
            throws Exception {
        // The connector settings are looked up again on each call, so the values used are the ones
        // in the data store at send time.
        final DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);

        IndexingConnectors connectors = dataStore.get(IndexingConnectors.class);

        // The log level gates output: above 0 logs errors, above 1 logs progress steps, and above
        // 2 adds one line per record. At 0 the writer stays null, and every use of it below sits
        // behind a level check.
        int transferLogLevel = connectors.getTransferLogLevel(connectorName);

        // A null document means the build failed and was already logged; nothing is sent then, and
        // the method returns without throwing.
        Document xmlDocument = createIndexingXmlDocument(documentList, indexingAction, connectorName, queueName);
        if (xmlDocument != null) {
            IndexingReportWriter transferLogWriter = null;
            if (transferLogLevel > 0) {
                long maxFileSize = getMaxLogfileSize();
                transferLogWriter =
                        new IndexingReportWriter(TRANSFER_LOG_FILE_PREFIX + connectorName, FileNames.getDailyLogDir().getAbsolutePath(), maxFileSize, LOG_FILE_HEADER);
                transferLogWriter.open();
            }

            // Protocol 1 is HTTP, 2 is FTP and 3 is a file in a local directory; any other value
            // throws before any data leaves.
            int protocolValue = connectors.getProtocol(connectorName);
            try {
                switch (protocolValue) {
                    case 1:
                        sendByHttp(connectors, connectorName, xmlDocument, transferLogLevel, transferLogWriter, sendAsynchron);
                        break;
                    case 2:
                        sendByFtp(connectors, connectorName, xmlDocument, transferLogLevel, transferLogWriter, documentList);
                        break;
                    case 3:
                        writeToFile(connectors, connectorName, xmlDocument, transferLogLevel, transferLogWriter, documentList);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown protocol for index tasks protocol=" + protocolValue);
                }
            } finally {
                // the http sender may still use the writer asynchronously
                if (null != transferLogWriter && protocolValue != 1) {
                    transferLogWriter.close();
                }
            }
        }
        // if failed to created xml document, the error is already logged

    }

    /**
     * Creates the index task trigger xml document using the specified template.
     *
     * @param documentList   list of all metadata of the contents to be deleted or inserted
     * @param indexingAction specifies DELETE or INSERT (UPDATE?)
     * @param connectorName  the index task trigger declaration
     * @param queueName      the key of the queue containg <code>contentList</code>
     */
    private static Document createIndexingXmlDocument(final List<DocumentRecord> documentList, final SearchEngineTaskAction.Action indexingAction, final String connectorName, final String queueName) {
        // Parse errors are logged but not thrown, so the method returns whatever document the
        // parser holds afterwards; it returns null when no XML string could be built.
        Document result = null;

        final DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);

        IndexingConnectors connectors = dataStore.get(IndexingConnectors.class);
        String xmlAlias = connectors.getTriggerXmlAlias(connectorName);

        String triggerXmlStr = createXmlStringFromTemplate(documentList, indexingAction, connectorName, queueName, xmlAlias);

        if (triggerXmlStr != null) {
            XmlParser parser = new XmlParser();
            try {
                parser.parse(triggerXmlStr);
            } catch (Exception e) {
                fulltextsearchLogger.warn("failed: parsing of indexing task trigger xml connector={}, alias={}",
                        connectorName, xmlAlias);
                fulltextsearchLogger.info("indexing task xml parsing exception", e);
            }
            result = parser.getDocument();
        } else {
            fulltextsearchLogger.warn("failed: creating of indexing task trigger XML indexing_connector={}, xml_alias={}", connectorName, xmlAlias);
        }

        return result;
    }


    /**
     * Create the index task trigger xml document as a String using the specified template.
     *
     * @param documentList   list of all metadata of the contents to be deleted or inserted
     * @param indexingAction specifies DELETE or INSERT (UPDATE?)
     * @param connectorName  the index task trigger declaration
     * @param queueName      the key of the queue containg <code>contentList</code>
     * @param xmlAlias       the alias to look for in the template table for xmlAlias: <code>connectors.getTemplate(connectorName,xmlAlias)</code>
     * @return null if the template wasn't found or could not be created otherwise return the content as a String
     */
    public static String createXmlStringFromTemplate(final List<DocumentRecord> documentList, final SearchEngineTaskAction.Action indexingAction, final String connectorName, final String queueName, String xmlAlias) {
        // The result is built in stages: per-record text for each index-item fragment, then
        // merging into the template, then inline expression parsing over the whole text, and
        // finally restoring the tokenized values.
        String result = null;

        final DBDataStore dataStore =
                Startup.getDiscoverSingleton().get(DBDataStore.class);

        IndexingConnectors connectors = dataStore.get(IndexingConnectors.class);
        TemplateData templateData = connectors.getTemplate(connectorName, xmlAlias);
        if (templateData != null) {
            List<TemplateData.IndexItemFragmentData> indexItemTemplates = templateData.getIndexItemFragments();
            // One buffer per index-item fragment of the template; buffer i collects fragment i
            // expanded for every record, in list order.
            StringBuilder[] indexItemFragments = new StringBuilder[indexItemTemplates.size()];
            for (int i = 0; i < indexItemFragments.length; i++) {
                indexItemFragments[i] = new StringBuilder();
            }
            // A single token map serves the whole batch, so token numbers never repeat within one
            // generated document.
            ID2ValueMap valueMap = new ID2ValueMap();
            for (DocumentRecord docRecord : documentList) {
                // The record's languages map holds, per connector, a list of languages already
                // deleted; a record whose language is in that list contributes to no fragment.
                String previousDeletedLanguages = (String) docRecord.getLanguages().get(connectorName);
                Set<String> previousDeletedLanguagesSet = IndexingConnectorHelper.getInstance().stringOfNamesToSet(previousDeletedLanguages);
                for (int i = 0; i < indexItemFragments.length; i++) {
                    if (previousDeletedLanguagesSet.contains(docRecord.getLangID())) {
                        continue;
                    }

                    TemplateData.IndexItemFragmentData indexItemFragmentData = indexItemTemplates.get(i);

                    String indexItemTemplate = indexItemFragmentData.getIndexItemFragement();

                    // Keyword and constraint sub-fragments are merged before the context
                    // placeholders are filled, so context placeholders inside them are replaced as
                    // well.
                    indexItemTemplate = replaceKeywordPlaceholders(indexItemTemplate, indexItemFragmentData.getKeywordFragments(), docRecord, connectorName, valueMap);
                    indexItemTemplate = replaceConstraintPlaceholder(indexItemTemplate, indexItemFragmentData.getConstraintFragments(), docRecord, valueMap);

                    Map<String, String> placeholders = new HashMap<String, String>();
                    placeholders.put(PLACEHOLDER_MODE, getIndexingAction(indexingAction));
                    placeholders.put(PLACEHOLDER_CONTENT_ID, docRecord.getCntID());
                    placeholders.put(PLACEHOLDER_LANGUAGE, docRecord.getLangID());
                    placeholders.put(PLACEHOLDER_PROJECT, docRecord.getPrjID());
                    placeholders.put(PLACEHOLDER_TASK_GUID, docRecord.getSeTaskGuid());
                    placeholders.put(PLACEHOLDER_MIME_TYPE, docRecord.getMimeType());
                    placeholders.put(PLACEHOLDER_QUENENAME, queueName);
                    // A size of zero or less is left empty: 0 gives an empty string, while 2048
                    // gives 2048.
                    String blobSize = (docRecord.getBlobSize() <= 0) ? "" : Integer.toString(docRecord.getBlobSize());
                    placeholders.put(PLACEHOLDER_BLOB_SIZE, blobSize);
                    String contentUrl = buildContentUrl(connectorName, queueName, docRecord.getPrjID(), docRecord.getCntID(), docRecord.getLangID());
                    placeholders.put(PLACEHOLDER_CONTENT_URL, contentUrl);

                    indexItemTemplate = replacePlaceholders(indexItemTemplate, placeholders);

                    indexItemFragments[i].append(indexItemTemplate);
                }
            }


            // Each index-item placeholder in the template receives its buffer, in fragment order.
            result = replaceAllFragmentPlaceholders("index-item", templateData.getTemplate(), indexItemFragments);
            // Inline expressions are evaluated only now, while keyword values and constraint
            // expressions are still tokens, so text inside those values is not interpreted as an
            // expression.
            InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas());
            result = parser.replaceInlineExpression(result);
            // all replaced by RDEC expression placehlders are replaced before writing to the file!
            for (Map.Entry<String, String> entry : valueMap.getMap().entrySet()) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        } else {
            fulltextsearchLogger.warn(
                    "failed: sending of index task to external search engine, no template data available indexing_connector={}, xml_alias={}",
                    connectorName, xmlAlias);
        }

        return result;
    }

    /**
     * Reads the maximum transfer log file size from a system property; 1000 is both the default
     * when the property is unset and the fallback of the conversion.
     */
    private static long getMaxLogfileSize() {
        String maxFileSizeProp = SysProp.getProperty("reddot.logging.maxsizeoffile", "1000");
        long maxFileSize = BasicStringTool.toLong(maxFileSizeProp, 1000L);
        return maxFileSize;
    }

    /**
     * Swaps values for numbered tokens during inline expression parsing. Each addValue call
     * returns a new token and records its value: the first call gives the prefix followed by
     * 00001, the second the prefix followed by 00002. Instances are created only inside
     * createXmlStringFromTemplate, one per build.
     */
    private static class ID2ValueMap {
        private static final String PLACEHOLDER_PREFIX = "__[[RDE_CONSTRAINT__]]-";
        private final Map<String, String> map = new HashMap<String, String>();
        private int currentNo;
        private final DecimalFormat formatter = new DecimalFormat("00000");

        ID2ValueMap() {
            currentNo = 1;
        }

        public String addValue(final String value) {
            String placeholder = PLACEHOLDER_PREFIX + formatter.format(currentNo++);
            map.put(placeholder, value);
            return placeholder;
        }

        public Map<String, String> getMap() {
            return map;
        }

    }

    /**
     * Expands every keyword fragment once per qualifying attribute of the record and merges the
     * buffers into the index-item template. An attribute qualifies if its search-engine access
     * declaration lists this connector, or if it is named CIS_TYPE. When no attribute qualifies,
     * the keyword placeholders receive empty text.
     */
    private static String replaceKeywordPlaceholders(String indexItemTemplate, List<String> keywordFragments, DocumentRecord docRecord, String connectorName, ID2ValueMap valueMap) {
        StringBuilder[] keywordFragmentBuffers = new StringBuilder[keywordFragments.size()];
        for (int i = 0; i < keywordFragmentBuffers.length; i++) {
            keywordFragmentBuffers[i] = new StringBuilder();
        }

        // The declarations are looked up on every call, which means once per record and index-item
        // fragment.
        Map<String, List<AttributeDeclarationEntry>> seFields = AttributeDeclarationUtils.getAttributeDeclaration(null, AttributeDeclarationConstants.RepresentationType.ACCESS_SE);
        for (String keywordName : docRecord.getAttributes().keySet()) {
            if (!keyMappingContainsConnector(seFields, docRecord, keywordName, connectorName)) {
                if (!"CIS_TYPE".equals(keywordName)) {
                    continue;
                }
            }


            Map<String, String> placeholderValues = new HashMap<String, String>();
            placeholderValues.put(PLACEHOLDER_KEYWORD_NAME, keywordName);

            String keywordType = docRecord.getAttributeTypes().get(keywordName);
            // Only the part before the first underscore is written as the type; a missing type
            // gives an empty type.
            String canonicalKeywordType = getCanonicalKeywordType(keywordType);
            if (canonicalKeywordType != null && canonicalKeywordType.length() != 0) {
                placeholderValues.put(PLACEHOLDER_KEYWORD_TYPE, canonicalKeywordType);
            } else {
                placeholderValues.put(PLACEHOLDER_KEYWORD_TYPE, "");
            }

            String keywordValue = DocumentRecordUtils.getAttribute(docRecord, keywordName);

            // replace RDEC in keyword values
            keywordValue = valueMap.addValue(keywordValue);

            // The fragment receives the token, not the value; the value comes back only after
            // inline expression parsing.
            placeholderValues.put(PLACEHOLDER_KEYWORD_VALUE, keywordValue);

            // Every keyword fragment gets one copy per keyword, so with two fragments and three
            // keywords each buffer holds three expansions.
            for (int i = 0; i < keywordFragmentBuffers.length; i++) {
                String keywordTemplate = keywordFragments.get(i);
                keywordTemplate = replacePlaceholders(keywordTemplate, placeholderValues);
                keywordFragmentBuffers[i].append(keywordTemplate);
            }
        }

        String result = replaceAllFragmentPlaceholders("keyword", indexItemTemplate, keywordFragmentBuffers);

        return result;
    }

    /**
     * Returns true only when the keyword is a declared field, one of its entries has a scope equal
     * to the record's attribute type for that keyword, and that entry's application list names the
     * connector. Entries with a null scope never match, and neither does a record with no type for
     * the keyword.
     */
    private static boolean keyMappingContainsConnector(Map<String, List<AttributeDeclarationEntry>> seFields, DocumentRecord docRecord, String keyword, String connectorName) {

        for (Map.Entry<String, List<AttributeDeclarationEntry>> entry : seFields.entrySet()) {
            String fieldName = entry.getKey();
            if (keyword.equals(fieldName)) {

                List<AttributeDeclarationEntry> entryList = entry.getValue();
                if (entryList != null) {
                    for (AttributeDeclarationEntry attributeDeclarationEntry : entryList) {
                        String fieldType = docRecord.getAttributeTypes().get(fieldName);
                        String declEntryType = attributeDeclarationEntry.getScope();
                        if (fieldType != null && declEntryType != null) {
                            if (fieldType.equals(declEntryType)) {
                                if (declContainsConnector(connectorName, attributeDeclarationEntry.getApplication())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits the comma-separated list and compares the trimmed tokens exactly, so connector B
     * matches "A, B" but not "AB"; a null or empty list gives false.
     */
    private static boolean declContainsConnector(String connectorName, String connectors) {
        boolean result = false;

        if (connectors != null && connectors.length() != 0) {
            StringTokenizer st = new StringTokenizer(connectors, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                if (token.equals(connectorName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Asynchronous sending runs the sender on a new thread and returns at once, so errors raised
     * there do not reach the caller. Synchronous sending lets them propagate.
     */
    private static void sendByHttp(IndexingConnectors indexingConnectors, String connectorName, Document xmlDocument, int transferLogLevel, IndexingReportWriter transferLogWriter, boolean sendAsynchron)
            throws Exception {
        String httpUrl = indexingConnectors.getHttpUrl(connectorName);
        String charSet = indexingConnectors.getEncoding(connectorName);
        TriggerXmlSender triggerXmlSender = new TriggerXmlSender(httpUrl, xmlDocument, transferLogWriter, charSet, transferLogLevel);
        if (sendAsynchron) {
            new Thread(triggerXmlSender).start();
        } else {
            triggerXmlSender.send();
        }
    }

    /**
     * Each step checks the standard FTP reply code it expects: 220 for the greeting, 230 for
     * login, 200 for the type command, 350 for restart, 150 for opening the data connection, 226
     * when the transfer is done and 221 for logout. On a mismatch the reply is logged and an
     * IOException aborts the transfer.
     */
    private static void sendByFtp(IndexingConnectors indexingConnectors, String connectorName, Document xmlDocument, int transferLogLevel, IndexingReportWriter transferLogWriter, List<DocumentRecord> documentList)
            throws Exception {
        FtpConnectionInfo ftpInfo = indexingConnectors.getFtpConnectionInfo(connectorName);

        FtpClient2 ftpClient = new FtpClient2();
        ftpClient.setDefaultPort(ftpInfo.getPort());
        try {
            String charSet = indexingConnectors.getEncoding(connectorName);
            ftpClient.setDefaultTimeout(ftpInfo.getTimeout());
            ftpClient.connect(ftpInfo.getHostName());

            ftpClient.setSoTimeout(ftpInfo.getTimeout());
            // After connection attempt, you should check the reply code to verify
            // success.
            if (ftpClient.getReplyCode() != 220) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 220, transferLogLevel, transferLogWriter);
                throw new IOException();
            }
            if (transferLogLevel > 1) {
                transferLogWriter.writeEntry("Connected to ftp server at " + ftpInfo.getHostName() + " on port " + ftpInfo.getPort());
            }
            ftpClient.login(ftpInfo.getLogin(), ftpInfo.getPassword(), null);
            if (ftpClient.getReplyCode() != 230) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 230, transferLogLevel, transferLogWriter);
                throw new IOException();
            }
            if (transferLogLevel > 1) {
                transferLogWriter.writeEntry("Login user=" + ftpInfo.getLogin());
            }
            ftpClient.setFileType(0, 4);
            if (ftpClient.getReplyCode() != 200) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 200, transferLogLevel, transferLogWriter);
                throw new IOException();
            }

            // A restart offset of zero makes the upload start at the beginning of the file.
            ftpClient.rest("0");
            if (ftpClient.getReplyCode() != 350) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 350, transferLogLevel, transferLogWriter);
                throw new IOException();
            }

            ftpClient.enterLocalPassiveMode();

            // The remote name is drawn from the FTP counter through createFileName.
            OutputStream output = ftpClient.storeFileStream(createFileName(2));
            if (ftpClient.getReplyCode() != 150) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 150, transferLogLevel, transferLogWriter);
                throw new IOException();
            }

            if (transferLogLevel > 1) {
                transferLogWriter.writeEntry("Sending indexing data.");
            }
            // writeXmlDocument closes this writer, which also closes the data stream before the
            // transfer reply is awaited.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, charSet));
            writeXmlDocument(writer, xmlDocument, charSet, transferLogLevel, transferLogWriter, documentList);

            ftpClient.completePendingCommand();
            if (ftpClient.getReplyCode() != 226) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 226, transferLogLevel, transferLogWriter);
                throw new IOException();
            }

            ftpClient.logout();
            if (ftpClient.getReplyCode() != 221) {
                logUnexpectedReplyCode(ftpClient.getReplyString(), 221, transferLogLevel, transferLogWriter);
                throw new IOException();
            }
        } catch (Exception e) {
            // Records the error in the transfer log and rethrows it, so the caller sees the
            // failure.
            if (transferLogLevel > 0) {
                transferLogWriter.writeEntry("Error during sending index data by FTP, " + e.getMessage());
            }
            throw e;
        } finally {
            // Disconnects on every outcome; errors while closing are only logged, so they do not
            // replace an earlier exception.
            try {
                ftpClient.disconnect();
                if (transferLogLevel > 1) {
                    transferLogWriter.writeEntry("FTP connection closed.");
                }
            } catch (Exception e) {
                fulltextsearchLogger.info("error during sending index task by ftp", e);
            }
        }
    }

    /**
     * Writes the document into the connector's directory, creating the directory when it is
     * missing. The name follows the same pattern as createFileName with protocol 3 and uses the
     * file-system counter.
     */
    private static void writeToFile(IndexingConnectors indexingConnectors, String connectorName, Document xmlDocument, int transferLogLevel, IndexingReportWriter transferLogWriter, List<DocumentRecord> documentList)
            throws Exception {
        String charSet = indexingConnectors.getEncoding(connectorName);

        // Create file name
        StringBuilder fileName = new StringBuilder(FILE_NAME_PREFIX);
        fileName.append('_');
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName.append(formatter.format(new Date()));
        fileName.append('_');
        fileName.append(Integer.toString(incFileNo()));
        fileName.append(".xml");

        String filePath = indexingConnectors.getFilePath(connectorName);

        String destinationFile = null;
        try {
            destinationFile = filePath + java.io.File.separatorChar + fileName.toString();

            File dir = new File(filePath);
            if (!dir.exists()) {
                if (transferLogLevel > 1) {
                    transferLogWriter.writeEntry("Create directory " + dir.getPath());
                }
                // If mkdirs returns false, the write ends with an IOException; the failure is
                // recorded only when the log level is above 0.
                boolean mkDirsResult = dir.mkdirs();
                if (!mkDirsResult) {
                    if (transferLogLevel > 0) {
                        transferLogWriter.writeEntry("Cannot create directory " + dir.getPath());
                    }
                    throw new IOException();
                }
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(DSIOMonitorUtils.newOutputStream(new File(destinationFile)), charSet));

            if (transferLogLevel > 1) {
                transferLogWriter.writeEntry("Writing index data to " + destinationFile);
            }

            writeXmlDocument(writer, xmlDocument, charSet, transferLogLevel, transferLogWriter, documentList);

            if (transferLogLevel > 1) {
                transferLogWriter.writeEntry("Writing index data finished");
            }

        } catch (Exception e) {
            if (transferLogLevel > 0) {
                transferLogWriter.writeEntry("Error during writing " + destinationFile);
            }
            throw e;
        }
    }


    /**
     * Gives the next number for file-system names, starting at 1.
     */
    private static int incFileNo() {
        return fileNo.incrementAndGet();
    }

    /**
     * Gives the next number for FTP names, independent of incFileNo.
     */
    private static int incFtpFileNo() {
        return ftpFileNo.incrementAndGet();
    }

    /**
     * Expands each constraint fragment once per constraint information of the record and merges
     * the results into the index-item template. A record without constraints leaves the constraint
     * placeholders with empty text.
     */
    private static String replaceConstraintPlaceholder(String indexItemTemplate, List<String> constraintFragments, DocumentRecord docRecord, ID2ValueMap valueMap) {
        StringBuilder[] constraintFragmentBuffers = new StringBuilder[constraintFragments.size()];
        for (int i = 0; i < constraintFragmentBuffers.length; i++) {
            constraintFragmentBuffers[i] = new StringBuilder();
        }

        for (ExprConstraintInfo element : docRecord.getConstraintInformations()) {
            Map<String, String> placeholderValues = new HashMap<String, String>();
            placeholderValues.put(PLACEHOLDER_CONSTRAINT_MODE, "expression"); // at the moment the only possible value

            // The expression enters the fragment as a token and is restored after inline
            // expression parsing.
            String constraintKey = valueMap.addValue(element.getExpression());

            placeholderValues.put(PLACEHOLDER_CONSTRAINT_VALUE, constraintKey);
            for (int i = 0; i < constraintFragmentBuffers.length; i++) {
                String constraintFragment = constraintFragments.get(i);
                constraintFragment = replacePlaceholders(constraintFragment, placeholderValues);
                constraintFragmentBuffers[i].append(constraintFragment);
            }

        }

        indexItemTemplate = replaceAllFragmentPlaceholders("constraint", indexItemTemplate, constraintFragmentBuffers);

        return indexItemTemplate;
    }

    /**
     * UPDATE is also written as insert, so an UPDATE batch yields mode insert, and
     * DELETECOLLECTION yields delete-index. Any other action gives an empty mode and an info log
     * entry.
     */
    private static String getIndexingAction(SearchEngineTaskAction.Action indexingAction) {

        String result;
        switch (indexingAction) {
            case DELETE:
                result = DELETE;
                break;
            case INSERT:
                result = INSERT;
                break;
            case UPDATE:
                result = INSERT;
                break;
            case DELETECOLLECTION:
                result = DELETE_INDEX;
                break;
            default:
                result = "";
                // this is an internal error, won't happen
                fulltextsearchLogger.info("unknown indexing action action={}", indexingAction);
        }

        return result;
    }

    private static String getSearchEngineWebServerAddressWithProtocolAndPort() {

        // The configured value is used as it stands, so it must already carry scheme and port.
        String seWebServer = SysProp.getProperty(SE_WEBSERVER_SYSPROPPATH);
        if (seWebServer == null) {
            // fall back to the local server port
            seWebServer = "http://localhost:" + SysProp.getProperty("reddot.server.port");
        }

        return seWebServer;
    }

    /**
     * Builds the link the indexer uses to fetch a content item: base, prefix, then
     * /xsearchengine?action=getContent&prjID=…&cntID=…&language=…&connector=…&queuename=…. A
     * digest parameter is added when the helper returns one. The identifiers are URI-encoded,
     * while the digest is appended as returned.
     */
    private static String buildContentUrl(String connector, String queueName, String projectId, String contentId, String language) {

        String digest = IndexingConnectorHelper.getInstance().buildDigest(connector, projectId, contentId, language);


        String seWebserver = getSearchEngineWebServerAddressWithProtocolAndPort();
        StringBuilder url = new StringBuilder(seWebserver);

        ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
        url.append(serverInfo.getRdeAbsolutePrefix()).append('/').append("xsearchengine");
        url
                .append('?').append("action").append('=')
                .append("getContent");
        url.append('&').append("prjID").append('=').append(URIHelper.encode(projectId));

        url.append('&').append("cntID").append('=').append(
                URIHelper.encode(contentId));

        url.append('&').append("language")
                .append('=').append(URIHelper.encode(language));

        url.append('&').append("connector")
                .append('=').append(URIHelper.encode(connector));

        url.append('&').append("queuename")
                .append('=').append(URIHelper.encode(queueName));

        if (digest != null) {
            url.append('&').append("digest")
                    .append('=').append(digest);
        }

        return url.toString();
    }


    /**
     * Applies each placeholder in turn; null values become empty, so a record without a mime type
     * yields an empty mime type.
     */
    private static String replacePlaceholders(String template, Map<String, String> placeholderValues) {
        for (Map.Entry<String, String> entry : placeholderValues.entrySet()) {
            String placeholder = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            template = BasicStringTool.replace(template, placeholder, value);
        }

        return template;
    }


    /**
     * Calls replaceFirst once per buffer, in array order, so buffer 0 fills the first fragment
     * placeholder, buffer 1 the next remaining one, and so on.
     */
    private static String replaceAllFragmentPlaceholders(String fragmentName, String template, StringBuilder[] replacements) {
        String fragmentPlaceHolder = TemplateData.buildOpeningFragmentPlaceHolder(fragmentName);
        for (StringBuilder builder : replacements) {
            template = BasicStringTool.replaceFirst(template, fragmentPlaceHolder, builder.toString());
        }

        return template;
    }

    /**
     * For example, text_de gives text. A type without an underscore, or one starting with it such
     * as _x, is returned unchanged, and null stays null.
     */
    private static String getCanonicalKeywordType(String keywordType) {
        if (keywordType != null) {
            // cut the keyword type at the first '_'
            int type_delim = keywordType.indexOf('_');
            if (type_delim > 0) {
                keywordType = keywordType.substring(0, type_delim);
            }
        }

        return keywordType;
    }

    /**
     * Writes to the transfer log only when the level is above 0, while the info log always gets
     * the entry.
     */
    private static void logUnexpectedReplyCode(String replyString, int expectedReplyCode, int transferLogLevel, IndexingReportWriter transferLogWriter) {
        if (transferLogLevel > 0) {
            transferLogWriter.writeEntry("Error: reply from server '" + replyString + "', expected reply code: " + expectedReplyCode);
        }
        fulltextsearchLogger.info("unexpected ftp reply: {}expected reply={}", replyString, expectedReplyCode);
    }

    /**
     * I/O errors are logged and thrown on, so the caller does not take the batch as sent; the
     * writer is always closed.
     */
    private static void writeXmlDocument(Writer writer, Document xmlDocument, String charSet, int transferLogLevel,
                                         IndexingReportWriter transferLogWriter, List<DocumentRecord> documentList) throws IOException {
        // Pretty-prints the whole document in the given charset; the per-record lines follow only
        // at log level 3 or higher, after the data has been flushed.
        try {
            writer.write(DOMHelper.prettyPrint(xmlDocument, charSet));
            writer.flush();
            if (transferLogLevel > 2) {
                for (DocumentRecord docRecord : documentList) {
                    transferLogWriter.writeEntry(
                            "  content=" + docRecord.getCntID() +
                                    ", project=" + docRecord.getPrjID() +
                                    ", language=" + docRecord.getLangID()
                    );
                }
            }
        } catch (IOException e) {
            if (transferLogLevel > 0) {
                transferLogWriter.writeEntry("Error during writing index data");
            }
            fulltextsearchLogger.info("error during writing xml-document with index items", e);
            throw e;
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                fulltextsearchLogger.info("error during closing indexitems writer", e);
            }
        }
    }


    /**
     * Protocol 3 draws from the file counter and any other value from the FTP counter, so the
     * seventh FTP upload yields indexitems_<yyyyMMddHHmmss>_7.xml. The counter tells apart files
     * written within the same second.
     */
    private static String createFileName(int protocol) {
        StringBuilder fileName = new StringBuilder(FILE_NAME_PREFIX);
        fileName.append('_');
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        fileName.append(formatter.format(new Date()));
        fileName.append('_');
        if (protocol == 3) {
            fileName.append(Integer.toString(incFileNo()));
        } else {
            fileName.append(Integer.toString(incFtpFileNo()));
        }
        fileName.append(".xml");
        return fileName.toString();
    }

}

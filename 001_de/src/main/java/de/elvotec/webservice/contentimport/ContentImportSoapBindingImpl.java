/*
 * Exposes a SOAP content-import service whose public entry points all pass into
 * doSingleContentImport, differing only in default flags, reply class code and preview type. That
 * method checks the call parameters and reads the first SOAP attachment, either as the Axis disk
 * cache file or into memory. It hands both to a WSIoletCall and turns the iolet's default response
 * into a numeric code and message. createReply wraps code and message as a plain WebServiceReply
 * or, for reply class 1, as a ContentImportReply that also carries the import definition's error
 * and success report. Preview calls replace the message with a URI from getPreviewMessage and
 * buildUri, and an optional debug mode dumps each call's parameters and attachments to the daily
 * log directory under a static counter shared by all threads.
 */
package de.elvotec.webservice.contentimport;

import com.weldero.deliveryserver.virtualcontentgroup.api.VirtualContentGroupUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.Mime;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.webservice.InvalidSessionException;
import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WSIoletCall;
import de.elvotec.webservice.WSLog;
import de.elvotec.webservice.WSUtils;
import de.elvotec.webservice.WebServiceReply;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.ManagedMemoryDataSource;
import org.apache.axis.attachments.OctetStream;
import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.69 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentImportSoapBindingImpl implements ContentImport {

    /**
     * Shared by all calls; doSingleContentImport sets its "content" and "webcomp" MDC values on
     * entry and clears them in its finally block, so they don't stay set after the call.
     */
    private static Logger webservicesLogger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);

    /**
     * Reply class codes read by createReply: 1 yields a ContentImportReply with report, and any
     * other value yields a plain WebServiceReply. Callers that cast the result to
     * ContentImportReply must pass 1.
     */
    private static final int CONTENTIMPORT_REPLY = 1;
    private static final int WEBSERVICE_REPLY = 0;

    /**
     * Answers with code 0 and the revision string; it only logs the call and does not look at any
     * session.
     */
    public VersionInfoReply getServiceVersion() {
        WSLog.logCall(2, "getServiceVersion()");
        return new VersionInfoReply(0, "$Revision: 1.69 $");
    }

    /**
     * Counter for debug dump file names, incremented only while holding DEBUG_ID_SYNC so
     * concurrent debug calls get distinct ids. It is never reset, so ids keep growing while the
     * class is loaded.
     */
    private static long DEBUG_ID = 0L;
    private static final Object DEBUG_ID_SYNC = new Object();

    /**
     * Passes reply class 0, so the result is a plain WebServiceReply, with no inline function,
     * prepareSearchText -1, no context tags, metadata kept and preview type 0. The imported
     * content is taken from the current SOAP message's attachments.
     */
    public WebServiceReply singleContentImportR(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing, OctetStream attachment) {

        return doSingleContentImport(sessionID, generated_at, generation_id, name, project, encoding, type, language, group, script_before_import, flag_archive_prev_version,
                flag_create_log, flag_set_final, flag_overwrite_content, flag_overwrite_group_assignment, flag_indexing, null, -1, null, false, 0, 0);
    }

    /**
     * Reply class 1 makes createReply build a ContentImportReply, which the cast relies on; all
     * extended options are forwarded. A prepareSearchText of -1 keeps both it and contextTags away
     * from the iolet.
     */
    public ContentImportReply singleContentImportR2(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing, OctetStream attachment, String inlineFunctionName, int prepareSearchText, String contextTags, boolean ignore_metaData) {

        return (ContentImportReply) doSingleContentImport(sessionID, generated_at, generation_id, name, project, encoding, type, language, group, script_before_import,
                flag_archive_prev_version, flag_create_log, flag_set_final, flag_overwrite_content, flag_overwrite_group_assignment, flag_indexing, inlineFunctionName, prepareSearchText,
                contextTags, ignore_metaData, 1, 0);
    }

    /**
     * Same defaults as singleContentImportR; content still comes from the SOAP message, so a call
     * without an attachment gets code -997.
     */
    public WebServiceReply singleContentImport(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing) {

        return doSingleContentImport(sessionID, generated_at, generation_id, name, project, encoding, type, language, group, script_before_import, flag_archive_prev_version,
                flag_create_log, flag_set_final, flag_overwrite_content, flag_overwrite_group_assignment, flag_indexing, null, -1, null, false, 0, 0);
    }

    /**
     * Builds the reply for every import entry point. Codes set here: -996 for missing parameters,
     * -997 for no attachment, -998 for an invalid session, and -999 for an unreadable stream, an
     * unknown iolet response or an unexpected exception. A plain string answer from the iolet
     * gives -1; otherwise the iolet's own code is returned. returnClass picks the reply type in
     * createReply, and preview_type 1 swaps the iolet message for a preview URI. Exceptions raised
     * during checking and the iolet call become replies instead of leaving the method.
     */
    private WebServiceReply doSingleContentImport(String sessionID, Calendar generated_at, String generation_id, String name, String project, String encoding, String type, String language,
            String group, String script_before_import, boolean flag_archive_prev_version, boolean flag_create_log, boolean flag_set_final, boolean flag_overwrite_content,
            boolean flag_overwrite_group_assignment, boolean flag_indexing, String inlineFunctionName, int prepareSearchText, String contextTags, boolean ignore_metaData, int returnClass,
            int preview_type) {

        // Tags this call's log output with project:name and the generation id; both are cleared in
        // the finally block.
        webservicesLogger.mdcSet("content", project + ":" + name);
        webservicesLogger.mdcSet("webcomp", generation_id);

        // For reddot.imex.webservice.forcerelease == true, make contents finally released.
        String forcerelease = SysProp.getProperty("reddot.imex.webservice.forcerelease", "false");
        // The override happens before the debug dump and the info log, so both record the forced
        // value and the iolet receives it. It applies to preview calls too.
        if (BasicStringTool.isPositive(forcerelease)) {
            webservicesLogger.log("ContentImportSoapBindingImpl.doSingleContentImport: reddot.imex.webservice.forcerelease==true");
            flag_set_final = true;
        }

        // The debug dump below runs before any parameter check, so calls that are later rejected
        // are recorded as well.
        boolean debugImport = BasicStringTool.isPositive(SysProp.getProperty("reddot.imex.webservice.debug", "false"));

        Logger.Block block = webservicesLogger.enter(Level.INFO, "ContentImportSoapBindingImpl.doSingleContentImport", "prj '{}' cnt '{}'", project, name);
        try {

            CisResourceBundle rb = null;
            WebServiceReply reply = null;
            ContentImportDefinition cid = null;

            if (debugImport) {
                // Write single call and all attached data to log directory.
                long timestamp = System.currentTimeMillis();
                // The id is drawn under the lock, so two calls with the same name in the same
                // millisecond still get different file names, such as report-import-7-<millis> and
                // report-import-8-<millis>.
                long debugId = -1;
                synchronized (DEBUG_ID_SYNC) {
                    debugId = DEBUG_ID++;
                }

                // Files of one call share this prefix: prefix.log holds the parameters, and
                // prefix#0.dat, prefix#1.dat and so on hold the attachments in message order.
                String logFileName = toLogFileNamePart(name) + "-import-" + debugId + "-" + timestamp;
                Properties p = new Properties();
                // Properties does not accept null values, so nulls are stored as the marker
                // #null#, which keeps them apart from empty strings.
                p.setProperty("sessionID", sessionID == null ? "#null#" : sessionID);
                p.setProperty("generated_at", generated_at == null ? "#null#" : Long.toString(generated_at.getTimeInMillis()));
                p.setProperty("generation_id", generation_id == null ? "#null#" : generation_id);
                p.setProperty("name", name == null ? "#null#" : name);
                p.setProperty("project", project == null ? "#null#" : project);
                p.setProperty("encoding", encoding == null ? "#null#" : encoding);
                p.setProperty("type", type == null ? "#null#" : type);
                p.setProperty("language", language == null ? "#null#" : language);
                p.setProperty("group", group == null ? "#null#" : group);
                p.setProperty("script_before_import", script_before_import == null ? "#null#" : script_before_import);
                p.setProperty("flag_archive_prev_version", Boolean.toString(flag_archive_prev_version));
                p.setProperty("flag_create_log", Boolean.toString(flag_create_log));
                p.setProperty("flag_set_final", Boolean.toString(flag_set_final));
                p.setProperty("flag_overwrite_content", Boolean.toString(flag_overwrite_content));
                p.setProperty("flag_overwrite_group_assignment", Boolean.toString(flag_overwrite_group_assignment));
                p.setProperty("flag_indexing", Boolean.toString(flag_indexing));
                p.setProperty("inlineFunctionName", inlineFunctionName == null ? "#null#" : inlineFunctionName);
                p.setProperty("prepareSearchText", Integer.toString(prepareSearchText));
                p.setProperty("contextTags", contextTags == null ? "#null#" : contextTags);
                p.setProperty("ignore_metaData", Boolean.toString(ignore_metaData));
                p.setProperty("returnClass", Integer.toString(returnClass));
                p.setProperty("preview_type", Integer.toString(preview_type));
                p.setProperty("file", logFileName + ".dat");
                p.setProperty("debugId", Long.toString(debugId));
                // Thread hash code and name help match a dump with log lines written by the same
                // thread.
                p.setProperty("thread", Thread.currentThread().hashCode() + " " + Thread.currentThread().toString());

                File logDir = new File(FileNames.getDailyLogDir(), "ws-log");
                logDir.mkdirs();

                // Save attachments.
                try {
                    // Index used in the attachment file names. It is increased even when copying a
                    // part fails, so the numbers keep matching the part positions.
                    int attachment = 0;
                    // An IOException on one part is caught inside the loop, so the other parts are
                    // still dumped. A SOAPException from the message ends only the attachment
                    // dump, and the parameter file is still written.
                    MessageContext messageContext = MessageContext.getCurrentContext();
                    SOAPMessage message = messageContext.getMessage();
                    for (Iterator<AttachmentPart> attachIterator = message.getAttachments(); attachIterator.hasNext();) {
                        AttachmentPart part = attachIterator.next();
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            DataHandler rdh = part.getDataHandler();
                            is = rdh.getInputStream();
                            os = new FileOutputStream(new File(logDir, logFileName + "#" + (attachment) + ".dat"));
                            IOUtils.copy(is, os);
                        }
                        catch (IOException e) {
                            e.printStackTrace(Console.ignore);
                        }
                        finally {
                            IOUtils.closeQuietly(is);
                            FlushableUtils.flushCloseQuietly(os);
                        }
                        attachment++;
                    }
                }
                catch (SOAPException e) {
                    e.printStackTrace(Console.ignore);
                }
                // Save call parameters to filename.log
                OutputStream os = null;
                // Written after the attachments. A failure here is only printed, and the import
                // goes on.
                try {
                    os = new FileOutputStream(new File(logDir, logFileName + ".log"));
                    p.store(os, "");
                }
                catch (IOException e) {
                    e.printStackTrace(Console.ignore);
                }
                finally {
                    FlushableUtils.flushCloseQuietly(os);
                }
            }

            // The long parameter summary is built only when INFO is enabled. generated_at is
            // formatted in the default locale's long date-time style, or appended as null.
            if (webservicesLogger.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("singleContentImport2").append(" content=").append(name);
                sb.append(" with params(").append(sessionID).append(",");
                sb.append(generated_at == null ? null : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(generated_at.getTime())).append(",");
                sb.append("gid:").append(generation_id).append(",");
                sb.append("name:").append(name).append(",");
                sb.append("prj:").append(project).append(",");
                sb.append("enc:").append(encoding).append(",");
                sb.append("type:").append(type).append(",");
                sb.append("lang:").append(language).append(",");
                sb.append("group:").append(group).append(",");
                sb.append("sbi:").append(script_before_import).append(",");
                sb.append("arc:").append(flag_archive_prev_version).append(",");
                sb.append("log:").append(flag_create_log).append(",");
                sb.append("final:").append(flag_set_final).append(",");
                sb.append("owcon:").append(flag_overwrite_content).append(",");
                sb.append("owgrp:").append(flag_overwrite_group_assignment).append(",");
                sb.append("index:").append(flag_indexing).append(",");
                sb.append("inlinef:").append(inlineFunctionName).append(",");
                sb.append("pst:").append(prepareSearchText).append(",");
                sb.append("cont:").append(contextTags).append(",");
                sb.append("meta:").append(ignore_metaData).append(")");
                WSLog.logCall(2, sb.toString());
            }
            // Check parameters (except attachment - see below)
            try {
                webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: check parameters  content={}", name);
                rb = CisResourceBundle.getBundle();
                // Check parameters
                String missingParams = "";
                // Missing names are joined with ", ", and the counter puts a separator before
                // every name but the first: an empty sessionID and a null type give "sessionID,
                // type" with count 2. sessionID is only checked for emptiness, while name,
                // project, type and encoding are also rejected when all whitespace; language,
                // group and generation_id may be null.
                int count = 0;
                if (sessionID == null || sessionID.length() == 0) {
                    missingParams += ((count++) > 0 ? ", " : "") + "sessionID";
                }
                if (name == null || name.trim().length() == 0) {
                    missingParams += ((count++) > 0 ? ", " : "") + "name";
                }
                if (project == null || project.trim().length() == 0) {
                    missingParams += ((count++) > 0 ? ", " : "") + "project";
                }
                if ((type == null) || (type.trim().length() == 0)) {
                    missingParams += ((count++) > 0 ? ", " : "") + "type";
                }
                if (generated_at == null) {
                    missingParams += ((count++) > 0 ? ", " : "") + "generated_at";
                }
                if (encoding == null || encoding.trim().length() == 0) {
                    missingParams += ((count++) > 0 ? ", " : "") + "encoding";
                }

                // Missing parameters give code -996, with the general and content-import messages
                // followed by the names. The steps guarded by reply == null are then skipped, so
                // no session is contacted.
                if ((count > 0)) {
                    WSLog.logInvalidParams(2, missingParams + " content=" + name);
                    reply = createReply(returnClass, -996, (rb.get("WSGE_996E") + rb.get("WSCI_996E") + missingParams), cid);
                }

                // Runs only when the parameter check passed. An InvalidSessionException thrown
                // anywhere in this block becomes code -998 below.
                if (reply == null) {
                    WSIoletCall call = new WSIoletCall();
                    call.init(IoletCache.IoletAlias.WS_IMPORTCONTENT, "Importcontent", null);
                    call.setSessionID(sessionID);
                    // use the resource bundle of the session
                    rb = call.getResourceBundle();
                    // Check parameters (attachment)

                    webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: read attachment from stream content={}", name);
                    // Attachments are read from the Axis message of the current request, not from
                    // any method parameter.
                    MessageContext messageContext = MessageContext.getCurrentContext();
                    SOAPMessage message = messageContext.getMessage();
                    File attachmentFile = null;
                    byte[] bbuf = null;
                    // Actual number of attached data.
                    if (message.countAttachments() < 1) {
                        // Code -997 when the message has no attachment at all. When there are
                        // several, only the first part is used.
                        reply = createReply(returnClass, -997, rb.get("WSGE_997E"), cid);
                    } else {
                        Iterator<AttachmentPart> attachIterator = message.getAttachments();
                        // Only take first attachment.
                        AttachmentPart part = attachIterator.next();

                        // Get stream.
                        DataHandler rdh = part.getDataHandler();

                        // if parameter "group" contains a group name, import as virtual content group
                        if (VirtualContentGroupUtils.checkPublishRequest(group)) {
                            // A group accepted by checkPublishRequest skips the iolet. The content
                            // goes into a virtual content group through the pooled XMAPS weblet
                            // session for this sessionID, and the reply is code 0 with the group
                            // name as message.
                            WebletSession internalSession = Startup.getDiscoverSingleton().get(WebletSessionPool.class).getWebletSession(WebletSessionPoolType.XMAPS, sessionID, true);
                            VirtualContentGroupUtils.importContent(internalSession, group, rdh);
                            reply = createReply(returnClass, 0, group, cid);
                        } else {
                            // When the data source is a ManagedMemoryDataSource with a disk cache
                            // file, that file is passed on; otherwise bbuf holds the whole
                            // attachment in memory.
                            DataSource ds = rdh.getDataSource();
                            if (ds instanceof ManagedMemoryDataSource) {
                                ManagedMemoryDataSource ads = (ManagedMemoryDataSource) ds;
                                attachmentFile = ads.getDiskCacheFile();
                            }
                            // If attachmentFile is not null, the content is written to disk, by the Axis DataHandler.
                            if (attachmentFile == null) {
                                InputStream is = null;
                                try {
                                    is = rdh.getInputStream();
                                    // A read failure is only logged and leaves bbuf null, which
                                    // the check below turns into code -999.
                                    bbuf = getFileAsBytes(is);
                                } catch (IOException ioe) {
                                    WSLog.logException(2,
                                            "WEBSERVICE-StreamError " + "can not read stream content=" + name, ioe);
                                } finally {
                                    if (is != null) {
                                        IOUtils.closeQuietly(is);
                                    }
                                }
                            }

                            // Outside this case exactly one of bbuf and attachmentFile is set: the
                            // file when Axis cached to disk, the bytes otherwise.
                            if ((bbuf == null) && (attachmentFile == null)) {
                                WSLog.logResult(2, "singleContentImport", "ERROR: " + "code:" + -999 + " " + "message:" + rb.get("WSGE_999E")
                                        + " WEBSERVICE-StreamError can not read stream (bbuf==null)" + " content=" + name);
                                reply = createReply(returnClass, -999, rb.get("WSGE_999E") + " WEBSERVICE-StreamError can not read stream (bbuf==null)", cid);
                            } else {
                                webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: attachment ok content={}", name);

                                // The iolet call expects the inverted archive flag.
                                flag_archive_prev_version = !flag_archive_prev_version;
                                
                                call.setParameter("name", name);
                                // The MIME type is resolved from the content name, with
                                // application/octet-stream as the fallback.
                                call.setParameter("mime", Mime.getInstance().resolveFilename(name, "application/octet-stream"));
                                // Only one of content and attachmentfile is set, so the iolet
                                // receives either the bytes or the cached file.
                                if (bbuf != null) {
                                    call.setParameter("content", bbuf);
                                }
                                if (attachmentFile != null) {
                                    call.setParameter("attachmentfile", attachmentFile);
                                }

                                call.setParameter("generated-at", generated_at);
                                call.setParameter("generation-id", generation_id);
                                call.setParameter("name", name);
                                call.setParameter("project", project);
                                call.setParameter("encoding", encoding);
                                call.setParameter("type", type);
                                call.setParameter("language", language);
                                call.setParameter("group", group);
                                call.setParameter("script_before_import", script_before_import);
                                call.setParameter("flag_archive_prev_version", flag_archive_prev_version);
                                call.setParameter("flag_create_log", flag_create_log);
                                call.setParameter("flag_set_final", flag_set_final);
                                call.setParameter("flag_overwrite_content", flag_overwrite_content);
                                call.setParameter("flag_overwrite_group_assignment", flag_overwrite_group_assignment);
                                call.setParameter("flag_indexing", flag_indexing);
                                // Optional parameters go out only when given: inlineFunctionName
                                // when non-empty, prepareSearchText when not -1, and contextTags
                                // only together with prepareSearchText. contextTags is therefore
                                // dropped whenever prepareSearchText is -1.
                                if (!StringUtils.isEmptyString(inlineFunctionName)) {
                                    call.setParameter("inlineFunctionName", inlineFunctionName);
                                }
                                if (prepareSearchText != -1) {
                                    call.setParameter("prepareSearchText", prepareSearchText);
                                    if (contextTags != null) {
                                        call.setParameter("contextTags", contextTags);
                                    }
                                }
                                call.setParameter("ignore_metaData", ignore_metaData);
                                // previewType is always sent; the plain import entry points pass
                                // 0.
                                call.setParameter("previewType", preview_type);
                                webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: execute WSImportContentIolet content={}", name);

                                // Runs the import. Exceptions from it are caught below and mapped
                                // to -998 or -999.
                                call.execute();
                                webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: executed WSImportContentIolet content={}", name);

                                // The import definition is fetched before the response is
                                // examined, so every reply built from here on, including the -1
                                // and -999 cases, can carry its report.
                                cid = (ContentImportDefinition) call.getResponseParameter("ContentImportDefinition");
                                Serializable value = call.getDefaultResponseParameter();

                                // The code stays -999 unless the response yields one. An Object[]
                                // response carries {Integer code, String message}; a bare Integer
                                // carries only a code, so the message stays null unless this is a
                                // preview.
                                int returnCode = -999;
                                String retMessage = null;

                                if (value instanceof Object[]) {
                                    returnCode = ((Integer) ((Object[]) value)[0]).intValue();
                                    // For preview type 1 the iolet message is replaced by the
                                    // preview URI, built from the same session, project, group,
                                    // name and language.
                                    if (preview_type == 1) {
                                        retMessage = getPreviewMessage(sessionID, project, group, name, language);
                                    } else {
                                        retMessage = ((String) ((Object[]) value)[1]);
                                    }
                                    webservicesLogger.info("ContentImportSoapBindingImpl.doSingleContentImport: returned message:{} code:{} content={}", retMessage, returnCode, name);
                                } else if (value instanceof Integer) {
                                    returnCode = ((Integer) value).intValue();
                                    if (preview_type == 1) {
                                        retMessage = getPreviewMessage(sessionID, project, group, name, language);
                                    }
                                } else if (value instanceof String) {
                                    // A String response is treated as a message with code -1.
                                    WSLog.logResult(2, "singleContentImport", " message:" + ((String) value) + " content=" + name);
                                    reply = createReply(returnClass, -1, (String) value, cid);
                                } else {
                                    WSLog.logResult(2, "singleContentImport", "ERROR: " + "code:" + -999
                                        + "unknown response from Iolet 'ws_importcontent'" + " content=" + name);
                                    reply = createReply(returnClass, -999, rb.get("WSGE_999E") + " unknown response from Iolet 'ws_importcontent'", cid);
                                }

                                // Still unset only after Object[] or Integer responses. The result
                                // is logged as SUCCESS for code 0 and as PROBLEM otherwise.
                                if (reply == null) {
                                    WSLog.logResult(2, "singleContentImport",
                                            (returnCode == 0 ? "SUCCESS" : "PROBLEM:") + "code:" + returnCode + " message:" + retMessage + " content=" + name);

                                    reply = createReply(returnClass, returnCode, retMessage, cid);
                                }
                            }
                        }
                    }
                }
            } catch (InvalidSessionException ex) {
                WSLog.logInvalidSession(2, sessionID);
                reply = createReply(returnClass, -998, rb.get("WSGE_998E"), cid);
            } catch (Exception ex) {
                WSLog.logException(2, ex);
                // The fallback message names the exception class and message. If the resource
                // bundle could not be loaded at all, the whole message is empty.
                reply = createReply(returnClass, -999, rb == null ? "" : rb.get("WSGE_999E") + " (unexpected) Exception in WebService ContentImport " + ex.getClass() + " "
                        + ex.getMessage(), cid);
            }

            // Last-resort -999 reply for any path that ends without one.
            if (reply == null) {
                if (webservicesLogger.isInfoEnabled()) {
                    WSLog.logResult(2, "singleContentImport", "ERROR: " + "code:" + -999 + " " + "message:" + rb.get("WSGE_999E") + "no reply to return"
                            + " content=" + name);
                }
                reply = createReply(returnClass, -999, rb.get("WSGE_999E") + "no reply to return", cid);
            }

            return reply;
        }
        finally {
            // Runs on every exit, exceptions included. It clears the MDC values set at entry and
            // removes temporary attachment files only after the import has finished with them.
            webservicesLogger.exit(block, null);
            webservicesLogger.mdcSet("content", null);
            webservicesLogger.mdcSet("webcomp", null);
            // Delete attachment files saved to disk.
            WSUtils.deleteTemporaryAttachmentFiles();
        }
    }

    /**
     * Builds the reply for the given class code. For class 1 it attaches a ContentImportReport
     * only when a definition exists and at least one of its error or success lists is non-empty.
     * An empty list is left null in the report rather than becoming a zero-length array: two
     * errors and no successes give a two-element error array and null successes.
     */
    private WebServiceReply createReply(int returnClass, int returnCode, String returnMessage, ContentImportDefinition cid) {
        WebServiceReply reply = null;

        switch (returnClass) {
            case CONTENTIMPORT_REPLY: {
                reply = new ContentImportReply(returnCode, returnMessage);
                if (cid != null) {
                    String[] errorStrings = null;
                    String[] successStrings = null;
                    List<String> list = null;
                    // cid is still null for -996, -997, virtual content group replies and
                    // exceptions before the iolet ran, so those replies carry no report.
                    list = BAO.ContentImportDefinition().getErrorReport(cid);
                    if (list != null && list.size() > 0) {
                        errorStrings = list.toArray(new String[list.size()]);
                    }
                    list = BAO.ContentImportDefinition().getSuccessReport(cid);
                    if (list != null && list.size() > 0) {
                        successStrings = list.toArray(new String[list.size()]);
                    }

                    if (errorStrings != null || successStrings != null) {
                        ContentImportReport report = new ContentImportReport(errorStrings, successStrings);
                        ((ContentImportReply) reply).setReport(report);
                    }
                }
                break;
            }
            // Any class code other than 1, including 0, gets a plain reply without a report.
            default: {
                reply = new WebServiceReply(returnCode, returnMessage);
            }
        }
        return reply;
    }

    /**
     * Turns a value into a file name part by replacing both slash kinds and the platform separator
     * with '_'. For example, "a/b\c" becomes "a_b_c", and null becomes the text "null".
     */
    private static String toLogFileNamePart(String value) {
        if (value == null) {
            return "null";
        }
        return value.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }

    /**
     * Reads the stream to its end in 8 KB chunks and returns all bytes, closing the stream itself.
     * An empty stream yields a zero-length array, which the caller accepts as content, since only
     * null counts as a read failure.
     */
    private byte[] getFileAsBytes(InputStream is) throws IOException {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        int nr;
        while ((nr = is.read(buf)) != -1) {
            bOut.write(buf, 0, nr);
        }
        is.close();
        FlushableUtils.flushCloseQuietly(bOut);
        return bOut.toByteArray();
    }

    /**
     * Runs the import path as a preview. The archive, set-final, overwrite and indexing flags are
     * passed as false, with the archive flag sent inverted as true and the forcerelease property
     * still able to turn set-final on. prepareSearchText -1 keeps search text and context tags
     * out, and reply class 1 yields a ContentImportReply. A previewType of 1 makes the reply
     * message the preview URI.
     */
    public ContentImportReply singleContentImportPreview(String sessionID, Calendar generated_at, String generation_id,
                                                         String name, String project, String encoding, String type,
                                                         String language, String group, String script_before_import,
                                                         boolean flag_create_log, boolean flag_overwrite_group_assignment,
                                                         OctetStream attachment, String inlineFunctionName,
                                                         boolean ignore_metaData, int previewType) throws RemoteException {
        return (ContentImportReply) doSingleContentImport(sessionID, generated_at, generation_id, name, project, encoding, type, language,
                group, script_before_import, false, flag_create_log, false, false, false, false, inlineFunctionName,
                -1, null, ignore_metaData, 1, previewType);
    }

    /**
     * Builds a startpreview URI for the xreddot weblet. The content path is the bare name when
     * getProjectUniquess is true for the project, otherwise group/name. The language goes through
     * LocaleUtils and is sent as rdeSessionLocale. For project P, group G, name n.html and
     * uniqueness false, the query is project=P&content=G/n.html&rdeSessionLocale=<locale>.
     */
    private String getPreviewMessage(String sessionID, String project, String group, String contentName, String language) {
        Locale previewLocale = LocaleUtils.newLocale(language);
        String locale = LocaleUtils.toString(previewLocale);
        String result;
        if (ProjectPropertyUtils.getProjectUniquess(project)) {
            result = buildUri("xreddot", sessionID, "startpreview", null, "project=" + project + "&content=" + contentName + "&" +
                    "rdeSessionLocale" + "=" + locale);
        } else {
            result = buildUri("xreddot", sessionID, "startpreview", null, "project=" + project + "&content=" + group + "/" + contentName + "&" +
                    "rdeSessionLocale" + "=" + locale);
        }
        return result;
    }

    /**
     * Appends each non-null segment to the weblet's absolute path, followed by '/'. contentName is
     * added without a trailing slash, and the query goes after '?'. getPreviewMessage passes
     * "startpreview" in the project slot and no content name, giving <absolute
     * path>/xreddot/S/startpreview/?project=... with a slash before '?'. An empty project is
     * skipped like null, but an empty sessionID is not.
     */
    private String buildUri(String weblet, String sessionID, String project, String contentName, String queryString) {
        StringBuffer uri = new StringBuffer(WebletRequestUtils.getAbsolutePath(weblet)).append("/");

        if (weblet != null) {
            uri.append(weblet).append("/");
        }

        if (sessionID != null) {
            uri.append(sessionID).append("/");
        }

        if (project != null && project.length() != 0) {
            uri.append(project).append("/");
        }
        if (contentName != null) {
            uri.append(contentName);
        }

        if (queryString != null && queryString.length() > 0) {
            uri.append("?").append(queryString);
        }

        return uri.toString();
    }
}

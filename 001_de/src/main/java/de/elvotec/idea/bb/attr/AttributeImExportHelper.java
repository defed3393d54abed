/*
 * Exports attributes to XML files in a share directory, reads such files back, and hands import
 * and export requests to a weblet through the session. doExportAttributes builds a wrapper
 * attribute with name, description, optional date, path and an "export" subtree holding a
 * replicated copy of the source, then serializes it with DBXmlImEx and writes it as UTF-8;
 * doExportAttributesList runs it once per attribute. getExportInfo and getExportAttribute go the
 * other way: they sniff the encoding from the file's first bytes, parse the XML and rebuild the
 * attribute. Every startAttribute* method stores an AttributeImExportData under the one session
 * key that clearImExportProcess removes.
 */
package de.elvotec.idea.bb.attr;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageConstants;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68834 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeImExportHelper implements MessageConstants {

    /**
     * Receives the export progress traces and the error messages from doExportAttributes.
     */
    private static final Logger attributesLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTES);
    /**
     * Receives read, parse and close failures from the file reading helpers below; these are
     * logged rather than thrown, so callers just see a null result.
     */
    private static final Logger dom_processLogger = LoggerFactory.getLogger(LoggerConstants.DOM_PROCESS);

    //suppress; the class should only have static methods
    private AttributeImExportHelper() {
    }

    /**
     * Exports each attribute to its own file by writing its path and name into the caller's params
     * map, so the map holds the last attribute's values afterwards. Returns null for a null list,
     * an empty list when every export succeeded, and otherwise one "<name> text" line per failed
     * attribute. Exports made here are never decrypted.
     */
    public static List<String> doExportAttributesList(CisResourceBundle rsrc, Map<String, String> params, List<Attribute> attrList) throws Exception {
        List<String> report = null;
        if (attrList != null) {
            report = new ArrayList<String>();
            for (Attribute attribute : attrList) {
                params.put("attribute.export.attribute.path", attribute.getPath());
                params.put("txName", attribute.getName());
                Message message = AttributeImExportHelper.doExportAttributes(rsrc, params, attribute, false);
                if (message != null) {
                    report.add("<" + attribute.getName() + "> " + message.getText() + "\n");
                }
            }
        }
        return report;
    }


    /**
     * Builds and writes one export file, returning null on success or an error Message: REX0002E
     * while building the tree, REX0004E on I/O. It reads "attribute.export.attribute.path",
     * "txName", "txDescription", "writeDate" and "export.filename", plus the keys used by
     * getAttributeExportDirectory. The directory is created first, so it can exist even when the
     * export later fails.
     */
    public static Message doExportAttributes(CisResourceBundle rsrc, Map<String, String> params, Attribute attribute, boolean decrypt) throws Exception {
        String directoryName = getAttributeExportDirectory(params);
        File directory = new File(directoryName);
        directory.mkdirs();

        attributesLogger.trace("doExportAttributes directory:{}", directoryName);
        StandardContent srcContent = null;
        StandardContent destContent = null;
        // Without owner content the wrapper is a free-standing attribute. With content it is
        // replaced below by the root attribute of a fresh StandardContent, so the export can keep
        // per-language variants.
        Attribute exportAttribute = BAO.Attribute().newAttribute();

        if (attribute.getOwner() != null && attribute.getOwner().getContent() != null) {
            srcContent = attribute.getOwner().getContent();
            destContent = BAO.StandardContent().newStandardContent();
            exportAttribute = BAO.StandardContent().forceAttribute(destContent, "", "");
        }
        try {
            String attributePath = params.get("attribute.export.attribute.path");
            String name = params.get("txName");
            // A blank or missing name falls back to the attribute path, e.g. txName " " with path
            // "a.b" gives the name "a.b".
            if (name == null || name.trim().length() == 0) {
                name = attributePath;
            }

            Attribute nameAttribute = BAO.Attribute().newAttribute("name", name);
            BAO.Attribute().appendChild(exportAttribute, nameAttribute);

            Attribute descritpionAttribute = BAO.Attribute().newAttribute("description", params.get("txDescription"));
            BAO.Attribute().appendChild(exportAttribute, descritpionAttribute);

            // The date child is left out only when the flag is given and is not positive; an
            // absent or empty "writeDate" defaults to "true". The child holds epoch milliseconds
            // as a decimal string, which getExportInfo later returns unchanged in slot 3.
            if (BasicStringTool.isPositive(StringUtils.defaultIfEmpty(params.get("writeDate"), "true"))) {
                Attribute dateAttribute = BAO.Attribute().newAttribute("date", Long.toString(new Date().getTime()));
                BAO.Attribute().appendChild(exportAttribute, dateAttribute);
            }

            Attribute pathAttribute = BAO.Attribute().newAttribute("path", attributePath);
            BAO.Attribute().appendChild(exportAttribute, pathAttribute);

            Attribute subAttribute = null;
            // Content case: for each language variant of the source content, the attribute at the
            // same path is replicated under the "export" node of the matching language in the
            // destination content. Variants that lack that path are skipped.
            if (destContent != null) {
                subAttribute = BAO.StandardContent().forceAttribute(destContent, "export", "");
                String path = attribute.getPath();
                for (Iterator<FAttrOwner> iterator = srcContent.fattrIterator(); iterator.hasNext(); ) {
                    FAttrOwner srcFo = iterator.next();

                    Attribute srcAttr = srcFo.attributesGet(path);
                    if (srcAttr != null) {
                        Attribute destAttr = DBReplicationVisitor.defaultReplicate(srcAttr);

                        // forceAttribute yields the export node for this variant's language tag in
                        // the destination, so each language gets its own copy.
                        Attribute destAttrParent = BAO.StandardContent().forceAttribute(destContent, subAttribute.getPath(), srcFo.getLanguageTag());
                        // A same-named child is removed before the replica is added, so a later
                        // variant with the same language tag replaces an earlier one instead of
                        // adding a second child. The child list is edited directly through the
                        // parent's interceptor rather than through appendChild.
                        Attribute old = BAO.Attribute().getChildByNameNoEx(destAttrParent, destAttr.getName());
                        if (old != null) {
                            ((AttributeImpl.Interceptor) ((DAOBase) destAttrParent).getInterceptor(3)).getChilds().remove(old);
                        }
                        ((AttributeImpl.Interceptor) ((DAOBase) destAttrParent).getInterceptor(3)).getChilds().add(destAttr);
                    }
                }
            } else {
                // Plain case: a new "export" node receives a replica of the attribute, not the
                // attribute object itself.
                subAttribute = BAO.Attribute().newAttribute("export");
                BAO.Attribute().appendChild(subAttribute, DBReplicationVisitor.defaultReplicate(attribute));
            }
            BAO.Attribute().appendChild(exportAttribute, subAttribute);


        } catch (AttributeException e) {
            attributesLogger.info("doExportAttribute: AttributeException occurs {}", e.getMessage());
            String message = rsrc.get("REX0002E");
            message = BasicStringTool.replace(message, "{errortext}", e.getMessage());

            return new Message(2,
                    2, "REX0002E", message);
        }

        int index = 0;
        String fileName = params.get("export.filename");
        File file = null;

        // With no explicit file name, counters are tried from 0 upward until the name is not yet
        // taken in the directory, e.g. if the name ending "-0.xml" exists the file ends "-1.xml".
        // An explicit name is used as given.
        if (fileName == null) {
            fileName = getAttributeExportFileName(index++);
            file = new File(directoryName, fileName);

            while (file.exists()) {
                fileName = getAttributeExportFileName(index++);
                file = new File(directoryName, fileName);
            }
        } else {
            file = new File(directoryName, fileName);
        }

        try {
            Document doc2 = DOMHelper.newDocument();
            DBXmlImEx dbXmlExt = new DBXmlImEx();
            // The visit group and the decrypt flag shape what DBXmlImEx serializes;
            // doExportAttributesList always passes false for decrypt.
            dbXmlExt.setVisitGroupId(12);
            dbXmlExt.setExportDecrypted(decrypt);

            // toXml builds the element inside doc2. The element is then attached as root of its
            // own owner document through the null-handling wrapper before printing.
            Element element = dbXmlExt.toXml(exportAttribute, doc2);
            DOMHelper.addRdeNamespaces(element);

            Document doc = NullHandlerDocumentWrapper.decorateNullHandler(element.getOwnerDocument());
            doc.appendChild(element);

            OutputStreamWriter fileWriter = null;
            try {
                fileWriter = new OutputStreamWriter(
                        DSIOMonitorUtils.newOutputStream(file), "UTF-8");
                // The encoding passed to printDocument matches the writer's, so the declared and
                // actual encodings agree.
                fileWriter.write(DOMHelper.printDocument(doc, "UTF-8", true, true, true, false));
                // Closing explicitly inside the try lets a flush or close failure raise
                // IOException and become REX0004E. closeQuietly in finally only matters when
                // writing threw first.
                fileWriter.close();
            } finally {
                IOUtils.closeQuietly(fileWriter);
            }

            attributesLogger.trace("doExportAttributes attribute exported successfully:{}", file.getAbsoluteFile());
            // Null signals success to callers such as doExportAttributesList, which then adds no
            // report line.
            return null;
        } catch (IOException e) {
            attributesLogger.info("doExportAttribute: IOException occurs {}", e.getMessage());
            String message = rsrc.get("REX0004E");
            message = BasicStringTool.replace(message, "{errortext}", e.getMessage());

            return new Message(2,
                    2, "REX0004E", message);
        }
    }

    /**
     * Returns the raw owner param, possibly null; getAttributeExportDirectory rewrites it into
     * path segments.
     */
    private static String getAttributeExportOwner(Map<String, String> params) {
        String owner = params.get("attribute.export.owner");
        return owner;
    }

    /**
     * Builds "userattribute-" + a timestamp to the minute + "-" + number + ".xml". Within one
     * minute the numbers 0, 1, 2 give distinct names, which the collision loop in
     * doExportAttributes relies on.
     */
    private static String getAttributeExportFileName(int number) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmm");

        String exportFilename = "userattribute-" + format.format(new Date()) + "-" + number + ".xml";
        return exportFilename;
    }

    /**
     * Uses "export.path" as given when present; otherwise builds shareDir/owner/path. The owner
     * becomes "systemconfig" when target is "LSCONFIGURATION"; colons become dashes and dots
     * become slashes, e.g. owner "a:b.c" gives the nested segments "a-b/c". The attribute path
     * (empty if missing) is treated the same way, and its backslashes also become underscores,
     * e.g. "x\y.z" becomes "x_y/z". It is then hex encoded with the constants' encode set.
     */
    private static String getAttributeExportDirectory(Map<String, String> params) {
        String exportPath = params.get("export.path");
        if (exportPath == null) {
            String owner = getAttributeExportOwner(params);
            String target = params.get("target");
            if (target != null && "LSCONFIGURATION".equals(target)) {
                owner = "systemconfig";
            }

            String attributePath = params.get("attribute.export.attribute.path");
            if (attributePath == null) {
                attributePath = "";
            }

            // replace colon (":") with dash ("-")
            owner = BasicStringTool.replace(owner, ":", "-");
            // replace dot (".") with slash ("/")
            owner = BasicStringTool.replace(owner, ".", "/");

            // modify path - replace backslash with underscore; replace colon with dash and dot with slash
            attributePath = BasicStringTool.replace(attributePath, "\\", "_");
            attributePath = BasicStringTool.replace(attributePath, ":", "-");
            attributePath = BasicStringTool.replace(attributePath, ".", "/");
            // encode it hex:hex
            attributePath = BasicStringTool.encodeToHexHex(attributePath, AttributeImExportConstants.encodeSet);

            exportPath = FileNames.getShareDir() + "/" + owner + "/" + attributePath;
        }
        return exportPath;
    }

    /**
     * Starts a single-attribute export with no remove prefix, no multi-process and no list return.
     * It stores the data in the session and then calls the export/attribute step of the iattrimex
     * weblet.
     */
    public static void startAttributeExport(WebletSession session, DSWebletResponse resp,
                                            String owner, String name, String description, String homeUrl,
                                            String attributePath, Attribute attribute) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.name = name;
        data.description = description;
        data.attributePath = attributePath;
        data.homeUrl = homeUrl;
        data.attribute = attribute;
        data.removePrefix = null;
        data.isMultiProcess = false;
        data.returnList = false;
        data.msgParam = null;

        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "export/attribute");
    }

    /**
     * Multi-attribute variant that sets only the owner, home URL, list and multi-process flag.
     * Every other field keeps what a new AttributeImExportData holds.
     */
    public static void startAttributeExport(WebletSession session, DSWebletResponse resp,
                                            String owner, String homeUrl, List attrList, boolean isMultiProcess) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.homeUrl = homeUrl;
        data.attrList = attrList;
        data.isMultiProcess = isMultiProcess;
        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "export/attribute");
    }

    /**
     * Like the single-attribute variant, but it passes an Attributes collection and a prefix to
     * remove instead of one Attribute.
     */
    public static void startAttributeExport(WebletSession session, DSWebletResponse resp,
                                            String owner, String name, String description, String homeUrl,
                                            String attributePath, Attributes attributes, String removePrefix) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.name = name;
        data.description = description;
        data.homeUrl = homeUrl;
        data.attributes = attributes;
        data.attributePath = attributePath;
        data.removePrefix = removePrefix;
        data.isMultiProcess = false;
        data.returnList = false;
        data.msgParam = null;

        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "export/attribute");
    }


    /**
     * Import variant for an Attributes collection. Every startAttributeImport variant uses the
     * same session key as the exports and then calls the import/list step, so clearImExportProcess
     * ends either kind of process.
     */
    @SuppressWarnings("unused")
    public static void startAttributeImport(WebletSession session, DSWebletResponse resp, String owner,
                                            Attributes attributes, String homeUrl, String importDoneUrl,
                                            String sessionParameterName, boolean askImportOptions,
                                            String helpId, String removePrefix) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.homeUrl = homeUrl;
        data.importDoneUrl = importDoneUrl;
        data.askImportOptions = askImportOptions;
        data.attributes = attributes;
        data.sessionParameterName = sessionParameterName;
        data.importDialogHelpId = helpId;

        data.removePrefix = removePrefix;
        data.isMultiProcess = false;
        data.returnList = false;
        data.msgParam = null;

        session.putValue("attribute.export.data", data);

        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "import/list");
    }


    /**
     * Import variant for one Attribute with no attribute path or remove prefix. The help id, done
     * URL and session parameter name travel in the data.
     */
    @SuppressWarnings("unused")
    public static void startAttributeImport(WebletSession session, DSWebletResponse resp, String owner,
                                            Attribute attribute, String homeUrl, String importDoneUrl,
                                            String sessionParameterName, boolean askImportOptions,
                                            String helpId, boolean isMultiProcess, boolean returnList,
                                            MessageWebletParam msgParam) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.homeUrl = homeUrl;
        data.importDoneUrl = importDoneUrl;
        data.askImportOptions = askImportOptions;
        data.attribute = attribute;
        data.sessionParameterName = sessionParameterName;
        data.importDialogHelpId = helpId;
        data.removePrefix = null;
        data.isMultiProcess = isMultiProcess;
        data.returnList = returnList;
        data.msgParam = msgParam;

        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "import/list");
    }


    /**
     * The fullest import variant; it differs from the one below only in also setting a remove
     * prefix.
     */
    @SuppressWarnings("unused")
    public static void startAttributeImport(WebletSession session, DSWebletResponse resp, String owner,
                                            String attributePath, Attribute attribute, String homeUrl,
                                            String importDoneUrl, String sessionParameterName,
                                            boolean askImportOptions, String helpId, String removePrefix,
                                            boolean isMultiProcess, boolean returnList, MessageWebletParam msgParam) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.attributePath = attributePath;
        data.homeUrl = homeUrl;
        data.importDoneUrl = importDoneUrl;
        data.askImportOptions = askImportOptions;
        data.attribute = attribute;
        data.sessionParameterName = sessionParameterName;
        data.importDialogHelpId = helpId;
        data.removePrefix = removePrefix;
        data.isMultiProcess = isMultiProcess;
        data.returnList = returnList;
        data.msgParam = msgParam;

        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "import/list");
    }


    /**
     * Shorthand that delegates with no attribute path, no multi-process, no list return and no
     * message parameter.
     */
    @SuppressWarnings("unused")
    public static void startAttributeImport(WebletSession session, DSWebletResponse resp, String owner,
                                            Attribute attribute, String homeUrl, String importDoneUrl,
                                            String sessionParameterName, boolean askImportOptions,
                                            String helpId) throws IOException {
        startAttributeImport(session, resp, owner, null, attribute, homeUrl, importDoneUrl, sessionParameterName, askImportOptions, helpId, false, false, null);
    }


    /**
     * Import variant with an attribute path but a null remove prefix.
     */
    public static void startAttributeImport(WebletSession session, DSWebletResponse resp, String owner,
                                            String attributePath, Attribute attribute, String homeUrl,
                                            String importDoneUrl, String sessionParameterName,
                                            boolean askImportOptions, String helpId, boolean isMultiProcess,
                                            boolean returnList, MessageWebletParam msgParam) throws IOException {
        AttributeImExportData data = new AttributeImExportData();
        data.owner = owner;
        data.attributePath = attributePath;
        data.homeUrl = homeUrl;
        data.importDoneUrl = importDoneUrl;
        data.askImportOptions = askImportOptions;
        data.attribute = attribute;
        data.sessionParameterName = sessionParameterName;
        data.importDialogHelpId = helpId;

        data.removePrefix = null;
        data.isMultiProcess = isMultiProcess;
        data.returnList = returnList;
        data.msgParam = msgParam;

        session.putValue("attribute.export.data", data);
        WebletResponseUtils.callWeblet(session, resp.getWebletRequestImpl(), resp, "iattrimex", "import/list");
    }

    /**
     * Removes the session value named by the data's sessionParameterName, then the data itself.
     * When no data is stored, only the data key is removed.
     */
    public static void clearImExportProcess(WebletSession session) {
        AttributeImExportData data = (AttributeImExportData) session.getValue("attribute.export.data");
        if (data != null) {
            session.removeValue(data.sessionParameterName);
        }
        session.removeValue("attribute.export.data");
    }

    /**
     * Produces "Attributes of " + source + " as of " followed by the current time in the form
     * yyyy-MM-dd HH:mm.
     */
    public static String createDefaultDescription(String source) {
        return "Attributes of " + source + " as of "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /**
     * Returns null when the file cannot be read or parsed. Otherwise it returns five strings: file
     * name, name, description, date and path, matching the children that doExportAttributes
     * writes. A missing name or path becomes "", while a missing description or date stays null,
     * so callers must handle both.
     */
    public static String[] getExportInfo(File file) {
        String[] result = null;

        Attribute exportAttribute = getExportAttribute(file);
        if (exportAttribute != null) {
            result = new String[5];

            // read this export attribute
            result[0] = file.getName(); // filename
            Attribute attr = BAO.Attribute().getAttributeByNameNoEx(exportAttribute, "name");
            if (attr != null) {
                result[1] = attr.getValue();
            } else {
                result[1] = "";
            }
            attr = BAO.Attribute().getAttributeByNameNoEx(exportAttribute, "description");
            if (attr != null) {
                result[2] = attr.getValue();
            }
            attr = BAO.Attribute().getAttributeByNameNoEx(exportAttribute, "date");
            if (attr != null) {
                result[3] = attr.getValue();
            }
            attr = BAO.Attribute().getAttributeByNameNoEx(exportAttribute, "path");
            if (attr != null) {
                result[4] = attr.getValue();
            } else {
                result[4] = "";
            }
        }
        return result;
    }

    /**
     * Reads the file as text in the sniffed encoding and parses it. An unreadable file yields
     * null, and a parse failure is logged and also yields null.
     */
    public static Document getExportXml(File file) {
        Document result = null;

        String encoding = determineBestEncoding(file);
        String content = FileUtils.getSourceCodeNoEx(file, encoding);
        if (content != null) {
            try {
                result = XmlDocumentStringHandler.createDocument(content);
            } catch (Exception ex) {
                dom_processLogger.info("*** error AttributeImExportIolet:getExportXml file ={}", ex, file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Inspects at most the first 4096 bytes, e.g. a 300-byte file gives a 300-byte buffer and a
     * large file gives 4096. The min is taken on the long length before the cast, so huge files
     * cannot overflow the int. An I/O failure is logged and null is returned.
     */
    private static String determineBestEncoding(File file) {
        String result = null;

        try {
            final byte[] data = readFirstBytes(file, new byte[(int) Math.min(file.length(), 4096)]);
            ByteBuffer buf = ByteBuffer.wrap(data);

            result = EncodingHelper.determineBestEncodingXml(buf, null, 1);
        } catch (IOException ex) {
            dom_processLogger.info("*** error AttributeImExportIolet:getExportXml file ={}", ex, file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Fills the given buffer from the start of the file, since one read may return fewer bytes
     * than asked. Example: with a buffer of 10, a first read of 6 sets pos to 6, the next read
     * fetches the remaining 4, and pos + read reaches 10. An empty file gets a zero-length buffer,
     * so nothing is read.
     */
    private static byte[] readFirstBytes(File file, byte[] bs) throws IOException {
        byte[] result = bs;
        InputStream fis = null;
        try {
            fis = DSIOMonitorUtils.newInputStream(file);
            int read = fis.read(result);
            // keep reading until the buffer is full or the stream ends
            for (int pos = 0; pos + read < bs.length && read != -1; pos += read, read = fis.read(result, pos, bs.length - pos)) {
            }
        } finally {
            closeQuietly(fis);
        }
        return result;
    }

    /**
     * Logs a close failure instead of throwing, so a failure while closing in the finally block of
     * readFirstBytes cannot replace an exception from the reads.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            dom_processLogger.info("*** error AttributeImExportIolet:getExportXml", ex, new Object[0]);
        }
    }

    /**
     * Rebuilds the export wrapper attribute written by doExportAttributes by calling
     * DBXmlImEx.fromXml on the document root. Returns null when the file yields no document or no
     * root element.
     */
    public static Attribute getExportAttribute(File file) {
        Attribute result = null;
        Document document = getExportXml(file);
        if (document != null && document.getDocumentElement() != null) {
            result = BAO.Attribute().newAttribute();
            DBXmlImEx dbXmlImEx = new DBXmlImEx();
            dbXmlImEx.fromXml(result, document.getDocumentElement());
        }
        return result;
    }

}

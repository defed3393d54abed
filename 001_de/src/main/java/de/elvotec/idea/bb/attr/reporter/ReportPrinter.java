/*
 * Holds the output stream and the attribute-path bookkeeping shared by the CSV and XML printers.
 * The static get picks a concrete printer by type string. The constructor opens either a file
 * stream or an in-memory byte buffer and wraps it in a PrintWriter with the given encoding.
 * Subclasses write through getWriter during their row and print calls, and close flushes and
 * closes the stream. The paths to report come either from the initial list or from
 * initAttributePaths, and getAttributePaths merges and sorts them lazily.
 */
package de.elvotec.idea.bb.attr.reporter;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ReportPrinter {
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final String RESULTTYPE_XML = "xml";
    public static final String RESULTTYPE_CSV = "csv";
    private OutputStream output;
    private Document document;
    private java.io.PrintWriter writer;
    private String path;
    private int depth;

    private List<String> initialAttributePaths;
    private String rootTagName;
    private String fileName;
    private String encoding;
    private List<String> userAttributePaths;
    /**
     * Cached sorted union of the initial and user paths. It is reset to null whenever the user
     * paths are reinitialized.
     */
    private List<String> attributePaths;

    public ReportPrinter(Document document, String rootTagName, List<String> initialAttributeList, String path, int depth, String fileName, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
        this.initialAttributePaths = initialAttributeList;
        this.path = path;
        this.depth = depth;
        this.rootTagName = rootTagName;
        this.document = document;
        this.encoding = encoding;
        // An empty file name is stored as null, because every later in-memory check tests fileName
        // == null.
        if (fileName != null && fileName.length() != 0) {
            output = DSIOMonitorUtils.newOutputStream(new File(fileName));
        } else {
            fileName = null;
            output = DSIOMonitorUtils.newByteArrayOutputStream();
        }
        this.fileName = fileName;
        // The writer is built after the stream, so an unknown encoding throws
        // UnsupportedEncodingException here.
        writer = new java.io.PrintWriter(new OutputStreamWriter(output, encoding));
    }

    public List getAttributePaths() {
        // Built once and reused until initAttributePaths clears it. Initial {b,a} plus user {c}
        // give [a, b, c]; with both lists null the result is empty.
        if (attributePaths == null) {
            attributePaths = new ArrayList<String>();
            if (initialAttributePaths != null) {
                attributePaths.addAll(initialAttributePaths);
            }
            if (userAttributePaths != null) {
                attributePaths.addAll(userAttributePaths);
            }
            Collections.sort(attributePaths);
        }
        return attributePaths;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public int getBufferSize() throws IOException {
        // Stays 1 for file output, since no byte count is kept there. In memory mode it becomes
        // the number of encoded bytes, e.g. 3 after printing "abc" in a single-byte encoding.
        int result = 1;
        // The writer is flushed here, which also flushes the stream beneath it, so characters held
        // in the writer are counted.
        if (fileName == null) {
            writer.flush();
            result = ((ByteArrayOutputStream) output).size();
        }
        return result;
    }

    public void close() throws IOException {
        // writer.close flushes the writer's own buffered characters into the stream before closing
        // it.
        output.flush();
        writer.close();
    }

    public String getContent() {
        String result = null;
        // Returns null for file output. In memory mode it decodes only bytes already pushed into
        // the buffer, so text written since the last flush is absent. A failing encoding is traced
        // and also yields null.
        if (fileName == null) {
            try {
                result = ((ByteArrayOutputStream) output).toString(encoding);
            } catch (UnsupportedEncodingException ex) {
                logLogger.trace("ReportPrinter.getContent", ex);
            }
        }
        return result;
    }

    public String getRootTagName() {
        return rootTagName;
    }

    public String getFileName() {
        return fileName;
    }

    public abstract void startRow(String value1, String value2);

    public abstract void startRow(String value1, String value2, String value3, String value4);

    public abstract void endRow();

    public abstract void nextColumn();

    public abstract void print(Exception e);

    public abstract void print(String name, boolean value);

    public abstract void print(String name, int value);

    public abstract void print(String name, long value);

    public abstract void print(String name, String value);

    public abstract void print(String name, String attrName, String value);

    public abstract void print(String name, String attrName, int value);

    public abstract void print(String name, String attrName, long value);


    public abstract Element toElement();

    /**
     * Returns null when the type is neither csv nor xml, or when the file cannot be opened, which
     * is logged at info level. An unsupported encoding still propagates to the caller.
     */
    public static final ReportPrinter get(Document document, String rootTagName, List<String> initialAttributeList, String path, int depth, String[] columnNames, String type, String delim, String tagName, String fileName, String attrList, String encoding) throws UnsupportedEncodingException {
        ReportPrinter result = null;
        try {
            if (RESULTTYPE_CSV.equals(type)) {
                result = new CsvReportPrinter(document, rootTagName, initialAttributeList, path, depth, columnNames, delim, fileName, encoding);
            } else if (RESULTTYPE_XML.equals(type)) {
                result = new XmlReportPrinter(document, rootTagName, initialAttributeList, path, depth, tagName, fileName, attrList, encoding);
            }
        } catch (FileNotFoundException e) {
            logLogger.info("", e);
        }
        return result;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void initAttributePaths(StandardContent content) {
        // Both caches are cleared so getAttributePaths rebuilds. If an initial list exists, the
        // user paths stay null and only that list is used.
        attributePaths = null;
        userAttributePaths = null;
        if (initialAttributePaths == null) {
            userAttributePaths = new ArrayList<String>();
            // The configured path is read and walked up to depth levels only when an attribute
            // exists at the empty path.
            Attribute attr = BAO.StandardContent().getAttribute(content, "", "", null);
            if (attr != null) {
                if (this.path != null) {
                    attr = BAO.StandardContent().getAttribute(content, path, "", null);
                }
                AttributeReporter.collectAttributePaths(userAttributePaths, attr, depth);
            }
            // Drops one collected empty-string path so no blank column appears.
            userAttributePaths.remove("");
        }
    }
    public void initAttributePaths(User user) {
        attributePaths = null;
        userAttributePaths = null;
        if (initialAttributePaths == null) {
            userAttributePaths = new ArrayList<String>();
            Attribute attr;
            // With a path, only the attribute there is walked. Otherwise each named attribute of
            // the user is walked in id-iterator order. No empty path is removed in this variant.
            if (this.path != null) {
                attr = BAO.User().getAttribute(user, path);
                AttributeReporter.collectAttributePaths(userAttributePaths, attr, depth);
            } else {
                Attributes attrs = BAO.User().getAttributes(user);
                Iterator iter = BAO.Attributes().idIterator(attrs);
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    attr = BAO.Attributes().getNamedAttribute(attrs, key);
                    AttributeReporter.collectAttributePaths(userAttributePaths, attr, depth);
                }
            }
        }
    }
}

/*
 * Writes each report row as an XML element into a streamed document. Unless the root name is
 * notag, the constructor prints a declaration and an opening root tag carrying the caller's
 * attribute text. startRow creates a fresh row element, and the print methods fill it with nested
 * children resolved from dotted names. endRow serializes the row and discards it, and close emits
 * the closing root tag. toElement parses in-memory output back into a DOM element.
 */
package de.elvotec.idea.bb.attr.reporter;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Report to XML format
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlReportPrinter extends ReportPrinter {
    private Element data;
    private String tagName;

    public XmlReportPrinter(Document document, String rootTagName, List<String> initialAttributeList, String path, int depth, String tagName, String fileName, String attrList, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
        super(document, rootTagName, initialAttributeList, path, depth, fileName, encoding);
        this.tagName = tagName;
        if (!"notag".equals(getRootTagName())) {
            getWriter().println("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
            String rootTag = "<" + getRootTagName() + " " + attrList + ">";
            // Namespace handling on the root tag applies only when writing to a file.
            if (fileName != null) {
                rootTag = XmlDocumentStringHandler.setNamespaces(rootTag);
            }
            getWriter().println(rootTag);
        }
    }

    public void close() throws IOException {
        // The closing tag must be printed before super.close flushes and closes the stream.
        if (!"notag".equals(getRootTagName())) {
            getWriter().println("</" + getRootTagName() + ">");
        }
        super.close();
    }

    public void startRow(String attrName, String value) {
        // Each startRow replaces any unfinished row. The print methods need a startRow first,
        // since data is null before it and after endRow.
        data = DOMHelper.createElementNS(getDocument(), tagName);
        DOMHelper.setAttributeNS(data, attrName, value);

    }

    public void startRow(String attrName, String value1, String attrName2, String value2) {
        data = DOMHelper.createElementNS(getDocument(), tagName);
        DOMHelper.setAttributeNS(data, attrName, value1);
        DOMHelper.setAttributeNS(data, attrName2, value2);
    }

    public void endRow() {
        // With tagName notag the row is serialized with writeChildXml instead of toString. Either
        // way one line is written per row.
        if ("notag".equals(tagName)) {
            getWriter().write(DOMHelper.writeChildXml(data));
        } else {
            getWriter().write(DOMHelper.toString(data));
        }
        getWriter().println();
        data = null;
    }

    private Element getChild(String name, Element parent) {
        Element result = null;
        NodeList childs = parent.getChildNodes();
        // The first child with a matching name is reused, and one is appended only if none exists.
        // So print("a.b","x") followed by print("a.c","y") gives <a><b>x</b><c>y</c></a>.
        for (int i = 0; result == null && i < childs.getLength(); i++) {
            Node child = childs.item(i);
            if (name.equals(child.getNodeName())) {
                result = (Element) child;
            }
        }
        if (result == null) {
            result = DOMHelper.createElementNS(getDocument(), name);
            parent.appendChild(result);
        }
        return result;
    }

    private Element find(String path, Element parent) {
        Element result = null;
        // The recursive call re-encodes the remainder, which changes nothing: encoded names hold
        // no spaces and start with no digit.
        path = encodePath(path);
        int index = path.indexOf('.');
        if (index > -1) {
            String childName = path.substring(0, index);
            path = path.substring(index + 1);
            Element child = getChild(childName, parent);
            result = find(path, child);
        } else {
            result = getChild(path, parent);
        }
        return result;
    }

    public Element find(String path) {
        return find(path, data);
    }

    private String encodePath(String path) {
        StringBuilder result = new StringBuilder();
        // StringTokenizer skips empty segments, so "a..b" and ".a.b" both encode to "a.b".
        StringTokenizer tokenizer = new StringTokenizer(path, ".");
        while (tokenizer.hasMoreTokens()) {
            if (result.length() > 0) {
                result.append('.');
            }
            result.append(encodeName(tokenizer.nextToken()));
        }
        return result.toString();
    }

    private String encodeName(String name) {
        String result = name;

        // Spaces become underscores and a leading digit gets an "a" prefix, so "1st col" becomes
        // "a1st_col". An empty name is returned unchanged.
        if (result.length() > 0) {
            StringTool str = new StringTool(name);
            str.replace(" ", "_");
            result = str.toString();
            if (Character.isDigit(result.charAt(0))) {
                result = "a" + result;
            }
        }
        return result;
    }

    public void nextColumn() {
    }

    public void print(Exception e) {
        // The class name and message are escaped and stored as an Error child of the current row.
        Element child = getDocument().createElement("Error");
        child.appendChild(getDocument().createTextNode(BasicStringTool.escapeIllegalXmlChars(e.getClass().getName() + ":" + e.getMessage())));
        data.appendChild(child);
    }

    public void print(String name, int value) {
        Element el = find(name, data);
        el.appendChild(getDocument().createTextNode(Integer.toString(value)));
    }

    public void print(String name, long value) {
        Element el = find(name, data);
        el.appendChild(getDocument().createTextNode(Long.toString(value)));
    }

    public void print(String name, String value) {
        Element el = find(name, data);
        el.appendChild(getDocument().createTextNode(value));
    }

    public void print(String name, String attrName, String value) {
        Element el = find(name, data);
        DOMHelper.setAttributeNS(el, attrName, value);
    }

    public void print(String name, String attrName, int value) {
        print(name, attrName, Integer.toString(value));
    }

    public void print(String name, String attrName, long value) {
        print(name, attrName, Long.toString(value));
    }

    public void print(String name, boolean value) {
        print(name, Boolean.valueOf(value).toString());
    }

    public Element toElement() {
        Element result = DOMHelper.createElementNS(getDocument(), getRootTagName());
        if (getFileName() == null) {
            String content = getContent();
            // A notag root wrote no enclosing element, so the rows are wrapped in a notag element
            // to give the parser a single root.
            if ("notag".equals(getRootTagName()) && getFileName() == null) {
                content = "<" + getRootTagName() + ">" + content + "</" + getRootTagName() + ">";
            }
            Document doc = XmlDocumentStringHandler.createDocument(content);
            result = doc.getDocumentElement();
        } else {
            // File output is not held in memory, so only an element carrying a NOP comment is
            // returned.
            result.appendChild(getDocument().createComment("NOP"));
        }
        return result;
    }

}

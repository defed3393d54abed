/*
 * Writes report rows as delimited text. The constructor prints a header of the fixed column names
 * followed by the attribute paths. Each row is then built from print calls separated by nextColumn
 * and ended by endRow. Strings are quoted and escaped, numbers are written bare, and the name
 * arguments are ignored because position alone identifies a column.
 */
package de.elvotec.idea.bb.attr.reporter;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Report to CSV format
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CsvReportPrinter extends ReportPrinter {
    private String delim;
    private String[] columnNames;

    public CsvReportPrinter(Document document, String rootTagName, List<String> initialAttributeList, String path, int depth, String[] columnNames, String delim, String fileName, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
        super(document, rootTagName, initialAttributeList, path, depth, fileName, encoding);
        this.columnNames = columnNames;
        this.delim = delim;
        // Runs after super has opened the writer. The header lists the attribute paths as they
        // stand at construction, which is the sorted initial list because no user paths are set
        // yet.
        init();
    }

    private void init() {
        // Every fixed name is followed by the delimiter, while paths get delimiters only between
        // them: names {id,name}, delimiter ';' and paths {a,b} give the header id;name;a;b.
        for (int i = 0; i < columnNames.length; i++) {
            getWriter().print(columnNames[i]);
            getWriter().print(delim);
        }
        if (getAttributePaths().size() > 0) {
            getWriter().print(getAttributePaths().get(0));
            for (int i = 1; i < getAttributePaths().size(); i++) {
                getWriter().print(delim);
                getWriter().print(getAttributePaths().get(i));
            }
        }
        getWriter().println();
    }

    private String encoding(String value) {
        String result = "";
        StringTool s = new StringTool(value);
        // Backslashes are handled before quotes, so the backslash placed in front of each quote is
        // not doubled again.
        s.replace("\\", "\\\\");
        s.replace("\"", "\\\"");
        result = s.toString();
        return result;
    }

    /**
     * CSV rows need no opening marker, so both startRow variants write nothing.
     */
    public void startRow(String attrName, String value) {
    }

    public void endRow() {
        getWriter().println();
    }

    public void nextColumn() {
        getWriter().print(delim);
    }

    public void print(Exception e) {
        e.printStackTrace(getWriter());
    }

    public void print(String name, int value) {
        getWriter().print(value);
    }

    public void print(String name, long value) {
        getWriter().print(value);
    }

    public void print(String name, String value) {
        getWriter().print("\"");
        getWriter().print(encoding(value));
        getWriter().print("\"");
    }

    public void print(String name, String attrName, String value) {
        print(name + " " + attrName, value);
    }

    public void print(String name, String attrName, int value) {
        print(name + " " + attrName, value);
    }

    public void print(String name, String attrName, long value) {
        print(name + " " + attrName, value);
    }

    public void print(String name, boolean value) {
        print(name, Boolean.valueOf(value).toString());
    }

    public Element toElement() {
        Element result = DOMHelper.createElementNS(getDocument(), getRootTagName());
        // In memory mode the whole CSV text becomes the element's text; for file output only a NOP
        // comment is added.
        if (getFileName() == null) {
            result.appendChild(getDocument().createTextNode(getContent()));
        } else {
            result.appendChild(getDocument().createComment("NOP"));
        }
        return result;
    }

    public void startRow(String attrName, String value1, String attrName2, String value2) {
    }
}

package de.elvotec.idea.bb.attr.reporter;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.UserFAttrSearchCallback;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the attributes of users or contents as a report (CSV or XML, see {@link ReportPrinter}):
 * one row per object with its fixed columns (login of a user; project and name of a content)
 * followed by the values of the reported attribute paths. Used by the report modes of the user
 * and the metadata DynaMents.
 */
public class AttributeReporter {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** The reported objects are users. */
    public static final int TYPE_USER = 0;

    /** The reported objects are contents. */
    public static final int TYPE_CONTENT = 1;

    private static final String COLUMN_LOGIN = "login";
    private static final String COLUMN_PROJECT = "project";
    private static final String COLUMN_CONTENT = "content";
    private static final String ELEMENT_INDEX = "index";

    private static final String[] USER_COLUMNS = {COLUMN_LOGIN};
    private static final String[] CONTENT_COLUMNS = {COLUMN_PROJECT, COLUMN_CONTENT};

    private final ReportPrinter printer;
    private final int type;

    /**
     * @param document             document the result element is created in
     * @param type                 {@link #TYPE_USER} or {@link #TYPE_CONTENT}
     * @param rootTagName          tag of the result element
     * @param initialAttributeList the attribute paths to report; null to report the attributes
     *                             each object has
     * @param path                 attribute path the report is restricted to, null for all
     * @param depth                number of attribute levels below the path, negative for all
     * @param resultType           "csv" or "xml"
     * @param delim                column delimiter of the CSV format
     * @param itemTag              tag of one row in the XML format
     * @param fileName             file the report is written to; null or empty for the result
     *                             element
     * @param attrList             attributes of the XML root tag
     * @param encoding             encoding of the output
     */
    public AttributeReporter(Document document, int type, String rootTagName, List<String> initialAttributeList, String path, int depth,
                             String resultType, String delim, String itemTag, String fileName, String attrList, String encoding)
            throws UnsupportedEncodingException {
        this.type = type;
        // Any type other than TYPE_CONTENT gets the single login column.
        String[] columns = type == TYPE_CONTENT ? CONTENT_COLUMNS : USER_COLUMNS;
        // A null attrList is passed on as "".
        this.printer = ReportPrinter.get(document, rootTagName, initialAttributeList, path, depth, columns, resultType, delim, itemTag,
                fileName, attrList == null ? "" : attrList, encoding);
        // ReportPrinter.get answers null for a result type and file it has no printer for; failing
        // here means no later call meets a null printer.
        if (this.printer == null) {
            throw new IllegalArgumentException("no report printer for result type '" + resultType + "' and file '" + fileName + "'");
        }
    }

    // ------------------------------------------------------------------ attribute paths

    /**
     * Adds the path of the attribute and the paths of the attributes below it, down to the given
     * depth, to the list. Paths already in the list are not added again.
     *
     * @param paths list to fill
     * @param attr  attribute, may be null
     * @param depth levels below the attribute; 0 for the attribute only, negative for all
     */
    public static void collectAttributePaths(List<String> paths, Attribute attr, int depth) {
        if (attr == null) {
            return;
        }
        String attrPath = BAO.Attribute().getPath(attr);
        // A path already listed keeps its first position and is not added twice.
        if (!paths.contains(attrPath)) {
            paths.add(attrPath);
        }
        // Depth counts down per level and a negative depth never reaches 0, so the whole subtree
        // is walked; depth 1 adds the attribute and its children but not its grandchildren.
        if (depth != 0) {
            Iterator<Attribute> children = BAO.Attribute().getChildIterator(attr);
            while (children.hasNext()) {
                collectAttributePaths(paths, children.next(), depth - 1);
            }
        }
    }

    /**
     * Collects the attribute paths of a user below the given path (all named attributes without
     * a path).
     */
    private static void collectUserAttributePaths(List<String> paths, User user, String path, int depth) {
        // A non-empty path reads that one attribute; otherwise every named attribute of the set is
        // a starting point, each walked to the same depth.
        if (path != null && path.length() > 0) {
            collectAttributePaths(paths, BAO.User().getAttribute(user, path), depth);
        } else {
            Attributes attrs = BAO.User().getAttributes(user);
            if (attrs != null) {
                Iterator<?> iter = BAO.Attributes().idIterator(attrs);
                while (iter.hasNext()) {
                    // Each key is cast to String; a key of another type throws ClassCastException.
                    String key = (String) iter.next();
                    collectAttributePaths(paths, BAO.Attributes().getNamedAttribute(attrs, key), depth);
                }
            }
        }
    }

    /**
     * Collects the attribute paths of a content below the given path (all without a path); the
     * empty path of the root is left out.
     */
    private static void collectContentAttributePaths(List<String> paths, StandardContent content, String path, int depth) {
        // The root is read first; a content without one adds no paths, even when a path is given.
        Attribute attr = BAO.StandardContent().getAttribute(content, "", "", null);
        if (attr != null) {
            if (path != null && path.length() > 0) {
                // With a path the walk starts at that attribute instead; if it is missing, nothing
                // is added.
                attr = BAO.StandardContent().getAttribute(content, path, "", null);
            }
            collectAttributePaths(paths, attr, depth);
        }
        // The root has the empty path, which is no column; it is removed even when the walk
        // started below the root.
        paths.remove("");
    }

    /**
     * Builds the list of attribute paths to report for the users of a query: the paths that any
     * of the users found by the query has. Without a query null is returned, so that every user
     * is reported with its own attributes.
     *
     * @param context          processing context of the DynaMent
     * @param dynamentElement  the DynaMent element
     * @param depth            levels below the path, negative for all
     * @param path             attribute path the report is restricted to, null for all
     * @param query            the user query, null for no restriction
     * @return the sorted paths, or null
     */
    public static List<String> createUserAttributePathList(XmlDynaMentProcessingContext context, Element dynamentElement, int depth,
                                                           String path, UserQuery query) {
        if (query == null) {
            return null;
        }
        // The TreeSet merges the paths of all users without duplicates and sorts them, which fixes
        // the column order.
        TreeSet<String> result = new TreeSet<String>();
        UserManager userManager = ManagerFactory.getUserManager();
        Page<UserIdentity> page;
        // With a group path the users are listed by group with the PAM relation filter; the user
        // filter and the redundant-attribute callback are then not used.
        if (query.getGroupPath() != null && query.getGroupPath().length() != 0) {
            page = userManager.listByGroup(DBIdent.RDEUSER, null, query.getPamRelationDbFilter(), -1, null);
        } else {
            UserFAttrSearchCallback callback = query.isSearchWithRedundantAttributes() ? new UserFAttrSearchCallback(query) : null;
            page = userManager.list(DBIdent.RDEUSER, null, query.getUserDbFilter(), -1, callback);
        }
        de.elvotec.dbaccess.manager.UserManager users = ManagerService.getUserManager();
        for (UserIdentity oid : page) {
            // Each user is read in its own transaction, so a failure closes only that user's
            // transaction.
            try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
                tha.beginIfFirst();
                User user = userManager.read(tha, (ObjectIdentityImpl) oid, null);
                if (user != null) {
                    List<String> paths = new ArrayList<String>();
                    collectUserAttributePaths(paths, user, path, depth);
                    result.addAll(paths);
                }
            } catch (RuntimeException e) {
                // A RuntimeException for one user is logged at info and that user is skipped; the
                // others are still collected.
                logLogger.info("AttributeReporter: attributes of user {} not collected", e, oid);
            }
        }
        return new ArrayList<String>(result);
    }

    /**
     * Builds the list of attribute paths to report for the contents of a project, needed for the
     * header line of the CSV format: the paths that any content of the status has. For the XML
     * format null is returned, so that every content is reported with its own attributes.
     *
     * @param context         processing context of the DynaMent
     * @param dynamentElement the DynaMent element
     * @param depth           levels below the path, negative for all
     * @param path            attribute path the report is restricted to, null for all
     * @param onlyFinal       true for the final contents, false for the drafts
     * @param projectId       the project
     * @param csv             true for the CSV format
     * @return the sorted paths, or null
     */
    public static List<String> createContentAttributePathList(XmlDynaMentProcessingContext context, Element dynamentElement, int depth,
                                                              String path, boolean onlyFinal, String projectId, boolean csv) {
        // Only the CSV format needs the paths in advance, for its header line.
        if (!csv) {
            return null;
        }
        TreeSet<String> result = new TreeSet<String>();
        DBIdent dbIdent = DBIdent.getProject(projectId);
        ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
        // All contents are read in one transaction with no catch, so an exception from any content
        // ends the whole list.
        try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
            tha.beginIfFirst();
            // FINALONLY or DRAFTONLY selects the contents of one status.
            Page<ContentIdentity> page = contentManager.list(dbIdent, tha,
                    ContentManager.getContentStatusFilter(onlyFinal ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY), -1, null);
            for (ContentIdentity oid : page) {
                StandardContent content = contentManager.readContent(tha, oid, null);
                if (content != null) {
                    List<String> paths = new ArrayList<String>();
                    collectContentAttributePaths(paths, content, path, depth);
                    result.addAll(paths);
                }
            }
        }
        return new ArrayList<String>(result);
    }

    // ------------------------------------------------------------------ rows

    /**
     * Reports a user: its login and the values of the attribute paths.
     */
    public void print(User user) {
        // The user is handed to the printer before the row starts and before getAttributePaths is
        // read.
        printer.initAttributePaths(user);
        String login = user.getLogin();
        printer.startRow(COLUMN_LOGIN, login);
        // startRow gets the login as it is; the column prints a null login as "".
        printer.print(COLUMN_LOGIN, login == null ? "" : login);
        // The paths come as Object and are cast to String.
        for (Object attrPath : printer.getAttributePaths()) {
            printValue((String) attrPath, BAO.User().getAttribute(user, (String) attrPath));
        }
        printer.endRow();
    }

    /**
     * Reports a content: project, name and the values of the attribute paths in the language of
     * the locale.
     */
    public void print(IoletSession session, String projectId, StandardContent content, Locale locale) {
        printContent(projectId, content, locale, -1);
    }

    /**
     * Like {@link #print(IoletSession, String, StandardContent, Locale)}; the XML row also gets
     * the position of the content in the whole list.
     */
    public void print(IoletSession session, String projectId, StandardContent content, Locale locale, int counter) {
        printContent(projectId, content, locale, counter);
    }

    private void printContent(String projectId, StandardContent content, Locale locale, int counter) {
        printer.initAttributePaths(content);
        String name = content.getName();
        printer.startRow(COLUMN_PROJECT, projectId == null ? "" : projectId, COLUMN_CONTENT, name == null ? "" : name);
        printer.print(COLUMN_PROJECT, projectId == null ? "" : projectId);
        // The first column needs no nextColumn; the second one does.
        printer.nextColumn();
        printer.print(COLUMN_CONTENT, name == null ? "" : name);
        // The index element exists only in XML; a negative counter, as the overload without a
        // counter passes, adds none.
        if (counter >= 0 && printer instanceof XmlReportPrinter) {
            printer.print(ELEMENT_INDEX, counter);
        }
        // Without a locale the empty language tag is used; LocalePolicy.DEFAULT governs the lookup
        // either way.
        String languageTag = locale == null ? "" : LocaleUtils.toString(locale);
        for (Object attrPath : printer.getAttributePaths()) {
            Attribute attr = BAO.StandardContent().getAttribute(content, (String) attrPath, languageTag, LocalePolicy.DEFAULT);
            printValue((String) attrPath, attr);
        }
        printer.endRow();
    }

    /**
     * Writes one attribute column: the values joined by ", ". In the CSV format a missing
     * attribute gives an empty column, in the XML format no element.
     */
    private void printValue(String attrPath, Attribute attr) {
        if (printer instanceof XmlReportPrinter) {
            // The empty path is skipped in XML because it cannot be an element name; a missing
            // attribute writes no element.
            if (attr != null && attrPath.length() > 0) {
                printer.print(attrPath, BAO.Attribute().getValuesAsString(attr));
            }
        } else {
            // In CSV every path gets a column, empty when the attribute is missing, so the rows
            // stay aligned with the header.
            printer.nextColumn();
            printer.print(attrPath, attr == null ? "" : BAO.Attribute().getValuesAsString(attr));
        }
    }

    /**
     * Reports an error as a row of its own.
     */
    public void print(Exception e) {
        // The class name of the exception stands in the fixed column of the error row.
        printer.startRow("error", e.getClass().getName());
        printer.print(e);
        printer.endRow();
    }

    // ------------------------------------------------------------------ output

    /**
     * @return the size of the buffered report; 1 when the report is written to a file
     */
    public int getBufferSize() throws IOException {
        return printer.getBufferSize();
    }

    public void close() throws IOException {
        printer.close();
    }

    /**
     * @return the report as element (a placeholder when it was written to a file)
     */
    public Element toElement() {
        return printer.toElement();
    }

    /**
     * @return the buffered report, null when it was written to a file
     */
    public String getContent() {
        return printer.getContent();
    }

    /**
     * @return {@link #TYPE_USER} or {@link #TYPE_CONTENT}
     */
    public int getType() {
        return type;
    }
}

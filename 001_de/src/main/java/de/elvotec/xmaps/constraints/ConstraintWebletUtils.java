package de.elvotec.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.weblet.WebletHelper;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.process.WebFormDefinition;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormDIV;
import de.elvotec.idea.bb.weblet.support.webform.WebFormFieldSet;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormPanel;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormWindow;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageWebletParam;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.xmaps.content.webcomponent.plugin.WebComponentPluginHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision="$Revision: 1.11 $", name="$Name: 11.0.0.329_201201102318 $")
public class ConstraintWebletUtils {
    private static Logger logLogger = LoggerFactory
            .getLogger(BasicLoggerConstants.LOG);

    /** Maps each operand type to its expression template. */
    public final static Map<String, String> FIELD_TRANSLATION =
            new HashMap<String, String>();

    static {
        FIELD_TRANSLATION.put("constant", "${value}");
        FIELD_TRANSLATION.put("usergroup", "[#user:rde-groups#]");
        FIELD_TRANSLATION.put("userattribute", "[#user:${value}#]");
        FIELD_TRANSLATION.put("contentattribute", "[#content:${value}#]");
        FIELD_TRANSLATION.put("userdefine", "${value}");
    }


    /** the key to store the expression context in the web weblet session. */
    public final static String SESSION_EXPRESSION_CONTEXT =
            "xmaps.constraint.expression.context";

    /** the definition of the parameter for the start index. */
    public static final String PARAM_START_IDX = "startIdx";

    /** the definition of the parameter for the end index. */
    public static final String PARAM_END_IDX = "endIdx";

    /**
     * Overwrite cell.
     *
     * @param table
     *        input WebFormTable
     * @param x
     *        x (column index) of the start cell to overwrite
     * @param y
     *        y (row index) of the start cell to overwrite
     * @param deep
     *        deep (column size) of the region to overwrite
     * @param yd
     *        yd (row size) of the region to overwrite
     * @param bgColor
     *        the background color of the overwritten cells
     */
    public static void overwriteCell(WebFormTable table, int x, int y,
            int deep, int yd, String bgColor) {
        // One shared 15-pixel spacer fills every cell that is written in the region.
        WebFormSpace space = new WebFormSpace(15, null);
        // Rows run from y up to but excluding yd, so yd acts as an end row rather than a count.
        // For example, y=2 and yd=5 writes rows 2, 3 and 4. Columns run from x for deep cells, so
        // x=1 and deep=3 writes columns 1, 2 and 3.
        for (int i = y; i < yd; i++) {
            for (int j = x; j < x + deep; j++) {
                WebFormTableCell cell = new WebFormTableCell(space);
                cell.setBgColor(bgColor);
                if (i == y) {
                    if (j == x) {
                        cell.setCssClass("ioWebFormTreeTopLeft");
                    }
                    else {
                        cell.setCssClass("ioWebFormTreeTop");
                    }
                }
                else {
                    // Inner cells that are neither in the first column nor in the last row keep no
                    // CSS class of their own.
                    if (j == x) {
                        cell.setCssClass("ioWebFormTreeLeft");
                    }
                }

                // The bottom-row classes are set after the top and left classes and replace them.
                // When the region has a single row, its cells end up with the bottom classes only.
                if (i == yd - 1) {
                    if (j == x) {
                        cell.setCssClass("ioWebFormTreeBottomLeft");
                    }
                    else {
                        cell.setCssClass("ioWebFormTreeBottom");
                    }
                }
                table.overwriteCell(cell, j, i);
            }
        }
    }

    /**
     * Gets the background color for the given index.
     *
     * @param index
     *        the index selecting the color
     * @return the background color
     */
    public static String getBGcolor(int index) {
        String result = "#FFF1C7";

        // Indexes above 7 wrap with modulo 7, so the result cycles through seven slots. For
        // example, 9 gives 2 and a green tone, 14 gives 0, and 7 stays 7 because the check is
        // strictly greater than 7.
        int col = index;
        if (col > 7) {
            col = col%7;
        }
        // Indexes that map to 0 or 1, and any negative index, match no case and keep the default
        // colour. For example, 8 gives 1 and 14 gives 0, so both use the default.
        switch (col) {

        case 2:
            result = "#CCFF99";
            break;
        case 3:
            result = "#CCCCFF";
            break;
        case 4:
            result = "#CCCC99";
            break;

        case 5:
            result = "#99FFCC";
            break;

        case 6:
            result = "#99FF66";
            break;

        case 7:
            result = "#99CCFF";
            break;
        }
        return result;
    }

    /**
     * Creates the expression context.
     *
     * @param session
     *        the web weblet session (current session)
     * @param expression
     *        the parsed expression
     * @param returnURL
     *        the return script to be called by the CMS
     *
     * @return the expression constraints context
     */
    public static ExpressionConstraintsContext createExpressionContext(WebletSession session,
    		String expression, String returnURL) {
        ExpressionConstraintsContext expressionContext = new ExpressionConstraintsContext(expression ,returnURL);
        // This replaces any earlier context stored in the session, so only one expression dialog
        // context exists per session at a time.
        session.putValue(SESSION_EXPRESSION_CONTEXT,expressionContext);
        return expressionContext;
    }

    /**
     * Gets the expression context and removes it from the session.
     *
     * @param session
     *        the web weblet session (current session)
     *
     * @return the expression constraints context
     */
    public static ExpressionConstraintsContext getExpressionContext(WebletSession session) {
        // This is a read-once access: after it returns, later calls and getReturnURL, getElementID
        // and the select-box builders no longer see the context in the session.
        ExpressionConstraintsContext expressionContext = (ExpressionConstraintsContext)session.removeValue(SESSION_EXPRESSION_CONTEXT);
        return expressionContext;
    }

    /**
     * Builds the finish response.
     *
     * @param session
     *        the web weblet session (current session)
     * @param request
     *        the servlet request (current request)
     * @param response
     *        the servlet response (current response)
     * @param query
     *        the query
     * @param validated
     *        the validated
     * @param createDynament
     *        the create dynament
     *
     * @return the string
     */
    public static String buildFinishResponse(WebletSession session, WebletRequestImpl request,
            WebletResponseImpl response, String query, boolean validated,
            boolean createDynament) {
        // The CMS element helper must already be in the session under this key, normally put there
        // by callFromCMS; the cast and the calls below assume it is present and of this type.
        CMSElementHelperExpression cmsHelper =
                (CMSElementHelperExpression)session.getValue("xmaps.constraint.cms.element");
        String returnURL = cmsHelper.getCmsReturnURL();
        String placeholder = null;

        // With no query, no XML is built and the placeholder stays null, so only the encoding and
        // the return URL reach the script.
        if (query != null) {
            // The XML is built as UTF-8 and then encoded as UTF-8, independent of the display
            // charset used for the surrounding script.
            placeholder = cmsHelper.createXML(session,"UTF-8",validated,query,createDynament);
            placeholder = WebComponentPluginHelper.encode(placeholder, "UTF-8");
        }
        String encoding = response.getDisplayCharset();
        return CMSElementHelperExpression.getScript(encoding,returnURL,placeholder);
    }

    /**
     * Builds the finish response.
     *
     * @param session
     *        the web weblet session (current session)
     * @param request
     *        the servlet request (current request)
     * @param response
     *        the servlet response (current response)
     * @param constraint
     *        the constraint
     * @param validated
     *        the validated
     * @param createDynament
     *        the create dynament
     *
     * @return the string
     */
    public static String buildFinishResponse(WebletSession session, WebletRequestImpl request,
            WebletResponseImpl response, UserPermissionConstraint constraint,
            boolean validated, boolean createDynament) {
        // Same flow as the query variant: the helper must already be in the session, and a null
        // constraint leaves the placeholder null.
        CMSElementHelperExpression cmsHelper =
                (CMSElementHelperExpression)session.getValue("xmaps.constraint.cms.element");
        String returnURL = cmsHelper.getCmsReturnURL();
        String placeholder = null;

        if (constraint != null) {
            placeholder = cmsHelper.createXML(session,"UTF-8",validated,constraint,createDynament);
            placeholder = WebComponentPluginHelper.encode(placeholder, "UTF-8");
        }
        String encoding = response.getDisplayCharset();
        return CMSElementHelperExpression.getScript(encoding,returnURL,placeholder);
    }

    /**
     * Check expression syntax.
     *
     * @param session
     *        the web weblet session (current session)
     * @param req
     *        the servlet request (current request)
     *
     * @return the message
     */
    public static Message checkExpressionSyntax(WebletSession session, WebletRequestImpl req) {
        // An expression typed in the request wins. Only when the parameter is entirely absent is
        // the query rebuilt from the filter rows in the session.
        String expression = req.getParameter("txExpression");
        if (expression == null) {
            expression = getQuery(session);
        }
        CisResourceBundle rsrc = session.getResourceBundle();
        Message msg;
        // An empty expression is reported as an error message without running the syntax checker.
        if (BasicStringTool.isEmptyString(expression)) {
            msg = new Message(2, 0, "ECW0001E",rsrc.get("pmtEmptyExpression"));
        } else {
            msg = ExpressionConstraintWebletHelper.checkExpressionSyntax(rsrc,expression);
        }
        return msg;
    }

    /**
     * Gets the query.
     *
     * @param session
     *        the web weblet session (current session)
     *
     * @return the query
     */
    public static String getQuery(WebletSession session) {
        // This concatenates each filter's text in list order. No filters, or no list in the
        // session, yields an empty string rather than null.
        StringBuilder buffer = new StringBuilder();
        List list = (List) session.getValue("xmaps.constraint.filter");
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                ConstraintsFilter filter = (ConstraintsFilter) list.get(i);
                filter.filterAsString(buffer);
            }
        }
        return buffer.toString();
    }

    /**
     * Call in cms as modal dialog.
     *
     * @param session
     *        the web weblet session (current session)
     * @param weblet
     *        the weblet (current weblet)
     * @param req
     *        the servlet request (current request)
     * @param resp
     *        the servlet response (current response)
     *
     * @throws Exception
     *         the exception
     */
    public static void callFromCMS(WebletSession session, Weblet weblet,
            WebletRequestImpl req, WebletResponseImpl resp) throws Exception {
        // This is called before the session is read for filters.
        WebComponentPluginHelper.checkWebForm(session, weblet.getAlias());

        List list = (List) session.getValue("xmaps.constraint.filter");

        CisResourceBundle rsrc = session.getResourceBundle();
        WebFormDefinition def = WebletHelper.getWebFormDefinition("ECF0002F");
        WebForm form = def.newWebForm(session,req);

        try {
            // Filters are seeded only on the first call. Once a filter list exists in the session,
            // the request expression is ignored.
            if (list == null) {
            	String expression = null;
				CMSElementHelperExpression cmsHelper = (CMSElementHelperExpression) session.getValue("xmaps.constraint.cms.element");
				// The expression is taken only when the helper is created here. If a helper is
				// already in the session, the expression stays null and no filters are parsed from
				// it.
				if (cmsHelper == null) {
					cmsHelper = new CMSElementHelperExpression(req);
					session.putValue("xmaps.constraint.cms.element", cmsHelper);
					expression = cmsHelper.getExpression();
				}
				
				// An empty expression leaves the filter list unset; buildFilterTable then seeds a
				// single blank row.
				if (!BasicStringTool.isEmptyString(expression)){
					List<ConstraintsFilter> filters = ExpressionConstraintWebletHelper.expressionToFilter(expression);
					session.putValue("xmaps.constraint.filter",filters);
					// The group tree must be rebuilt whenever the filter list is replaced, because
					// bracket columns and header widths are read from it.
					updateGroupTree(session);
				}
            }

            // The frameset type is set before the dialog is built and the actions are added.
            form.setFramesetType(WebFormConstants.FrameSetType.CMS);
            createConstraintsFilterDialog(session, weblet, req, resp, form);
            form.addToRightActions(
                    new WebFormAction(session,"dmcheck","btCheck",rsrc.get("bttSyntaxCheck"),(String[][])null,rsrc.get("butSyntaxCheck")));
            form.addToRightActions(
                    new WebFormAction(session,"reset","btReset",rsrc.get("btnReset"),(String[][])null,
                    rsrc.get("btnReset")));
            form.addToRightActions( new WebFormAction(session,"ok","btFinishcms",rsrc.get("bttSelectOk"),(String[][])null, rsrc.get("butOK")));
            form.addToRightActions( new WebFormAction(session,"cancel","btCancelcms",rsrc.get("btnCancel")));
            resp.printWebForm(form);

        } catch (Exception e) {
            logLogger.log("",e);
            Message msg = new Message(2,0,"ECW0001E", e.toString());
            MessageWebletParam msgParam = new MessageWebletParam(0,msg);
            msgParam.setPositiveUrl(
                    session.buildUrl(weblet.getAlias(),"filter",new String []{"button","btCancelcms"}));
            msgParam.setCMSMessage();
            resp.showMessage(weblet,msgParam);
        }
    }



    /**
     * Update group tree.
     *
     * @param session
     *        the web weblet session (current session)
     */
    public static void updateGroupTree(WebletSession session) {
        // The tree starts at level -1 and is built from the current session filter list. It is
        // stored so that the header, the rows and the bracket table all use the same depth.
        ConstraintsGroupTree groupTree = new ConstraintsGroupTree(-1);
        groupTree.createGroupTree((List) session.getValue("xmaps.constraint.filter"),null);
        session.putValue("xmaps.constraint.group.tree",groupTree);
    }
    /**
     * Creates the constraints filter dialog.
     *
     * @param session
     *        the web weblet session (current session)
     * @param weblet
     *        the weblet (current weblet)
     * @param req
     *        the servlet request (current request)
     * @param resp
     *        the servlet response (current response)
     * @param form
     *        the form
     *
     * @throws Exception
     *         the exception
     */
    public static void createConstraintsFilterDialog(WebletSession session, Weblet weblet,
            WebletRequestImpl req, WebletResponseImpl resp, WebForm form)
            throws Exception {

        CisResourceBundle rsrc = session.getResourceBundle();
        WebFormWindow window = form.createWindow(rsrc.get("winFilter"));

        WebFormPanel panel = window.createPanel(rsrc.get("titFilter"));
        panel.setWebletSession(session);
        WebFormTable table = panel.createTable();

        // The form action is set after the table is built.
        buildFilterTable(session,weblet,req,table,rsrc);

        form.setAction(weblet.getAlias(),"filter");
        form.addOnlineHelp("ECF0001F");
    }

    /**
     * Builds the filter table.
     *
     * @param session
     *        the web weblet session (current session)
     * @param weblet
     *        the weblet (current weblet)
     * @param req
     *        the servlet request (current request)
     * @param table
     *        the table
     * @param rsrc
     *        the java resource bundle
     *
     * @throws Exception
     *         the exception
     */
    public static void buildFilterTable(WebletSession session,
    		Weblet weblet,
    		WebletRequestImpl req,
            WebFormTable table,
            CisResourceBundle rsrc) throws Exception {
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setWidthInPercent(100);

        createDisplayTable(session,weblet,table,rsrc);

        WebFormTable filterTable = new WebFormTable();
        table.createAndAppendCell(filterTable);

        filterTable.setCellPadding(1);
        filterTable.setCellSpacing(0);

        List<ConstraintsFilter> list = (List) session.getValue("xmaps.constraint.filter");
        // A missing or empty list is replaced by one blank filter with index 0, which is stored in
        // the session. The dialog therefore always shows at least one row, and the first row has
        // no And/Or box.
        if (list == null || list.isEmpty()) {
            list = new ArrayList<ConstraintsFilter>();
            ConstraintsFilter filter = new ConstraintsFilter();
            filter.setIndex(0);
            list.add(filter);
            session.putValue("xmaps.constraint.filter",list);
        }

        ConstraintsGroupTree groupTree =
                (ConstraintsGroupTree)session.getValue("xmaps.constraint.group.tree");

        // The header, each filter row and the last row all add getDeep()-based filler columns,
        // which keeps the columns aligned when a group tree exists.
        createHeader(session, weblet, req, filterTable, groupTree, rsrc);

        Iterator<ConstraintsFilter> iter = list.iterator();

        while (iter.hasNext()) {
            ConstraintsFilter filter = (ConstraintsFilter)iter.next();
            createFilterRow(session, filterTable, filter, groupTree, rsrc);
        }

        setLastRow(session,filterTable,groupTree,rsrc);
        // The bracket table is drawn only when a group tree exists in the session; without one, no
        // bracket cells are written.
        buildBracketTable(session,filterTable,groupTree,list,rsrc);

    }

    private static void buildBracketTable(WebletSession session,
            WebFormTable table,
            ConstraintsGroupTree groupTree,
            List<ConstraintsFilter> list,
            CisResourceBundle rsrc) {
        if (groupTree != null) {
            groupTree.buildBracketTable(session,table,-1,rsrc);
        }
    }

    /**
     * Creates the header.
     *
     * @param session
     *        the web weblet session (current session)
     * @param weblet
     *        the weblet (current weblet)
     * @param req
     *        the servlet request (current request)
     * @param table
     *        the table
     * @param groupTree
     *        the group tree
     * @param rsrc
     *        the java resource bundle
     */
    private static void createHeader(WebletSession session, Weblet weblet, WebletRequestImpl req,
            WebFormTable table,
            ConstraintsGroupTree groupTree,
            CisResourceBundle rsrc) {
        table.createAndAppendCell(new WebFormSpace(5, null));
        table.createAndAppendCell(new WebFormSpace());
        table.createAndAppendCell(new WebFormSpace());
        String groupImage = "groupselect";
        // Any txGroupError parameter in the request, whatever its value, switches the group button
        // to the error image.
        if (req.getParameter("txGroupError") != null) {
            groupImage = "errorgroup";
        }
        table.createAndAppendCell(
                new WebFormImageButton(groupImage,"btSelectgroup",rsrc.get("actSetBracket"),new String [] {"",""})
        );
        if (groupTree != null) {
            // One filler column is added for each nesting level beyond the first, matching
            // appendCol in createFilterRow.
            appendCol(table,groupTree.getDeep() -1,null);
        }
        String css = "ioWebFormLLabel";
        if ("xwcconstraint".equals(weblet.getAlias())){
        	css = "ioWebFormLLabel";
        }
        table.createAndAppendCell("And/Or",css);
        table.createAndAppendCell(rsrc.get("optAttributeType1"),css);
        table.createAndAppendCell(rsrc.get("optAttrName"),css);
        table.createAndAppendCell(rsrc.get("lblOperator"),css);
        table.createAndAppendCell(rsrc.get("optAttributeType2"),css);
        table.createAndAppendCell(rsrc.get("optAttrNameValue"),css);
        table.createAndAppendCell(new WebFormSpace()).setMaxWidth();
        table.appendRow();
    }


    /**
     * Creates the filter row.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param filter
     *        the filter
     * @param groupTree
     *        the group tree
     * @param rsrc
     *        the java resource bundle
     */
    private static void createFilterRow(WebletSession session, WebFormTable table, ConstraintsFilter filter,
            ConstraintsGroupTree groupTree, CisResourceBundle rsrc) {
        // The row's index is taken from the filter rather than from its list position, and it
        // becomes part of every parameter name and button argument in this row.
        int index = filter.getIndex();
        String indexStr = String.valueOf(index);

        table.createAndAppendCell(new WebFormSpace(5, null));

        table.createAndAppendCell(
                new WebFormImageButton("insertclause","btInsertrow",rsrc.get("btnInsertFilterLine"),
                    new String[] {PARAM_START_IDX, indexStr}));

        table.createAndAppendCell(
                new WebFormImageButton("removeclause","btRemoverow",rsrc.get("btnRemoveFilterLine"),
                    new String[] {PARAM_START_IDX, indexStr}));

        table.createAndAppendCell(new WebFormCheckbox("txIdx",indexStr,""));

        if (groupTree != null) {
            appendCol(table,groupTree.getDeep() -1,"#F1F1F1");
        }

        // The first filter has no preceding clause, so a 50-pixel spacer takes the place of the
        // And/Or box to keep the columns aligned.
        if (index == 0) {
            table.createAndAppendCell(new WebFormSpace(50,null));
        } else {
            createAndOrSelectBox(session, table, filter, rsrc);
        }

        // createType1SelectBox may change the filter's type1 to one allowed by the context, so
        // type1 is read only after it runs.
        createType1SelectBox(session, table, filter, rsrc);
        String filterType = filter.getType1();
        // User groups and the "none" operator take no left-hand value, so a spacer keeps the
        // column position.
        if ("usergroup".equals(filterType) || "none".equals(filter.getOperator())) {
            table.createAndAppendCell(new WebFormSpace(50,null));
        } else if ("userattribute".equals(filterType)) {
            createUserAttributeSelectBox(session, table, "value", filter.getValue(), filter, rsrc);
        } else if ("contentattribute".equals(filterType)) {
            createContentAttributeSelectBox(session, table, "value", filter.getValue(), filter, rsrc);
        } else {
            table.createAndAppendCell(
                    new WebFormInput(
                            ConstraintsFilter.getParameterName("value",filter.getIndex()),
                            30,MAX_CHAR,filter.getValue()));
        }
        // The operator box is added before the type2 check, and the "none" operator then hides the
        // type2 choice.
        createOperatorSelectBox(table, filter);
        if ("none".equals(filter.getOperator())) {
            table.createAndAppendCell(new WebFormSpace(50,null));
        } else {
            createType2SelectBox(session, table, filter, rsrc);
        }
        String filterType2 = filter.getType2();
        if ("userattribute".equals(filterType2)) {
            createUserAttributeSelectBox(session, table, "value2", filter.getValue2(), filter, rsrc);
        } else if ("contentattribute".equals(filterType2)) {
            createContentAttributeSelectBox(session, table, "value2", filter.getValue2(), filter, rsrc);
        } else {
            // For user groups the right-hand value holds group names, so this field allows up to
            // LONG_CHAR (1024) characters instead of MAX_CHAR (127).
            table.createAndAppendCell(
                    new WebFormInput(
                            ConstraintsFilter.getParameterName("value2",index),
                            30,"usergroup".equals(filterType)?LONG_CHAR:MAX_CHAR,filter.getValue2()));
        }
        // Only user-group rows get a group picker button; every other row gets a spacer so the row
        // has the same number of cells.
        if (!"usergroup".equals(filterType)) {
            table.createAndAppendCell(new WebFormSpace());
        } else {
            table.createAndAppendCell(
                    new WebFormImageButton("select","btSelGroup",rsrc.get("butSelect"),
                            new String[] {PARAM_START_IDX, indexStr}));
        }
        table.appendRow();
    }


    /**
     * Sets the last row.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param groupTree
     *        the group tree
     * @param rsrc
     *        the java resource bundle
     */
    private static void setLastRow(WebletSession session, WebFormTable table,
            ConstraintsGroupTree groupTree, CisResourceBundle rsrc) {
        table.createAndAppendCell(new WebFormSpace(5, null));
        table.createAndAppendCell(
                new WebFormImageButton("addclause","btAddrow",rsrc.get("btnAddFilterLine"),new String [] {"",""}));
        if (groupTree != null) {
            // After the add button, the last row is padded with deep+9 empty cells.
            appendCol(table,groupTree.getDeep() + 9,null);
        }
    }

    /**
     * Creates the display table.
     *
     * @param session
     *        the web weblet session (current session)
     * @param weblet
     *        the weblet (current weblet)
     * @param table
     *        the table
     * @param rsrc
     *        the java resource bundle
     */
    private static void createDisplayTable(WebletSession session, Weblet weblet,
    		WebFormTable table, CisResourceBundle rsrc) {
    	
    	String cssFieldSet = "ioWebFormFieldSet";
    	String cssFieldSetLegend = "ioWebFormFieldSetLegend";
    	
        if ("xwcconstraint".equals(weblet.getAlias())) {
        	cssFieldSet = "ioWebFormFieldSet";
        	cssFieldSetLegend = "ioWebFormFieldSetLegend";
        }
    	
        WebFormTable displayTable = new WebFormTable();
        displayTable.setWidthInPercent(100);
        table.createAndAppendCell(displayTable);
        table.appendRow();

        WebFormFieldSet fieldSetQuery = new WebFormFieldSet(rsrc.get("hflExpression"),cssFieldSetLegend,cssFieldSet);
        WebFormTableCell queryCell = displayTable.createAndAppendCell(fieldSetQuery);
        queryCell.setWidthInPercent(90);

        WebFormTable queryTable = new WebFormTable();
        queryTable.setWidthInPercent(100);
        fieldSetQuery.appendChild(queryTable);
        String query = getQuery(session);
        // A query made only of whitespace is shown as an empty spacer rather than as blank text.
        if (query.trim().length() == 0) {
            queryTable.createAndAppendCell(new WebFormSpace());
        } else {
            queryTable.createAndAppendCell(getQuery(session));
        }

        // Only the xwcconstraint alias gets a plain HTML button that calls localSubmit with
        // btRefresh; every other alias gets a form action.
        if (!"xwcconstraint".equals(weblet.getAlias())) {
        	displayTable.createAndAppendCell(
        			new WebFormAction(session,"refresh","btRefresh",rsrc.get("btnRefresh")));
        }else{
        	
        	WebFormDIV elementDIV = new WebFormDIV("");
        	elementDIV.appendChildsNode(getButtonNode("localSubmit( 'btRefresh', '' );","rdwecoBasicButton refresh",rsrc.get("btnRefresh"),rsrc.get("btnRefresh")));
        	displayTable.createAndAppendCell(elementDIV);
        }
    }
    
	/**
	 * Builds a SPAN node wrapping a button input with the given click action.
	 */
	public static HtmlNode getButtonNode(String action, String css , String value, String title){
    	HtmlNode node = new HtmlNode("SPAN");
    	node.setClass("rdwecoImageTextButton");
    	HtmlNode inputNode = new HtmlNode("input");
    	inputNode.setClass(css);
    	inputNode.setAttribute("onClick",action);
    	inputNode.setAttribute("type","button");
    	inputNode.setAttribute("value", value);
    	// The title attribute is written only when a title is given; the other attributes are
    	// always set.
    	if (title!=null){
    		inputNode.setAttribute("title", title);
    	}
    	node.appendChild(inputNode);
    	return node;
    }

    /** Maximum length of a value input field. */
    private static final int MAX_CHAR = 127;
    /** Maximum length of a value input field for user groups. */
    private static final int LONG_CHAR = 1024;

    /**
     * Append col.
     *
     * @param table
     *        the table
     * @param col
     *        the number of columns to append
     * @param bgColor
     *        the background color of the appended cells, or null
     */
    private static void appendCol(WebFormTable table,int col, String bgColor) {
        // A count of zero or less appends nothing. This happens when the group tree depth is 1 or
        // less.
        for (int i = 0; i < col; i++) {
            if (bgColor == null) {
                table.createAndAppendCell("");
            }
            else {
                table.createAndAppendCell("").setBgColor(bgColor);
            }
        }
    }

    /**
     * Creates the and or select box.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param filter
     *        the filter
     * @param rsrc
     *        the java resource bundle
     */
    private static void createAndOrSelectBox(WebletSession session, WebFormTable table, ConstraintsFilter filter,
            CisResourceBundle rsrc) {
        WebFormSelect selectBox =
                new WebFormSelect(
                        ConstraintsFilter.getParameterName("optionAndOr",filter.getIndex()),
                        filter.getOptionAndOr());
        selectBox.addOption("and","And");
        selectBox.addOption("or","Or");
        table.createAndAppendCell(selectBox);
    }

    /**
     * Creates the type1 select box.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param filter
     *        the filter
     * @param rsrc
     *        the java resource bundle
     */
    private static void createType1SelectBox(WebletSession session, WebFormTable table, ConstraintsFilter filter,
            CisResourceBundle rsrc) {
        Set<String> typeSet = null;
        ExpressionConstraintsContext context =
            (ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null) {
        	typeSet = context.getType1();
        }
        // If the context limits the allowed types and the current type1 is not among them, type1
        // is reset to the first element the set yields, or to "" when the set is empty. The filter
        // itself is changed, not just the display.
        if (typeSet != null && !typeSet.contains(filter.getType1())) {
        	String type = typeSet.isEmpty() ? "" : typeSet.iterator().next();
        	filter.setType1(type);
        }
        WebFormSelect selectBox =
                new WebFormSelect(
                        ConstraintsFilter.getParameterName("type1",filter.getIndex()),
                        filter.getType1());
        // A null type set means no restriction, so all four left-hand types are offered.
        if (typeSet == null || typeSet.contains("contentattribute")) {
        	selectBox.addOption("contentattribute",rsrc.get("optContentAttr"));
    	}
        if (typeSet == null || typeSet.contains("userattribute")) {
        	selectBox.addOption("userattribute",rsrc.get("optUserAttr"));
    	}
        if (typeSet == null || typeSet.contains("usergroup")) {
        	selectBox.addOption("usergroup",rsrc.get("optUserGroup"));
    	}
        if (typeSet == null || typeSet.contains("userdefine")) {
        	selectBox.addOption("userdefine",rsrc.get("optUserDefine"));
    	}

        // Changing the type submits the form with this row's index, so the value and operator
        // controls are rebuilt for the new type.
        selectBox.setEventHandler("onChange","localSubmit",new String[] {"'btSelecttype'","'?txSelected=" + filter.getIndex() + "'"});
        table.createAndAppendCell(selectBox);
    }

    /**
     * Creates the user attribute select box.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param paramName
     *        the param name
     * @param value
     *        the value
     * @param filter
     *        the filter
     * @param rsrc
     *        the java resource bundle
     */
    private static void createUserAttributeSelectBox(WebletSession session, WebFormTable table, String paramName,
    		String value, ConstraintsFilter filter, CisResourceBundle rsrc) {
        Set<String> attributes = null;
        ExpressionConstraintsContext context =
            (ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null) {
            attributes = context.getUserAttributes();
        }
        // With no attribute list from the context, a free-text input limited to MAX_CHAR replaces
        // the select box.
        if (attributes == null || attributes.isEmpty()) {
        	table.createAndAppendCell(
                    new WebFormInput(
                            ConstraintsFilter.getParameterName(paramName,filter.getIndex()),
                            30,MAX_CHAR,value));
        } else {
            WebFormSelect selectBox =
                new WebFormSelect(
                        ConstraintsFilter.getParameterName(paramName,filter.getIndex()),
                        value);
            // Options are offered in the set's iteration order, with each value used as its own
            // label.
            for (String attValue : attributes) {
            	selectBox.addOption(attValue,attValue);
            }
            table.createAndAppendCell(selectBox);
        }
    }

    /**
     * Creates the content attribute select box.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param paramName
     *        the param name
     * @param value
     *        the value
     * @param filter
     *        the filter
     * @param rsrc
     *        the java resource bundle
     */
    private static void createContentAttributeSelectBox(WebletSession session, WebFormTable table,
    		String paramName, String value, ConstraintsFilter filter, CisResourceBundle rsrc) {
        Set<String> attributes = null;
        ExpressionConstraintsContext context =
            (ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null) {
            attributes = context.getContentAttributes();
        }
        if (attributes == null || attributes.isEmpty()) {
        	table.createAndAppendCell(
                    new WebFormInput(
                            ConstraintsFilter.getParameterName(paramName,filter.getIndex()),
                            30,MAX_CHAR,value));
        } else {
            WebFormSelect selectBox =
                new WebFormSelect(
                        ConstraintsFilter.getParameterName(paramName,filter.getIndex()),
                        value);
            for (String attValue : attributes) {
            	selectBox.addOption(attValue,attValue);
            }
            table.createAndAppendCell(selectBox);
        }
    }

    /**
     * Creates the operator select box.
     *
     * @param table
     *        the table
     * @param filter
     *        the filter
     */
    private static void createOperatorSelectBox(WebFormTable table, ConstraintsFilter filter) {
        WebFormSelect selectBox =
            new WebFormSelect(
                    ConstraintsFilter.getParameterName("operator",filter.getIndex()),
                    filter.getOperator());
        selectBox.setEventHandler("onChange","localSubmit",new String[] {"'btSelectop'","'?txSelected=" + filter.getIndex() + "'"});
        // The "none" operator is offered only for user-defined left-hand types; choosing it hides
        // the type2 box and the value field.
        if ("userdefine".equals(filter.getType1())) {
        	selectBox.addOption("none","");
        }
        // User groups get a set-based operator list, while all other types get comparison
        // operators plus contains, containsany and notcontainsany.
        if ("usergroup".equals(filter.getType1())) {
        	selectBox.addOption("containsall","containsall");
        	selectBox.addOption("notcontainsall","notcontainsall");
        	selectBox.addOption("containsany","containsany");
        	selectBox.addOption("notcontainsany","notcontainsany");
        	selectBox.addOption("existsinall","existsinall");
        	selectBox.addOption("notexistsinall","notexistsinall");
        	selectBox.addOption("existsinany","existsinany");
        	selectBox.addOption("notexistsinany","notexistsinany");
        } else {
        	selectBox.addOption("eq","= (eq)");
        	selectBox.addOption("ne","<> (ne)");
        	selectBox.addOption("lt","< (lt)");
        	selectBox.addOption("gt","> (gt)");
        	selectBox.addOption("le","<= (le)");
        	selectBox.addOption("ge",">= (ge)");
        	selectBox.addOption("contains","contains");
        	selectBox.addOption("containsany","containsany");
        	selectBox.addOption("notcontainsany","notcontainsany");
        }
        table.createAndAppendCell(selectBox);
    }

    /**
     * Creates the type2 select box.
     *
     * @param session
     *        the web weblet session (current session)
     * @param table
     *        the table
     * @param filter
     *        the filter
     * @param rsrc
     *        the java resource bundle
     */
    private static void createType2SelectBox(WebletSession session, WebFormTable table, ConstraintsFilter filter, CisResourceBundle rsrc) {
        Set<String> typeSet = null;
        ExpressionConstraintsContext context =
            (ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null) {
        	typeSet = context.getType2();
        }
        // As with type1, a type2 outside the allowed set is overwritten on the filter with the
        // set's first element, or with "" when the set is empty.
        if (typeSet != null && !typeSet.contains(filter.getType2())) {
        	String type = typeSet.isEmpty() ? "" : typeSet.iterator().next();
        	filter.setType2(type);
        }
        WebFormSelect selectBox =
                new WebFormSelect(ConstraintsFilter.getParameterName("type2",filter.getIndex()),
                        filter.getType2());
        if (typeSet == null || typeSet.contains("constant")) {
        	selectBox.addOption("constant",rsrc.get("optConstant"));
    	}
        // With the "none" operator only "constant" may be offered.
        if (!"none".equals(filter.getOperator())) {
        	// The user-attribute option is left out when type1 is already a user attribute, so a
        	// user attribute is never compared with another user attribute.
        	if ((typeSet == null || typeSet.contains("userattribute")) && !"userattribute".equals(filter.getType1())) {
        		selectBox.addOption("userattribute",rsrc.get("optUserAttr"));
        	}
        	if (typeSet == null || typeSet.contains("userdefine")) {
        		selectBox.addOption("userdefine",rsrc.get("optUserDefine"));
        	}
        }
        selectBox.setEventHandler("onChange","localSubmit",new String[] {"'btSelecttype'","'?txSelected=" + filter.getIndex() + "'"});
        table.createAndAppendCell(selectBox);
    }

    /**
     * Update filter.
     *
     * @param session
     *        the web weblet session (current session)
     * @param req
     *        the servlet request (current request)
     * @param updateType
     *        the update type
     */
    public static void updateFilter(WebletSession session, WebletRequestImpl req, boolean updateType) {
        List list = (List) session.getValue("xmaps.constraint.filter");
        // The session must already hold the filter list. Each filter reads its request parameters
        // by list position i, which is expected to match the index used when its row was rendered.
        int len = list.size();
        for (int i = 0; i < len; i++) {
            ConstraintsFilter filter = (ConstraintsFilter) list.get(i);
            filter.updateFilter(req, i);
            // When updateType is true, each filter also adjusts itself to its current types after
            // the request values are read.
            if (updateType) {
            	filter.updateFilterForType();
            }
        }
    }

    /**
     * Gets the return url.
     *
     * @param session
     *        the web weblet session (current session)
     *
     * @return the return url
     */
    public static String getReturnURL(WebletSession session) {
        String returnURL = null;
        ExpressionConstraintsContext context =(ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null) {
            returnURL = context.getReturnURL();
        }
        return returnURL;
    }

    /**
     * Gets the element id.
     *
     * @param session
     *        the web weblet session (current session)
     *
     * @return the element id
     */
    public static String getElementID(WebletSession session) {
    	String elementID = null;
        ExpressionConstraintsContext context =(ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
        if (context != null){
        	elementID = context.getElementID();
        }
        return elementID;
    }

    /**
     * Prepare expression constraint.
     *
     * @param session
     *        the web weblet session (current session)
     * @param req
     *        the servlet request (current request)
     */
    public static void prepareExpressionConstraint(WebletSession session, WebletRequestImpl req) {
        List list = (List) session.getValue("xmaps.constraint.filter");
        // As in callFromCMS, the expression is parsed only when no filter list exists yet, so an
        // existing edit state is kept.
        if (list == null) {
        	String expression = getExpression(session,req);
        	if (!BasicStringTool.isEmptyString(expression)){
        		List<ConstraintsFilter> filters = ExpressionConstraintWebletHelper.expressionToFilter(expression);
        		session.putValue("xmaps.constraint.filter",filters);
        		updateGroupTree(session);
        	}
		}
	}

	private static String getExpression(WebletSession session, WebletRequestImpl req) {
		 String result = req.getParameter("txExpression");
		 ExpressionConstraintsContext context =
	         (ExpressionConstraintsContext)session.getValue(SESSION_EXPRESSION_CONTEXT);
		 // The context's expression is used only when the request has no txExpression. It is then
		 // cleared so that it seeds the filters only once.
		 if (context != null && result == null) {
			 result = context.getExpression();
			 context.setExpression(null);
		 }
		 return result;
	}
	
}

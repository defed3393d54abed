/*
 * Builds the quick-access content entry on administrator pages, either as a panel inside a form
 * window or as a row of toolbar controls. Both methods fetch the content LRU handler from the
 * session and clear the stored LRU return entry. Each adds a text input and a select box, both
 * tied to the lru_content_name field, plus a go action bound to btContent. The panel variant also
 * reads a stored status for the given attribute. It skips the panel when that status marks it
 * hidden, and writes the panel's hidden state back into the handler.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormPanel;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.idea.bb.weblet.support.webform.WebFormWindow;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.content.ContentLRUHandler;

@RevisionInfo(revision = "$Revision: 63407 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class AdministratorMenuUtils {

    public static void addLruWindow(WebletSession session,
                                    DSWebletRequest req,
                                    CisResourceBundle rsrc,
                                    WebFormWindow window,
                                    String attr) {
        // Cast directly to ContentLRUHandler, so any other object stored under this key raises
        // ClassCastException.
        ContentLRUHandler contentLRU = (ContentLRUHandler) session.forceValue("reddot.lru.content");
        int panelStatus = contentLRU.getPanelStatus(attr);
        // Cleared before the status check, so it is removed even when no panel is built.
        session.removeValue("session.lru.return");
        // status 2: panel hidden, status 0: panel minimized
        if (panelStatus != 2) {
            WebFormSelect contentBox = contentLRU.getSelectbox(session, rsrc);
            contentBox.setTargetField("lru_content_name");
            WebFormPanel panel = window.createPanel();
            panel.setTitle(rsrc.get("titQuickMenu"));
            // Appending the handler's name to the panel prefix gives each handler its own min/max
            // control id.
            panel.setMinMaxAction("btMinimize",
                    "rdeLrupanel" + contentLRU.getName(),
                    (panelStatus == 0),
                    req);
            panel.setTooltipp(rsrc.get("bttPanelOn"),
                    rsrc.get("bttPanelOff"));
            // Stores the panel's hidden state under attr, where the next call reads it back
            // through getPanelStatus.
            contentLRU.setPanelStatus(attr, panel.isHidden());
            WebFormTable lruTable = panel.createTable();
            lruTable.setCellPadding(0);
            // First row: a one-by-one spacer spanning all five columns used by the following rows.
            WebFormTableCell cell = new WebFormTableCell(new WebFormSpace(session, 1, 1, null));
            cell.setNoClosingIndent(true);
            cell.setColSpan(5);
            lruTable.appendCell(cell);
            lruTable.appendRow();
            // Second row: indent, label, the input prefilled with the last content name (up to
            // 1024 characters), a gap and the go button.
            lruTable.createAndAppendCell(new WebFormSpace(session, 5, null));
            lruTable.createAndAppendCell(rsrc.get("lblContentLRU"), "ioWebFormLLabel");
            WebFormInput selectCnt = new WebFormInput("lru_content_name",
                    25, 1024,
                    contentLRU.getLastContentName());
            // clickActionID links the input to btContent, the same action id as the go button.
            selectCnt.setNodeAttribute("clickActionID", "btContent");
            lruTable.createAndAppendCell(selectCnt);
            lruTable.createAndAppendCell(new WebFormSpace(session, 5, null));
            lruTable.createAndAppendCell(new WebFormAction(session,
                    "go", "btContent", rsrc.get("strGo")));
            lruTable.appendRow();
            // Third row places the select box under the input column, aligned to the top of its
            // cell.
            lruTable.createAndAppendCell(new WebFormSpace(session, 5, null));
            lruTable.createAndAppendCell(new WebFormSpace(session));
            WebFormTableCell selectCell = lruTable.createAndAppendCell(contentBox);
            selectCell.setNodeAttribute("valign", "top");
        }
    }

    public static void addLruToolbar(WebletSession session,
                                     CisResourceBundle rsrc,
                                     WebFormToolbar toolBar) {
        // Same session lookup and return-entry cleanup as addLruWindow, but with no panel status
        // check, so the controls are always added.
        ContentLRUHandler contentLRU = (ContentLRUHandler) session.forceValue("reddot.lru.content");
        session.removeValue("session.lru.return");
        WebFormSelect contentBox = contentLRU.getSelectbox(session, rsrc);
        contentBox.setNodeAttribute("tabindex", "0");
        contentBox.setTargetField("lru_content_name");
        // Every control is separated by a five-unit spacer, with spacers at both ends of the
        // group.
        toolBar.createSpacer(5);
        toolBar.appendChild(new WebFormText(rsrc.get("lblContentLRU")));
        toolBar.createSpacer(5);
        // Wider than the panel variant: 39 columns instead of 25, with the same 1024-character
        // limit.
        WebFormInput input = new WebFormInput("lru_content_name", 39, 1024, contentLRU.getLastContentName());
        input.setNodeAttribute("clickActionID", "btContent");
        toolBar.appendChild(input);
        toolBar.createSpacer(5);
        toolBar.appendChild(contentBox);
        toolBar.createSpacer(5);
        toolBar.appendChild(new WebFormAction(session, "go", "btContent", rsrc.get("strGo"), "0"));
        toolBar.createSpacer(5);
    }
}

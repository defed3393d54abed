/*
 * Builds the pieces of a preview top frame and its popups: a toolbar whose buttons each send a
 * reddot_select_mode number, an info panel showing login, URL and debug state, and select boxes
 * that depend on the mode. It also finds or creates the preview session linked to an admin
 * session, and it reads, copies, deletes and checks attributes held in a ParameterHandler under
 * dotted paths, where a child path is the parent path plus '.' plus the child name. config must
 * run before any other method that uses the three helper fields. getPreviewTopPage first refreshes
 * the preview context from the preview session and the request. Only after that does it render the
 * toolbar and info panel, so the button flags and shown values reflect the current request.
 */
package de.elvotec.xmaps.reddotmode;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.dynament.debug.model.AbstractDebugContext;
import com.weldero.deliveryserver.dynament.debug.model.DebugWebletHelper;
import com.weldero.deliveryserver.security.dialogtoken.DialogToken;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.idea.bb.weblet.support.webform.WebFormUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ElementParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.IncludeContentData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Default implementation of RedDotHelper interface.
 */
@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RedDotHelperImpl implements RedDotHelper {

    /** Session handler. */
    private SessionHelper sessionHelper;

    /** Helper for debug weblet functions. */
    private DebugWebletHelper debugWebletHelper;

    /** Weblet session helper. */
    private WebletSessionHelper webletSessionHelper;

    /**
     * {@inheritDoc}
     */
    public void config(ServiceConfigContext context) {
        // The helpers are looked up once here. Any later call that uses sessionHelper,
        // debugWebletHelper or webletSessionHelper throws a NullPointerException if config has not
        // run first.
        this.sessionHelper = DSHelperProvider.get(SessionHelper.class);
        this.debugWebletHelper = DSHelperProvider.get(DebugWebletHelper.class);
        this.webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
    }
    
    /**
     * Creates the toolbar of the preview top frame.
     */
    private WebFormElement createTopFrameToolbar(WebletSession session, RedDotPreviewContext previewContext,
                CisResourceBundle rsrc) {

        // Two flags control the toolbar. showAllButtons enables the edit, source and URL buttons.
        // externPreview keeps user selection, debug and refresh enabled. Example: an extern
        // preview that has a request gives showAllButtons false and externPreview true.
        boolean showAllButtons = true;
        boolean externPreview = previewContext.isExternPreview();

        // without a request there is no extern preview
        if (previewContext.getRequest() == null) {
            // When the context holds no request, extern preview is ignored and the full toolbar is
            // shown.
            externPreview = false;
        }
        if (externPreview) {
            showAllButtons = false;
        }

        // The XML and XSL edit flags start from showAllButtons and are then turned off one by one
        // when the matching content is null. In extern preview they are therefore always off.
        boolean showXmlEditButtons = showAllButtons;
        boolean showXslEditButtons = showAllButtons;

        if (showAllButtons) {
            if (previewContext.getXmlContent() == null) {
                showXmlEditButtons = false;
            }
            if (previewContext.getXslContent() == null) {
                showXslEditButtons = false;
            }
        }

        // Buttons appear in the order they are appended. Each one carries its reddot_select_mode
        // value as a request parameter.
        WebFormToolbar toolBar = new WebFormToolbar(session);
        toolBar.setCssClassRow("ioWebFormTblLabelLeft");

        // Spacer
        toolBar.createSpacer(5);

        // Selection buttons
        createActionButton(session, toolBar, "select_user", rsrc.get("bttSelectUser"), 0,
                showAllButtons || externPreview, previewContext);
        // Modes 0 and 1 open popups built by getSelectbox. The user button stays enabled in extern
        // preview; the URL button does not.
        createActionButton(session, toolBar, "select_url", rsrc.get("bttSelectUrl"), 1,
                showAllButtons, previewContext);
        toolBar.createSpacer(10);

        // Action to select frame XML
        toolBar.appendChild(new WebFormAction(session, "edit.framecontent", (showXmlEditButtons ? "btExec" : null),
                rsrc.get("bttEditFrameContent"), new String[][] {
                    { "reddot_select_mode", Integer.toString(2) }
                }, null));

        // Selection buttons
        createActionButton(session, toolBar, "edit.subcontent", rsrc.get("bttSelectSubContent"),
                3, showXmlEditButtons, previewContext);

        // Action to select frame XSL
        toolBar.appendChild(new WebFormAction(session, "edit.framexsl", (showXslEditButtons ? "btExec" : null),
                rsrc.get("bttEditFrameXsl"), new String[][] {
                    { "reddot_select_mode", Integer.toString(4) }
                }, null));
        // Modes 2 and 4 are direct actions without a popup. Modes 3 and 5 open the
        // included-content lists of getSelectbox. Each XML or XSL pair is enabled only by its own
        // content flag.
        createActionButton(session, toolBar, "edit.subxsl", rsrc.get("bttSelectSubXsl"), 5,
                showXslEditButtons, previewContext);
        toolBar.createSpacer(10);

        // Action to select results
        toolBar.appendChild(new WebFormAction(session, "source_code", (showAllButtons ? "btExec" : null),
                previewContext.getLastUrl() == null ? rsrc.get("bttShowSource") : rsrc.get("bttShowPage"), new String[][] {
                    { "reddot_select_mode", Integer.toString(9) }
                }, null));
        // The mode 9 label switches to bttShowPage when a last URL is stored. Mode 10 opens the
        // processed-content popup and needs showAllButtons.
        createActionButton(session, toolBar, "source_code_select", rsrc.get("bttSelectSource"),
                10, showAllButtons, previewContext);
        toolBar.createSpacer(10);

        // Action to switch debugging
        String debugTitle = "bttDebugOn";
        String debugIcon = "debug.on";
        // The icon and label show the state the click will switch to, so an active debug state
        // shows the off variant. Both variants send mode 6.
        if (previewContext.isDebug()) {
            debugTitle = "bttDebugOff";
            debugIcon = "debug.off";
        }
        toolBar.appendChild(new WebFormAction(session, debugIcon, (showAllButtons || externPreview ? "btExec" : null),
                rsrc.get(debugTitle), new String[][] {
                    { "reddot_select_mode", Integer.toString(6) }
                }, null));
        toolBar.createSpacer(10);

        // Action for update
        toolBar.appendChild(new WebFormAction(session, "refresh.newsession", (showAllButtons || externPreview ? "btExec" : null),
                rsrc.get("bttUpdateNewSession"), new String[][] {
                    { "reddot_select_mode", Integer.toString(7) }
                }, null));
        // Modes 7 and 8 differ only in mode number, icon and label. One is labelled for a new
        // session and one for the current session.
        toolBar.appendChild(new WebFormAction(session, "refresh.oldsession", (showAllButtons || externPreview ? "btExec" : null),
                rsrc.get("bttUpdateSession"), new String[][] {
                    { "reddot_select_mode", Integer.toString(8) }
                }, null));
        toolBar.createSpacer(10);

        // Action to show help
        WebFormAction button = new WebFormAction(session, "help_short", "btHelpPrev", rsrc.get("btnHelp"), (String[][]) null, null);
        // The help button has no select mode. Its click handler gets the help URL, built from the
        // weblet alias, wrapped in single quotes so it can serve as a JavaScript string argument.
        button.setEventHandler("onClick", "onlineHelpWindow", new String[] {
         // help id for online help
            "'" + WebletSessionUtils.buildUrl(session, previewContext.getWebletAlias(), "online/help", new String[] {
                "txHelpID", "XRS0001F"
        }) + "'" });
        toolBar.appendChild(button);
        return toolBar;
    }

    /**
     * Builds the info panel with login, URL and debug state.
     */
    private void buildInfos(WebletSession session, RedDotPreviewContext previewContext, WebFormTable topTable,
                CisResourceBundle rsrc) {
        // The info panel is a nested table placed in one cell of topTable. getPreviewTopPage
        // appends the row after this call returns.
        WebFormTable table = new WebFormTable(session);
        table.setCellPadding(0);
        table.setHeightInPercent(100);
        topTable.createAndAppendCell(table);

        table.setCssClass("marginTop"); 
        table.createAndAppendCell(new WebFormSpace(session, 5, null));
        table.createAndAppendCell(new WebFormImage(session, "image.clicks.icon.info", null, true));

        table.createAndAppendCell(new WebFormSpace(session, 5, null));
        table.createAndAppendCell(rsrc.get("hflUserLru"), "ioWebFormLLabel");
        // getLogin shows the current login, followed in parentheses by any pending new login, for
        // example "userA (userB)".
        table.createAndAppendCell(getLogin(previewContext));

        table.createAndAppendCell(new WebFormSpace(session));
        table.createAndAppendCell(rsrc.get("hflContentLru"), "ioWebFormLLabel");
        // getUrl returns a text element whose value is the readable content path and whose tooltip
        // is the stored preview URL.
        table.createAndAppendCell(getUrl(session, previewContext));

        table.createAndAppendCell(new WebFormSpace(session));
        table.createAndAppendCell(rsrc.get("hflDebugRD"), "ioWebFormLLabel");
        table.createAndAppendCell(previewContext.isDebug() ? rsrc.get("lblActive") : rsrc.get("lblInactive"));
    }

    /**
     * Method returns the login name to be shown in the info panel.
     * 
     * @param previewContext preview context
     * @return login name
     */
    private String getLogin(RedDotPreviewContext previewContext) {
        // If the pending new login equals the current login, it is cleared in the context as a
        // side effect, so later calls to getNewLogin also return null. Example: login "userA" with
        // new login "userA" gives "userA"; with new login "userB" it gives "userA (userB)".
        String login = previewContext.getLogin();
        String newLogin = previewContext.getNewLogin();
        if (login != null && login.equals(newLogin)) {
            previewContext.setNewLogin(null);
            newLogin = null;
        }
        String result = login;
        if (newLogin != null) {
            result += " (" + previewContext.getNewLogin() + ")";
        }
        return result;
    }

    /**
     * Method returns the URL to be shown in the info panel.
     * 
     * @param session web session
     * @param previewContext preview context
     * @return web form element containing preview url
     */
    private WebFormElement getUrl(WebletSession session, RedDotPreviewContext previewContext) {
        // The preview URL is read from the preview session and turned into "" when null, so the
        // tooltip conversion always gets a string.
        String previewUrl = SessionUtils.getPreviewUrl(sessionHelper.getPreviewSession(session));
        if (previewUrl == null) {
            previewUrl = "";
        }

        String prjID = previewContext.getCurrentProject();
        String xsl = previewContext.getXslContent();
        String xml = previewContext.getXmlContent();
        String weblet = previewContext.getWebletName();

        // The displayed path always starts with the weblet name and the project id. How XSL and
        // XML follow depends on the project's uniqueness property.
        StringBuilder url = new StringBuilder(weblet);
        url.append("/");
        url.append(prjID);

        // For these projects the path ends in xsl/xml when both are set, otherwise in whichever
        // one is present.
        if (ProjectPropertyUtils.getProjectUniquess(prjID)) {
            url.append("/");
            if (xsl != null && xml != null) {
                url.append(xsl).append("/").append(xml);
            }
            else {
                url.append(xsl == null ? xml : xsl);
            }
        }
        else {

            // In this case the XSL part is followed by the configured separator, and then the XML
            // part. A slash is inserted only when a part does not already start with one. Example:
            // weblet "w", project "p", xsl "a.xsl", xml "/b.xml" and separator S give
            // "w/p/a.xsl/S/b.xml".
            String xslXmlSeparator = ProjectPropertyUtils.getXslXmlSeparator();

            if (xsl != null && xsl.length() > 0) {
                if (xsl.charAt(0) != '/') {
                    url.append("/");
                }
                url = url.append(xsl).append("/").append(xslXmlSeparator);
            }
            if (xml != null && xml.length() > 0) {
                if (xml.charAt(0) != '/') {
                    url.append("/");
                }
                url.append(xml);
            }
        }
        // The path and the preview URL both go through convertFromRfc2109Name before they become
        // the text and its tooltip.
        return new WebFormSinglelineText(BasicStringTool.convertFromRfc2109Name(url.toString()), null, BasicStringTool.convertFromRfc2109Name(previewUrl));
    }

    /**
     * {@inheritDoc}
     */
    public WebFormElement getSelectbox(WebletSession session, RedDotPreviewContext previewContext, int mode) {
        // box stays null for any mode other than 0, 1, 3, 5 and 10. It is then passed to the table
        // as it is.
        WebFormSelect box = null;
        CisResourceBundle rsrc = session.getResourceBundle();
        String currPrjId = previewContext.getCurrentProject();

        if (mode == 0) {
            // The user and URL lists come from a per-project handler stored in the session under a
            // name derived from the project id.
            PreviewLRUHandler previewLRU =  (PreviewLRUHandler) session.forceValue(PreviewLRUHandler.getPreviewLruName(currPrjId));
            box = previewLRU.getUserSelectbox(rsrc);
        }
        else if (mode == 1) {
            // The URL list is built for the pending new login if one was chosen, otherwise for the
            // current login.
            String selectedUser = previewContext.getNewLogin();
            if (selectedUser == null) {
                selectedUser = previewContext.getLogin();
            }
            PreviewLRUHandler previewLRU =  (PreviewLRUHandler) session.forceValue(PreviewLRUHandler.getPreviewLruName(currPrjId));
            box = previewLRU.getURLSelectbox(selectedUser, rsrc);
        }
        else if (mode == 3 || mode == 5 || mode == 10) {

            // Modes 3, 5 and 10 share one select box. Its first option has an empty value and asks
            // the user to pick from the list.
            box = new WebFormSelect(session, "reddot_select_content", 1, false);
            box.addOption("", rsrc.get("hflSelectFromList"));
            IncludeContentData currentData = null;
            // The action is quoted so localSubmit receives it as a JavaScript string. It sends the
            // same mode back.
            String action = "'?reddot_select_mode=" + Integer.toString(mode) + "'";
            List includeList = null;
            // Mode 10 uses the XML lists when the content type is below 1 and the XSL lists when
            // it is exactly 1. Any other content type leaves includeList null, so the box keeps
            // only its prompt option.
            if ((3 == mode) || (10 == mode && previewContext.getContentType() < 1)) {
                DocumentRequestProtocol drp = previewContext.getDocumentRequestProtocol();
                if (drp != null) {
                    // Without a document request protocol, includeList stays null. Then no change
                    // handler and no entries are added, not even the current content.
                    includeList = drp.getIncludedContentXML();
                }

                if (previewContext.getXmlContent() != null) {
                    // The content currently shown is kept aside and appended after the included
                    // entries.
                    currentData = new IncludeContentData(previewContext.getCurrentProject(), previewContext.getXmlContent(), previewContext.getCurrentXmlLocale());
                }
            }
            else if (5 == mode
                     || (10 == mode && previewContext.getContentType() == 1)) {
                DocumentRequestProtocol drp = previewContext.getDocumentRequestProtocol();
                if (drp != null) {
                    includeList = drp.getIncludedContentXSL();
                }

                if (previewContext.getXslContent() != null) {
                    currentData = new IncludeContentData(previewContext.getCurrentProject(), previewContext.getXslContent(), previewContext.getCurrentXslLocale());
                }
            }

            if (includeList != null) {
                String submit = "'btEditselected'";
                // Mode 10 submits with btSelect. The editing modes 3 and 5 submit with
                // btEditselected.
                if (mode == 10) {
                    submit = "'btSelect'";
                }
                box.setEventHandler("onChange", "localSubmit", new String[] { submit, action });

                Iterator iter = includeList.iterator();
                // avoid double entries
                Set<String> set = new HashSet<String>();
                // Entries are keyed by their toString value. The set keeps only the first entry
                // for each key, so repeated includes show once. Named dependencies are skipped
                // completely.
                while (iter.hasNext()) {
                    IncludeContentData icd = (IncludeContentData) iter.next();
                    if (icd.isNamedDependency()) {
                        continue;
                    }

                    String key = icd.toString();
                    if (!set.contains(key)) {
                        set.add(key);
                        String name = getDisplayName(icd.getName(), icd.getLocale());
                        box.addOption(key, name);
                    }
                }
                // The current content is added after the loop and is not checked against the set
                // of keys.
                if (currentData != null) {
                    String name = getDisplayName(currentData.getName(), currentData.getLocale());
                    box.addOption(currentData.toString(), name);
                }
            }
        }
        if (box != null) {
            // The fixed id selectBoxId and the tabindex make the box reachable from script and by
            // keyboard focus.
            box.setNodeAttribute("tabindex", "0");
            box.setNodeAttribute("id", "selectBoxId");
        }

        // The popup is a single row: a spacer, the mode label, the box, the inputs for the mode,
        // and finally the close image.
        WebFormTable table = new WebFormTable(session);
        table.setCellPadding(0);
        table.setCssClass("popupTable");
        table.setNodeAttribute("tabindex", "0");
        table.createAndAppendCell(new WebFormSpace(session, 5, null));
        // getSelectedModeName returns "" for modes that have no label, so the label cell can be
        // empty.
        table.createAndAppendCell(new WebFormSinglelineText(getSelectedModeName(mode, rsrc), "NOBR"), "ioWebFormLLabel");
        table.createAndAppendCell(new WebFormSpace(session, 5, null));
        table.createAndAppendCell(box);
        table.createAndAppendCell(new WebFormSpace(session, 5, null));

        // In mode 0 the login typed into reddot_value is submitted through checkValueForSubmit.
        // The refresh checkbox starts checked but is disabled in extern preview.
        if (mode == 0) {
            WebFormImage loginImage = new WebFormImage(session, "image.action.ok", rsrc.get("btnLogin"), true);
            String objValue = "document.ioForm.reddot_value.value";
            loginImage.setEventHandler("onClick", "checkValueForSubmit", new String[] { "'btExec'", objValue, "''", "0" });
            loginImage.setNodeAttribute("tabindex", "0");
            table.createAndAppendCell(new WebFormInput("reddot_value", 50, 1024, false, false, ""), "ioWebFormLLabel");
            table.createAndAppendCell(loginImage);
            table.createAndAppendCell(new WebFormSpace(session, 5, null));
            WebFormCheckbox checkBox = new WebFormCheckbox("reddot_update_box", "yes", rsrc.get("btnRefresh"), true);
            checkBox.setNoBreak();
            if (previewContext.isExternPreview()) {
                checkBox.setDisabled(true);
            }
            table.createAndAppendCell(checkBox);
            table.createAndAppendCell(new WebFormSpace(session, 5, null));
        }
        else if (mode == 1) {
            // Mode 1 lets the user enter a weblet name, project and URL. The URL input's
            // clickActionID names this image by its id btnRefresh. The new-session checkbox starts
            // unchecked.
            WebFormImage loginImage = new WebFormImage(session, "image.action.ok", rsrc.get("btnRefresh"), true);
            loginImage.setEventHandler("onClick", "localSubmit", new String[] { "'btExec'", "''" });
            loginImage.setNodeAttribute("tabindex", "0");
            loginImage.setNodeAttribute("id", "btnRefresh");

            table.createAndAppendCell("URL", "ioWebFormLLabel");
            table.createAndAppendCell(new WebFormInput("reddot_weblet_name", 7, 20, false, false, previewContext.getWebletName()), "ioWebFormLLabel");
            table.createAndAppendCell(getProjectSelectBox(session, previewContext.getCurrentProject()), "ioWebFormLLabel");
            WebFormInput urlInput = new WebFormInput("reddot_value", 30, 1024, false, false, "");
            urlInput.setNodeAttribute("clickActionID", "btnRefresh");
            table.createAndAppendCell(urlInput, "ioWebFormLLabel");
            table.createAndAppendCell(loginImage);
            table.createAndAppendCell(new WebFormSpace(session, 5, null));
            WebFormCheckbox checkBox = new WebFormCheckbox("reddot_update_box", "yes", rsrc.get("hflNewSession"), false);
            checkBox.setNoBreak();
            table.createAndAppendCell(checkBox);
            table.createAndAppendCell(new WebFormSpace(session, 5, null));
        }
        else if (mode == 10) {
            // Mode 10 has the same weblet, project and value inputs as mode 1, but no session
            // checkbox.
            WebFormImage loginImage = new WebFormImage(session, "image.action.ok", rsrc.get("btnRefresh"), true);
            loginImage.setEventHandler("onClick", "localSubmit", new String[] { "'btExec'", "''" });
            loginImage.setNodeAttribute("tabindex", "0");
            loginImage.setNodeAttribute("id", "btnRefresh");

            table.createAndAppendCell("URL", "ioWebFormLLabel");
            table.createAndAppendCell(new WebFormInput("reddot_weblet_name", 7, 20, false, false, previewContext.getWebletName()), "ioWebFormLLabel");
            table.createAndAppendCell(getProjectSelectBox(session, previewContext.getCurrentProject()), "ioWebFormLLabel");
            WebFormInput sourceInput = new WebFormInput("reddot_value", 30, 1024, false, false, "");
            sourceInput.setNodeAttribute("clickActionID", "btnRefresh");
            table.createAndAppendCell(sourceInput, "ioWebFormLLabel");
            table.createAndAppendCell(loginImage);
            table.createAndAppendCell(new WebFormSpace(session, 5, null));
        }
        

        // Every popup gets a close image. It calls parent.hidePopup with popupSel, the same popup
        // id that createActionButton passes to create_popup.
        WebFormImage closeImage = new WebFormImage(session, "image.close", "close", true);
        closeImage.setEventHandler("onClick", "parent.hidePopup", new String[] { "'popupSel'" });
        closeImage.setNodeAttribute("tabindex", "0");

        WebFormTableCell cell5 = table.createAndAppendCell(closeImage, "topRight");
        cell5.setHAlign(2);
        cell5.setVAlign(0);
        // At 100 percent width this last cell takes the remaining row space, which pushes the
        // close image to the right edge.
        cell5.setWidthInPercent(100);
        return table;
        
    }

    /**
     * Returns the display name, shortened to its last 40 characters, with the locale appended.
     */
    private String getDisplayName(String name, Locale locale) {
        // Names longer than 40 characters keep only their last 40 characters behind "...".
        // Example: a 50 character name loses its first 10 characters. Names of 40 characters or
        // fewer are kept whole.
        int len = name.length();
        String result;
        if (len > 40) {
            result = "..." + name.substring(len - 40);
        }
        else {
            result = name;
        }
        // The locale is added in parentheses in the form LocaleUtils produces. A null locale adds
        // nothing.
        if (locale != null) {
            result = result + " (" + LocaleUtils.toString(locale) + ")";
        }
        return result;
    }

    /**
     * Returns the label of the given select mode.
     */
    private String getSelectedModeName(int mode, CisResourceBundle rsrc) {
        // Only modes 0, 1, 3, 5 and 10 have labels. Every other mode gives "".
        String result = "";
        switch (mode) {
        case 0:
            result = rsrc.get("hflUserLru");
            break;
        case 1:
            result = rsrc.get("hflContentLru");
            break;
        case 5:
            result = rsrc.get("hflIntegratedXsl");
            break;
        case 3:
            result = rsrc.get("hflIntegratedContent");
            break;
        case 10:
            result = rsrc.get("hflProcessedContent");
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Creates INFORMATION page table.
     * 
     * @param session
     *            weblet session
     * @param request
     *            weblet request
     * @param debugContext
     *            debug context
     * @param editable
     *            if true the panel is rendered as editable, else read only
     * @return web form table containing debug information
     */
    public WebFormTable getInfoPageTable(WebletSession session, DSWebletRequest request,
                    AbstractDebugContext debugContext, boolean editable) {
        // The toolbar receives attrMode before the SESSION default is applied below, so it may get
        // null. The info message always gets a non-null mode.
        RedDotConstants.AttributeMode attrMode = debugContext.getAttrMode();

        CisResourceBundle rsrc = session.getResourceBundle();

        WebFormTable mainTable = new WebFormTable(session);
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setWidthInPercent(100);
        mainTable.setBGColor("#F1F1F1");

        // Edit toolbar
        mainTable.createAndAppendCell(debugWebletHelper.createEditToolbar(session, request, debugContext, editable, true,
                        -2, attrMode, rsrc));
        mainTable.appendRow();

        if (attrMode == null) {
            attrMode = RedDotConstants.AttributeMode.SESSION;
        }

        // createPanelTable returns an inner table tied to mainTable. The info row goes into that
        // inner table, while mainTable is what gets returned.
        WebFormTable table = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titInformation"), "#F1F1F1");

        // The message key is "hflPreview_" followed by the mode's name, so each attribute mode has
        // its own text.
        String msgStr = rsrc.get("hflPreview_" + attrMode.getName());
        table.createAndAppendCell(new WebFormImage(session, "image.icon.info", null, true), "ioWebFormTblLabelLeft");
        table.createAndAppendCell(msgStr, "ioWebFormGroupTableEntryFieldLightLeft");
        table.appendRow();

        return mainTable;
    }

    /**
     * {@inheritDoc}
     */
    public String getPreviewTopPage(WebletSession session, DSWebletRequest req, RedDotPreviewContext previewContext) {
        // The context is refreshed from the preview session and the request first. This way the
        // toolbar and info panel see the latest login and URL choices.
        updatePreviewContext(session, sessionHelper.getPreviewSession(session), req, previewContext);
        CisResourceBundle rsrc = session.getResourceBundle();

        WebFormTable table = new WebFormTable(session);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setWidthInPercent(100);
        table.setBGColor("#F1F1F1");
        table.createAndAppendCell(createTopFrameToolbar(session, previewContext, rsrc));
        table.appendRow();

        buildInfos(session, previewContext, table, rsrc);
        table.appendRow();

        // The table is rendered as the preview top frame page. It uses the same popupSel name that
        // the popup buttons and the close image use.
        return WebFormUtils.getPageAsString(session, table, previewContext.getWebletAlias(), "preview",
                WebFormConstants.Frame.PREVIEW_TOP, (String[][]) null, "popupSel", "mainstyle.css",
                "preview.js", "content", "popup", "#F1F1F1", "RedDotWeblet");
    }

    /**
     * Creates action button and adds it to the toolbar.
     * 
     * @param session
     *            web session
     * @param toolBar
     *            toolbar to add the button to
     * @param iconName
     *            name of the icon
     * @param tooltip
     *            tooltip of the icon
     * @param mode
     *            select mode
     * @param showAllButtons
     *            flag if button is to be activated
     * @param previewContext
     *            preview context
     */
    private void createActionButton(WebletSession session, WebFormToolbar toolBar, String iconName,
                    String tooltip, int mode, boolean showAllButtons, RedDotPreviewContext previewContext) {

        // A disabled button gets a null action and no click handler. An enabled one opens the
        // popup through create_popup, passing the event, the popup id and the quoted popup URL for
        // its mode.
        WebFormAction button = new WebFormAction(session, iconName, (showAllButtons ? "btExec" : null),
                tooltip, new String[][] {
                    { "reddot_select_mode", Integer.toString(mode) }
                }, null);
        if (showAllButtons) {
            button.setEventHandler("onClick", "create_popup", new String[] {
                            "event",
                            "'popupSel'",
                            getButtonActionUrl(session, mode, previewContext)
            });
        }
        toolBar.appendChild(button);
    }

    /**
     * Method returns the quoted URL of the popup for the given select mode.
     * 
     * @param session
     *            web session
     * @param mode
     *            the selected mode
     * @param previewContext
     *            preview context
     * @return popup url string
     */
    private String getButtonActionUrl(WebletSession session, int mode, RedDotPreviewContext previewContext) {
        // The popup URL carries the select mode and the dialog token placeholder. It is wrapped in
        // single quotes to serve as a JavaScript string argument.
        return "'" + WebletSessionUtils.buildUrl(session, previewContext.getWebletAlias(), "show/popup",
                new String[][] {
                    { "reddot_select_mode", Integer.toString(mode) }, DialogToken.REQUESTPARAMETERPLACEHODLER
                }) + "'";
    }

    /**
     * Update preview context - all design dependent properties set to default and new values are set.
     * 
     * @param req web request
     */
    private void updatePreviewContext(WebletSession session, WebletSession previewSession, DSWebletRequest req, RedDotPreviewContext previewContext) {
        // The context is reloaded from the preview session and the admin session's project id.
        // setNew runs before the request values below are applied to the context.
        previewContext.setFromSession(previewSession, (String)session.getValue("xmaps.project.id"));
        previewContext.setNew();

        String previewLogin = previewContext.getLogin();

        // Check if there is a new URL and login created from the selectboxes
        String value = req.getParameter("lru_user_selectbox");
        // Empty or missing values are ignored. A chosen user that differs from the current login
        // becomes the pending login and clears any pending URL. Choosing the current login clears
        // the pending login.
        if (value != null && value.length() > 0) {
            if (!value.equals(previewLogin)) {
                previewContext.setNewLogin(value);
                previewContext.setNewUrl(null);
            }
            else {
                previewContext.setNewLogin(null);
            }
        }
        // The URL choice is applied after the login choice. When both are sent, the URL survives
        // the reset caused by a new login.
        value = req.getParameter("lru_preview_selectbox");
        if (value != null && value.length() > 0) {
            previewContext.setNewUrl(value); 
        }

    }

    /**
     * Creates the select box with all project names.
     */
    private WebFormSelect getProjectSelectBox(WebletSession session, String currentProject) {
        // currentProject is passed as the preselected value. Each project name serves as both the
        // option value and its label.
        WebFormSelect box = new WebFormSelect(session, "reddot_selected_project", 1, false, currentProject);
        for (String project : ProjectPropertyUtils.getProjectNames()) {
            box.addOption(project, project);
        }
        return box;
    }

    /**
     * {@inheritDoc}
     */
    public WebletSession getPreviewSession(WebletSession session, DSWebletRequest req) throws Exception {

        // A session that already is a preview session is returned unchanged; only the
        // preview-running flag below is set for its admin session.
        WebletSession previewSession = session;

        // Otherwise the preview session is fetched from the XMAPS pool, or created there, using
        // the preview id stored in the admin session.
        if (!SessionUtils.isPreviewSession(session)) {
	
	        // Weblet session pool to create the preview session
	        WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
	
	        // Get precise preview session
	        previewSession = webletSessionPool.getOrCreateWebletSession(WebletSessionPoolType.XMAPS, SessionUtils.getPreviewSid(session), req, true, false);
	
	        // A freshly created session is prepared from the servlet request before it is marked
	        // and linked.
	        if (previewSession.isNew()) {
	            webletSessionPool.prepareXmapsSession(req.getHttpServletRequest(), previewSession);
	        }
	        // The preview session is marked with the PREVIEW requestor type.
	        previewSession.getSessionUserData().setRequestorType(Requestor.RequestorType.PREVIEW);
	
	        // set session NOT cluster replicatable - this session is exclusively in the JVM
	        webletSessionHelper.setNonClusterReplicatable(previewSession);
	
	        // store known ids in sessions
	        SessionUtils.setAdminSid(previewSession, session.getId());
	        // Each session stores the other's id. The admin session keeps the preview id that the
	        // pool lookup above uses on later calls, and the preview session keeps the admin id.
	        SessionUtils.setPreviewSid(session, previewSession.getId());
	        // The admin session's frameset type is set to START whenever a preview session is
	        // attached.
	        session.getIdeaSessionData().getWebForm().setFramesetType(WebFormConstants.FrameSetType.START);
	
	        SessionUtils.setRedDotSession(previewSession, true);
	        // Both flags are set on the preview session, so on later calls isPreviewSession
	        // recognises it and skips this branch.
	        SessionUtils.setPreviewSession(previewSession, true);
        }

        // Store flag in admin session that preview is currently running
        SessionUtils.setPreviewRunning(sessionHelper.getAdminSession(previewSession), true);

        return previewSession;
    }

    /**
     * {@inheritDoc}
     */
    public String[] getAttributeValues(WebletSession session, DSWebletRequest req, ParameterHandler parameterHandler,
                    String path, RedDotConstants.AttributeMode attrMode) {
        // Values come first from the request. If the request has none, they come from a request
        // map saved in the session. That map is removed after it is read, so it serves only one
        // call.
        String[] values = req.getParameterValues("reddot_attribute_values");
        if (values == null) {
            // Fall back to request parameters stored in the session
            Map<String, String[]> map = (Map<String, String[]>) session.getValue("session.reddot.preview.request");
            if (map != null) {
                values = map.get("reddot_attribute_values");
                session.removeValue("session.reddot.preview.request");
            }
        }

        // If no values were submitted, password attributes are shown as "*****" instead of their
        // stored values. This is checked for the path itself and for the name that
        // contentParameterHandler resolves.
        if (values == null) {
            if (parameterHandler.isPasswordFlag(path)) {
                values = new String[] {
                    "*****"
                };
            }
            else {
                String attrName = debugWebletHelper.contentParameterHandler(session, parameterHandler, path, null,
                                attrMode);
                if (parameterHandler.isPasswordFlag(attrName)) {
                    values = new String[] {
                        "*****"
                    };
                }
                else {
                    // Otherwise the stored values of the resolved attribute name are returned.
                    values = parameterHandler.getParameterValues(attrName);
                }
            }
        }
        return values;
    }

    /**
     * {@inheritDoc}
     */
    public Element getDynamentResult(DSWebletRequest req, WebletSession session, AbstractDebugContext context) throws Exception {
        // The path parameter must be present. It gets the DYNAMENTS mode name as a prefix when
        // that is missing, so the selection and the mode lookup always see a full path id.
        String pathID = req.getParameter("reddot_attribute_path");
        if (!pathID.startsWith(RedDotConstants.AttributeMode.DYNAMENTS.getName())) {
            pathID = RedDotConstants.AttributeMode.DYNAMENTS.getName() + '.' + pathID;
        }
        context.setSelectedItem(pathID);
        String path = debugWebletHelper.getAttributePath(pathID);

        ParameterHandler parameterHandler = context.getParameterHandler(debugWebletHelper.getAttributeModeFromPath(pathID));
        // This should always be one of the dynament sub attributes
        ElementParameterHandler elementParameterHandler = (ElementParameterHandler)parameterHandler;
        Element result = debugWebletHelper.getDebugInformationElement(elementParameterHandler, path, "result");
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String checkAttributeName(WebletSession session, ParameterHandler parameterHandler, String parentPath, String name) {
        String message = null;
        String messageCode = null;
        
        // The name is checked first against the format constraints and then for uniqueness among
        // the parent's children. Only the first failure is reported.
        AttributeBao.NameCheckResult result = AttributeBao.checkNameConstraint(name);
        
        switch (result) {
        case INVALID_LENGTH:
            messageCode = "ATT0011E";
            break;
        // ILLEGAL_CHARS falls through into default, which only breaks, so its code stays ATT2012E.
        case ILLEGAL_CHARS:
            messageCode = "ATT2012E";
        default:
            break;
        }

        if (messageCode == null) {
            // Name fulfills constraints - now check whether it's already there
            List<String> list = parameterHandler.getChildren(parentPath);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                String childName = (String) iter.next();
                if (name.equals(childName)) {
                    messageCode = "ATT0014E";
                    break;
                }
            }
        }
        
        // If no code was set, null is returned and the name is accepted. ATT0011E fills {min} with
        // 1, ATT0014E fills {name} with the rejected name, and any other code uses its text
        // unchanged.
        if (messageCode != null) {
            CisResourceBundle rsrc = session.getResourceBundle();
            if (messageCode.equals("ATT0011E")) {
                StringTool msg = new StringTool(rsrc.get(messageCode));
                msg.replace("{min}", "1");
                message = msg.toString();
            }
            else if (messageCode.equals("ATT0014E")) {
                StringTool msg = new StringTool(rsrc.get(messageCode));
                msg.replace("{name}", name);
                message = msg.toString();
            }
            else {
                message = rsrc.get(messageCode);
            }
        }
        return message;
    }

    /**
     * {@inheritDoc}
     */
    public String getSelectedItem(String pathID, String attrName) {
        String parentPath = debugWebletHelper.getParentPath(pathID);
        String selectedItem;
        // The result is the parent path plus '.' plus attrName, or just the parent path when
        // attrName is null.
        if (attrName != null) {
            selectedItem = parentPath + '.' + attrName;
        }
        else {
            selectedItem = parentPath;
        }
        return selectedItem;
    }
    
    /**
     * {@inheritDoc}
     */
    public void copyAttribute(DSWebletRequest req, ParameterHandler parameterHandler, String path,
                    RedDotConstants.AttributeMode source, String name, String[] values) {
        String parentPath = debugWebletHelper.getParentPath(path);
        // Seems to be simple: create a new attribute, push values, transfer all child attributes
        String newAttributePath;
        // The copy becomes a sibling of the source under the same parent. At the root the parent
        // path is empty, so the new path is just the name. Example: parent "list" and name "copy"
        // give "list.copy".
        if (parentPath.length() == 0) {
            newAttributePath = name;
        }
        else {
            newAttributePath = parentPath + '.' + name;
        }

        // The path parameter is set to the copy, with the source mode name as its prefix, so later
        // reads of the parameter point at the new attribute.
        req.setParameter("reddot_attribute_path", source.getName() + '.' + newAttributePath);
        parameterHandler.setParameter(newAttributePath, values);

        // The values are written first, then the whole child tree of the source is copied under
        // the new path.
        copyChildren(parameterHandler, path, newAttributePath);
    }

    /**
     * Copies children attributes of list attribute to another list attribute.
     * 
     * @param parameterHandler
     *            parameter handler containing path attributes
     * @param path
     *            attribute path of current parent list item
     * @param newAttributePath
     *            attribute path of the new parent list item
     */
    public void copyChildren(ParameterHandler parameterHandler, String path, String newAttributePath) {
        // The copy works depth first. Each child's values are written under the same child name
        // below newAttributePath, and then its own children are copied. Example: "a.x" and "a.x.y"
        // become "b.x" and "b.x.y".
        List<String> list = parameterHandler.getChildren(path);
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            String childName = iter.next();
            String[] values = parameterHandler.getParameterValues(path + '.' + childName);
            parameterHandler.setParameter(newAttributePath + '.' + childName, values);
            copyChildren(parameterHandler, path + '.' + childName, newAttributePath + '.' + childName);
        }
    }

    /**
     * Cut out empty entries at the end of the passed array.
     * If all entries are empty an empty array is returned.
     * 
     * @param values string array to reduce
     * @return reduced string array
     */
    public String[] trimAttributeValues(String[] values) {
        // Only trailing "" entries are removed, and a null entry stops the scan. Example:
        // ["a","","b","",""] becomes ["a","","b"] and ["",""] becomes an empty array. A null
        // input, or one with no trailing empty entries, is returned as the same reference.
        String[] trimValues = values;
        if (values != null) {
            int len = values.length;
            int emptySize = 0;
            for (int i = len-1; i >= 0 && "".equals(values[i]); i--) {
                emptySize++;
            }
            if (emptySize > 0) {
                trimValues = new String[len-emptySize];
                System.arraycopy(values, 0, trimValues, 0, len-emptySize);
            }
        }
        return trimValues;
    }
    
    /**
     * {@inheritDoc}
     */
    public void deleteAttribute(WebletSession session, DSWebletRequest req, AbstractDebugContext context) throws Exception {
        // The attribute is removed from the handler for its mode. Its parent path then becomes the
        // selected item, both in the context and in the request parameter.
        String pathID = req.getParameter("reddot_attribute_path");
        String path = debugWebletHelper.getAttributePath(pathID);
        ParameterHandler parameterHandler = context.getParameterHandler(debugWebletHelper.getAttributeModeFromPath(pathID));
        parameterHandler.removeAttribute(path);
        String selectedItem = debugWebletHelper.getParentPath(pathID);
        context.setSelectedItem(selectedItem);
        req.setParameter("reddot_attribute_path", selectedItem);
    }

    /**
     * {@inheritDoc}
     */
    public RedDotPreviewContext getPreviewContext(WebletSession session) {

        // The context is created once per session, with alias ireddot and the session's project
        // id, and then reused. Its preview session link is refreshed on every call.
        RedDotPreviewContext previewContext = (RedDotPreviewContext) session.getValue("session.reddot.preview.context");
        if (previewContext == null) {
            previewContext = new RedDotPreviewContext();
            previewContext.setWebletAlias("ireddot");
            session.putValue("session.reddot.preview.context", previewContext);
            String currentProject = (String)session.getValue("xmaps.project.id");
            if (currentProject != null) {
                previewContext.setCurrentProject(currentProject);
            }
        }
        previewContext.setSession(sessionHelper.getPreviewSession(session));
        return previewContext;
    }
 
}

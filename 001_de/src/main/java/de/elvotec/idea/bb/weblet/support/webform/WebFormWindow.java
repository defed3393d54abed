package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.FrameSetType;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableHeaderNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.util.Requestor;

import java.util.Iterator;

/**
 * Represents a webform window.
 * This webform window can be contain webformpanels.
 *
 */
@RevisionInfo(revision = "$Revision: 1.49 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class WebFormWindow extends WebFormElement {

  private static final long  serialVersionUID = -55743317128795800L;
  private String             title            = null;
  private int                size             = 0;
  private boolean            percent          = false;
  private boolean            action           = false;
  private HtmlTableNode      actionTable      = null;
  private boolean            tabulator        = false;
  private boolean            tabSpaceRow      = false;
  private HtmlTableNode      tabulatorTable   = null;
  private FrameSetType       frameSetType     = null;
  private boolean            header           = false;
  private boolean            maxHeight        = false;
  private WebFormElement     headerElement    = null;
  private WebFormToolbar     toolBar          = null;
  private boolean            poorPage         = false;

  /**
   * Creates a new webform window.
   * @param aTitle the title of the window.
   * @param aSize the size of it.
   * @param inPercent true, if size should be calculated as % of screen
   */
  public WebFormWindow(final String aTitle, final int aSize, final boolean inPercent) {

    // Builds the window state in a fixed order; the no-argument, title-only and sized constructors
    // all end here, so every window starts with no action bar, no tabulator, no header element and
    // no toolbar, with the tab spacer row enabled.
    super();

    setTitle(aTitle);
    this.size = aSize;
    this.percent = inPercent;
    isWebFormWindow(true);
    hasAction(false);
    hasTabulator(false);

    header = false;
    maxHeight = false;
    toolBar = null;
    tabSpaceRow = true;
    poorPage = false;
  }

  /**
   * Creates a new webform window.
   */
  private WebFormWindow() {
    this("", 100, true);
  }

  /**
   * Creates a new webform window.
   * @param aTitle the title of the window.
   */
  public WebFormWindow(final String aTitle) {
    this(aTitle, 100, true);
  }

  /**
   * Constructs the element for the given session.
   */
  public WebFormWindow(final Requestor aSession, final String aTitle) {
    this(aTitle);
    setRequestor(aSession);
  }

  /**
   * creates a new webform window.
   * @param aTitle the title of the window.
   * @param fitSize fit the size of the window.
   */
  public WebFormWindow(final String aTitle, final boolean fitSize) {
    // Starts with size -1 so that, until setSizeAndPercent runs, getHtmlNode writes no width
    // attribute at all.
    this(aTitle, -1, false);
    setSizeAndPercent(fitSize);
  }

  /**
   * Creates a new webform window.
   * @param aTitle the title of the window.
   * @param aSize the size of it.
   */
  public WebFormWindow(final String aTitle, final int aSize) {
    this(aTitle, aSize, false);
  }

  /**
   * if true there are at no new panel. Is helpfull for print view.
   * @param p
   */
  public void setPoorPage(final boolean p) {
    poorPage = p;
  }

  /**
   * Fügt einen Buttonbalken ein
   * @param hasOrhasNot boolean
   */
  public void hasAction(final boolean hasOrhasNot) {
    action = hasOrhasNot;
  }

  /**
   * Inserts button actions.
   * @param aTableNode See WebFormElement.getActionHTMLTable.
   */
  public void insertAction(final HtmlTableNode aTableNode) {
    actionTable = aTableNode;
    hasAction(true);
  }

  /**
   * Returns if a webform window has an action.
   * @return true if it has an action.
   */
  public boolean hasAction() {
    return action;
  }

  /**
   * Setzt, ob Tabulatoren vorhanden sind
   * @param hasOrhasNot boolean
   */
  public void hasTabulator(final boolean hasOrhasNot) {
    tabulator = hasOrhasNot;
  }

  /**
   * Inserts tabulators.
   * @param aTableNode See WebFormElement.getTabHTMLTable.
   */
  public void insertTabulator(final HtmlTableNode aTableNode) {
    tabulatorTable = aTableNode;
    hasTabulator(true);
  }

  /**
   * Returns if a webform window has an tabulator.
   * @return true if it has an tabulator.
   */
  public boolean hasTabulator() {
    return tabulator;
  }

  /**
   * Header erzeugen
   * @param aHeaderElement WebFormElement
   */
  public void insertHeaderElement(final WebFormElement aHeaderElement) {
    headerElement = aHeaderElement;
    header = true;
  }

  /**
   * has a header?
   * @return boolean
   */
  public boolean hasHeaderElement() {
    return header;
  }

  /**
   * Setzt Grösse und ob in Prozent in einem Schritt.
   * @param fitSize Prozent, sonst absolute Größe
   */
  public void setSizeAndPercent(final boolean fitSize) {
    // true gives 100% width; false gives size -1, which getHtmlNode reads as "no width", not as a
    // pixel value.
    if (fitSize) {
      this.size = 100;
      this.percent = true;
    }
    else {
      this.size = -1;
      this.percent = false;
    }
  }

  /**
   * Setzt den Frameset typ
   * @param aFrameType FrameSetType
   */
  public void setFramesetType(final FrameSetType aFrameType) {
    this.frameSetType = aFrameType;
  }

  /**
   * Sets the title off a window.
   * @param aTitle the title.
   */
  public void setTitle(final String aTitle) {
    this.title = aTitle;
  }

  /**
   * Returns the title of the body window.
   * @return String the title.
   */
  public String getTitle() {
    return this.title;
  }

  /**
   * Sets the background image of the webform window (has no effect).
   * @param aBgImage the background image.
   */
  public void setBgImageName(final String aBgImage) {
  }

  /**
   * Setzt die Kopfzeile
   * @param table HTMLTableNode
   * @param titleRow boolean
   */
  private void setNewHeader(final HtmlTableNode table, final boolean titleRow) {
    // A 60-high spacer row always precedes the border cell, even when titleRow is false.
    setSpaceRow(table, "60", null);

    HtmlTableRowNode row = table.createRow();
    row.setAttribute("valign", "top");
    HtmlTableDataNode dataTopBorder = row.createData();
    dataTopBorder.setClass("topBorder");

    HtmlTableNode borderTable = new HtmlTableNode(2, 2, 0, null);
    borderTable.setWidthInPercent(100);
    borderTable.setBackgroundColor("#FFFFFF");

    if (titleRow) {
      HtmlTableNode headerTable = new HtmlTableNode();
      headerTable.setAttribute("background", buildSource("image.dialog_bg_middle"));
      headerTable.setHeight(27);
      headerTable.setBorder(0);
      headerTable.setCellSpacing(0);
      headerTable.setCellPadding(4);
      headerTable.setWidthInPercent(100);

      HtmlTableRowNode tableRowNode = headerTable.createRow();
      HtmlTableHeaderNode newHeader = tableRowNode.createHeader();
      newHeader.setClass("ioWebFormPanelHeader");

      // A null title is shown as "[ ]" so the header cell is never empty.
      newHeader.appendChild(new HtmlText(title == null ? "[ ]" : title));

      borderTable.createRow().createData(headerTable);
    }
    dataTopBorder.appendChild(borderTable);
  }

  /**
   * Create a new sub window to collect WebFormElements.
   * @return New webform panel sub window.
   */
  public WebFormPanel createPanel() {
    return createPanel(null);
  }

  /**
   * Create a new sub window to collect WebFormElements.
   * @return New webform panel sub window.
   */
  public WebFormPanel createPanel(final String aTitle) {
    WebFormPanel panel = new WebFormPanel(aTitle);
    appendChild(panel);
    return panel;
  }

  /**
   * Create a new sub window containing a table to collect WebFormElements.
   * @return The table inside the new webform panel sub window.
   */
  public WebFormTable createTableInPanel() {
    final WebFormPanel panel;
    // The window title is reused as the panel title; a null title uses the untitled panel
    // constructor.
    if (title != null) {
      panel = new WebFormPanel(title);
    }
    else {
      panel = new WebFormPanel();
    }
    WebFormTable table = new WebFormTable();

    if (maxHeight) {
      panel.setHeight("100%");
    }
    panel.appendChild(table);
    appendChild(panel);
    return table;
  }

  /**
   * Create a new sub window containing a table to collect WebFormElements.
   * @return The table inside the new webform panel sub window.
   */
  public WebFormTable createTableInPanel(WebletSession session) {
    // Same as createTableInPanel() apart from the session given to the panel; a change to one
    // should be made to both.
    WebFormPanel panel;
    if (title != null) {
      panel = new WebFormPanel(title);
    }
    else {
      panel = new WebFormPanel();
    }
    panel.setWebletSession(session);
    WebFormTable table = new WebFormTable();

    if (maxHeight) {
      panel.setHeight("100%");
    }
    panel.appendChild(table);
    appendChild(panel);
    return table;
  }

  /**
   * erzeuget eine Toolbar innerhalb des WebForm
   * @return WebFormToolbar
   */
  public WebFormToolbar createToolbar() {
    toolBar = new WebFormToolbar();
    return toolBar;
  }

  public void setTabSpaceRow(boolean a) {
    tabSpaceRow = a;
  }

  /**
   * Instantiates a new HTML representation of the window.
   * @return The html node conatining the html code of the instance.
   */
  @Override
  public HtmlNode getHtmlNode() {
    HtmlTableNode spaceTable;
    spaceTable = new HtmlTableNode(0, 0, 0, null);

    // Only POPUP, LOGIN and CMS_POPUP windows are left without 100% height; a null frame set type
    // gets full height.
    if (frameSetType != FrameSetType.POPUP) {
      if (frameSetType != FrameSetType.LOGIN) {
        if (frameSetType != FrameSetType.CMS_POPUP) {
          spaceTable.setHeightInPercent(100);
        }
      }
    }

    // A percent size is always written; an absolute size is written only when it is not -1. For
    // example, (100, true) gives width 100%, (600, false) gives width 600, and (-1, false) leaves
    // the width unset.
    if (percent) {
      spaceTable.setWidthInPercent(size);
    }
    else
    if (size != -1) {
      spaceTable.setWidth(size);
    }
    HtmlTableNode dataTable;
    HtmlTableNode lineTable;
    String bgColor;

    bgColor = "#FFFFFF";

    spaceTable.setAttribute("align", "center");
    spaceTable.setClass("topFrame");

    // The print layout puts each child in its own row of a single table, with a 10-high spacer
    // only between children, never after the last; borders, header, toolbar, tabulator and action
    // bar are all skipped.
    if (poorPage) { //wenig verschachtelter code für druckseiten
      dataTable = new HtmlTableNode(0, 0, 0, null);
      dataTable.setWidthInPercent(100);
      spaceTable.createRow().createData(dataTable);

      Iterator iterator = childIterator();
      while (iterator.hasNext()) {
        HtmlTableRowNode row = dataTable.createRow();
        if (maxHeight) {
          row.setAttribute("height", "100%");
        }
        row.createData(((WebFormElement)iterator.next()).getHtmlNode());

        if (iterator.hasNext()) {
          setSpaceRow(dataTable, "10", null);
        }
      }
    }
    else {

      HtmlTableNode borderTable = new HtmlTableNode(0, 0, 0, null);
      borderTable.setWidthInPercent(100);

      borderTable.setHeightInPercent(100);
      if (frameSetType != FrameSetType.LOGIN) {
        borderTable.setBackgroundColor(bgColor);
      }

      // Popup, CMS popup and login windows get the titled header above the content; the same three
      // types get contentBorderPop and a bottom border further down.
      if (frameSetType == FrameSetType.POPUP || frameSetType == FrameSetType.CMS_POPUP || frameSetType == FrameSetType.LOGIN) {
        setNewHeader(borderTable, true);
      }

      HtmlTableNode outerTable;

      if (frameSetType == FrameSetType.DYNAMENT) {
        outerTable = new HtmlTableNode(4, 0, 0, "contentTableOuter");
      }
      else {
        outerTable = new HtmlTableNode(4, 3, 0, "contentTableOuter");
      }
      if (maxHeight) {
        outerTable.setHeightInPercent(100);
      }
      if (hasHeaderElement()) {
        outerTable.createRow().createData(headerElement.getHtmlNode());
      }

      // Row order inside actionTabTable is: tabulator cell, filler row when there are no
      // tabulators, content, line table, 5-high spacer, then the action bar when there is one.
      // Rows are added in that order, so moving any of these calls reorders the page.
      HtmlTableNode actionTabTable = new HtmlTableNode(0, 0, 0, null);
      actionTabTable.setWidthInPercent(100);
      if (maxHeight) {
        actionTabTable.setHeightInPercent(100);
      }
      HtmlTableDataNode actionTabData;

      actionTabTable.setBackgroundColor(bgColor);
      dataTable = new HtmlTableNode(0, 0, 0, null);
      dataTable.setWidthInPercent(100);

      if (maxHeight) {
        dataTable.setHeightInPercent(100);
      }

      HtmlTableNode emptyTable = new HtmlTableNode(0, 0, 0, "contentTablePanelEmptyRow");
      emptyTable.setWidthInPercent(100);

      lineTable = new HtmlTableNode(0, 0, 0, null);
      lineTable.setWidthInPercent(100);

      HtmlTableRowNode spaceRow = spaceTable.createRow();
      spaceRow.setAttribute("valign", "top");
      spaceRow.createData(borderTable);

      HtmlTableRowNode borderRow = borderTable.createRow();
      borderRow.setAttribute("valign", "top");
      HtmlTableDataNode borderData = borderRow.createData(outerTable);
      if (frameSetType == FrameSetType.POPUP || frameSetType == FrameSetType.CMS_POPUP || frameSetType == FrameSetType.LOGIN) {
        borderData.setClass("contentBorderPop");
      }
      else {
        borderData.setClass("contentBorder");
      }
      outerTable.createRow().createData(actionTabTable);
      // This cell is created before the tabulator flag is read and is filled with tabulatorTable
      // only at the end, so it stays empty when there are no tabulators.
      actionTabData = actionTabTable.createRow().createData();

      if (!hasTabulator()) {
        actionTabTable.createRow().createData("");
      }

      HtmlTableDataNode actionData = actionTabTable.createRow().createData(dataTable);
      if (maxHeight) {
        actionData.setAttribute("height", "100%");
      }
      if (toolBar != null) {
        dataTable.createRow().createData(toolBar.getHtmlNode());
      }
      // The 10-high spacer goes between the toolbar and the first child, and only when tabulators
      // are shown.
      if (hasTabulator() && tabSpaceRow) {
        setSpaceRow(dataTable, "10", null);
      }

      Iterator iterator = childIterator();
      while (iterator.hasNext()) {
        HtmlTableRowNode row = dataTable.createRow();
        if (maxHeight) {
          row.setAttribute("height", "100%");
        }
        row.createData(((WebFormElement)iterator.next()).getHtmlNode());

        // Spacers go only between children, so the last child is followed directly by the line
        // table.
        if (iterator.hasNext()) {
          setSpaceRow(dataTable, "10", null);
        }
      }

      actionTabTable.createRow().createData(lineTable);

      setSpaceRow(lineTable, "1", null);
      setSpaceRow(actionTabTable, "5", null);

      if (action) {
        actionTabTable.createRow().createData(actionTable);
      }

      // Reads the field, not hasTabulator(); both return the same value. insertTabulator sets the
      // flag, but hasTabulator(true) alone sets it with tabulatorTable still null.
      if (tabulator) {
        if (frameSetType == FrameSetType.CMS) {
          dataTable.setClass("tableLeftRightLineCMS");
          lineTable.setClass("tableBottomLineCMS");
        }
        actionTabData.appendChild(tabulatorTable);
      }
      if (frameSetType == FrameSetType.POPUP || frameSetType == FrameSetType.CMS_POPUP || frameSetType == FrameSetType.LOGIN) {
        HtmlTableNode bottomBorderTable = new HtmlTableNode(0, 0, 0, "bottomBorder");
        bottomBorderTable.setWidthInPercent(100);
        setSpaceRow(bottomBorderTable, "1", null);
        borderTable.createRow().createData(bottomBorderTable);
      }
    }
    return spaceTable;
  }

  /**
   * Erzeugt eine Leerzeile
   * @param table HTMLTableNode
   * @param rowH String
   */
  private void setSpaceRow(final HtmlTableNode table, final String rowH, final String css) {
    HtmlTableRowNode row = table.createRow();
    if (css != null) {
      row.setClass(css);
    }
    row.setAttribute("height", rowH);
    // The cell holds two spaces with no closing indent, so the row keeps its height attribute
    // without adding whitespace around the content.
    HtmlTableDataNode data = row.createData("  ");
    data.setNoClosingIndent(true);
  }

  /**
   * Lässt Tabelle füllen
   * @param aMaxHeight boolean
   */
  public void setMaxHeight(final boolean aMaxHeight) {
    maxHeight = aMaxHeight;
  }

}

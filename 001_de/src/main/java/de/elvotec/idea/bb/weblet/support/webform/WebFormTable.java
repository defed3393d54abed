package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A simple wrapper around {@link HtmlTableNode}.
 *
 * @version $Revision: 1.21 $ $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebFormTable extends WebFormElement {


  private static final long serialVersionUID = -3866592475256668758L;

  /**
   * Constant for left horizontal alignment
   */
  public static int HALIGN_LEFT = 0;

  /**
   * Constant for centered horizontal alignment
   */
  public static int HALIGN_CENTER = 1;

  /**
   * Constant for right horizontal alignment
   */
  public static int HALIGN_RIGHT = 2;

  private int maxX;

  private int actX;

  private int maxY;

  private int cellSpacing;

  private int cellPadding = 5;

  private int border;

  private int width;

  private int halign;

  private int colSpan;

  private boolean widthPercent;

  private int height;

  private boolean heightPercent;

  private String cssClass;

  private List<List<Object>> vectorY;

  private String id;

  private String bgColor;

  private String background;

  /**
   * Constructs a new table without an explicit horizontal alignment
   */
  public WebFormTable() {
    // Sizes, spacing and alignment start at -1, the marker for leaving the attribute out of the
    // generated table.
    this.maxY = 0;
    this.vectorY = new ArrayList<List<Object>>();
    this.border = -1;
    this.width = -1;
    this.height = -1;
    this.cellSpacing = -1;
    this.halign = -1;
    // actX starts at -1 because every append pre-increments it, so the first appended cell lands
    // in column 0.
    this.actX = -1;
    this.id = null;
    this.bgColor = null;
    this.background = null;
  }

  /**
   * Constructs the element for the given session.
   */
  public WebFormTable(Requestor aSession) {
    this();
    setRequestor(aSession);
  }

  /**
   * Constructs a new table
   * 
   * @param hAlign
   *          The alignment of this table. Possible values: {@link #HALIGN_LEFT},
   *          {@link #HALIGN_CENTER}, {@link #HALIGN_RIGHT}
   */
  public WebFormTable(final int hAlign) {
    this();
    halign = hAlign;
  }

  /**
   * Sets the table height in percent (as string this would be .. height="50%")
   * 
   * @param aHeight
   *          The height in percent
   */
  public void setHeightInPercent(final int aHeight) {
    height = aHeight;
    heightPercent = true;
  }

  public void setWidthInPercent(final int aWidth) {
    width = aWidth;
    widthPercent = true;
  }

  public void setHeight(final int aHeight) {
    height = aHeight;
    heightPercent = false;
  }

  public void setWidth(final int aWidth) {
    width = aWidth;
    widthPercent = false;
  }

  public void setHAlign(final int hAlign) {
    halign = hAlign;
  }

  public void setBorder(final int aBorder) {
    border = aBorder;
  }

  public void setCellPadding(final int aPadding) {
    cellPadding = aPadding;
  }

  public void setCellSpacing(final int aSpacing) {
    cellSpacing = aSpacing;
  }

  public void setCssClass(final String aCssClass) {
    cssClass = aCssClass;
  }

  public void setColSpan(final int aSpan) {
    colSpan = aSpan;
  }

  /**
   * Returns null for any coordinate outside the grid or in a missing row, so reads never throw on
   * out-of-range indices.
   */
  private Object getObject(final int x, final int y) {
    List<Object> vectorX = null;
    if (0 <= y && y < vectorY.size()) {
      vectorX = vectorY.get(y);
    }
    if (vectorX == null) {
      return null;
    }
    Object anObject = null;
    if (vectorX != null && 0 <= x && x < vectorX.size()) {
      anObject = vectorX.get(x);
    }
    return anObject;
  }

  /**
   * The style is applied to the whole table through setCssClass, not to the appended cell; each
   * styled append replaces the table's class.
   */
  public WebFormTableCell appendCell(final WebFormTableCell aCell, final String aStyle) {
    setCell(aCell, ++actX, maxY);

    if (aStyle != null) {
      setCssClass(aStyle);
    }

    return aCell;
  }

  public WebFormTableCell appendCell(final WebFormTableCell aCell) {
    return appendCell(aCell, null);
  }

  public WebFormElement appendCell(final WebFormElement aCell, final String aStyle) {
    setCell(aCell, ++actX, maxY);
    if (aStyle != null) {
      setCssClass(aStyle);
    }
    return aCell;
  }

  public WebFormElement appendCell(final WebFormElement aCell) {
    return appendCell(aCell, null);
  }

  /**
   * Appends a horizontal rule
   * 
   * @return WebFormElement
   */
  public WebFormElement appendHRule() {
    // A horizontal rule is rendered as a nested table, full width and one unit high, whose look
    // comes from its CSS class.
    WebFormTable aTable = new WebFormTable();
    aTable.setWidthInPercent(100);
    aTable.setCellPadding(1);
    aTable.setCellSpacing(1);
    aTable.setHeight(1);
    aTable.setCssClass("ioWebFormGroupTableHeaderField");
    setCell(aTable, ++actX, maxY);
    return aTable;
  }

  /**
   * Appends a horizontal rule
   * 
   * @param aStyle
   *          the css-style to apply to the hr-table
   * @return WebFormElement
   */
  public WebFormElement appendHRule(final String aStyle) {
    WebFormTable aTable = new WebFormTable();
    aTable.setWidthInPercent(100);
    aTable.setCellPadding(1);
    aTable.setCellSpacing(1);
    aTable.setHeight(1);
    aTable.setCssClass(aStyle == null ? "ioWebFormGroupTableHeaderField" : aStyle);
    setCell(aTable, ++actX, maxY);
    return aTable;
  }

  /**
   * Moves to the row after the lowest row written so far and resets the cursor to column 0 of it.
   * Returns the new row index.
   */
  public int appendRow() {
    actX = -1;

    return ++maxY;
  }

  /**
   * Clearing writes null, which renders as an empty td; a span mark left by the removed cell stays
   * in place.
   */
  public void removeCell(final int x, final int y) {
    setObject(null, x, y);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anElement
   *          The content to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement anElement) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
    } else {
      cell = new WebFormTableCell(anElement);
    }

    // Returns null when the target slot is covered by an earlier span; actX has already moved past
    // it, so the next append tries the following column.
    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement anElement, final String aClass) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement anElement, final String aClass,
      final int aColSpan) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }
    cell.setColSpan(aColSpan);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param manyElements
   *          The contents to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement[] manyElements) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param manyElements
   *          The contents to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement[] manyElements, final String aClass) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setCssClass(aClass);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param manyElements
   *          The contents to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final WebFormElement[] manyElements,
      final String aClass, final int aColSpan) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setCssClass(aClass);
    cell.setColSpan(aColSpan);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aText
   *          The text to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final String aText) {
    return appendCell(new WebFormTableCell(aText));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aText
   *          The text to be appended
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final String aText, final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText);
    cell.setColSpan(aColSpan);
    return appendCell(cell);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final String aText, final String aClass) {
    return appendCell(new WebFormTableCell(aText, aClass));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final String aText, final String aClass,
      final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText, aClass);
    cell.setColSpan(aColSpan);
    return appendCell(cell);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param anElement
   *          The content to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final WebFormElement anElement) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
    } else {
      cell = new WebFormTableCell(anElement);
    }

    cell.setWidth(aWidth);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final WebFormElement anElement,
      final String aClass) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }
    cell.setWidth(aWidth);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final WebFormElement anElement,
      final String aClass, final int aColSpan) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }

    cell.setColSpan(aColSpan);
    cell.setWidth(aWidth);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param manyElements
   *          The contents to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final WebFormElement[] manyElements) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setWidth(aWidth);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param manyElements
   *          The contents to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final WebFormElement[] manyElements,
      final String aClass) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setCssClass(aClass);

    cell.setWidth(aWidth);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param aText
   *          The text to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final String aText) {
    return appendCell(new WebFormTableCell(aText, aWidth));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param aText
   *          The text to be appended
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final String aText,
      final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText);
    cell.setColSpan(aColSpan);
    cell.setWidth(aWidth);
    return appendCell(cell);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final String aText,
      final String aClass) {
    return appendCell(new WebFormTableCell(aText, aClass, aWidth));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param aWidth
   *          The width of the cell
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int aWidth, final String aText,
      final String aClass, final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText, aClass, aWidth);
    cell.setColSpan(aColSpan);
    return appendCell(cell);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param anElement
   *          The content to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final WebFormElement anElement) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
    } else {
      cell = new WebFormTableCell(anElement);
    }

    cell.setWidthInPercent(anyPercent);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final WebFormElement anElement, final String aClass) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }
    cell.setWidthInPercent(anyPercent);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param anElement
   *          The content to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final WebFormElement anElement, final String aClass, final int aColSpan) {
    WebFormTableCell cell;

    if (anElement instanceof WebFormTableCell) {
      cell = (WebFormTableCell) anElement;
      cell.setCssClass(aClass);
    } else {
      cell = new WebFormTableCell(anElement, aClass);
    }

    cell.setColSpan(aColSpan);
    cell.setWidthInPercent(anyPercent);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param manyElements
   *          The contents to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final WebFormElement[] manyElements) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setWidthInPercent(anyPercent);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param manyElements
   *          The contents to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final WebFormElement[] manyElements, final String aClass) {
    WebFormTableCell cell;

    cell = new WebFormTableCell(manyElements);

    cell.setCssClass(aClass);

    cell.setWidthInPercent(anyPercent);

    if (setCell(cell, ++actX, maxY)) {
      return cell;
    } else {
      return null;
    }
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          Passed on to the created cell.
   * @param aText
   *          The text to be appended
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final String aText) {
    // Here the flag goes to the cell constructor, unlike the element-based percent overloads,
    // which always apply a percent width.
    return appendCell(new WebFormTableCell(aText, anyPercent, percent));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          This boolean has no impact. It is the mark that this is the percent based method of the
   *          createAndAppendCell() methods family.
   * @param aText
   *          The text to be appended
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final String aText, final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText);
    cell.setColSpan(aColSpan);
    cell.setWidthInPercent(anyPercent);
    return appendCell(cell);
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          Passed on to the created cell.
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final String aText, final String aClass) {
    return appendCell(new WebFormTableCell(aText, aClass, anyPercent, percent));
  }

  /**
   * Appends a cell. The content will be appended from left to right.
   * 
   * @param anyPercent
   *          The width of the cell in percent
   * @param percent
   *          Passed on to the created cell.
   * @param aText
   *          The text to be appended
   * @param aClass
   *          the css-class to apply to this cell
   * @param aColSpan
   *          The number of columns to occupy
   * @return The generated cell
   */
  public WebFormTableCell createAndAppendCell(final int anyPercent, final boolean percent,
      final String aText, final String aClass, final int aColSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText, aClass, anyPercent, percent);
    cell.setColSpan(aColSpan);
    return appendCell(cell);
  }

  /**
   * Places the cell at an explicit position; a write beyond the current size grows the grid and
   * moves the append cursor to that column.
   */
  public WebFormTableCell createCell(final WebFormElement anElement, final int x, final int y) {
    return createCell(anElement, x, y, 1);
  }

  public WebFormTableCell createCell(final WebFormElement anElement, final int x, final int y,
      final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(anElement);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final WebFormElement anElement, final String aClass,
      final int x, final int y) {
    return createCell(anElement, aClass, x, y, 1);
  }

  public WebFormElement createHRule(final String aClass, final int x, final int y) {
    return createHRule(aClass, x, y, 1);
  }

  public WebFormElement createHRule(final String aClass, final int x, final int y, final int aColSpan) {
    WebFormTable aTable = new WebFormTable();
    aTable.setWidthInPercent(100);
    aTable.setCellPadding(1);
    aTable.setCellSpacing(1);
    aTable.setHeight(1);
    aTable.setCssClass(aClass == null ? "ioWebFormGroupTableHeaderField" : aClass);
    aTable.setColSpan(aColSpan);

    if (setCell(aTable, x, y)) {
      return aTable;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final WebFormElement anElement, final String aClass,
      final int x, final int y, final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(anElement, aClass);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final WebFormElement[] manyElements, final String aClass,
      final int x, final int y) {
    return createCell(manyElements, aClass, x, y, 1);
  }

  public WebFormTableCell createCell(final WebFormElement[] manyElements, final String aClass,
      final int x, final int y, final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(manyElements, aClass);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final WebFormElement[] manyElements, final int x, final int y) {
    return createCell(manyElements, x, y, 1);
  }

  public WebFormTableCell createCell(final WebFormElement[] manyElements, final int x, final int y,
      final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(manyElements);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final String aText, final int x, final int y) {
    return createCell(aText, x, y, 1);
  }

  public WebFormTableCell createCell(final String aText, final int x, final int y, final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public WebFormTableCell createCell(final String aText, final String aClass, final int x,
      final int y) {
    return createCell(aText, aClass, x, y, 1);
  }

  public WebFormTableCell createCell(final String aText, final String aClass, final int x,
      final int y, final int colSpan) {
    WebFormTableCell cell = new WebFormTableCell(aText, aClass);
    cell.setColSpan(colSpan);

    if (setCell(cell, x, y)) {
      return cell;
    } else {
      return null;
    }
  }

  public boolean setCell(final WebFormTableCell aCell, final int x, final int y) {
    // A Boolean.FALSE in the grid marks a slot covered by an earlier cell's colspan or rowspan;
    // such a slot is refused and false is returned. Empty slots (null) and slots already holding
    // an element are accepted and overwritten.
    if (Boolean.FALSE.equals(getObject(x, y))) {
      return false;
    } else {
      overwriteCell(aCell, x, y);
      return true;
    }
  }

  public boolean setCell(final WebFormElement aCell, final int x, final int y) {
    if (Boolean.FALSE.equals(getObject(x, y))) {
      return false;
    } else {
      overwriteCell(aCell, x, y);
      return true;
    }
  }

  public void setID(final String aID) {
    id = aID;
  }

  public void setBGColor(final String aBgColor) {
    bgColor = aBgColor;
  }

  public void setBackground(final String aBackground) {
    background = aBackground;
  }

  public void overwriteCell(final WebFormTableCell aCell, final int x, final int y) {
    appendChild(aCell);

    setObject(aCell, x, y);

    // Every slot to the right that the colspan covers is filled with Boolean.FALSE, so getHtmlNode
    // emits no td for it and setCell refuses it later. A colspan of 3 at x=2 marks x=3 and x=4.
    if (aCell.getColSpan() > 1) {
      for (int ptr = 1; ptr < aCell.getColSpan(); ptr++) {
        // Marking a covered slot also runs through setObject, which moves actX and may raise maxX
        // beyond any real cell.
        setObject(Boolean.FALSE, x + ptr, y);
      }
    }

    // The rowspan is marked the same way, across every column the colspan covers in each lower
    // row.
    if (aCell.getRowSpan() > 1) {
      for (int ptr = 1; ptr < aCell.getRowSpan(); ptr++) {
        for (int col = 0; col < Math.max(1, aCell.getColSpan()); col++) {
          setObject(Boolean.FALSE, x + col, y + ptr);
        }
      }
    }

  }

  /**
   * Plain elements such as nested tables carry no span information, so no neighbouring slot is
   * marked. A colspan set on a nested table affects only its rendered attribute, not the grid.
   */
  public void overwriteCell(final WebFormElement aCell, final int x, final int y) {
    appendChild(aCell);
    setObject(aCell, x, y);

  }

  /**
   * Pads the list with nulls up to index y, so a write at y=5 into an empty list leaves indices 0
   * to 4 null and stores the value at 5.
   */
  private <T> void set(final List<T> list, final int y, final T value) {
    while (list.size() <= y) {
      list.add(null);
    }

    list.set(y, value);
  }

  /**
   * Writing grows the grid on demand and keeps maxX and maxY as the largest indices ever written;
   * they never shrink, even when removeCell clears a slot. A negative x or y makes set or list.set
   * throw.
   */
  private void setObject(final Object anObject, final int x, final int y) {
    List<Object> vectorX = null;

    if (x > maxX) {
      maxX = x;
    }

    if (y > maxY) {
      maxY = y;
    }

    if (0 <= y && y < vectorY.size()) {
      vectorX = vectorY.get(y);
    }

    // Rows are created lazily; a row skipped by a write further down stays null in vectorY and
    // reads back as empty.
    if (vectorX == null) {
      vectorX = new ArrayList<Object>();
      set(vectorY, y, vectorX);
    }

    set(vectorX, x, anObject);

    // The append cursor follows the last written slot. After a span is marked, actX sits on the
    // last covered slot, so the next append goes to the slot after the span rather than into it.
    actX = x;
  }

  public int getMaxCol() {
    return maxX;
  }

  @Override
  public HtmlNode getHtmlNode() {
    HtmlTableNode htmlNode;

    htmlNode = new HtmlTableNode();
    // A value of -1 means the attribute is not set and is left out of the output. cellPadding
    // defaults to 5, so it is written unless set to -1 explicitly.
    if (border != -1) {
      htmlNode.setBorder(border);
    }
    if (cellSpacing != -1) {
      htmlNode.setCellSpacing(cellSpacing);
    }
    if (cellPadding != -1) {
      htmlNode.setCellPadding(cellPadding);
    }
    if (halign != -1) {
      htmlNode.setHAlign(halign);
    }
    if (cssClass != null) {
      htmlNode.setClass(cssClass);
    }
    // Zero means no colspan attribute; nested hrule tables get their colspan here through
    // setColSpan.
    if (colSpan != 0) {
      htmlNode.setAttribute("colspan", colSpan);
    }
    // The same width or height number is written in pixels or percent depending on which setter
    // ran last.
    if (width != -1) {
      if (widthPercent) {
        htmlNode.setWidthInPercent(width);
      } else {
        htmlNode.setWidth(width);
      }
    }
    if (height != -1) {
      if (heightPercent) {
        htmlNode.setHeightInPercent(height);
      } else {
        htmlNode.setHeight(height);
      }
    }

    if (id != null) {
      htmlNode.setAttribute("id", id);
    }
    if (bgColor != null) {
      htmlNode.setAttribute("bgcolor", bgColor);
    }
    if (background != null) {
      htmlNode.setAttribute("background", background);
    }

    HtmlTableRowNode row;
    Object object;

    // Every row from 0 to maxY and every column from 0 to maxX is rendered, so the output is
    // rectangular: a null slot becomes an empty td, a FALSE slot emits nothing because a spanning
    // cell already covers it.
    for (int yCount = 0; yCount <= maxY; yCount++) {
      row = htmlNode.createRow();

      for (int xCount = 0; xCount <= maxX; xCount++) {
        try {
          object = getObject(xCount, yCount);
          if (object != null && !object.equals(Boolean.FALSE)) {

            // Only the element in column 0 may set row attributes; if column 0 is empty or
            // covered, the row gets none.
            if (xCount == 0) {
              ((WebFormElement) object).setRowAttribute(row);
            }
            row.appendChild(((WebFormElement) object).getHtmlNode());

          } else if (object == null) {
            row.appendChild(new HtmlTableDataNode());
          }
        } catch (final ArrayIndexOutOfBoundsException aioobex) {
          // Index errors while rendering a slot are logged and the slot is skipped, so the rest of
          // the row is still produced.
          aioobex.printStackTrace(Console.ignore);
        }
      }
    }

    setNodeAttribute(htmlNode);

    return htmlNode;
  }

  public void appendWebFormElementList(final List<WebFormElement> aList, final boolean alternate) {
    Iterator<WebFormElement> i = aList.iterator();
    WebFormElement wo;

    boolean alternator = true;

    while (i.hasNext()) {
      wo = i.next();
      if (alternate) {
        // Because the style goes to the table, only the class from the last element remains in the
        // output; with alternation the class ends as Hi or Lo depending on whether the list length
        // is odd or even.
        appendCell(wo, alternator ? "ioWebFormTblDataHi" : "ioWebFormTblDataLo");
        alternator = !alternator;
      } else {
        appendCell(wo);
      }
      // A new row is started after every element, so each element goes in its own row in column 0,
      // and a trailing empty row is left after the last one.
      appendRow();
    }
  }
}

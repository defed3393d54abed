package de.elvotec.config.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;

/**
 * Reportgenerator row.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $"
)
public class ReportRow {
  /**
   * One line of a configuration change report, showing the old and new values and active states of
   * a parameter.
   */
  private String name;
  private String oldValue;
  private String newValue;
  private String oldActive;
  private String newActive;
  private boolean isTitle;
  private boolean isChanged;
  private int idx;

  /**
   * Basic constructor
   * @param aIsTitle if contains title row
   * @param aIdx row idx
   * @param aName row name
   * @param aOldValue old internal value
   * @param aNewValue new internal value
   * @param aOldActive old active state
   * @param aNewActive new active state
   */
  public ReportRow(boolean aIsTitle, int aIdx, String aName, String aOldValue, String aNewValue, String aOldActive, String aNewActive) {
    idx = aIdx;
    name = aName;
    oldValue = aOldValue;
    newValue = aNewValue;
    oldActive = aOldActive;
    newActive = aNewActive;
    isTitle = aIsTitle;
    isChanged = false;
  }

  /**
   * Constructor for title row
   * @param aTitle title
   * @param aIdx row idx
   * @param aIsChanged if row is changed
   */
  public ReportRow(String aTitle, int aIdx, boolean aIsChanged) {
    // A title row with aIsChanged set shows its name in red across 5 columns.
    this(true, aIdx, aTitle, "", "", "", "");
    this.isChanged = aIsChanged;
  }

  /**
   * Constructor for title row
   * @param aTitle title
   * @param aIdx row idx
   */
  public ReportRow(String aTitle, int aIdx) {
    this(true, aIdx, aTitle, "", "", "", "");
  }

  /**
   * Constructor for info rows
   * @param aIdx row idx
   * @param aName row name
   * @param aOldValue old internal value
   * @param aNewValue new internal value
   * @param aOldActive old active state
   * @param aNewActive new active state
   */
  public ReportRow(int aIdx, String aName, String aOldValue, String aNewValue, String aOldActive, String aNewActive) {
    this(false, aIdx, aName, aOldValue, aNewValue, aOldActive, aNewActive);
  }

  /**
   * Constructor for deleted/added rows
   * @param aIdx row index
   * @param aName parameter name
   * @param aOldValue internal value
   * @param aOldActive active state
   */
  public ReportRow(int aIdx, String aName, String aOldValue, String aOldActive) {
    // This is a deleted or added row: the new value and active state are empty and the row is
    // always marked as changed. As a result, name, old value and old active state are drawn in
    // red.
    this(false, aIdx, aName, aOldValue, "", aOldActive, "");
    this.isChanged = true;
  }


  /**
   * Sets name
   * @param aName row name
   */
  public void setName(String aName) {
    this.name = aName;
  }

  /**
   * Sets oldvalue
   * @param aValue old internal value
   */
  public void setOldValue(String aValue) {
    this.oldValue = aValue;
  }

  /**
   * Sets new value
   * @param aValue new internal value
   */
  public void setNewValue(String aValue) {
    this.newValue = aValue;
  }

  /**
   * Is this row a title row
   * @param aIsTitle true if title row
   */
  public void setIsTitle(boolean aIsTitle) {
    this.isTitle = aIsTitle;
  }

  /**
   * Fills table with values
   * @param table table for report.
   * @param css css classes
   */
  public void setToTable(WebFormTable table, String[] css) {
    // The css array needs at least three entries. Index 0 is used for name and value cells and
    // index 2 for active cells; index 1 is never read.
    if (isTitle) {
      // A negative index leaves the number cell blank in title rows only. Info rows always print
      // the index.
      if (idx > -1) {
        table.createAndAppendCell(String.valueOf(idx), css[0]);
      } else {
        table.createAndAppendCell("", css[0]);
      }
      if (isChanged) {
        setRedLabel(table, name, css[0], 5);
      } else {
        WebFormElement[] elements = new WebFormElement[2];
        elements[0] = new WebFormSpace(table.getWebletSession());
        elements[1] = new WebFormSinglelineText(name);
        // Unchanged titles are bold and preceded by a space element. The 5-column span matches the
        // five data cells after the index in info rows.
        table.createAndAppendCell(elements, "ioWebFormGroupTableEntryFieldBold", 5);
      }
      table.appendRow();
    } else {
      table.createAndAppendCell(String.valueOf(idx), css[0]);
      if (isChanged) {
        setRedLabel(table, name, css[0], 1);
        setRedLabel(table, oldValue, css[0], 1);
      } else {
        table.createAndAppendCell(name, css[0]);
        table.createAndAppendCell(oldValue, css[0]);
      }

      // The old value must not be null here, or this throws; a new value different from the old
      // one is shown in red.
      if (!oldValue.equals(newValue)) {
        setRedLabel(table, newValue, css[0], 1);
      } else {
        table.createAndAppendCell(newValue, css[0]);
      }

      if (isChanged) {
        setRedLabel(table, oldActive, css[2], 1);
      } else {
        table.createAndAppendCell(oldActive, css[2]);
      }

      // Active states are compared with null in mind, unlike the values, so a missing state on
      // either side counts as a change only when the other side is set.
      if ((oldActive == null) ? (newActive != null) : !oldActive.equals(newActive)) {
        setRedLabel(table, newActive, css[2], 1);
      } else {
        table.createAndAppendCell(newActive, css[2]);
      }

      table.appendRow();
    }
  }

  /**
   * Writes label in red color into table row
   * @param table table to fill
   * @param val value to write
   * @param css css class
   * @param colSpan colspan
   */
  private void setRedLabel(WebFormTable table, String val, String css, int colSpan) {
    WebFormSinglelineText text = new WebFormSinglelineText(val);
    text.setColor("red");
    table.createAndAppendCell(text, css, colSpan);
  }
}

package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;

/**
 * This class represents report row information.
 */

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ReportRow {

  // Members ------------------------------------------------------------------

  /**
   * the name of the element in the webapplication
   */
  private String name;

  /**
   * the value of the element in the webapplication
   */
  private String oldValue;
  private String newValue;

  /**
   * the activate of the element in the webapplication
   */
  private String oldActive;
  private String newActive;
  
  private boolean isTitle;
  private boolean isChanged;
  private int idx;


  // constructors -------------------------------------------------------------


  /**
   * Full constructor
   */
  public ReportRow(boolean aIsTitle,
                   int aIdx,
                   String aName,
                   String aOldValue,
                   String aNewValue,
                   String aOldActive,
                   String aNewActive) {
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
   * Title constructor
   */
  public ReportRow(String aTitle, int aIdx, boolean aIsChanged) {
    // Title rows carry empty value and active strings, so they need no null checks when rendered.
    this(true, aIdx, aTitle, "", "", "", "");
    isChanged = aIsChanged;
  }

  /**
   * Title constructor
   */
  public ReportRow(String aTitle, int aIdx) {
    this(true, aIdx, aTitle, "", "", "", "");
  }


  /**
   * Line constructor
   */
  public ReportRow(int aIdx,
                   String aName,
                   String aOldValue,
                   String aNewValue,
                   String aOldActive,
                   String aNewActive) {
    this(false, aIdx, aName, aOldValue, aNewValue, aOldActive, aNewActive);
  }


  /**
   * Line constructor
   */
  public ReportRow(int aIdx,
                   String aName,
                   String aOldValue,
                   String aOldActive) {
    // A row built from only old values stands for a removed parameter: its new fields are empty
    // and it is marked changed, so it is drawn in red.
    this(false, aIdx, aName, aOldValue, "", aOldActive, "");
    isChanged = true;
  }


  /**
   * set the name
   *
   * @param aName to be set the name
   */
  public void setName(String aName) {
    name = aName;
  }


  /**
   * set the old value
   *
   * @param aValue to be set the old value
   */
  public void setOldValue(String aValue) {
    oldValue = aValue;
  }

  /**
   * set the new value
   *
   * @param aValue to be set the new value
   */
  public void setNewValue(String aValue) {
    newValue = aValue;
  }


  /**
   * set to set title
   *
   * @param aIsTitle to be set the is title
   */
  public void setIsTitle(boolean aIsTitle) {
    isTitle = aIsTitle;
  }


  /**
   * set the row to the table
   *
   * @param table the table the row is appended to
   * @param css   the css classes of the cells
   */
  public void setToTable(WebFormTable table, String[] css) {
    if (isTitle) {
      // A negative index shows an empty index cell.
      if (idx > -1) {
        table.createAndAppendCell(String.valueOf(idx), css[0]);
      }
      else {
        table.createAndAppendCell("", css[0]);
      }

      if (isChanged) {
        // The title text spans 5 columns, matching the five data cells of a line row.
        setRedLabel(table, this.name, css[0], 5);
      }
      else {
        WebFormElement[] elements = new WebFormElement[] {
            new WebFormSpace(),
            new WebFormSinglelineText(this.name)
        };
        table.createAndAppendCell(elements, "ioWebFormGroupTableEntryFieldBold", 5);
      }
      table.appendRow();
    }
    else {
      table.createAndAppendCell(String.valueOf(idx), css[0]);
        
      if (isChanged) {
        setRedLabel(table, this.name, css[0],1);
        setRedLabel(table, this.oldValue, css[0],1);
      }
      else {
        table.createAndAppendCell(this.name, css[0]);
        table.createAndAppendCell(this.oldValue, css[0]);
      }
        
      // Throws NullPointerException if oldValue is null; a new value that differs from the old one
      // is shown in red.
      if (!this.oldValue.equals(this.newValue)) {
        setRedLabel(table, this.newValue, css[0],1);
      }
      else {
        table.createAndAppendCell(this.newValue, css[0]);
      }
        
      if (isChanged) {
        setRedLabel(table, this.oldActive, css[2],1);
      }
      else {
        table.createAndAppendCell(this.oldActive, css[2]);
      }
      // Unlike the value check, this comparison accepts a null oldActive.
      if ((oldActive == null) ? (newActive != null) : !oldActive.equals(newActive)) {
        setRedLabel(table, this.newActive, css[2],1);
      }
      else {
        table.createAndAppendCell(this.newActive, css[2]);
      }

      table.appendRow();
    }
  }


  /**
   * Appends a single cell with the text drawn in red, spanning colSpan columns.
   */
  private void setRedLabel(WebFormTable table, String val, String css, int colSpan) {
    WebFormSinglelineText text = new WebFormSinglelineText(val);
    text.setColor("red");
    table.createAndAppendCell(text, css, colSpan);
  }
}

/*
 * Holds what the list view renders: title, column headers, per-column row span and CSS class,
 * rows, the selected value and the button flags. Rows must be added through addRowData, which also
 * records the initial value of each select box and text field in them by field name. Those two
 * maps therefore grow in step with the rows, and a later row with the same field name replaces the
 * earlier value.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentModel implements LSModel {

  private static final long serialVersionUID = -9199643897092144284L;

  private String title;
  private String[] columnHeaders;
  /**
   * One entry per column; the view applies a span only to the first table row of each model row.
   */
  private int[] rowSpan;
  private List<ListComponentRowData> rowData;
  private String selectedValue;
  /**
   * Indexed by column; the view reads it for every cell it creates.
   */
  private String[] columnCSS;

  private boolean cancelButtonEnabled;
  private boolean okButtonEnabled;
  private boolean backButtonEnabled;

  /**
   * Field name to initial value of each select box in the rows added so far.
   */
  private Map<String, String> selectboxParams;
  /**
   * Field name to initial value of each text field in the rows added so far.
   */
  private Map<String, String> textfieldParams;


  public ListComponentModel(String title, String[] columnHeaders) {
    this.title = title;
    this.columnHeaders = columnHeaders;

    // each column spans one row and uses the default cell style
    rowSpan = new int[columnHeaders.length];
    columnCSS = new String[rowSpan.length];
    for (int i = 0; i < rowSpan.length; i++) {
      rowSpan[i] = 1;
      columnCSS[i] = "ioWebFormTblData";
    }

    rowData = new ArrayList<>();

    cancelButtonEnabled = false;
    okButtonEnabled = false;
    backButtonEnabled = false;

    selectboxParams = new HashMap<>();
    textfieldParams = new HashMap<>();
  }

  public void addRowData(ListComponentRowData row) {
    rowData.add(row);
    collectCellDataParams(row);
  }


  /**
   * For a select box the value is the selected option's value, else the first option's, e.g.
   * options x, y(selected) give y and options x, y give x; with no options null is stored.
   */
  private void collectCellDataParams(ListComponentRowData row) {
    ListComponentRowData.ListComponentCellData[][] cellData = row.getColumnData();

    for (int i = 0; i < cellData.length; i++) {
      ListComponentRowData.ListComponentCellData[] columnData = cellData[i];
      for (int j = 0; j < columnData.length; j++) {
        if (columnData[j] instanceof ListComponentRowData.SelectboxCellData) {
          ListComponentRowData.SelectboxCellData selectbox = (ListComponentRowData.SelectboxCellData) columnData[j];
          String value = null;
          boolean first = true;
          Iterator iter = selectbox.getSelectbox().childIterator();
          while (iter.hasNext()) {
            WebFormSelectOption option = (WebFormSelectOption) iter.next();
            if (first) {
              first = false;
              value = option.getValue();
            }
            if (option.isSelected()) {
              value = option.getValue();
              break;
            }
          }
          selectboxParams.put(selectbox.getSelectbox().getFieldName(), value);
        } else if (columnData[j] instanceof ListComponentRowData.TextfieldCellData) {
          ListComponentRowData.TextfieldCellData textField = (ListComponentRowData.TextfieldCellData) columnData[j];
          WebFormInput webFormInput = textField.getWebFormInput();
          textfieldParams.put(webFormInput.getFieldName(), webFormInput.getValue());
        }
      }
    }
  }

  public int[] getRowSpan() {
    return rowSpan;
  }

  /**
   * The view reads one span per column, so the array must be at least as long as any row's column
   * count.
   */
  public void setRowSpan(int[] rowSpan) {
    this.rowSpan = rowSpan;
  }

  /**
   * Returns the live list, so changes through it bypass the parameter collection in addRowData.
   */
  public List getRowData() {
    return rowData;
  }

  public String[] getColumnHeaders() {
    return columnHeaders;
  }

  public String getSelectedValue() {
    return selectedValue;
  }

  public void setSelectedValue(String selectedValue) {
    this.selectedValue = selectedValue;
  }

  public String[] getColumnCSS() {
    return columnCSS;
  }

  /**
   * columnIndex must lie within the header count or the array access throws.
   */
  public void setColumnCSS(int columnIndex, String cssName) {
    columnCSS[columnIndex] = cssName;
  }

  public boolean isCancelButtonEnabled() {
    return cancelButtonEnabled;
  }

  public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
    this.cancelButtonEnabled = cancelButtonEnabled;
  }

  public boolean isOkButtonEnabled() {
    return okButtonEnabled;
  }

  public void setOkButtonEnabled(boolean okButtonEnabled) {
    this.okButtonEnabled = okButtonEnabled;
  }

  public boolean isBackButtonEnabled() {
    return backButtonEnabled;
  }

  public void setBackButtonEnabled(boolean backButtonEnabled) {
    this.backButtonEnabled = backButtonEnabled;
  }

  public String getTitle() {
    return title;
  }

  public Map<String, String> getSelectboxParams() {
    return selectboxParams;
  }

  public Map<String, String> getTextfieldParams() {
    return textfieldParams;
  }
}

/*
 * Renders the list model as a full-width table: a header row of translated column headers, then
 * each model row expanded into as many table rows as its tallest column. The first of these table
 * rows holds the first entry of each column with that column's span applied, and later ones add
 * cells only for columns that still have entries. Cells are plain text, the wrapped form elements,
 * or links that send the select command and carry the model key onward.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.LSView;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentWebFormView implements LSView, WebFormConstants {

  @Override
  public void render(WebletSession session, WebletRequest request, WebletResponse response, LSModel model, WebFormElement parent) {
    CisResourceBundle rsrc = session.getResourceBundle();
    ListComponentModel listModel = (ListComponentModel) model;

    WebFormTable listTable = new WebFormTable(session);
    parent.appendChild(listTable);
    listTable.setCellPadding(3);
    listTable.setWidthInPercent(100);

    String[] columnHeaders = listModel.getColumnHeaders();
    for (int i = 0; i < columnHeaders.length; i++) {
      // Column headers are resource keys and are translated here.
      listTable.createAndAppendCell(rsrc.get(columnHeaders[i]), "ioWebFormGroupTableHeaderField");
    }
    listTable.appendRow();

    List rowData = listModel.getRowData();
    Iterator iter = rowData.iterator();
    while (iter.hasNext()) {
      ListComponentRowData currentRowData = (ListComponentRowData) iter.next();

      ListComponentRowData.ListComponentCellData[][] columnData = currentRowData.getColumnData();

      int[] rowSpan = listModel.getRowSpan();
      String[] columnCSS = listModel.getColumnCSS();

      // E.g. columns with 1 and 3 entries give 3 table rows; column 0 appears only in the first,
      // spanning all three if its span is 3.
      int maxRowEntries = getMaxRowsOfColumn(columnData);

      for (int i = 0; i < maxRowEntries; i++) {
        for (int j = 0; j < columnData.length; j++) {
          if (i == 0) {
            // Each column must hold at least one entry, and the request must be a DSWebletRequest.
            Object obj = createCellValueObject(session, (DSWebletRequest) request, columnData[j][0]);
            WebFormTableCell cell = null;
            if (obj instanceof String) {
              cell = listTable.createAndAppendCell((String) obj, columnCSS[j]);
            } else {
              cell = listTable.createAndAppendCell((WebFormElement) obj, columnCSS[j]);
            }

            // A span of 1 or less is left as the table default.
            if (rowSpan[j] > 1) {
              cell.setRowSpan(rowSpan[j]);
            }
          } else {
            // Columns with fewer entries than this row index get no cell here.
            if (columnData[j].length > i) {
              Object obj = createCellValueObject(session, (DSWebletRequest) request, columnData[j][i]);
              if (obj instanceof String) {
                listTable.createAndAppendCell((String) obj, columnCSS[j]);
              } else {
                listTable.createAndAppendCell((WebFormElement) obj, columnCSS[j]);
              }
            }
          }
        }
        listTable.appendRow();
      }
    }

  }

  /**
   * Returns the largest column length; with no columns it returns -1, so render emits no table
   * rows for that model row.
   */
  private int getMaxRowsOfColumn(ListComponentRowData.ListComponentCellData[][] columnData) {
    int result = -1;
    for (int i = 0; i < columnData.length; i++) {
      if (columnData[i].length > result) {
        result = columnData[i].length;
      }
    }
    return result;
  }

  /**
   * Select and text cells return their form element. Otherwise the display text is the raw value
   * when there is no resource key, the key itself when the flag is set, else its translation;
   * non-selectable cells return that text, selectable ones a link carrying the raw value, the
   * select command and the current model key.
   */
  private Object createCellValueObject(WebletSession session, DSWebletRequest req,
      ListComponentRowData.ListComponentCellData cellData) {
    Object result = null;
    CisResourceBundle rsrc = session.getResourceBundle();

    if (cellData instanceof ListComponentRowData.SelectboxCellData) {
      result = ((ListComponentRowData.SelectboxCellData) cellData).getSelectbox();
    } else if (cellData instanceof ListComponentRowData.TextfieldCellData) {
      result = ((ListComponentRowData.TextfieldCellData) cellData).getWebFormInput();
    } else {
      String value = cellData.getCellValue();
      String displayValue = cellData.getResourceKey() == null
          ? value
          : cellData.isKeyAsNonLocalisedDisplayValue() ? cellData.getResourceKey() : rsrc.get(cellData.getResourceKey());

      if (!cellData.isSelectable()) {
        result = displayValue;
      } else {
        Map requestParams = new HashMap<>();
        requestParams.put(ListComponentConstants.PARAM_SELECTED_VALUE, value);
        requestParams.put(ListComponentConstants.PARAM_COMMAND, ListComponentCommandSelect.NAME);

        //need to persist modelKey in cycle
        String sessionModelKey = req.getParameter(ListComponentConstants.PARAM_MODEL_KEY);
        requestParams.put(ListComponentConstants.PARAM_MODEL_KEY, sessionModelKey);

        result = new WebFormAnchor(
            WebletSessionUtils.buildUrl(session, "ilistcomp", "show list component", requestParams),
            displayValue);
      }
    }
    return result;
  }

}

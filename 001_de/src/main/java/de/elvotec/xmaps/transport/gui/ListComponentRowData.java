/*
 * Describes one model row as a grid of cells: the first index picks a column, the second the
 * entries stacked inside it. The base cell holds text, an optional resource key and a selectable
 * flag, while the two subclasses wrap a select box or a text input form element that the model and
 * view handle apart from plain text.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;

@RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentRowData {

  /**
   * Columns may hold different numbers of entries; the view pads shorter ones by leaving cells
   * out.
   */
  private ListComponentCellData[][] columnData;


  public ListComponentRowData(ListComponentCellData[][] columnData) {
    this.columnData = columnData;
  }


  public ListComponentCellData[][] getColumnData() {
    return columnData;
  }


  @RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class ListComponentCellData {

    private String cellValue;
    private String resourceKey;
    private boolean selectable;
    /**
     * When set with a resource key, the view shows the key text itself instead of its translation.
     */
    private boolean keyAsNonLocalisedDisplayValue;


    /**
     * Used by the subclasses; leaves value and key null and both flags false.
     */
    public ListComponentCellData() {}

    public ListComponentCellData(String cellValue, String resourceKey, boolean selectable) {
      this.cellValue = cellValue;
      this.resourceKey = resourceKey;
      this.selectable = selectable;
      this.keyAsNonLocalisedDisplayValue = false;
    }

    public ListComponentCellData(String cellValue, String resourceKey, boolean selectable, boolean keyAsNonLocalisedDisplayValue) {
      this(cellValue, resourceKey, selectable);//ctor chain
      this.keyAsNonLocalisedDisplayValue = keyAsNonLocalisedDisplayValue;
    }

    public String getCellValue() {
      return cellValue;
    }

    public String getResourceKey() {
      return resourceKey;
    }

    public boolean isSelectable() {
      return selectable;
    }

    public boolean isKeyAsNonLocalisedDisplayValue() {
      return keyAsNonLocalisedDisplayValue;
    }

  }

  @RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class SelectboxCellData extends ListComponentCellData {

    private WebFormSelect webFormSelect;


    /**
     * Finds the weblet session for this session's id through the pool singleton and builds the
     * select box named name on it; options are added later with addOption.
     */
    public SelectboxCellData(Session session, String name) {
      WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton()
          .get(WebletSessionPool.class);
      WebletSession webletSession = webletSessionPool.getWebletSession(session.getId());
      webFormSelect = new WebFormSelect(webletSession, name);
    }

    public WebFormSelect getSelectbox() {
      return webFormSelect;
    }

    public void addOption(String value, String displayValue, boolean selected) {
      webFormSelect.addOption(value, displayValue, selected);
    }

  }

  @RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
  public static class TextfieldCellData extends ListComponentCellData {

    private WebFormInput webFormInput;


    /**
     * Builds a text input with the given name, size, maximum length, password flag and initial
     * value.
     */
    public TextfieldCellData(String name, int size, int maxLength, boolean isPassword, String value) {
      webFormInput = new WebFormInput(name, size, maxLength, false, isPassword, value);
    }

    public WebFormInput getWebFormInput() {
      return webFormInput;
    }

  }

}

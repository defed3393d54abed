package de.elvotec.xmaps.ui;

import java.io.Serializable;
import java.util.List;

/**
 * How one property of a generic service configuration is shown in the configuration dialog: its
 * control type, tabulator, display type, label, default value, options and limits. The item
 * controllers of this package read and set the fields directly.
 */
public class UiProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The attribute name of the property. */
    String name;

    /** The dialog control, e.g. "cis-textbox", "cis-checkbox", "cis-dyn-selectbox". */
    String control_type;

    /** The tabulator the property is shown on. */
    String tabulator;

    /** The display mode, e.g. "display-ever" or "display-readonly". */
    String displayType;

    String label;

    String defaultValue;

    /** The value of a radio button group that is checked. */
    String checkedValue;

    boolean required;

    boolean readOnly;

    /** The smallest allowed number; Integer.MIN_VALUE for no limit. */
    int minInt = Integer.MIN_VALUE;

    /** The largest allowed number; Integer.MAX_VALUE for no limit. */
    int maxInt = Integer.MAX_VALUE;

    /** The options as given: ids (strings) or enum constants. */
    List optionList;

    /** The options as {value, label} pairs. */
    String[][] optionListIntern;

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List getOptionList() {
        return optionList;
    }

    /**
     * @return the options as {value, label} pairs; built from the option list if none were set
     *         (a string is both value and label, an enum constant gives its name and its text)
     */
    public String[][] getOptionListIntern() {
        if (optionListIntern == null && optionList != null) {
            String[][] result = new String[optionList.size()][2];
            for (int i = 0; i < result.length; i++) {
                Object option = optionList.get(i);
                result[i][0] = option instanceof Enum ? ((Enum<?>) option).name() : String.valueOf(option);
                result[i][1] = String.valueOf(option);
            }
            optionListIntern = result;
        }
        return optionListIntern == null ? new String[0][] : optionListIntern;
    }
}

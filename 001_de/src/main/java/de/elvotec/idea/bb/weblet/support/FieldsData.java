/*
 * Holds the seven string members of one dialog field and moves them between three forms: separate
 * values, a seven-entry row array and a comma-separated line. The array constructor reads a row
 * and fillFieldsParameter writes one, both in the order ID through TABULATOR_KEY, which
 * MemberFieldData numbers 0 to 6. DynamicDialogDefinition depends on that order for its table and
 * uses the setters for single-field edits.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;

import java.util.BitSet;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FieldsData implements AttributeConstants {
    // characters encoded in the default value by toString()
    private static final BitSet BIT_SET = new BitSet();

    static {
        BIT_SET.set('%');
        BIT_SET.set(',');
    }

    private String id;
    private String attr_name;
    private String control_type;
    private String display_type;
    private String default_value;
    private String secondary_label;
    private String tabulator_key;

    /**
     * Names each member for DynamicDialogDefinition.replaceFieldValue; pos equals the member's
     * index in the row array.
     */
    public enum MemberFieldData {
        ID(0),
        ATTR_NAME(1),
        CONTROL_TYPE(2),
        DISPLAY_TYPE(3),
        DEFAULT_VALUE(4),
        SECONDARY_LABEL(5),
        TABULATOR_KEY(6);

        private int pos;

        MemberFieldData(int pos) {
            this.pos = pos;
        }

        public int getPos() {
            return pos;
        }
    }

    public FieldsData(String id, String attr_name, String control_type, String display_type,
                      String default_value, String secondary_label,
                      String tabulator_key) {
        this.id = id;
        this.attr_name = attr_name;
        this.control_type = control_type;
        this.display_type = display_type;
        this.default_value = default_value;
        this.secondary_label = secondary_label;
        this.tabulator_key = tabulator_key;
    }

    public FieldsData(String id, String attr_name, String control_type) {
        // The shorter constructors set display type to "display-ever" and leave the remaining
        // members null.
        this(id, attr_name, control_type, "display-ever", null, null, null);
    }

    public FieldsData(String id, String control_type) {
        this(id, null, control_type, "display-ever", null, null, null);
    }

    /**
     * The row must have at least seven entries in MemberFieldData order; entries are stored as
     * given, nulls included.
     */
    public FieldsData(String[] dialogDefinitionRow) {
        id = dialogDefinitionRow[0];
        attr_name = dialogDefinitionRow[1];
        control_type = dialogDefinitionRow[2];
        display_type = dialogDefinitionRow[3];
        default_value = dialogDefinitionRow[4];
        secondary_label = dialogDefinitionRow[5];
        tabulator_key = dialogDefinitionRow[6];
    }

    public String getId() {
        return id;
    }

    /**
     * result needs room for seven entries, which the FIELDSIZE rows built by getDialogDefinition
     * provide.
     */
    public void fillFieldsParameter(String[] result) {
        result[0] = id;
        result[1] = attr_name;
        result[2] = control_type;
        result[3] = display_type;
        result[4] = default_value;
        result[5] = secondary_label;
        result[6] = tabulator_key;
    }

    /**
     * Joins the members with commas in row order; null members appear as "null", which
     * DynamicDialogDefinition.getRowDefinitionFromString reads back as null. Only the default
     * value passes through encodeToHexHex with BIT_SET, so its percent signs and commas are
     * encoded rather than written raw.
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        buffer.append(id).append(",");
        buffer.append(attr_name).append(",");
        buffer.append(control_type).append(",");
        buffer.append(display_type).append(",");
        buffer.append(StringUtils.encodeToHexHex(default_value, BIT_SET)).append(",");
        buffer.append(secondary_label).append(",");
        buffer.append(tabulator_key);
        return buffer.toString();
    }


    public void setID(String val) {
        this.id = val;
    }

    public void setAttrName(String val) {
        this.attr_name = val;
    }

    public void setControlType(String val) {
        this.control_type = val;
    }

    public void setDisplayType(String val) {
        this.display_type = val;
    }

    public void setDefaultValue(String val) {
        this.default_value = val;
    }

	public void setSecondaryLabel(String val) {
		this.secondary_label = val;
	}
	
	public void setTabulatorKey(String val) {
		this.tabulator_key = val;
	}
}

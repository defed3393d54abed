/*
 * Holds one field of an index and converts it between the parameters of a "variants" entry, read
 * through a ParameterHandler, and an Attribute, written through AttributeHelper, using the same
 * eight keys both ways. Reading and writing fill or use every stored field, so a read followed by
 * a write reproduces the entry apart from null texts.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

import java.io.Serializable;

/**
 * One field (variant) of a {@link TargetIndex}: the attribute it copies, the slot (field id) it is
 * stored in and its type (0 string, 1 integer, 3 date; strings use field ids 3..16, the other
 * types 17..30).
 */
public class FieldInfo implements Serializable {

    /**
     * Fixed so serialized FieldInfo objects stay readable while the field layout is compatible.
     */
    private static final long serialVersionUID = 1L;

    private String attributePath;
    private String alias;
    /**
     * Same -2 as the fallback in fromParameterHandler, so a new object and an entry without an id
     * carry the same field id.
     */
    private int fieldId = -2;
    private int type;
    private boolean multivalue;
    private String inlineFunction;
    private boolean considerUserGroupAttributes;
    private int seq_order;

    /** Reads the field from the parameters of one "variants" entry. */
    public void fromParameterHandler(ParameterHandler handler) {
        attributePath = handler.getParameter("variant_path");
        alias = handler.getParameter("variant_alias");
        // A missing or unreadable id falls back to -2 and a missing type to 0, matching the field
        // defaults.
        fieldId = BasicStringTool.toInt(handler.getParameter("variant_field_id"), -2);
        type = BasicStringTool.toInt(handler.getParameter("variant_type"), 0);
        // Boolean flags are written as "true" or "false" by toAttribute, so a round trip relies on
        // isPositive accepting "true".
        multivalue = BasicStringTool.isPositive(handler.getParameter("variant_multi_value"));
        inlineFunction = handler.getParameter("variant_inline_function");
        considerUserGroupAttributes = BasicStringTool.isPositive(handler.getParameter("variant_consider_usergroup_attributes"));
        seq_order = BasicStringTool.toInt(handler.getParameter("seq_order"), 0);
    }

    /** Writes the field into the given "variants" entry, with the names read by fromParameterHandler. */
    public void toAttribute(Attribute attr) {
        // A null text is written as an empty value, so after a round trip that field may read back
        // as empty text instead of null.
        AttributeHelper.setAttrValue(attr, "variant_path", attributePath == null ? "" : attributePath);
        AttributeHelper.setAttrValue(attr, "variant_alias", alias == null ? "" : alias);
        // Numbers are written in decimal for toInt to read back; for example a field id of -2 is
        // written as "-2" and read as -2.
        AttributeHelper.setAttrValue(attr, "variant_field_id", Integer.toString(fieldId));
        AttributeHelper.setAttrValue(attr, "variant_type", Integer.toString(type));
        AttributeHelper.setAttrValue(attr, "variant_multi_value", Boolean.toString(multivalue));
        AttributeHelper.setAttrValue(attr, "variant_inline_function", inlineFunction == null ? "" : inlineFunction);
        AttributeHelper.setAttrValue(attr, "variant_consider_usergroup_attributes", Boolean.toString(considerUserGroupAttributes));
        AttributeHelper.setAttrValue(attr, "seq_order", Integer.toString(seq_order));
    }

    public String getAttributePath() {
        return attributePath;
    }

    public void setAttributePath(String attributePath) {
        this.attributePath = attributePath;
    }

    public String getAlias() {
        return alias;
    }

    public int getFieldId() {
        return fieldId;
    }

    /**
     * Any int is stored; the slot ranges in the class comment are not checked here.
     */
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public int getType() {
        return type;
    }

    /**
     * Not checked against the type codes 0, 1 and 3 or against the field id's range.
     */
    public void setType(int type) {
        this.type = type;
    }

    public boolean isMultivalue() {
        return multivalue;
    }

    public void setMultivalue(boolean multivalue) {
        this.multivalue = multivalue;
    }

    public String getInlineFunction() {
        return inlineFunction;
    }

    public boolean isConsiderUserGroupAttributes() {
        return considerUserGroupAttributes;
    }

    /**
     * Name kept as stands; both conversion methods use the key "seq_order" for it.
     */
    public int getSeq_order() {
        return seq_order;
    }

    public void setSeq_order(int seq_order) {
        this.seq_order = seq_order;
    }
}

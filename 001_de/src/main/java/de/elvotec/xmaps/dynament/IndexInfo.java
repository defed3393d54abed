package de.elvotec.xmaps.dynament;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.user.AttributeHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

import java.io.Serializable;

/**
 * One database index of a {@link TargetIndex}: its name and its id (ids start at 1; 0 or below
 * means not assigned yet).
 */
public class IndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * 0 or below means not assigned. A missing "index_id" reads as 0, so the entry counts as
     * unassigned.
     */
    private int id;
    private int seq_order;

    /** Reads the index from the parameters of one "index" entry. */
    public void fromParameterHandler(ParameterHandler handler) {
        name = handler.getParameter("index_name");
        id = BasicStringTool.toInt(handler.getParameter("index_id"), 0);
        seq_order = BasicStringTool.toInt(handler.getParameter("seq_order"), 0);
    }

    /** Writes the index into the given "index" entry, with the names read by fromParameterHandler. */
    public void toAttribute(Attribute attr) {
        // A null name is stored as "", keeping all three names in every entry.
        AttributeHelper.setAttrValue(attr, "index_name", name == null ? "" : name);
        AttributeHelper.setAttrValue(attr, "index_id", Integer.toString(id));
        AttributeHelper.setAttrValue(attr, "seq_order", Integer.toString(seq_order));
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeq_order() {
        return seq_order;
    }

    public void setSeq_order(int seq_order) {
        this.seq_order = seq_order;
    }
}

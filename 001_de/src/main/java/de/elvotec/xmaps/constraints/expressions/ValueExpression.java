package de.elvotec.xmaps.constraints.expressions;

import java.io.Serializable;

/**
 * One operand of a relational constraint expression: its token type (10 string literal, 11 list
 * of values, 12 integer literal, 13 inline notation) and its text.
 */
public class ValueExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private String value;

    /**
     * @param type the token type of the operand
     * @param value the text of the operand
     */
    public ValueExpression(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the values of the operand: here its single value (null if it has none)
     */
    public String[] getValues() {
        // A null value gives null, not an empty array, so a caller has to check for null before it
        // iterates.
        return value == null ? null : new String[] { value };
    }

    /**
     * @return a copy of this operand
     */
    public ValueExpression replicate() {
        // The copy has the same type and value; setValue on the copy leaves this operand
        // unchanged.
        return new ValueExpression(type, value);
    }

    @Override
    public String toString() {
        return "ValueExpression{type=" + type + ", value=" + value + '}';
    }
}

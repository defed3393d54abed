package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;

/**
 * Proxy for de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class CoaAttributeConstraintImpl extends CoaContentConstraintImpl implements CoaAttributeConstraint {

    /**
     * The constraint is kept by reference, so changes made through this proxy show up in the
     * database object.
     */
    public CoaAttributeConstraintImpl(CoaContent content, AttributeConstraint constraint) {
		super(content, constraint);
	}
    
    /**
     * Unchecked cast: every accessor throws ClassCastException if the wrapped constraint is not an
     * AttributeConstraint.
     */
    private AttributeConstraint cast() {
        return (AttributeConstraint)getConstraint();
    }
    
    /**
     * @return Returns the operator index of the condition.
     * 
     */
    public int getOperator() {
        return cast().getOperatorIndex();
    }
    
    /**
     * @return Returns the attribute path of the condition.
     * 
     */
    public String getAttributePath() {
        return cast().getAttribute();
    }
    
    /**
     * @return Returns the value of the condition.
     * 
     */
    public String getValue() {
        return cast().getStringValue();
    }
    
    /**
     * @param operator  the new operator for the condition.
     * 
     */
    public void setOperator(int operator) {
        // Writes straight through to the wrapped constraint; nothing is buffered or copied here.
        cast().setOperatorIndex(operator);
    }
    
    /**
     * @param path  the new attribute path for the condition.
     * 
     */
    public void setAttributePath(String path) {
        cast().setAttribute(path);
    }
    
    /**
     * @param value  the new value for the condition.
     * 
     */
    public void setValue(String value) {
        cast().setStringValue(value);
    }

    
    /**
     * Always 0 for attribute constraints; other constraint kinds report their own type.
     */
    public int getType() {
        return 0;
    }
}

/*
 * Remove dependency for one name bean, carrying an operation code and an array of values. Its
 * report has the same shape as the delete report, with a REMOVE marker written after the origin
 * comment; the values array is not part of it.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RemoveAttributeDependency extends AttributeDependency {

    private NameBean nameBean;
    private int operation;
    private String[] values;
    
    public RemoveAttributeDependency() {
	super(DependencyType.REMOVE);
    }

    public NameBean getNameBean() {
	return nameBean;
    }

    public void setNameBean(NameBean nameBean) {
	this.nameBean = nameBean;
    }

    public int getOperation() {
	return operation;
    }

    public void setOperation(int operation) {
	this.operation = operation;
    }

    public String[] getValues() {
	return values;
    }

    public void setValues(String[] values) {
	this.values = values;
    }
    
    /**
     * A negative code gives ''; otherwise the result is the operator list entry at that index, so
     * the default 0 maps to the first entry.
     */
    public String getOperatorName() {
	String result = "";
	if (this.operation > -1) {
	    result = AttributeConstants.OPERATOR_LIST.get(this.operation);
	}
	return result;
    }

    /**
     * The name bean must be set first, as it is dereferenced without a check.
     */
    @Override
    public void appendReportAsHtml(StringBuilder buffer) {
	buffer.append("\uf777<").append("B").append("\uf777>").append(getNameBean().getSourceName()).append(":");
	buffer.append(getNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
	buffer.append("  ").append(getOperatorName());
	if (getOriginComment() != null) {
	    buffer.append(" in ").append(getOriginComment()).append(" ");
	}
	buffer.append("\uf777<").append("B").append("\uf777>").append(" [REMOVE] ").append("\uf777<").append("/B").append("\uf777>");
    }    
}

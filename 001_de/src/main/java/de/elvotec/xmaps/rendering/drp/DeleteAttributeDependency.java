/*
 * Delete dependency for one name bean, with a password flag and an operation code whose display
 * name comes from the shared operator list. Its report gives the bean, the operator name, the
 * origin comment and then a Delete marker; the marker comes after the comment here.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DeleteAttributeDependency extends AttributeDependency {

    private NameBean nameBean;
    private boolean passwordFlag;
    private int operation;

    public DeleteAttributeDependency() {
	super(DependencyType.DELETE);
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

    public boolean isPasswordFlag() {
	return passwordFlag;
    }

    public void setPasswordFlag(boolean passwordFlag) {
	this.passwordFlag = passwordFlag;
    }

    /**
     * Returns '' for a negative code and the operator list entry at that index otherwise. An
     * operation that was never set is 0, so it picks the first entry.
     */
    public String getOperatorName() {
	String result = "";
	if (operation > -1) {
	    result = AttributeConstants.OPERATOR_LIST.get(operation);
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
	buffer.append("\uf777<").append("B").append("\uf777>").append(" [Delete] ").append("\uf777<").append("/B").append("\uf777>");
    }
}

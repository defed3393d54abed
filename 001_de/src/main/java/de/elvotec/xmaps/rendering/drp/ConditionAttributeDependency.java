/*
 * Condition dependency holding the name bean under test, an int operation code, the value it is
 * compared against and the result the condition is expected to give. The constructor sets all
 * four, and setters can replace each one later. It has no report method of its own, so reporting
 * goes through the methods it inherits.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConditionAttributeDependency extends AttributeDependency {

    private NameBean nameBean;
    private int operation;
    private String conditionValue;
    private boolean expectedResult;

    public ConditionAttributeDependency(NameBean nameBean, int operation, String conditionValue, boolean expectedResult) {
	super(DependencyType.CONDITION);
	this.nameBean = nameBean;
	this.operation = operation;
	this.conditionValue = conditionValue;
	this.expectedResult = expectedResult;
    }

    public String getConditionValue() {
	return conditionValue;
    }

    public void setConditionValue(String conditionValue) {
	this.conditionValue = conditionValue;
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

    public boolean isExpectedResult() {
	return expectedResult;
    }

    public void setExpectedResult(boolean expectedResult) {
	this.expectedResult = expectedResult;
    }
}

/*
 * Permission dependency holding an array of permission names and whether they are expected to be
 * granted. toString and the report both render the array with the backport Arrays helper. The
 * report puts a permission label in B tags, then the names, then granted or not granted, then the
 * origin comment.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;

import edu.emory.mathcs.backport.java.util.Arrays;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserPermissionDependency  extends AttributeDependency {

    private String[] permission;
    private boolean expectedResult;

    public UserPermissionDependency() {
        super(DependencyType.PERMISSION);
    }

    @Override
    public String toString()
    {
	return "UserPermissionDependency{" +
		"permission=" + Arrays.toString(permission) +
		", expectedResult=" + expectedResult +
		'}';
    }

    @Override
    public void appendReportAsHtml(StringBuilder buffer) {
	buffer.append("\uf777<").append("B").append("\uf777>").append("permission:").append("\uf777<").append("/B").append("\uf777>");
	// A null array adds no names, giving 'permission: not granted' around the tags; otherwise the
	// list form follows the label, e.g. 'permission:[read, write] granted'.
	if (permission != null) {
	    buffer.append(Arrays.asList(permission));
	}
	if (expectedResult) {
	    buffer.append(" granted");
	} else {
	    buffer.append(" not granted");
	}
	// No trailing space follows the comment here, unlike the other reports.
	if (getOriginComment() != null) {
	    buffer.append(" in ").append(getOriginComment());
	}
    }

    public String[] getPermission() {
	return permission;
    }

    public void setPermission(String[] permission) {
	this.permission = permission;
    }

    public boolean isExpectedResult() {
	return expectedResult;
    }

    public void setExpectedResult(boolean expectedResult) {
	this.expectedResult = expectedResult;
    }
}

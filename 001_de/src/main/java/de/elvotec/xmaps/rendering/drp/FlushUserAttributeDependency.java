/*
 * User flush dependency with no fields of its own; its report is a fixed flush type=user label in
 * B tags, followed by the origin comment when one is set.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FlushUserAttributeDependency extends AttributeDependency {

    public FlushUserAttributeDependency() {
	super(DependencyType.FLUSHUSER);
    }

    @Override
    public void appendReportAsHtml(StringBuilder buffer) {
	buffer.append("\uf777<").append("B").append("\uf777>").append("flush type=user").append("\uf777<").append("/B").append("\uf777>");
	if (getOriginComment() != null) {
	    buffer.append(" in ").append(getOriginComment()).append(" ");
	}
    }
}

/*
 * Proxy flush dependency naming a source, a project and a content name, all set through setters
 * after construction. The report writes a fixed flush label in B tags, then a path such as
 * 'RC/proj/page' built from source name, project and content name joined by '/', then the origin
 * comment.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class FlushProxyAttributeDependency extends AttributeDependency {

    private AttributeConstants.Source source;
    private String project;
    private String contentName;

    public FlushProxyAttributeDependency() {
	super(DependencyType.FLUSHPROXY);
    }

    public String getContentName() {
	return contentName;
    }

    public void setContentName(String contentName) {
	this.contentName = contentName;
    }

    public String getProject() {
	return project;
    }

    public void setProject(String project) {
	this.project = project;
    }

    public AttributeConstants.Source getSource() {
	return source;
    }

    public void setSource(AttributeConstants.Source source) {
	this.source = source;
    }

    /**
     * The source must be set before reporting. Project and content name may be null, and then show
     * as 'null' in the path.
     */
    @Override
    public void appendReportAsHtml(StringBuilder buffer) {
	buffer.append("\uf777<").append("B").append("\uf777>").append("flush type=attribute-proxy ").append("\uf777<").append("/B").append("\uf777>");
	buffer.append(getSource().getName());
	buffer.append('/').append(getProject()).append('/').append(getContentName());
	if (getOriginComment() != null) {
	    buffer.append(" in ").append(getOriginComment()).append(" ");
	}
    }
}

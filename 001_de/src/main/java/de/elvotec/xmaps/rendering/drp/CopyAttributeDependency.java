/*
 * Copy dependency between a source and a target name bean, both set through setters after
 * construction. Its report shows the source in B tags, then the target, a Copy marker and the
 * origin comment.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CopyAttributeDependency extends AttributeDependency {

    private NameBean sourceNameBean;
    private NameBean targetNameBean;	
    
    public CopyAttributeDependency() {
	super(DependencyType.COPY);
    }

    public NameBean getSourceNameBean() {
	return sourceNameBean;
    }

    public void setSourceNameBean(NameBean sourceNameBean) {
	this.sourceNameBean = sourceNameBean;
    }

    public NameBean getTargetNameBean() {
	return targetNameBean;
    }

    public void setTargetNameBean(NameBean targetNameBean) {
	this.targetNameBean = targetNameBean;
    }

    /**
     * Both name beans must be set before this runs, since each is dereferenced without a check.
     * Output shape: source name ':' value, then ' target=' and target name ':' value, e.g. 'RC:a
     * target=US:b', with B tags around the source and the marker.
     */
    @Override
    public void appendReportAsHtml(StringBuilder buffer) {
	buffer.append("\uf777<").append("B").append("\uf777>").append(getSourceNameBean().getSourceName()).append(":");	
	buffer.append(getSourceNameBean().getValue()).append("\uf777<").append("/B").append("\uf777>");
	buffer.append(" target=").append(getTargetNameBean().getSourceName());
	buffer.append(':').append(getTargetNameBean().getValue());
	buffer.append("\uf777<").append("B").append("\uf777>").append(" [Copy] ").append("\uf777<").append("/B").append("\uf777>");
	if (getOriginComment() != null) {
	    buffer.append(" in ").append(getOriginComment()).append(" ");
	}
    }

}

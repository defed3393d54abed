/*
 * Base record for one dependency entry. Each instance carries its kind, an id drawn from a shared
 * unique-int service when it is built, active and visible flags that start true, an optional
 * origin comment, and two counters for evaluations and failures. Subclasses fix the kind by
 * passing it to this constructor and add their own fields and report text. The bundle-taking
 * report method passes no bundle on and only calls the plain one.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.UniqueIntService;

import java.util.concurrent.atomic.AtomicInteger;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AttributeDependency {

    public enum DependencyType {
        CONDITION, EXPRESSION, WRITE, DELETE, REMOVE, COPY, COMMITTRANSFER, PROCESS, FLUSHUSER, FLUSHPROXY, UAC, PERMISSION, RDEID
    }

    private DependencyType dependencyType;
    private boolean active;
    private boolean visible;
    private String originComment;
    /**
     * Drawn from UniqueIntService in the constructor, so instances get distinct ids unless setId
     * overwrites one.
     */
    private int id;
    /**
     * Atomic so that concurrent evaluations can count without locking; getEvaluationCount reads
     * the current total.
     */
    private AtomicInteger evalutationCount;
    private AtomicInteger failedCount;

    public AttributeDependency(DependencyType dependencyType)
    {
	this.dependencyType = dependencyType;
	this.id = UniqueIntService.getInstance().next();
	this.evalutationCount = new AtomicInteger();
	this.failedCount = new AtomicInteger();
	this.active = true;
	this.visible = true;
    }


    public String getOriginComment() {
	return originComment;
    }

    public void setOriginComment(String originComment) {
	this.originComment = originComment;
    }

    public boolean isActive() {
	return active;
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public boolean isVisible() {
	return visible;
    }

    public void setVisible(boolean visible) {
	this.visible = visible;
    }

    public int getId() {
	return id;
    }

    /**
     * Replaces the generated id; nothing here keeps ids distinct after that.
     */
    public void setId(int id) {
	this.id = id;
    }

    public int getFaildCount() {
	return failedCount.get();
    }

    public void incFaildCount() {
	this.failedCount.incrementAndGet();
    }

    public void incEvaluationCount() {
	this.evalutationCount.incrementAndGet();
    }

    public int getEvaluationCount() {
	return this.evalutationCount.get();
    }

    public DependencyType getDependencyType() {
	return dependencyType;
    }

    public void appendReportAsHtml(StringBuilder buffer) {
	throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Writes the report in the language of the given bundle; the dependencies without texts of
     * their own write the plain report.
     */
    public void appendReportAsHtml(StringBuilder buffer, de.elvotec.idea.util.i18n.CisResourceBundle rsrc) {
	appendReportAsHtml(buffer);
    }
}

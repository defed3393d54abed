/*
 * Feeds the content behind one chunk of tag assignments to a confirmation run, one id at a time,
 * and collects the results. nextId walks the iterator and settles some assignments itself: those
 * without an owner, and those whose target was already confirmed. It returns a ContentId only for
 * a target that still needs confirming, and setResult then records that answer for the assignment
 * nextId stopped on. The two calls must alternate, because both use the shared assignment field.
 * addAssignment counts every handled assignment but keeps only those after the first firstElement,
 * so one instance yields one chunk.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.xmaps.constraints.ConfirmationCallback;
import de.elvotec.dbaccess.xmaps.constraints.ContentId;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 62304 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagAssignmentConfirmationCallback implements ConfirmationCallback, Serializable {

    private static final long serialVersionUID = 3974237789512241188L;
    private final Iterator<TagAssignment>         assignmentIter;

    /**
     * Confirmation results per project, owner and variant. nextId reuses them, so a target shared
     * by several assignments is confirmed once. Only entries inside the chunk are stored.
     */
    private final Map<StringIdentity, Integer>    confirmedContents;
    private final List<TagAssignment>             confirmedAssignments;
    private TagAssignment                         assignment;
    /**
     * Counts the assignments handled so far, including skipped ones. It advances in addAssignment,
     * not when nextId returns an id.
     */
    private int                                   currentElement;
    private int                                   firstElement;
    private int                                   lastElement = 0;

    public TagAssignmentConfirmationCallback(java.util.Iterator<TagAssignment> tagAssignmentsIter, int firstElement, int chunksize) {

        confirmedContents = new HashMap<StringIdentity, Integer>();
        confirmedAssignments = new ArrayList<TagAssignment>();
        this.assignmentIter = tagAssignmentsIter;
        this.firstElement = firstElement;
        this.currentElement = 0;
        // Exclusive end of the chunk. With firstElement 10 and chunksize 5 it is 15, so
        // assignments 11 to 15 are kept, and the loop in nextId stops once 15 have been counted.
        this.lastElement = (firstElement + chunksize);
    }

    @Override
    public ContentId nextId() {
        ContentId result = null;
        while (result == null && assignmentIter.hasNext() && this.currentElement < this.lastElement) {
            assignment = assignmentIter.next();
            TagTarget target = assignment.getTagTarget();
            String contentId = target.getOwner();
            StringIdentity identity = new StringIdentity(target.getProject(), contentId, target.getVariant());
            // An assignment without an owner has nothing to confirm and gets the result -1.
            if (BasicStringTool.isEmptyString(contentId)) {
                addAssignment(assignment, identity, -1);
            } else {
                Integer confirmResult = confirmedContents.get(identity);
                if (confirmResult != null) {
                    // Bestaetigungsergebnis wiederverwenden
                    addAssignment(assignment, identity, confirmResult.intValue());
                } else {
                    Locale locale = LocaleHelper.getInstance().toLocale(target.getVariant());
                    result = new ContentId(target.getProject(), contentId, locale, "none");
                }
            }
        }
        return result;
    }

    @Override
    public void setResult(ContentId id, int confirmationResult, ParameterHandler contentParams, DocumentRequestProtocol drp) {
        StringIdentity identity = new StringIdentity(id.getProject(), id.getContentPath(), id.getLocale().getLanguage());
        addAssignment(assignment, identity, confirmationResult);
    }

    public Map<StringIdentity, Integer> getConfirmedContents() {
        return this.confirmedContents;
    }

    public void addAssignment(TagAssignment assignment, StringIdentity id, int confirmResult) {
        this.currentElement++;
        if (this.currentElement > this.firstElement) {
            this.confirmedContents.put(id, confirmResult);
            this.confirmedAssignments.add(assignment);
        }
    }

    public List<TagAssignment> getConfirmedAssignments() {
        return confirmedAssignments;
    }

}

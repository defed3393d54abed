/*
 * Wraps a version-store ChangeSet behind the CoaChangeSet API, keeping the change set id and the
 * versions it covers. Comment, creator and dates are read from the wrapped adapter on each call,
 * while the id and version list are fixed at construction.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.version.CoaChangeSet;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.Version;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class CoaChangeSetImpl implements CoaChangeSet {

	private static final long serialVersionUID = 1L;
	private String versionId;
	private ChangeSet adapter;
	private List versions;
    
    /**
     * Builds the version wrapper with a reference back to this change set, so the two objects
     * point at each other.
     */
    public CoaChangeSetImpl(String versionId, Version versionParam) {      
        init(versionId, versionParam.getChangeSet(), new CoaContentVersionImpl(versionParam, this));
    }

    public CoaChangeSetImpl(String versionId, ChangeSet adapter, CoaVersion version) {      
        init(versionId, adapter, version);
    }
    
    private void init(String versionId, ChangeSet adapter, CoaVersion version) {      
        this.versionId = versionId;
        this.adapter = adapter;
        this.versions = new ArrayList();
        this.versions.add(version);
    }
    
    ChangeSet getAdapter() {
        return adapter;
    }
    
    @Override
    public String getComment() {
        return adapter.getComment();
    }
    
    /**
     * Both time getters turn the adapter's creation time in milliseconds into a new Date on each
     * call, so they return equal values.
     */
    public Date getTime() {
        return new Date(adapter.getCreationDate());
    }
    
    public String getChangeSetId() {
        return versionId;
    }
    
    public Date getCreationDate() {
        return new Date(adapter.getCreationDate());
    }
    
    public String getCreator() {
        return adapter.getCreator();
    }
    
    /**
     * The list only ever holds the single version passed in at construction.
     */
    public Iterator versions() {
        return versions.iterator();
    }
}

/*
 * Holds serializable selection state for versions of one named content. It keeps the version page,
 * the first and last selected version labels with their loaded content objects, the current
 * version label, a final flag and a map of changed information. The content name is fixed at
 * construction. Every other field starts as null or false through init and is changed by plain
 * setters. resetContent clears only the two loaded contents and the changed info, and keeps the
 * page, the version labels and the final flag.
 */
package de.elvotec.xmaps.content;

import de.elvotec.api.common.version.CoaVersionPage;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

import java.io.Serializable;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VersionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contentName;

    private CoaVersionPage page;
    private Map<String, String> changedInfo;

    /**
     * Version labels are kept apart from the loaded contents, so the labels survive resetContent
     * while the contents do not.
     */
    private String first_sel_version;

    private String last_sel_version;

    private String current_version;

    private boolean isFinal;

    private StandardContent first_sel_Cnt;

    private StandardContent last_sel_Cnt;


    public VersionContext(String aContentName) {
        this.contentName = aContentName;
        init();

    }

    /**
     * Called only from the constructor. It sets every field except contentName to its Java
     * default.
     */
    private void init() {
        this.page = null;
        this.first_sel_version = null;
        this.last_sel_version = null;
        this.current_version = null;
        this.isFinal = false;
        this.first_sel_Cnt = null;
        this.last_sel_Cnt = null;
        this.changedInfo = null;
    }

    public String getContentName() {
        return contentName;
    }

    public void setFisrtSelContent(StandardContent aContent) {
        this.first_sel_Cnt = aContent;
    }

    public StandardContent getFisrtSelContent() {
        return this.first_sel_Cnt;
    }

    public void setLastSelContent(StandardContent aContent) {
        this.last_sel_Cnt = aContent;
    }

    public StandardContent getLastSelContent() {
        return this.last_sel_Cnt;
    }

    public void resetContent() {
        this.last_sel_Cnt = null;
        this.first_sel_Cnt = null;
        this.changedInfo = null;
    }

    public void setFinal(boolean aFinal) {
        isFinal = aFinal;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public void setPage(CoaVersionPage aPage) {
        this.page = aPage;
    }

    public CoaVersionPage getPage() {
        return this.page;
    }

    public void setFirstSelVer(String aFirst_sel_version) {
        this.first_sel_version = aFirst_sel_version;
    }

    public String getFirstSelVer() {
        return this.first_sel_version;
    }

    public void setLastSelVer(String aLast_sel_version) {
        this.last_sel_version = aLast_sel_version;
    }

    public String getLastSelVer() {
        return this.last_sel_version;
    }

    public void setCurrentVer(String aCurrent_version) {
        this.current_version = aCurrent_version;
    }

    public String getCurrentVer() {
        return this.current_version;
    }

    public void setChangedInfo(Map<String, String> aChangedInfo) {
        this.changedInfo = aChangedInfo;
    }

    public Map<String, String> getChangedInfo() {
        return this.changedInfo;
    }
}

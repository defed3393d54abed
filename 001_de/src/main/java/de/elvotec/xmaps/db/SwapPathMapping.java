/*
 * One source swap path (alias, path and id, fixed at construction) paired with the target swap
 * path matched for it. SwapPathHelper.getSwapPathMappings sets the destination fields.
 */
package de.elvotec.xmaps.db;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class SwapPathMapping implements Serializable {

    /**
     * A fixed id keeps serialized instances readable after recompiling, as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = -7189103020929941166L;

    private String sourceAlias;
    private String sourcePath;
    private int sourceID;
    private String destAlias;
    private String destPath;
    /**
     * destID is 0 until set. getSwapPathMappings sets -1 when there is no match, and in that case
     * destAlias and destPath stay null.
     */
    private int destID;

    public SwapPathMapping(String sourceAlias, String sourcePath, int sourceID) {
        super();
        this.sourceAlias = sourceAlias;
        this.sourcePath = sourcePath;
        this.sourceID = sourceID;
    }

    public String getSourceAlias() {
        return sourceAlias;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setDestAlias(String destAlias) {
        this.destAlias = destAlias;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public void setDestID(int destID) {
        this.destID = destID;
    }

    public String getDestAlias() {
        return destAlias;
    }

    public String getDestPath() {
        return destPath;
    }

    public int getDestID() {
        return destID;
    }

}

package de.elvotec.xmaps.project;

import java.io.Serializable;

/**
 * One swap path: the folder where the blobs of contents of one swap type are stored, and whether
 * the folder is shared by the cluster nodes. Swap type 0 is the built-in repository.
 */
public class SwapPathBean implements Serializable {

    /**
     * A serialized bean with another serialVersionUID fails to deserialize against this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The swap type, matching the key under which SwapPathBeans stores the bean.
     */
    private int id;
    private String path;
    private boolean sharedFolder;

    /** @return the swap type */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** @return the folder of the swap type (with its format appended, if one is configured) */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** @return true if the folder is shared by the cluster nodes */
    public boolean isSharedFolder() {
        return sharedFolder;
    }

    public void setSharedFolder(boolean sharedFolder) {
        this.sharedFolder = sharedFolder;
    }

    @Override
    public String toString() {
        // Includes the path and shared flag, so a logged bean shows its whole configuration.
        return "SwapPathBean{id=" + id + ", path=" + path + ", sharedFolder=" + sharedFolder + '}';
    }
}

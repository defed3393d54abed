package de.elvotec.idea.blob;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Represents the parameter to an "Blob chunk" request
 * It consists of a "blob name" (which is unique for the blob)
 * and a "chunk" start position within the blob.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BlobChunkRequestParam implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize; changing it, or the fields
     * below, breaks that compatibility.
     */
    private static final long serialVersionUID = -2894990455020433952L;

    private int chunk;
    private String name;

    /**
     * Constructs a new instance.
     * @param aName Name of the Blob.
     * @param aChunk Chunk start position within the blob.
     */
    public BlobChunkRequestParam(String aName, int aChunk) {
        // Neither value is checked: a null name is stored as is.
        this.name = aName;
        this.chunk = aChunk;
    }

    /**
     * Retrieves the name of the blob.
     * @return Name of the blob.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Retrieves the chunk start position in the blob.
     * @return Chunk start position in the blob.
     */
    public final int getChunk() {
        return this.chunk;
    }

    @Override
    public String toString() {
        // Produces e.g. "{report / 4096}"; a null name prints as "null".
        StringBuilder buffer = new StringBuilder();
        buffer.append('{');
        buffer.append(getName());
        buffer.append(" / ");
        buffer.append(getChunk());
        buffer.append('}');
        return buffer.toString();
    }

}

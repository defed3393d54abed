package de.elvotec.dbaccess.xmaps.content;

/**
 * Binary content data.
 */
public interface BlobContentData extends ContentData
{
}

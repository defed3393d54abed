package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.xmaps.transport.InputHandler;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Iterator implementation for iterating over the content group objects contained
 * in a zip archive.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipArchiveContentGroupIterator implements Iterator<ContentGroup> {
    private Iterator<String> groupPaths;
    private InputHandler inputHandler;
    private String zipEntryPrefix;

    /**
     * Builds an instance of this.
     * 
     * @param contentGroupTransportItem
     *            the group data container object from which the set of imported
     *            group paths are taken
     * @param inputHandler
     *            the access to the content of the zip archive
     * @param zipEntryPrefix
     *            the prefix to use for all group metadata and data in the zip
     *            archive
     */
    public ZipArchiveContentGroupIterator(ContentGroupTransportItem contentGroupTransportItem,
            InputHandler inputHandler, String zipEntryPrefix) {

        // The paths are copied into a TreeSet, so groups are read in sorted order and each path
        // only once; because a parent path sorts before its children, parents come before their
        // subgroups.
        this.groupPaths = new TreeSet<>(contentGroupTransportItem.getGroupPaths()).iterator();
        this.inputHandler = inputHandler;
        this.zipEntryPrefix = zipEntryPrefix;
    }

    @Override
    public boolean hasNext() {
        return groupPaths.hasNext();
    }

    @Override
    public ContentGroup next() {
        // pick the next content group path from the set of imported groups
        String groupPath = groupPaths.next();

        // read the content group data from the zip entry
        ContentGroup result = ContentTransportPackageImExHelper.getContentGroup(inputHandler, zipEntryPrefix, groupPath
                + ".xml");
        return result;
    }

    @Override
    public void remove() {
        // The group paths come from a private copy, so removal is not supported.
        throw new UnsupportedOperationException();
    }

}

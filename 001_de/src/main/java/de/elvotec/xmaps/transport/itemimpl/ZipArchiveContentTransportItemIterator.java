/*
 * Lists the content item entries stored under the prefix plus "/content" in a zip archive, hands
 * out their names in sorted order, and imports one named entry on request. The constructor reads
 * the entry names once through the input handler, and hasNext and next walk that sorted snapshot.
 * A name from next can be passed to importContent. That method rebuilds a content transport item
 * from the entry's metadata and runs its import with temporary context values that point the
 * nested import at this entry. Afterwards it restores the previous package entry name.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipArchiveContentTransportItemIterator implements Iterator<String> {
    private final Session session;
    private final TransportItemContext context;
    private final InputHandler inputHandler;
    private final String contentItemsPrefix;
    private Iterator<String> contentItemEntryNames;

    public ZipArchiveContentTransportItemIterator(Session session, TransportItemContext context,
            InputHandler inputHandler, String contentItemsPrefix) {
        this.session = session;
        this.context = context;
        this.inputHandler = inputHandler;
        this.contentItemsPrefix = contentItemsPrefix;

        setContentItemEntryNames(contentItemsPrefix);
    }

    @Override
    public boolean hasNext() {
        return contentItemEntryNames.hasNext();
    }

    @Override
    public String next() {
        return contentItemEntryNames.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Copying into a TreeSet sorts the names and drops duplicates, so the order does not depend on
     * the handler's collection; children "b", "a" iterate as "a", "b".
     */
    private void setContentItemEntryNames(String contentItemsPrefix) {
        Collection<String> itemNames = inputHandler.getChildren(contentItemsPrefix + '/'
                + "content");

        contentItemEntryNames = new TreeSet<>(itemNames).iterator();
    }

    public void importContent(String contentEntryName) {
        String contentEntryPrefix = contentItemsPrefix + '/' + "content";
        Attribute contentItemMetadata = ContentTransportPackageImExHelper.getTransportItemMetadata(contentEntryPrefix,
                contentEntryName, inputHandler);
        ContentTransportItem contentTransportItem = (ContentTransportItem) TransportItemFactory.getInstance()
                .getTransportItem("content");
        contentTransportItem.fromMetadata(contentItemMetadata);

        // Set after fromMetadata, so this value is the one in effect when importItem runs.
        contentTransportItem.setDefaultImportBehaviour("doNotImport");

        // let the content transport item import the contents out of the content
        // item zip
        context.put("rde.trpackage.contentItemZipEntryPrefix", contentItemsPrefix);

        // The enclosing entry name is saved here and put back after the import, so code running
        // after this call sees the parent entry again.
        String parentEntryName = (String) context.get("rde.trpackage.packageEntryName");
        context.put("rde.trpackage.packageEntryName", contentEntryName);

        contentTransportItem.importItem(session, context,
                SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY);

        context.remove("rde.trpackage.contentItemZipEntryPrefix");
        context.put("rde.trpackage.packageEntryName", parentEntryName);
    }
}

/*
 * Exports every content object matched by a query stored in the item's metadata into a zip
 * transport package, and imports those entries back. On export it rebuilds the query, writes the
 * item metadata, and then pages through the matching content identities of the query's project 100
 * at a time. For each identity it reads the final and the draft version and hands both to the
 * inherited exportContent. On import it checks the target database, takes the entry name, input
 * handler and prefix from the context, and passes each metadata XML entry under the
 * filteredcontent path to the inherited importContent. Export failures are logged and written to
 * the item's report instead of being thrown.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.util.Collection;
import java.util.Iterator;

/**
 * Zip archive strategy for {@link FilteredContentTransportItem}.
 */
@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredContentTransportItemZipArchiveStrategy extends ContentTransportItemZipArchiveStrategy
{
    /**
     * Turns the item's metadata attribute into a ContentQueryImpl; the strategy keeps one instance
     * and reuses it for every export.
     */
    private final FilteredContentTransportItemHelper filteredContentTransportItemHelper = new FilteredContentTransportItemHelper();

    public FilteredContentTransportItemZipArchiveStrategy()
    {
    }

    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context)
    {
        FilteredContentTransportItem filteredContentTransportItem = (FilteredContentTransportItem) transportItem;
        // The caller puts this prefix into the context; it is passed unchanged to both
        // writeItemMetadata and exportContent.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");

        Attribute metadataAttr = filteredContentTransportItem.getMetadata();
        // Declared outside the try block so the catch block can name the project in its log and
        // report line; it is still null if buildQuery throws.
        String project = null;
        try
        {
            ContentQueryImpl query = filteredContentTransportItemHelper.buildQuery(metadataAttr);
            project = query.getProjectName();
            OutputHandler outputHandler = context.getOutHandler();
            // write tr item metadata to zip archive
            TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
            // A null result means no database is known for the project name, and the else branch
            // then reports the item with the error flag.
            DBIdent dbIdent = DBIdent.getProject(project);
            if( null != dbIdent )
            {
                ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
                Filter filter = query.getDbFilter(false);
                // Fetches the first page of at most 100 matching identities; the query's database
                // filter decides which content is included.
                Page<ContentIdentity> page = contentManager.list(dbIdent, null, filter, 100, null);
                // pageDown refills the same page object, so the loop walks that object again; the
                // loop ends only through the break once moreDown reports no further page.
                while( page != null )
                {
                    for( ContentIdentity cid : page )
                    {
                        // Each identity is read twice, once limited to the final status and once
                        // to the draft status, so that both versions reach exportContent; each
                        // read result is passed on exactly as returned.
                        ContentIdentity finalIdentity = new ContentIdentity(cid.getDbIdent(), cid.getFullPath(),
                                ContentStatus.FINALONLY);
                        StandardContent finalContent = contentManager.readContent(null, finalIdentity, null);

                        ContentIdentity draftIdentity = new ContentIdentity(cid.getDbIdent(), cid.getFullPath(),
                                ContentStatus.DRAFTONLY);
                        StandardContent draftContent = contentManager.readContent(null, draftIdentity, null);

                        exportContent(finalContent, draftContent, project, session, outputHandler, zipEntryPrefix, context);
                    }
                    if( page.moreDown() )
                    {
                        contentManager.pageDown(null, page, null);
                    }
                    else
                    {
                        break; // no more items to load
                    }
                }
            }
            else
            {
                // Produces a line such as "FilteredContent project=news- not exist"; the trailing
                // true is the flag this package uses for failed report lines.
                filteredContentTransportItem.addToReport(session, "FilteredContent project=" + project + "- not exist",
                        context, true);
            }
        }
        catch( Exception e )
        {
            // Any exception from building the query, writing the metadata or reading content ends
            // the export of this item at that point and is only logged and reported.
            transport_packagesLogger.info(
                    "Unexpected exception while writing a filteredContentTransportItem in ZIP archive, content={}:{}", e,
                    project, null);
            filteredContentTransportItem.addToReport(session, "FilteredContent project=" + project + "- Exception",
                    context, true);
        }
    }

    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context)
    {
        transport_packagesLogger.debug("import FilteredContentTransportItem ");
        TransportItemImportResult result = null;

        // If the database check fails, nothing is read and null is returned.
        if( ((FilteredContentTransportItem) transportItem).checkDatabaseExists(session, context) )
        {
            String entryName = (String) context.get("rde.trpackage.packageEntryName");
            InputHandler inputHandler = context.getInputHandler();
            String contentItemEntryPrefix = (String) context.get("rde.trpackage.contentItemZipEntryPrefix");
            ((FilteredContentTransportItem) transportItem).getProject();
            // Delegates to the private overload, which scans the archive entries for this item.
            result = importItem(session, transportItem, entryName, inputHandler, contentItemEntryPrefix, context);
        }

        return result;
    }

    /**
     * Imports all content metadata entries found below the filtered content entry of the archive.
     */
    private TransportItemImportResult importItem(Session session, TransportItem transportItem, String entryName,
            InputHandler inputHandler, String itemEntryPrefix, TransportItemContext context)
    {
        TransportItemImportResult result = null;
        // Normalises the prefix: null becomes "" and "pkg" becomes "pkg/", so the path below never
        // starts with a stray separator.
        if( itemEntryPrefix == null )
        {
            itemEntryPrefix = "";
        }
        else
        {
            itemEntryPrefix = itemEntryPrefix + "/";
        }

        // Example: prefix "pkg" and entry name "item1" give "pkg/filteredcontent/item1/metadata"
        // and the pattern "pkg/filteredcontent/item1/metadata.*\.xml"; the prefix goes into the
        // pattern unescaped, so any regex characters in it take effect.
        String pathPrefix = itemEntryPrefix + "filteredcontent" + "/" + entryName + "/" + "metadata";
        String pathRegex = pathPrefix + ".*\\.xml";
        Collection<String> metadataEntries = inputHandler.getChildren(pathPrefix, pathRegex);
        Iterator<String> iter = metadataEntries.iterator();
        String metadataEntryName;
        // Entries are imported in the order the handler returns them; only the result of the last
        // import is returned, and null is returned when no entry matches.
        while( iter.hasNext() )
        {
            metadataEntryName = iter.next();
            result = importContent(session, transportItem, metadataEntryName, itemEntryPrefix, inputHandler, entryName,
                    context, "filteredcontent");
        }

        return result;
    }

}

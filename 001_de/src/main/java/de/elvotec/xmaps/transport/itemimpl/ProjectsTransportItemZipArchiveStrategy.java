/*
 * Exports a multi-project transport item by passing each selected project, one at a time, to the
 * single-project zip strategy. For every id, the shared dialog data gets that id as its "project"
 * value, and a fresh ProjectTransportItem is filled from that data. The context's item counter
 * advances after each export. Import returns null without doing anything.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectsTransportItemZipArchiveStrategy implements TransportItemStrategy
{
	private static final Logger transport_packagesLogger = LoggerFactory
			.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
	
	@Override
	public void exportItem(Session session, TransportItem transportItem, TransportItemContext context)
	{
		ProjectsTransportItem projectsTransportItem = (ProjectsTransportItem) transportItem;
		ProjectTransportItemZipArchiveStrategy projectTransportItemZipArchiveStrategy = new ProjectTransportItemZipArchiveStrategy();
		for (String project : projectsTransportItem.getProjectIds())
		{
			transport_packagesLogger.trace("Export project transport item project={}", project);
			ProjectTransportItem projectTransportItem = new ProjectTransportItem();
			// The same dialog data object is changed on every pass, so after the loop its
			// "project" value holds the last id; this write must come before fromDialogData for
			// the new item to pick up the current id.
			BAO.Attribute()
					.setAttrValue(projectsTransportItem.getDialogData(), "project", project);
			projectTransportItem.fromDialogData(projectsTransportItem.getDialogData());
			projectTransportItemZipArchiveStrategy.exportItem(session, projectTransportItem, context);
			context.incItemNumber();
		}
		
	}
	
	@Override
	public TransportItemImportResult importItem(Session session, TransportItem transportItem,
			TransportItemContext context)
	{
		return null;
	}
}

/*
 * Builds the event context for an import task. The task object is stored under both the generic
 * event-object key and the content-import-task key, so listeners can read it either way. The
 * project id is taken from the task's DBIdent.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.importcis.ImportTaskExtension;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventContextFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImportTaskExtensionImpl implements ImportTaskExtension {
    
    @Override
    public EventContext createEventContext(ImportTask dao){
        EventContext result = EventContextFactory.newInstance();
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.EventObj", dao);
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentImportTask", dao);
        result.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", dao.getDbIdent().getProjectId());
        return result;
    }
}

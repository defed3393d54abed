package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;

/**
 * Helper for project properties that need the services of the server (object naming service,
 * data store); obtained through the helper provider.
 */
public interface ProjectPropertyHelper extends DSHelper {

    /**
     * @return the number of archived versions kept for the contents of the project
     */
    int getArchiveDepth(DBIdent dbIdent);

    /**
     * @return the content of the project with the given name, or null if there is none
     */
    StandardContent getStandardContent(Requestor session, String projectId, String content);

    /**
     * @return the content id with a leading content group alias replaced by the group path
     */
    String resolveGroupAlias4ContentId(String prjID, String cntID);
}

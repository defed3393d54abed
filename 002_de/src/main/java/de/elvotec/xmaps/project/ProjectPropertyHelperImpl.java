package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 67701 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyHelperImpl implements ProjectPropertyHelper {

    private ObjectNamingService objectNamingService;
    private DBDataStore dataStore;

    /*
    * (non-Javadoc)
    * @see de.elvotec.util.discovery.Configurable#config(de.elvotec.util.discovery.ServiceConfigContext)
    */
    public void config(ServiceConfigContext context) {
        objectNamingService = context.getService(ObjectNamingService.class);
        dataStore = context.getService(DBDataStore.class);
    }

    /*
     * (non-Javadoc)
     * @see de.elvotec.xmaps.project.ProjectPropertyHelper#getArchiveDepth(de.elvotec.dbaccess.helper.DBIdent)
     */
    public int getArchiveDepth(DBIdent dbIdent) {
        // Stays 0 when the project is unknown.
        int archiveDepth = 0;
        Project project = ProjectPropertyUtils.getProject(dbIdent.getProjectId());
        if (project != null) {
            archiveDepth = internalGetArchiveDepth(project.getParameterHandler());
            // A nonzero depth is used only if the archive LSDB instance exists (the one the
            // archive database is opened with); otherwise archiving counts as off and 0 is returned.
            if (archiveDepth != 0) {
                LsdbInstance instance = DatabaseServiceImpl.getActiveLsdbInstance(DBIdent.getArchive(dbIdent), false, false);
                if (instance == null) {
                    archiveDepth = 0;
                }
            }
        }
        return archiveDepth;
    }

    /**
     * Returns the archive depth configured in the project parameters, or else the system default.
     *
     * @param handler the project parameters, may be null
     * @return the archive depth
     */
    private int internalGetArchiveDepth(ParameterHandler handler) {
        // Order of precedence is project parameter, then the system property, then 10. A parameter
        // that is present always wins, even over the system property.
        int depth = 10;
        boolean useDefault = true;
        if (handler != null) {
            String value = handler.getParameter("archive.depth");
            if (value != null) {
                depth = StringUtils.toInt(handler.getParameter("archive.depth"));
                useDefault = false;
            }
        }
        if (useDefault) {
            Integer defDepth = SysProp.getInteger("reddot.idea.archive.depth");
            if (defDepth != null) {
                depth = defDepth.intValue();
            }
        }
        return depth;
    }


    /**
     * Retrieves group name from given alias name. Takes the data out of the project cache. If given key
     * is not found as alias it is expected that the key is already a group name and therefore returned.
     *
     * @param prjID      from which the data is retrieved. Must not be null
     * @param groupAlias group name or alias
     * @return the name of the group
     */
    private String resolveGroupAlias(String prjID, String groupAlias) {
        AliasGroupMappingStoreEntry store = dataStore.get(AliasGroupMappingStoreEntry.class);
        Map<String, String> groupAliasMap = store.getAliasGroupMap(prjID);
        // The store may have no map for the project yet (see getAliasGroupMap); then no alias is
        // known.
        String groupName = groupAliasMap == null ? null : groupAliasMap.get(groupAlias);
        if (groupName != null) {
            groupAlias = groupName;
        }
        return groupAlias;
    }

    /* (non-Javadoc)
     * @see de.elvotec.xmaps.project.ProjectPropertyHelper#getStandardContent(de.elvotec.util.Requestor, java.lang.String, java.lang.String)
     */
    public StandardContent getStandardContent(Requestor session, String projectId, String content) {
        StandardContent result = null;
        String key = ObjectNamingKeyUtils.getContentBaseKey(content, projectId);
        // The namespace key is built from the content path and project id; the path and project
        // are also set on the context for the fetch.
        ObjectFetchingContext context = new ObjectFetchingContextImpl(2, session);
        context.setObjectPath(content);
        context.setProjectId(projectId);
        Object onsResult = objectNamingService.fetch(key, context);
        // Anything the service returns that is not StandardContent, null included, comes back as
        // null.
        if (onsResult instanceof StandardContent) {
            result = (StandardContent) onsResult;
        }
        return result;
    }
    
    /* (non-Javadoc)
     * @see de.elvotec.xmaps.project.ProjectPropertyHelper#resolveGroupAlias4ContentId(java.lang.String, java.lang.String)
     */
    public String resolveGroupAlias4ContentId(String prjID, String cntID) {
        // The search starts at index 1, so a leading slash is not counted as a separator.
        int pathSeparatorPos0 = cntID.indexOf('/', 1);
        int pathSeparatorPos1 = cntID.lastIndexOf('/');
        // Only ids with exactly one separator after the first character are rewritten. For
        // example, "alias/page.xml" becomes "group/page.xml" when the alias maps to group, while
        // "a/b/c.xml" or "page.xml" come back unchanged.
        if (pathSeparatorPos0 != -1 && pathSeparatorPos0 == pathSeparatorPos1) {
            StringBuilder sb = new StringBuilder(cntID);
            String groupAlias = cntID.substring(0, pathSeparatorPos0);
            String group = resolveGroupAlias(prjID, groupAlias);
            sb.replace(0, pathSeparatorPos0, group);
            cntID = sb.toString();
        }
        return cntID;
    }

}

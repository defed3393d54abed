/*
 * Implements ProjectPropertyExtension by passing each call to static ProjectPropertyUtils methods.
 * The exception is getArchiveDepth, which looks up a ProjectPropertyHelper by class and asks it
 * instead. The class holds no state of its own.
 */
package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;

import java.util.Locale;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 62822 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectPropertyExtensionImpl implements ProjectPropertyExtension {

    public boolean getProjectUniquess(DBIdent dbIdent) {
        return ProjectPropertyUtils.getProjectUniquess(dbIdent);
    }

    public boolean getProjectUniquess(String project) {
        return ProjectPropertyUtils.getProjectUniquess(project);
    }

    public boolean getDoArchive(DBIdent dbIdent) {
        return ProjectPropertyUtils.getDoArchive(dbIdent);
    }

    public int getArchiveDepth(DBIdent dbIdent) {
        // The helper is looked up on every call and nothing is cached here.
        ProjectPropertyHelper projectPropertyHelper = DSHelperProvider.get(ProjectPropertyHelper.class);
        return projectPropertyHelper.getArchiveDepth(dbIdent);
    }

    public Set<String> getTagTargetProjectNames() {
        return ProjectPropertyUtils.getTagTargetProjectNames();
    }

    public long getBlobDeliverTimeout(String projectId) {
        return ProjectPropertyUtils.getBlobDeliverTimeout(projectId);
    }

    public int getCachedBlobMaxSize(String projectId) {
        return ProjectPropertyUtils.getCachedBlobMaxSize(projectId);
    }

    public int getSingleBlobDeliverPoolSize(String projectId) {
        return ProjectPropertyUtils.getSingleBlobDeliverPoolSize(projectId);
    }

    public SwapPathBean getSwapPathBean(int swapType) {
        return ProjectPropertyUtils.getSwapPathBean(swapType);
    }

    /**
     * Looks up the Project and returns its locales, which are read from the "locales" parameter
     * and come back as an empty array when none are set.
     */
    public Locale[] getLocales(String projectId) {
        return ProjectPropertyUtils.getProject(projectId).getLocales();
    }

    public int getBlobsDeliverPoolSize(String projectId) {
        return ProjectPropertyUtils.getBlobsDeliverPoolSize(projectId);
    }

    public boolean isCachePolicyContent(String projectId, String content) {
        return ProjectPropertyUtils.isCachePolicyContent(projectId, content);
    }

    public void removeCachePolicy(String projectId, String content) {
        ProjectPropertyUtils.removeCachePolicy(projectId, content);
    }
}

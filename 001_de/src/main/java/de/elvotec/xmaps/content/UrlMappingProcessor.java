/*
 * Creates or updates URL mappings from an imported UrlMappingAction. Each source path is
 * URL-encoded and looked up. A mapping that is not found is created with the action's guid. The
 * weblet, the encoded target path and the active flag are then set, and the mapping is inserted or
 * updated. The target path comes from the import context's project, content name and locale, plus
 * the optional content group. Missing paths or guid are added to the import error report and
 * logged, and in that case no mapping is written.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.urlmapping.UrlMappingController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.importdynament.action.UrlMappingAction;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 62798 $")
public class UrlMappingProcessor {

    private static final Logger importContentLogger = LoggerFactory.getLogger(LoggerConstants.IMPORTCONTENT);

    private final ContentGroup group;
    private StandardContent content;
    private final ImportProcessingContext importContext;


    /**
     * group may be null, in which case no group path is added for non-unique projects.
     */
    public UrlMappingProcessor(final ImportProcessingContext importContext, final ContentGroup group) {
        this.group = group;
        this.importContext = importContext;
    }

    public void process(final UrlMappingAction urlMappingAction) throws UnsupportedEncodingException {
        final UrlMappingController controller = ControllerFactory.getUrlMappingController();
        boolean errors = false;

        final Set<String> paths = urlMappingAction.getPathsFrom();
        if (paths == null || paths.isEmpty()) {
            importContext.addToErrorReport("Imported UrlMapping \"paths\" are missing.");
            importContentLogger.error("Imported UrlMapping \"paths\" are missing.");
            errors = true;
        }

        if (BasicStringTool.isEmptyString(urlMappingAction.getGuid())) {
            importContext.addToErrorReport("Imported UrlMapping \"guid\" value is missing.");
            importContentLogger.error("Imported UrlMapping \"guid\" value is missing.");
            errors = true;
        }

        // Both checks run before giving up, so a single import reports missing paths and missing
        // guid together.
        if (!errors) {
            for (String path : paths) {
                boolean create = false;
                // Lookup and storage use the UTF-8 URL-encoded form. For example, '/news/a b'
                // becomes '%2Fnews%2Fa+b'.
                path = URLEncoder.encode(path, "UTF-8");
                UrlMapping mapping = controller.readUrlMapping(path);
                if (mapping == null) {
                    mapping = BAO.UrlMapping().newUrlMapping(path);
                    // The guid is set only on new mappings, so an existing mapping keeps its
                    // stored guid.
                    mapping.setGuid(urlMappingAction.getGuid());
                    create = true;
                }

                if (BasicStringTool.isEmptyString(urlMappingAction.getWeblet())) {
                    mapping.setWebletTo("xchg");
                }
                else {
                    mapping.setWebletTo(urlMappingAction.getWeblet());
                }

                final String projectName = importContext.getPrjID();
                final Project project = ProjectPropertyUtils.getProject(projectName);
                final String styleSheet = project.getDefaultStylesheet();

                // Example: project 'p', stylesheet 's', group path 'g', content 'c' and locale
                // 'de' give 'p/s/-/g/c/-?rdeLocale=de' when the project is not unique-named, and
                // 'p/s/c?rdeLocale=de' when it is. An empty stylesheet drops the '/s'.
                StringBuilder pathTo = new StringBuilder(projectName);
                if (!BasicStringTool.isEmptyString(styleSheet)) {
                    pathTo.append("/");
                    pathTo.append(styleSheet);
                }

                if (!project.isUniqueName()) {
                    pathTo.append("/-/");
                    if (this.group != null) {
                        String groupPath = this.group.getPath();
                        pathTo.append(groupPath);
                        pathTo.append("/");
                    }

                }
                else {
                    pathTo.append("/");
                }
                pathTo.append(importContext.getContentName());
                if (!project.isUniqueName()) {
                    pathTo.append("/-");
                }

                final String locale = importContext.getContentData().getLocaleString();

                pathTo.append("?rdeLocale=");
                pathTo.append(locale);

                // The whole target, query included, is encoded as one string, so '/', '?' and '='
                // are stored percent-encoded.
                mapping.setPathTo(URLEncoder.encode(pathTo.toString(), "UTF-8"));

                // A missing active flag means active, while an explicit false also deactivates an
                // existing mapping.
                if (urlMappingAction.getActive() == null) {
                    mapping.setActive(true);
                }
                else {
                    mapping.setActive(urlMappingAction.getActive());
                }

                // Insert or update is decided by whether readUrlMapping found the encoded path.
                if (create) {
                    controller.insertUrlMapping(mapping);
                }
                else {
                    controller.updateUrlMapping(mapping);
                }
            }
        }
    }
}

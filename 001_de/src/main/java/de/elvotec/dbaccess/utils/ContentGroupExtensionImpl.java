/*
 * Supplies helpers for content groups: the type name, an identity string that depends on project
 * uniqueness, and building a parent chain of groups from a path. setPath splits a path into the
 * group's own name and its parent path, then links the group to a newly built chain of parent
 * groups.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroupExtension;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentGroupExtensionImpl implements ContentGroupExtension  {
    @Override
    public String getTypeStr(ContentGroup dao) {
        return ContentUtilities.getContentTypeName(dao.getType(), true);
    }
    @Override
    public String getIdentity(ContentGroup group) {
        String identity = null;
        // When the project uniqueness property is set, the plain name identifies the group;
        // otherwise the full path is used.
        if (ProjectPropertyUtils.getProjectUniquess(group.getDbIdent())) {
           identity = group.getName();
        } else {
           identity = group.getPath();
        }
        return identity;
    }

    public ContentGroup newContentGroupHierarchy(String fullPath) {
        // Create hierarchical ContentGroups if necessary
        fullPath = ContentDirectoryPathSeparator.normalizePath(fullPath);
        ContentGroup result = null;
        // Example: the path "a/b/c" yields three new groups, where c's parent is b and b's parent
        // is a, and c is returned. Every group is created new by BAO and none is looked up.
        String[] groupNames = fullPath.split("/");
        for (int i = 0; i < groupNames.length; i++) {
            ContentGroup group = BAO.ContentGroup().newContentGroup(groupNames[i], "");
            if (result != null) {
                group.setParent(result);
            }
            result = group;
        }
        // now result == parent (content list or content group)
        ContentGroup _result = result;
        return _result;
    }

    @Override
    public void setPath(ContentGroup group, String path) {
        ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(path);
        // A top-level path has an empty parent path, so the group gets a null parent instead of a
        // chain. Skipping the empty case also keeps newContentGroupHierarchy from being called
        // with an empty path.
        ContentGroup parent = cdps.getParentPath().isEmpty() ? null : newContentGroupHierarchy(cdps.getParentPath());
        group.setName(cdps.getName());
        group.setParent(parent);
    }

    @Override
    public boolean getProjectUniquess(DBIdent dbIdent) {
        return ProjectPropertyUtils.getProjectUniquess(dbIdent);
    }

}

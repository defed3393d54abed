/*
 * Keeps a content group's name and full path consistent with its parent's path, and pushes path
 * changes down through its child groups. addInterceptor puts a LogicEnhancement wrapper at layer 3
 * in front of the given interceptor chain. That wrapper overrides the parent, path and name
 * setters so that each one rebuilds both name and path through ContentDirectoryPathSeparator and
 * then walks the children. The child-group set is wrapped in a TrackedSet under id 34. When a
 * group is added or removed through that set, afterAdd or afterRemove re-roots that group and its
 * subtree.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedSet;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroupImpl;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;

@RevisionInfo(revision = "$Revision: 61890 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentGroupUtils {

    public static DAOBase.InterceptorImpl addInterceptor(ContentGroupImpl root, DAOBase.InterceptorImpl interceptorChain) {
        DAOBase.InterceptorImpl result = interceptorChain;

        // The new wrapper becomes the head of the chain, and the passed chain becomes its next
        // element.
        result = new LogicEnhancement(root, result, 3);

        return result;
    }

    @RevisionInfo(revision = "$Revision: 61890 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class LogicEnhancement extends ContentGroupImpl.Wrapper {

        /**
         * Cached tracked view of the child-group set. It is built lazily in getChildGroups and
         * cleared whenever the set is replaced.
         */
        private TrackedSet trackedChildGroups;

        public LogicEnhancement(ContentGroupImpl root, DAOBase.InterceptorImpl next, int layerId) {
            super(root, next, layerId);
        }

        @Override
        public void setParent(ContentGroupImpl.Interceptor newValue) {
            // The parent is stored first, so that the path rebuilt below uses the new parent's
            // path, or the empty prefix when the parent is null.
            super.setParent(newValue);
            ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(newValue == null ? "" : newValue.getPath(), getName());
            super.setName(cdps.getName());
            super.setPath(cdps.getFullPath());
            updateChildren(this);
        }

        @Override
        public void setPath(String newValue) {
            // Only the last segment of the given path is kept, through getName. The prefix always
            // comes from the current parent, so a caller cannot give the group a path that
            // disagrees with its parent.
            ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(getParent() == null ? "" : getParent().getPath(), ContentDirectoryPathSeparator.getName(newValue));
            super.setName(cdps.getName());
            super.setPath(cdps.getFullPath());
            updateChildren(this);
        }

        @Override
        public void setName(String newValue) {
            // A null name is stored as the empty string, so the path separator never receives
            // null.
            if (newValue == null) {
                newValue = "";
            }
            ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(getParent() == null ? "" : getParent().getPath(), newValue);
            super.setName(cdps.getName());
            super.setPath(cdps.getFullPath());
            updateChildren(this);
        }

        @Override
        public void setAlias(String newValue) {
            // An empty alias is stored as null, so an empty alias and a missing one end up the
            // same.
            if (newValue != null && newValue.length() == 0) {
                newValue = null;
            }
            super.setAlias(newValue);
        }

        private void updateChildren(ContentGroupImpl.Interceptor root) {
            // Walks a snapshot copy of the child set, so that changes to the set made while
            // children are updated do not disturb the loop.
            Iterator iter = IteratorUtils.toList(root.getChildGroups().iterator()).iterator();
            while (iter.hasNext()) {
                ContentGroupImpl.Interceptor childGroup = (ContentGroupImpl.Interceptor) DAOBase.getInterceptor((DAOBase) iter.next(), root.getLayerId());
                String oldPath = childGroup.getPath();
                String newPath = ContentDirectoryPathSeparator.getFullPath(this.getPath(), childGroup.getName());
                // Recursion only goes deeper when a child's path actually changed, so subtrees
                // that are already correct are not visited again.
                if (!oldPath.equals(newPath)) {
                    childGroup.setPath(newPath);
                    updateChildren(childGroup);
                }
            }
        }

        @Override
        public Set getChildGroups() {
            Set result = super.getChildGroups();
            // The set from super is cast to TrackedSet, and only its wrapped set is reused. The
            // tracking callback then reports changes to this wrapper under id 34. If super returns
            // null and nothing is cached yet, null is returned.
            if (trackedChildGroups == null && result != null) {
                trackedChildGroups = new TrackedSet(((TrackedSet) result).getWrapped(),
                        new InterceptorTrackingCallback(this), 34);
            }
            result = trackedChildGroups;
            return result;
        }

        @Override
        public void setChildGroups(Set newValue) {
            // The cache is dropped so that the next getChildGroups call wraps the new set instead
            // of the old one.
            trackedChildGroups = null;
            super.setChildGroups(newValue);
        }

        @Override
        public void afterAdd(int id, Object key, Object value) {
            super.afterAdd(id, key, value);
            switch (id) {
                // Id 34 is the id given to the tracked child set in getChildGroups. The added
                // group gets this group's path as its prefix, and its own subtree is then updated.
                case 34:
                    ContentGroupImpl.Interceptor addedValue = (ContentGroupImpl.Interceptor) value;
                    ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(getPath(), addedValue.getName());
                    addedValue.setName(cdps.getName());
                    addedValue.setPath(cdps.getFullPath());
                    updateChildren(addedValue);
                    break;
            }
        }

        @Override
        public void afterRemove(int id, Object key, Object value) {
            super.afterRemove(id, key, value);
            switch (id) {
                case 34:
                    ContentGroupImpl.Interceptor removedValue = (ContentGroupImpl.Interceptor) value;
                    // A removed group is re-rooted with an empty parent prefix, and its
                    // descendants' paths follow.
                    ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator("", removedValue.getName());
                    removedValue.setName(cdps.getName());
                    removedValue.setPath(cdps.getFullPath());
                    updateChildren(removedValue);
                    break;
            }
        }
    }
}

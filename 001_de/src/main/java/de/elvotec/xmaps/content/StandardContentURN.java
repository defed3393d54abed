package de.elvotec.xmaps.content;

import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * The URN of a content: its project, its full path (group path and name, separated by '/') and
 * the status (draft or final) it is read in. The id is "project:fullPath:STATUS".
 */
public class StandardContentURN extends URN implements LockURN {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "content";

    private final String project;
    private final String fullPath;
    private final ContentStatus status;

    /**
     * @param project the project of the content
     * @param fullPath the full path of the content
     * @param status the status the content is read in
     */
    public StandardContentURN(String project, String fullPath, ContentStatus status) {
        // A null status leaves the last part empty, e.g. "p:news/home:", which parses back to
        // null.
        super("reddot", TYPE, project + ":" + fullPath + ":" + (status == null ? "" : status.name()));
        this.project = project;
        this.fullPath = fullPath;
        this.status = status;
    }

    /**
     * The URN of the given content, in its own status (final or draft).
     */
    public StandardContentURN(StandardContent content) {
        // The status follows the content's own final flag.
        this(content.getDbIdent().getProjectId(), BAO.StandardContent().getFullPath(content),
                BAO.StandardContent().isFinal(content) ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY);
    }

    /**
     * The URN with the given id ("project:fullPath:STATUS").
     */
    public StandardContentURN(String id) {
        this(project(id), fullPath(id), status(id));
    }

    /**
     * A content URN from a general URN of the same id.
     */
    public StandardContentURN(URN urn) {
        this(urn.getId());
    }

    private static String project(String id) {
        // At least two colons are needed. The project ends at the first and the status starts
        // after the last, so only the path may contain colons: "p:a:b:DRAFTONLY" gives the path
        // "a:b".
        int first = id == null ? -1 : id.indexOf(':');
        if (first < 0 || id.lastIndexOf(':') == first) {
            throw new InvalidURNException("content URN id must be project:path:status: " + id);
        }
        return id.substring(0, first);
    }

    private static String fullPath(String id) {
        // Each part checks the id on its own, because they run as arguments of this(...).
        project(id);
        return id.substring(id.indexOf(':') + 1, id.lastIndexOf(':'));
    }

    private static ContentStatus status(String id) {
        project(id);
        String name = id.substring(id.lastIndexOf(':') + 1);
        // An unknown status name throws IllegalArgumentException from valueOf, not
        // InvalidURNException.
        return name.isEmpty() ? null : ContentStatus.valueOf(name);
    }

    public String getProject() {
        return project;
    }

    public String getFullPath() {
        return fullPath;
    }

    public ContentStatus getStatus() {
        return status;
    }

    /**
     * @return the name of the content (the last part of the full path)
     */
    public String getName() {
        // "news/home" gives the name "home" and the group path "news".
        int slash = fullPath.lastIndexOf('/');
        return slash < 0 ? fullPath : fullPath.substring(slash + 1);
    }

    /**
     * @return the path of the content's group (the full path without the name), "" for none
     */
    public String getGroupPath() {
        int slash = fullPath.lastIndexOf('/');
        return slash < 0 ? "" : fullPath.substring(0, slash);
    }

    /**
     * All states of a content share one lock: the URN of the content in draft status.
     */
    @Override
    public LockURN getLockURN() {
        // Final and null status map to the draft URN too, so every state of one path locks the
        // same URN.
        return status == ContentStatus.DRAFTONLY ? this : new StandardContentURN(project, fullPath, ContentStatus.DRAFTONLY);
    }
}

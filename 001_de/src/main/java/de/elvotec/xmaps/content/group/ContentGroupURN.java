package de.elvotec.xmaps.content.group;

import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * The URN of a content group: its project and its group path. The id is "project:groupPath".
 */
public class ContentGroupURN extends URN implements LockURN {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "contentgroup";

    private final String project;
    private final String groupPath;

    /**
     * The URN of the given content group.
     */
    public ContentGroupURN(ContentGroup group) {
        this(group.getDbIdent().getProjectId() + ":" + group.getPath());
    }

    /**
     * The URN with the given id ("project:groupPath").
     */
    public ContentGroupURN(String id) {
        // The id goes to the URN before it is checked, because the super call must come first.
        super("reddot", TYPE, id);
        // Splits at the first colon, so a project id cannot contain one but a group path can. For
        // example, "p1:a:b" gives project "p1" and path "a:b".
        int colon = id.indexOf(':');
        if (colon < 0) {
            throw new InvalidURNException("content group URN id must be project:groupPath: " + id);
        }
        this.project = id.substring(0, colon);
        this.groupPath = id.substring(colon + 1);
    }

    public String getProject() {
        return project;
    }

    public String getGroupPath() {
        return groupPath;
    }

    @Override
    public LockURN getLockURN() {
        // A content group URN serves as its own lock URN.
        return this;
    }
}

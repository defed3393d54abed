/*
 * Presents an archived Version as an API content version, taking path, project and status from the
 * version's URN as resolved by the URN service. It also produces the change-set id form that the
 * controller parses: the numeric id, prefixed with "*" for draft versions.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentVersion;
import de.elvotec.api.common.version.CoaChangeSet;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.PrefixPropertyHandler;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.xmaps.content.StandardContentURN;

import java.util.Collections;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentVersionImpl extends PrefixPropertyHandler implements CoaContentVersionExt {

    private static final long serialVersionUID = 1L;

    private Version version;

    private CoaChangeSet coaChangeSet;

    private StandardContentURN urn;

    /**
     * The URN is resolved first so that draft ids can be marked: change set 12 on a non-final URN
     * becomes "*12". init then resolves it again and stores the fields.
     */
    public CoaContentVersionImpl(Version version) {
        super(CoaContentVersion.class, Collections.EMPTY_SET);
        ChangeSet changeSet = version.getChangeSet();
        String versionId = Integer.toString(changeSet.getId());
        URNService service = Startup.getDiscoverSingleton().get(URNServiceFactory.class)
                .getService();
        urn = (StandardContentURN) service.getURN(version.getUrn().getUrn());
        if (!urn.getStatus().isFinal()) {
            versionId = "*" + versionId;
        }
        init(version, new CoaChangeSetImpl(versionId, changeSet, this));
    }

    private void init(Version version, CoaChangeSet coaChangeSet) {
        URNService service = Startup.getDiscoverSingleton().get(URNServiceFactory.class)
                .getService();
        urn = (StandardContentURN) service.getURN(version.getUrn().getUrn());
        this.coaChangeSet = coaChangeSet;
        this.version = version;
    }

    /**
     * Takes an already built change set as it is, without adding the draft mark.
     */
    public CoaContentVersionImpl(Version version, CoaChangeSet coaChangeSet) {
        super(CoaContentVersion.class, Collections.EMPTY_SET);
        init(version, coaChangeSet);
    }

    public String getContentPath() {
        return urn.getFullPath();
    }

    /**
     * -1 for final and -2 for draft; the controller's paging tests these values to choose a
     * stream.
     */
    public int getContentStatus() {
        return urn.getStatus().isFinal() ? -1 : -2;
    }

    @Override
    public CoaChangeSet getChangeSet() {
        return coaChangeSet;
    }

    public Version getVersion() {
        return version;
    }

    @Override
    public String getProject() {
        return urn.getProject();
    }

    public int getType() {
        return 1;
    }

}

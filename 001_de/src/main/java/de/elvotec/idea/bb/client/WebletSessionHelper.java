package de.elvotec.idea.bb.client;

import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationData;
import com.weldero.deliveryserver.clustercommunication.replication.model.SessionReplicationInfoBean;
import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.List;
import java.util.Map;

/**
 * Helper with access to private methods of {@link WebletSession}
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
    public interface WebletSessionHelper extends DSHelper {

    /**
     * Each method takes the WebletSession it acts on, so callers outside its package can reach
     * session internals through this interface.
     */
    void setSessionUserData(WebletSession webletSession, SessionUserData sessionUserData);

    /**
     * Builds the data used to replicate the given session across the cluster.
     */
    SessionReplicationData buildSessionReplicationData(WebletSession webletSession);

    /**
     * Adds the session's replication beans to the map the caller passes in, which is changed in
     * place.
     */
    void appendSessionReplicationBeans(WebletSession webletSession, Map<String, SessionReplicationInfoBean> map);

    /**
     * Adds the session's modifications to the list the caller passes in.
     */
    void appendModificationList(WebletSession webletSession, List<Modification> modificationList);

    void setAnonymousUser(WebletSession webletSession);

    /**
     * Marks the session so that it is not replicated across the cluster.
     */
    void setNonClusterReplicatable(WebletSession webletSession);


    /**
     * Fertigt aus den Daten einen String-Block fuer das action-Element der Formulardefinition an.
     *
     * @param returnUrl der Alias des Returning-Weblet
     * @param action der Name der Returning-Action
     * @param formName der Name des Formulars
     * @return den String fuer action des Formulars
     */
        String buildAction(String returnUrl, String action, String formName);    void buildUrlSuffix(WebletSession webletSession, StringBuilder sb, String cantFind404Url, boolean notCheckWeblet);



}

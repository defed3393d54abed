/*
 * Static helpers used by the delivery cluster code. They build content action descriptors and wrap
 * iolet requests in call messages. They also write and read a script key of the form
 * "[SCRIPT[prj:grp:script:reason]]", and they pick the next lock server from the configured
 * aliases. createScriptPrefix writes null fields as empty text, and
 * extractPrjId_GrpId_ScriptIdFromKey turns empty fields back into null, so the two work as a pair.
 */
package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.IoletCallMessage;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.cluster.ClusterNodeManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.task.TaskConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Collection;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.20 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DSClusterCommunicationUtils extends ClusterCommunicationUtils {

    /**
     * Uses the lock management category; only getNextLockServer writes to it.
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.LOCK_MANAGEMENT);

    ////////////////////////////////
    //  -- CreatorHelper --      //
    ////////////////////////////////

    public static ContentAction buildContentAction(String projectId, StandardContent standardContent) {
        // The identity, final flag and full path are read through the BAO accessor. The type, swap
        // type and XSRF flag are read directly from the content.
        ContentAction result = new ContentAction(projectId, BAO.StandardContent().getIdentity(standardContent), standardContent.getType(), BAO.StandardContent().isFinal(standardContent), standardContent.getSwapType(), BAO.StandardContent().getFullPath(standardContent), standardContent.getRequiresValidXsrfToken());
        return result;
    }

    public static IoletCallMessage createIoletCallNotification(IoletRequest ioletRequest) {
        // channelGroupName comes from the base utils class.
        IoletCallMessage result = new IoletCallMessage(channelGroupName, ioletRequest);
        return result;
    }

    public static StringBuilder createScriptPrefix(String prjId, String grpId, String scriptName, String reason) {
        // Example: ("p1", null, "s", "r") gives "[SCRIPT[p1::s:r]]". Null fields become empty, so
        // the key always has exactly three colons between the brackets. Field values must not
        // contain ':' or "]]", or the extract method will split them wrongly.
        StringBuilder buffer = new StringBuilder("[SCRIPT[");
        //prjId:
        if (prjId != null) {
            buffer.append(prjId);
        }
        buffer.append(':');
        //grpId:
        if (grpId != null) {
            buffer.append(grpId);
        }
        buffer.append(':');
        //scriptName:
        if (scriptName != null) {
            buffer.append(scriptName);
        }
        buffer.append(':');
        //reason:
        if (reason != null) {
            buffer.append(reason);
        }
        buffer.append("]]");
        return buffer;
    }

    /**
     * Returns {project, group, script name, reason}, with empty fields set to null. If
     * SCRIPT_PREFIX_LENGTH equals the prefix length, "[SCRIPT[p1::s:r]]" gives {"p1", null, "s",
     * "r"}.
     */
    public static String[] extractPrjId_GrpId_ScriptIdFromKey(String key) {
        String[] params = new String[4];
        //prjId!
        int idxPrj = key.indexOf("[SCRIPT[") + TaskConstants.SCRIPT_PREFIX_LENGTH;
        // Each colon search starts just past the previous separator, so an empty field between two
        // adjacent colons still gets a zero-length substring.
        int idxGrp = key.indexOf(':', idxPrj);
        //scriptName!
        int idxScriptName = key.indexOf(':', idxGrp+1);
        //reason!
        int idxReason = key.indexOf(':', idxScriptName+1);
        // Searched from the start of the key, so the first "]]" anywhere in the key ends the
        // reason field.
        int idxEND = key.indexOf("]]");
        params[0] = key.substring(idxPrj, idxGrp);
        if ("".equals(params[0])) params[0]=null;
        params[1] = key.substring(idxGrp+1, idxScriptName);
        if ("".equals(params[1])) params[1]=null;
        params[2] = key.substring(idxScriptName+1, idxReason);
        if ("".equals(params[2])) params[2]=null;
        params[3] = key.substring(idxReason+1, idxEND);
        if ("".equals(params[3])) params[3]=null;
        return params;
    }

    /**
     * Returns null when no lock server list is configured or when no configured alias is currently
     * started.
     */
    public static String getNextLockServer() {
        String result = null;
        String configValue = ServerInfoImpl.getInstance().getLockServerList();
        if (!StringUtils.isEmptyString(configValue)) {
            // The configured list may be separated by ',' or ';'.
            List<String> aliasList = StringTool.tokenize(configValue, ",;");
            String currentLockServer = ServerInfoImpl.getInstance().getLockServerAlias();
            // Aliases are taken in ring order, anchored at the current lock server. If that yields
            // nothing, the plain configured order is used instead.
            Iterable<String> aliases = BasicStringTool.ringIterable(aliasList, currentLockServer);
            if (!aliases.iterator().hasNext()) {
                aliases = aliasList;
            }
            ClusterNodeManager clusterNodeManager = ManagerFactory.getClusterNodeManager();
            // Only nodes that the cluster node manager lists as started can become the next lock
            // server. The first match in ring order wins.
            Collection<String> clusterNodes = clusterNodeManager.listStarted();
            for (String alias : aliases) {
                if (clusterNodes.contains(alias)) {
                    result = alias;
                    break;
                }
            }
            // next may be logged as null when no candidate is started.
            logger.log("DSClusterCommunicationUtils.getNextLockServer: previous='{}' next='{}'", new Object[]{currentLockServer, result});
        }
        return result;
    }

}

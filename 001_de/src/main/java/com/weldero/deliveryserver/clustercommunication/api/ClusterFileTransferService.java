/*
 * Keeps files on this node in line with the cluster by reacting to cluster notifications and by
 * checking file-deploy entries in the registry. The service framework calls config, then start,
 * then stop. config looks up the cluster communication and registry services, and the presence of
 * the weblet session pool decides whether this node takes part in file transfer at all.
 * handleNotification is the listener callback: registry actions refresh the repository
 * configuration and may start a deploy check, remote content actions delete locally swapped
 * copies, and file-transfer requests are answered with a download URL when this node holds a
 * matching file. URLs, digests and the downloads themselves come from ClusterFileTransferUtils.
 */
package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.FileTransferMessage;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.SwapPathBean;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.io.File;
import java.util.Locale;

@RevisionInfo(revision="$Revision: 1.13 $", name="$Name: 11.0.0.329_201201102318 $")
public class ClusterFileTransferService extends DefaultService implements MessageListener {

    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);
    
    /**
     * Null when the context has no cluster communication service; start and stop then skip
     * registering this listener and skip the initial deploy check.
     */
    private ClusterCommunicationService clusterCommunicationService;

    private RegistryService registryService;

    /**
     * True only when the weblet session pool service exists in the context. It gates deploy
     * checks, deletion of swapped copies and every answer to a FILETRANSFER request.
     */
    private boolean handleFileTransferNotification;

    @Override
    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.CLUSTERFILETRANSFERSERVICE;
    };

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        clusterCommunicationService = (ClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
        registryService = (RegistryService) context.getService(SingletonEnum.REGISTRYSERVICE);
        // Only whether the service is present matters; the service object itself is not kept.
        handleFileTransferNotification = context.getService(SingletonEnum.WEBLETSESSIONPOOL) != null;
    }

    @Override
    public void start() {
        super.start();
        if (clusterCommunicationService != null) {
            clusterCommunicationService.registerMessageListener(this);
            // Runs one deploy check at startup, after registration, comparing every registered
            // deploy entry with its stored hash.
            checkFilesDeploy();
        }
    }

    @Override
    public void stop() {
        if (clusterCommunicationService != null) {
            clusterCommunicationService.unregisterMessageListener(this);
        }
        super.stop();
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Default reply, kept unless a FILETRANSFER request finds a matching file on this node.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        switch (notification.getType()) {
        case NOTIFICATION:
            ActionNotification actionNotification = (ActionNotification) notification;
            // An action notification can carry several actions, and each one is handled on its
            // own.
            for (Action action : actionNotification) {
                switch (action.getActionType()) {
                case REGISTRY:
                    RegistryAction registryAction = (RegistryAction) action;
                    try {
                        // The repository configuration is stored again on every registry action,
                        // whatever attribute changed. A failure is only logged, so the file-deploy
                        // check below still runs.
                        Attribute repositories = RegistryUtils.getAttribute("reddot.idea.lsrepo");
                        LsRepositoryHelper.storeConfiguration(CisResourceBundle.getBundle(), repositories);
                    }
                    catch (Exception ex) {
                        logger.error("ClusterFileTransferService.handleNotification:", ex);
                    }
                    if (RegistryUtils.watchAttributePath(registryAction.getModifiedAttributePaths(), "reddot.idea.filedeploy")) {
                        // Registry changes that came from this node itself do not start a deploy
                        // check.
                        boolean sameNode = notification.getSourceServer().equals(ServerInfoImpl.getInstance().getServerBean());
                        if (handleFileTransferNotification && sameNode == false) {
                            checkFilesDeploy();
                        }
                    }
                    break;
                case CONTENT:
                    // Only content changes from other nodes delete local copies, and only on nodes
                    // that handle file transfer.
                    if (handleFileTransferNotification && notification.getSourceServer().equals(ServerInfoImpl.getInstance().getServerBean()) == false) {
                        ContentAction contentAction = (ContentAction) action;
                        SwapPathBean swapPathBean = ProjectPropertyUtils.getSwapPathBean(contentAction.getSwapType());
                        // Shared swap folders and swap types of 0 or below are left untouched.
                        if (swapPathBean != null && swapPathBean.isSharedFolder() == false) {
                            if (contentAction.getSwapType() > 0) {
                                String basePath = swapPathBean.getPath();
                                Project project = ProjectPropertyUtils.getProject(contentAction.getProject());
                                logger.info("ClusterFileTransferService.handleNotification: remove swapped files, basePath={}, project={}", basePath, project);
                                // For each project locale, both path variants (third argument true
                                // and false) are checked and deleted, so a stale copy goes
                                // whichever status it was swapped under.
                                for (Locale locale : project.getLocales()) {
                                    String fileKey = ContentDirectoryPathSeparator.getExternalPath(basePath, contentAction.getProject(), true, locale, contentAction.getFullPath());
                                    File file = new File(fileKey);
                                    if (file.exists() && file.isFile()) {
                                        logger.debug("ClusterFileTransferService.handleNotification: remove swapped files={}", file);
                                        file.delete();
                                    }
                                    fileKey = ContentDirectoryPathSeparator.getExternalPath(basePath, contentAction.getProject(), false, locale, contentAction.getFullPath());
                                    file = new File(fileKey);
                                    if (file.exists() && file.isFile()) {
                                        logger.debug("ClusterFileTransferService.handleNotification: remove swapped files={}", file);
                                        file.delete();
                                    }
                                }

                            }
                        }
                    }
                    break;
                default:
                }
            }
            break;
        case FILETRANSFER:
            if (handleFileTransferNotification) {
                FileTransferMessage fileTransferMessage = (FileTransferMessage) notification;
                switch (fileTransferMessage.getFileTransferType()) {
                // Answers a peer asking for a swapped file: a URL is returned only when the file
                // exists here; otherwise the ignore result stands.
                case SWAPPEDFILE:
                    SwapPathBean swapPathBean = ProjectPropertyUtils.getSwapPathBean(fileTransferMessage.getSwapType());
                    String basePath = swapPathBean.getPath();
                    String fileKey = ContentDirectoryPathSeparator.getExternalPath(basePath, fileTransferMessage.getProject(), fileTransferMessage.isFinalStatus(), fileTransferMessage.getLocale(),
                            fileTransferMessage.getFullPath());
                    if (fileKey != null) {
                        File file = new File(fileKey);
                        if (file.exists()) {
                            logger.info("ClusterFileTransferService.handleNotification: swappedFile exists={}", fileKey);
                            result = new NotificationResult(ClusterFileTransferUtils.buildSwappedFileUrl(fileTransferMessage));
                        }
                    }
                    break;
                // Answers only when the local file's hash equals the hash the requester asks for.
                // For example, a local hash of 42 against a requested 17 leaves the ignore result,
                // so the peer does not get this differing version.
                case FILEDEPLOY:
                    String directory = fileTransferMessage.getDirectory();
                    // Inline expressions in the directory are resolved first; buildFile then
                    // anchors a relative result at the web app base directory.
                    InlineFunctionParser parser = TransportPackageHelper.getBaseInstance().createInlineFunctionParser(null, directory);
                    File file = ClusterFileTransferUtils.buildFile(parser.replaceInlineExpression(directory));
                    if (file.exists()) {
                        long referenceHashCode = FileHandler.buildHashcode(file);
                        if (referenceHashCode == fileTransferMessage.getHashCode()) {
                            result = new NotificationResult(ClusterFileTransferUtils.buildDeployFileUrl(fileTransferMessage));
                        }
                    }
                default:
                }
            }
        default:
        }
        return result;
    }

    /**
     * Walks every child of the reddot.idea.filedeploy registry node. Each child name is item-
     * followed by an encoded path, and its .hashcode parameter holds the expected hash. When the
     * hash of the local file differs, the files are requested from other nodes.
     */
    private void checkFilesDeploy() {
        if (registryService != null && handleFileTransferNotification) {
            logger.info("ClusterFileTransferService.checkFilesDeploy:");
            ParameterHandler parameterHandler = registryService.getParameterHandler("reddot.idea.filedeploy");
            InlineFunctionParser parser = TransportPackageHelper.getBaseInstance().createInlineFunctionParser(null, "");
            for (String child : parameterHandler.getChildren("")) {
                // The hash is read with the raw child name before the name is rewritten below,
                // because only the raw name is the registry key. BasicStringTool.toLong is given
                // 0L as its fallback.
                long hashCode = BasicStringTool.toLong(parameterHandler.getParameter(child + ".hashcode"), 0L);
                // Strips the item- prefix and decodes the rest into the configured path.
                child = BasicStringTool.decodeFromHexHex(child.substring("item-".length()));
                child = parser.replaceInlineExpression(child);
                // Entries whose hash is 0 are skipped entirely.
                if (hashCode != 0) {
                    File file = ClusterFileTransferUtils.buildFile(child);
                    long referenceHashCode = FileHandler.buildHashcode(file);
                    // Only a mismatch triggers a fetch, so a node whose file already matches sends
                    // no request.
                    if (referenceHashCode != hashCode) {
                        ClusterFileTransferUtils.searchDeployFile(child, hashCode);
                    }
                }

            }
        }
    }

}

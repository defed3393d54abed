/*
 * Checks and spreads the files of hot deployment points across a cluster. config must run first:
 * it stores the factory and the cluster communication and transfer services in static fields that
 * the cluster calls here use. A point's files come from its configured deployment point URLs, with
 * inline expressions resolved and only file URLs kept. The last modification time, size and hash
 * of each file are written as reference parameters, turned into status beans, or compared with the
 * stored references. When the local files differ from the references, checkClasspath asks another
 * node for the reference parcel and checks again. Other methods dispatch deploy notifications or
 * collect each node's status.
 */
package de.elvotec.idea.hotdeploy;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.FileTransferMessage;
import com.weldero.deliveryserver.clustercommunication.model.HotDeploymentNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.transfer.api.ClusterTransferService;
import com.weldero.deliveryserver.clustercommunication.transfer.model.Parcel;
import com.weldero.deliveryserver.clustercommunication.transfer.model.ParcelResult;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;
import com.weldero.deliveryserver.hotdeploy.model.DeploymentFileBean;
import com.weldero.deliveryserver.hotdeploy.model.DeploymentStatusBean;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XLetUtils {
   private XLetUtils() {
   }

   private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.HOTDEPLOYMENT);
   /**
    * These static fields are shared by every caller and are null until config has run.
    */
   private static XLetFactory xletFactory;
   private static ClusterCommunicationService clusterCommunicationService;
   private static ClusterTransferService clusterTransferService;

   public static void config(ServiceConfigContext context) {
      xletFactory = context.getService(XLetFactory.class);
      clusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
      clusterTransferService = context.getService(ClusterTransferService.class);
   }

   public static XLetFactory getXLetFactory() {
      return xletFactory;
   }

   public static void checkClasspath(HotDeploymentConfig cfg) {
      // A config that is already marked corrupt skips the local comparison and goes straight to
      // fetching from the cluster.
      if (cfg.isCorrupt() || !XLetUtils.checkFiles(cfg.getName(), cfg)) {
         cfg.setCorrupt(true);
         logger.info("hotdeploymentpoint={} does not match the reference, try to fetch reference from cluster", cfg.getName());
         // fetch reference from cluster
         FileTransferMessage fileTransferMessage = new FileTransferMessage(FileTransferMessage.FileTransferType.HOTDEPLOYMENT, cfg.getName());
         fileTransferMessage.setHandleLocal(false);
         List<NotificationResult> list = clusterCommunicationService.sendNotification(fileTransferMessage);
         if (!list.isEmpty()) {
            try {
               // Only the first result is used. Its value is cast to ParcelResult, which gives the
               // URL the parcel is fetched from.
               ParcelResult parcelResult = (ParcelResult) list.get(0).getValue();
               logger.info("got parcel, reference can be fetched from={}, hotdeploymentpoint={}", parcelResult.getParcelUrl(), cfg.getName());
               Parcel parcel = clusterTransferService.fetchParcel(parcelResult);
               logger.info("succesfully fetched reference from={}, hotdeploymentpoint={}, parcelID={}", parcelResult.getParcelUrl(), cfg.getName(), parcel.getId());
            } catch (IOException e) {
               // An IOException from fetching is only logged as a warning, and the files are still
               // checked again below.
               logger.warn("fetch of reference from other cluster node failed, hotdeploymentpoint={}, sources={} ", e, cfg.getName(), list);
            }
         } else {
            logger.info("reference files not found. hotdeployment={}", cfg.getName());
         }
         // The corrupt flag is cleared only if the files match now. Otherwise it stays true and an
         // error is logged.
         if (XLetUtils.checkFiles(cfg.getName(), cfg)) {
            cfg.setCorrupt(false);
         } else {
            logger.error("hotdeploymentpoint={} does not match the reference", cfg.getName());
         }
      }

      if (!cfg.isCorrupt()) {
         logger.debug("hotdeploymentpoint={} matches the reference.", cfg.getName());
      }


   }

   public static void buildReferences(String deployName, de.elvotec.idea.util.ParameterHandler cfg) {
      // Old references are removed first, so files that are no longer listed leave no stale
      // entries behind.
      cfg.removeAttribute("references");

      for (DeploymentFileBean dfb : files(deployName)) {
         File f = dfb.getFile();
         // Dots in the file name become underscores because dots separate the parameter path. For
         // example, app.jar is stored under references.app_jar.lastmodification, .size, .hashcode
         // and .name.
         String key = f.getName().replace('.', '_');
         FileHandler.FileInfo fileInfo = FileHandler.calcFileInfo(f);
         cfg.setParameter("references." + key + ".lastmodification", Long.toString(fileInfo.getLastModified()));
         cfg.setParameter("references." + key + ".size", Long.toString(fileInfo.getSize()));
         cfg.setParameter("references." + key + ".hashcode", Long.toString(fileInfo.getHash()));
         cfg.setParameter("references." + key + ".name", f.getName());
      }
   }

   public static Map<String, DeploymentStatusBean> buildStatusBeans(String name) {
      // The TreeMap is keyed by file name, so the beans come out sorted by name and a repeated
      // name keeps the last file.
      Map<String, DeploymentStatusBean> r = new TreeMap<>();

      for (DeploymentFileBean dfb : files(name)) {
         File f = dfb.getFile();
         DeploymentStatusBean statusBean = new DeploymentStatusBean();
         FileHandler.FileInfo fileInfo = FileHandler.calcFileInfo(f);
         statusBean.setLastModification(fileInfo.getLastModified());
         statusBean.setSize(fileInfo.getSize());
         statusBean.setHashcode(fileInfo.getHash());
         statusBean.setName(f.getName());
         r.put(statusBean.getName(), statusBean);
      }
      return r;
   }

   public static boolean checkFiles(String deployName, HotDeploymentConfig hdCfg) {
      boolean result = false;

      // The references are reloaded from the registry section before the comparison, so the check
      // sees the stored values rather than what hdCfg held before.
      de.elvotec.idea.util.ParameterHandler cfg = RegistryUtils.getParameterHandler("reddot.idea.hotdeploy." + deployName);
      hdCfg.reloadReferences(cfg);
      // The values are copied into a HashSet so that removeAll below leaves the config's map
      // unchanged. Matching uses DeploymentStatusBean equality.
      Collection<DeploymentStatusBean> refs = new HashSet<>(hdCfg.getReferences().values());
      logger.debug("deploy={} references={} ", deployName, refs);
      Map<String, DeploymentStatusBean> currentValues = buildStatusBeans(deployName);
      logger.debug("deploy={} current={} ", deployName, currentValues);
      // The counts must match first, and then every reference must equal some current bean. For
      // example, two references and two current files match only if removing the current beans
      // empties the set.
      if (refs.size() == currentValues.size()) {
         refs.removeAll(currentValues.values());
         result = refs.isEmpty();
      }
      logger.debug("deploy={} result={} ", deployName, result);
      return result;
   }

   /**
    * Returns the hash of the last non-directory file in the order files gives, or 0 when there is
    * none.
    */
   public static long buildHashCode(String deployName) {
      long result = 0;
      for (DeploymentFileBean dfb : files(deployName)) {
         File f = dfb.getFile();
         if (!f.isDirectory()) {
            result = FileHandler.buildHashcode(f);
         }
      }
      return result;
   }

   public static Iterable<DeploymentFileBean> files(String deployName) {

      ParameterHandler cfg = RegistryUtils.getParameterHandler("reddot.idea.hotdeploy." + deployName);
      // A fresh config is built from the registry section on each call, so changes there take
      // effect at once.
      HotDeploymentConfig hdCfg = HotdeployUtils.newHotDeploymentConfig(deployName, cfg);

      List<DeploymentFileBean> result = new ArrayList<>();
      // Inline expressions in each deployment point are resolved for this deployment name before
      // the point is parsed as a URL.
      InlineFunctionParser inlineFunctionParser = TransportPackageHelper.createInlineFunctionParser(null, deployName);

      for (final String dp : hdCfg.getDeploymentPoints()) {
         try {
            String url = inlineFunctionParser.replaceInlineExpression(dp);
            URL eurl = new URL(url);
            // Only file URLs become file beans, and points with other protocols are skipped
            // without a log entry.
            if ("file".equals(eurl.getProtocol())) {
               File f = new File(eurl.toURI());
               result.add(new DeploymentFileBean(f, dp, url));
            }
         } catch (IOException | URISyntaxException ex) {
            // A malformed URL or URI is logged and only that point is skipped, so one bad entry
            // does not stop the rest.
            logger.warn("deploy={}", ex, deployName);
         }
      }

      return result;
   }

   /**
    * Dispatches a DEPLOY notification for the deployment name to the given target server, and
    * returns without waiting for results.
    */
   public static void sendCleanup(String serverBean, String deploymentName) {
      HotDeploymentNotification deploymentNotification = new HotDeploymentNotification();
      deploymentNotification.setTargetServer(serverBean);
      deploymentNotification.setDeploymentType(HotDeploymentNotification.DeploymentType.DEPLOY);
      deploymentNotification.setDeploymentName(deploymentName);
      clusterCommunicationService.dispatchNotification(deploymentNotification);
      logger.debug("dispatched notification, deploymentName={}", deploymentName);
   }


   /**
    * Dispatches a SENDDEPLOY notification for the deployment name to the given target server.
    */
   public static void sendDoDeploy(String serverBean, String deploymentName) {
      HotDeploymentNotification deploymentNotification = new HotDeploymentNotification();
      deploymentNotification.setTargetServer(serverBean);
      deploymentNotification.setDeploymentType(HotDeploymentNotification.DeploymentType.SENDDEPLOY);
      deploymentNotification.setDeploymentName(deploymentName);
      clusterCommunicationService.dispatchNotification(deploymentNotification);
      logger.debug("dispatched notification, deploymentName={}", deploymentName);
   }

   public static Map<ServerBean, Map<String, DeploymentStatusBean>> getStatus(String deploymentName) {
      // fetch deployment status from endpoints
      Map<ServerBean, Map<String, DeploymentStatusBean>> result = new TreeMap<>();
      HotDeploymentNotification deploymentNotification = new HotDeploymentNotification();
      deploymentNotification.setDeploymentName(deploymentName);
      deploymentNotification.setDeploymentType(HotDeploymentNotification.DeploymentType.GETSTATUS);
      // The notification is marked not asynchronous, and each result it returns is used to fetch
      // that node's status map.
      deploymentNotification.setAsynchron(false);
      List<NotificationResult> results = clusterCommunicationService.sendNotification(deploymentNotification);
      logger.debug("dispatched notification, deploymentName={}", deploymentName);
      for (NotificationResult notificationResult : results) {
         Map<String, DeploymentStatusBean> beans = null;
         try {
            // The fetched data is cast unchecked to a map of file name to status bean.
            beans = (Map<String, DeploymentStatusBean>) clusterTransferService.fetchData(notificationResult);
            logger.debug("dispatched notification, fetchedData for deploymentName={} from {}: beans={}", deploymentName, notificationResult.getServerBean(), beans);
            result.put(notificationResult.getServerBean(), beans);
         } catch (IOException e) {
            // A node whose data cannot be fetched is logged and left out of the result map.
            logger.warn("{}", e, deploymentName);
         }
      }
      return result;
   }

}

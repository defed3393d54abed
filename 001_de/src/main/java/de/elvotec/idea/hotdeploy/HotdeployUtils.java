/*
 * Builds hot deployment configurations and finds which hot deployment points register classes of a
 * given type. A config is created by reflection from a name and a parameter section, which is
 * either passed in or looked up under the prefix plus the name. The class map is read from the
 * configuration tree that an iolet request fetches through the session. Each child of the
 * 'reddot.idea.hotdeploy' attribute is a deployment point, and the children of its 'AnotherClass'
 * attribute describe classes with a type, a class name and an active flag.
 */
package de.elvotec.idea.hotdeploy;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotdeployUtils {

   private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

   /**
    * Создаёт новый конфиг горячего развёртывания с именем name и секцией конфигурации cfg
    */
   public static HotDeploymentConfig newHotDeploymentConfig(String name, de.elvotec.idea.util.ParameterHandler cfg) {
      // HotDeploymentConfigImpl создаётся через рефлексию
      return (HotDeploymentConfig) ReflectionHelper.newInstance(
              "HotdeployUtils.newHotDeploymentConfig",
              "com.weldero.deliveryserver.hotdeploy.impl.HotDeploymentConfigImpl",
              new Class[]{String.class, ParameterHandler.class},
              new Object[]{name, cfg}
      );
   }

   /**
    * Создаёт новый конфиг горячего развёртывания с именем name и разбирает параметры из секции 'reddot.idea.hotdeploy.' + name
    */
   public static HotDeploymentConfig newHotDeploymentConfig(String name) {
      // The section name is the fixed prefix plus the config name, so the name "x" reads the
      // section "reddot.idea.hotdeploy.x".
      ParameterHandler cfg = RegistryUtils.getParameterHandler("reddot.idea.hotdeploy." + name);
      return newHotDeploymentConfig(name, cfg);
   }

   /**
    * Возвращает мапу для точек горячего развёртывания с классификатором classType
    *
    * @param session   сессия для исполнения iolet запроса
    * @param active    если true, то возвращаются только активные точки развёртывания
    * @return мапа fullClassName -> hotdeploymentName
    */
   public static Map<String, String> getRegisteredClassnameMap(WebletSession session, String classType,
                                                               boolean active) {
      Map<String, String> result = new HashMap<>();

      // Stays null when the request throws or answers with a message, and is then passed as null
      // to the lookup below.
      Attributes root = null;

      try {
         IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "GetConfigurationNoLock", null);
         IoletResponse ioletResponse = session.executeIoletRequest(ioletRequest);
         // A message response carries no configuration, so root is only set from a response that
         // is not a message.
         if (!IoletUtils.isMessage(ioletResponse)) {
            root = (Attributes) ioletResponse.getValue();
         }
      } catch (Exception e) {
         // Failures are logged at info level and not rethrown, and the method goes on with root
         // unset.
         logger.info("", e);
      }

      Attribute hotdeploymentAttr = BAO.Attributes().getNamedAttribute(root, "reddot.idea.hotdeploy");
      if (hotdeploymentAttr == null) return result;
      hotdeploymentAttr = DBReplicationVisitor.defaultReplicate(hotdeploymentAttr);
      // A hotdeploy attribute that is missing or has no children gives an empty map, not null.
      if (hotdeploymentAttr.childsIsEmpty()) return result;
      Iterator<Attribute> ir = hotdeploymentAttr.childsIterator();
      while (ir.hasNext()) {
         Attribute hotdeploymentpointsAttr = ir.next();
         Attribute anotherClassAttr = BAO.Attribute().getAttributeByNameNoEx(hotdeploymentpointsAttr, "AnotherClass");
         // Deployment points without an AnotherClass child, or with an empty one, add nothing.
         if (anotherClassAttr == null || anotherClassAttr.childsIsEmpty()) continue;
         Iterator<Attribute> ir1 = anotherClassAttr.childsIterator();
         while (ir1.hasNext()) {
            Attribute anotherClassChild = ir1.next();
            // Only entries whose ClassType child value equals classType are kept. classType must
            // not be null, because equals is called on it.
            if (!classType.equals(BAO.Attribute().getChildValueNoEx(anotherClassChild, "ClassType"))) continue;
            String deploymentClassName = BAO.Attribute().getChildValueNoEx(anotherClassChild, "DeploymentClassName");
            // Keys are class names, so if two points list the same class, the point iterated last
            // wins.
            if (!active) {
               result.put(deploymentClassName, hotdeploymentpointsAttr.getName());
            } else {
               String activeValue = BAO.Attribute().getChildValueNoEx(anotherClassChild, "Active");
               // With active set, an entry counts only when BasicStringTool.isPositive accepts its
               // Active value.
               if (BasicStringTool.isPositive(activeValue)) result.put(deploymentClassName, hotdeploymentpointsAttr.getName());
            }
         }
      }
      return result;
   }


}

/*
 * Singleton transport package helper for hot-deployment items that also formats the report line
 * naming a point.
 */
package de.elvotec.idea.hotdeploy.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.transport.TransportPackageHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeployTransportPackageHelper extends TransportPackageHelper {

  private static final HotDeployTransportPackageHelper INSTANCE = new HotDeployTransportPackageHelper();

  public static HotDeployTransportPackageHelper getInstance() {
    return INSTANCE;
  }

  private HotDeployTransportPackageHelper() {
  }

  /**
   * For example, alias shop gives hotdeployment:shop; export and import append " - FAILED" or " -
   * EXCEPTION" to it.
   */
  public static String getHotDeployInfoLine(String alias) {
    return "hotdeployment:" + alias;
  }
}

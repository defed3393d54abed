/*
 * Turns a targets parameter subtree into a map of TargetIndex objects keyed by target name; both
 * the per-project and the user target fetchers use it.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetFetcherUtils {
  public static Map<String, TargetIndex> targetsFromAttribute(ParameterHandler targetsAttr) {
    Map<String, TargetIndex> result = new HashMap<String, TargetIndex>();
    // A null handler yields an empty map.
    if (targetsAttr != null) {
      for (String name : targetsAttr.getChildren("")) {
        TargetIndexImpl ti = new TargetIndexImpl();
        ti.fromParameterHandler(new SubTreeParameterHandler(targetsAttr, name));
        // Only targets with a positive DAO class id are kept; one with 0 or a negative id is
        // dropped without notice.
        if (ti.getTargetDaoClassId() > 0) {
          result.put(ti.getName(), ti);
        }

      }
    }
    return result;
  }
}

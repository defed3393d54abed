/*
 * Management interface for the rendered site cache; it adds nothing to CacheMXBean.
 */
package de.elvotec.xmaps.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheMXBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface RenderedSiteCacheMBean extends CacheMXBean {
}

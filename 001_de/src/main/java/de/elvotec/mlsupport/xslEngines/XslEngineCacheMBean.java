/*
 * Management interface for the XSL engine cache; it declares nothing beyond what CacheMXBean
 * provides.
 */
package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheMXBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface XslEngineCacheMBean extends CacheMXBean {

}

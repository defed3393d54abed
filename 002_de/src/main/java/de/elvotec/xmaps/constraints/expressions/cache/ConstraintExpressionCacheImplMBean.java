/*
 * Management interface of the constraint expression cache, adding nothing to the inherited cache
 * bean operations.
 */
package de.elvotec.xmaps.constraints.expressions.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheMXBean;

@RevisionInfo(revision = "$Revision: 66965 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ConstraintExpressionCacheImplMBean extends CacheMXBean
{
}

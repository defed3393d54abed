/*
 * Declares the operations DRPVariantCache delegates to when choosing a variant; DRPVariantCache
 * obtains an implementation through DSHelperProvider.get in config.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.xmaps.cache.CacheParameterHandlerList;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.rendering.drp.DependencyProtocol;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface VariantCacheHelper extends DSHelper {

	/**
	 * DRPVariantCache calls this once per selection, after creating the constraints context and
	 * before the variant loop.
	 */
	void createDestinations(CacheParameterHandlerList parameterHandlers,
							ConstraintsEvaluationContext context,
							Session session,
							WebletRequest request,
							WebletResponse response);

	/**
	 * Its result is passed both to createDestinations and to every compareSessionWithDRPConditions
	 * call in the same selection.
	 */
	ConstraintsEvaluationContext createConstraintsEvaluationContext(CacheParameterHandlerList parameterHandlers);

	/**
	 * Called before each compareSessionWithDRPConditions call in the variant loop.
	 */
	void resetDestinations(CacheParameterHandlerList parameterHandlers);

	/**
	 * A false result makes DRPVariantCache record the entry id in the mismatch set and move on to
	 * the next variant.
	 */
	boolean compareSessionWithDRPConditions(String cacheName,
											CacheParameterHandlerList parameterHandlers,
											DependencyProtocol documentRequestProtocol,
											Session session,
											ConstraintsEvaluationContext constraintsContext,
											boolean resetDestinations,
											String rdeprojectID);

	/**
	 * DRPVariantCache unbinds any variant for which this returns false.
	 */
	boolean isVariantEntryValid(CacheEntry<?> entry);
}

/*
 * Looks up a cached value by key and picks the first variant under that key whose recorded request
 * conditions match the current session, request and response. lookup packs the session, request,
 * response, draft flag and a set of mismatched entry ids into a ValueContext. It hands that
 * context to the inherited lookupEntry, which calls back into selectVariant. selectVariant builds
 * parameter handlers and a constraints context once, then walks the variants in list order,
 * testing each one through the injected VariantCacheHelper. getTaskKeys adds the names of included
 * XML and XSL content to the keys the base class reports for an entry.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.cache.CacheParameterHandlerList;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.IncludeContentData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68275 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class DRPVariantCache extends VariantCache {
	private static final Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

	/**
	 * Keys under which lookup stores values in the ValueContext and selectVariant reads them back;
	 * VariantCache.lookupEntry also reads the request key to publish the variant count.
	 */
	public static final String VARIANT_SELECTION_PARAM_SESSION = "rdeVariantSelectionSession";

	public static final	String VARIANT_SELECTION_PARAM_REQUEST = "rdeVariantSelectionRequest";

	public static final	String VARIANT_SELECTION_PARAM_RESPONSE = "rdeVariantSelectionResponse";

	public static final String VARIANT_SELECTION_PARAM_STATUS = "rdeVariantSelectionStatus";

	/**
	 * The two values stored under the status key; selectVariant treats anything other than the
	 * draft value as final.
	 */
	public static final String VARIANT_SELECTION_VALUE_FINAL = "rdeVariantSelectionFinal";

	public static final String VARIANT_SELECTION_VALUE_DRAFT = "rdeVariantSelectionDraft";

	public static final String VARIANT_SELECTION_PARAM_VALIDONLY = "rdeVariantSelectionValidonly";

	/**
	 * Key for the Set<Long> of entry ids that failed condition matching; when it maps to null,
	 * selectVariant neither skips nor records ids.
	 */
	public static final String VARIANT_SELECTION_MISHITIDS = "rdeVariantSelectionMisHitIds";

	/**
	 * Set in config and dereferenced by selectVariant, so config must run before any lookup.
	 */
	private VariantCacheHelper variantCacheHelper;

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);
		// The superclass keeps its own private helper field, so this class fetches its own
		// reference from DSHelperProvider.
		variantCacheHelper = DSHelperProvider.get(VariantCacheHelper.class);
	}

	public <T> T lookup(String key, Session session, WebletRequest request, WebletResponse response, boolean draftStatus) {
		// Starts each call with a fresh empty mismatch set and no timing info, so no entry is
		// skipped because of earlier lookups.
		return lookup(key, session, request, response, draftStatus, new HashSet<Long>(), null);
	}

	/**
	 * misHitIds is shared with selectVariant and grows across calls that pass the same set, so an
	 * entry found not to match once is skipped by later searches.
	 */
	public <T> T lookup(String key, Session session, WebletRequest request, WebletResponse response, boolean draftStatus, Set<Long> misHitIds, String info) {
		T result = null;
		// The finally block ends the timing transaction even if lookupEntry throws.
		ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("DRPVariantCache.lookup", getName(), info);
		try {
			ValueContext variantSelectionContext = new ValueContext();
			variantSelectionContext.putValue(VARIANT_SELECTION_PARAM_SESSION, session);
			variantSelectionContext.putValue(VARIANT_SELECTION_PARAM_REQUEST, request);
			variantSelectionContext.putValue(VARIANT_SELECTION_PARAM_RESPONSE, response);
			variantSelectionContext.putValue(VARIANT_SELECTION_PARAM_VALIDONLY, "true");
			variantSelectionContext.putValue(VARIANT_SELECTION_MISHITIDS, misHitIds);
			variantSelectionContext.putValue(VARIANT_SELECTION_PARAM_STATUS,
					(draftStatus ? VARIANT_SELECTION_VALUE_DRAFT : VARIANT_SELECTION_VALUE_FINAL));
			// The selected cache entry, or null, is passed through ReflectionHelper.cast to fit
			// the generic return type.
			result = ReflectionHelper.cast(lookupEntry(key, variantSelectionContext));
		} finally {
			ResponseTimer.endTransaction(rtt);
		}
		return result;
	}

	/**
	 * Called by VariantCache.lookupEntry with the variants for one key; returns the first matching
	 * entry or null, counting a hit only on success while the caller counts the miss.
	 */
	@Override
	public <T> CacheEntry<T> selectVariant(CacheEntryVariants<T> variants, ValueContext variantSelectionContext) {
		WebletRequest aRequest = variantSelectionContext.getValue(VARIANT_SELECTION_PARAM_REQUEST, WebletRequest.class);
		WebletResponse response = variantSelectionContext.getValue(VARIANT_SELECTION_PARAM_RESPONSE, WebletResponse.class);
		Session aSession = (Session) variantSelectionContext.getValue(VARIANT_SELECTION_PARAM_SESSION);
		// A missing or unexpected status value yields false, so such lookups match only final
		// content.
		boolean aDraft = VARIANT_SELECTION_VALUE_DRAFT.equals(variantSelectionContext.getValue(VARIANT_SELECTION_PARAM_STATUS));

		// An empty variant list returns before the helper builds any handlers or destinations.
		if (variants.getNumberOfVariants() == 0) {
			return null;
		}

		Iterable<LinkedEntryList.LinkedEntry<CacheEntry<T>>> entries = variants.toIterable();

		CacheEntry<T> result = null;
		// Handlers, constraints context and destinations are built once per call and shared by
		// every candidate check in the loop below.
		CacheParameterHandlerList parameterHandlers = new CacheParameterHandlerList(aSession);
		ConstraintsEvaluationContext context = variantCacheHelper.createConstraintsEvaluationContext(parameterHandlers);
		variantCacheHelper.createDestinations(parameterHandlers, context, aSession, aRequest, response);
		Set<Long> misHitIds = (Set<Long>) variantSelectionContext.getValue(VARIANT_SELECTION_MISHITIDS);

		for (LinkedEntryList.LinkedEntry<CacheEntry<T>> cacheEntry : entries) {
			if (cacheEntry == null) {
				continue;
			}
			// Invalid variants are unbound while iterating; VariantCache.unbind removes the entry
			// from this key's list and may drop the whole key once the list is empty.
			if (!variantCacheHelper.isVariantEntryValid(cacheEntry.getEntry())) {
				unbind(cacheEntry.getEntry());
				continue;
			}

			DRPCacheEntry<T> entry = (DRPCacheEntry<T>) cacheEntry.getEntry();
			if (misHitIds != null && misHitIds.contains(entry.getId())) {
				// Skips an id already known not to match. Variants after it are still
				// checked.
				continue;
			}

			// A candidate must have the same draft flag as the lookup; for example, a draft lookup
			// passes over every final entry without recording its id.
			if (entry != null && (entry.isDraftContent() == aDraft) && variantCacheHelper.isVariantEntryValid(entry)) {
				rendered_site_cacheLogger.trace("Cache Component getSiteEntry check valid  reddot={}", aDraft);

				// Called before each condition check, so every candidate is compared against
				// destinations set up afresh.
				variantCacheHelper.resetDestinations(parameterHandlers);

				// The project id is read from the rdeProjectID request parameter for each
				// candidate and passed to the condition check.
				ParameterHandler reqParamHandler = ParameterHandlerHelper.getHandler(aSession, aRequest, null,
						new NameBean(AttributeConstants.Source.REQUEST, "rdeProjectID"));
				String prjId = reqParamHandler.getParameter("rdeProjectID");
				if (!variantCacheHelper.compareSessionWithDRPConditions(getName(), parameterHandlers, entry.getDocumentRequestProtocol(), aSession, context, false, prjId)) {
					if (misHitIds != null) {
						// Records the failed id so a later lookup with the same set skips this
						// entry.
						misHitIds.add(entry.getId());
					}
					continue;
				}

				// An entry with no value member whose reference value is no longer valid is
				// skipped without being unbound or recorded, so later lookups test it again.
				if( entry.getValueMember() == null &&
					entry.getReferenceValue() != null &&
					!entry.getReferenceValue().isValid() )	{
					continue;
				}
				// Raises both the per-key and the cache-wide hit count, then stops at the first
				// match, so earlier variants in list order win.
				result = entry;
				variants.incHitCount(cacheEntry);
				incHitCount();
				break;
			}
		}
		rendered_site_cacheLogger.trace("Cache Component getSiteEntry  result={}", result == null ? "null" : "found");
		return result;
	}

	@Override
	public Set<String> getTaskKeys(String key, CacheEntry<?> cacheEntry) {
		Set<String> result = super.getTaskKeys(key, cacheEntry);
		if (cacheEntry instanceof DRPCacheEntry) {
			DRPCacheEntry<?> entry = (DRPCacheEntry<?>) cacheEntry;
			DocumentRequestProtocol drp = entry.getDocumentRequestProtocol();
			if (drp != null) {
				List<IncludeContentData> includedContent = drp.getIncludedContentXML();
				if (includedContent != null && !includedContent.isEmpty()) {
					for (IncludeContentData icd : includedContent) {
						result.add(icd.getName());
					}
				}
				includedContent = drp.getIncludedContentXSL();
				if (includedContent != null && !includedContent.isEmpty()) {
					for (IncludeContentData icd : includedContent) {
						result.add(icd.getName());
					}
				}
			}
		}
		return result;
	}
}

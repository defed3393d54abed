package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is the base class for caches which store only variants of data objects.
 */
@RevisionInfo(revision = "$Revision: 62619 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class VariantCache extends AbstractCache {
    /**
     * Logs to the cache-management category, unlike the rendered-site logger in the DRP subclass.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

    private VariantCacheHelper variantCacheHelper;

    public enum VariantMode {
        CURRENT, MAX
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        variantCacheHelper = DSHelperProvider.get(VariantCacheHelper.class);
    }


    /**
     * Bind entry under key.
     *
     * @param key   cache key
     * @param entry cache entry
     */
    public <T> void bindVariant(String key, CacheEntry<T> entry) {
        // A null key, a null entry or a null value fails at once, before the entry's key or cache
        // is changed.
        if( key == null )
            throw new NullPointerException("Cache=" + getName() + " ***Cannot bind with null key");
        if( entry == null || entry.getValue() == null ) {
            throw new NullPointerException("Cache=" + getName() + " key=" + key + " ***Cannot bind with null object");
        }
        entry.setKey(key);
        entry.setCache(this);
        
        // The cache monitor is taken before the variants monitor. unbindVariant uses the same
        // order, which keeps the two paths from deadlocking.
        synchronized( getMonitor() ) {
	        // The value stored under this key is cast to CacheEntryVariants without a check, so a
	        // key that already holds a plain entry will throw here.
	        CacheEntryVariants<T> variants = (CacheEntryVariants<T>) (CacheEntry<?>) lookupEntry(key, false, false);
	        if( variants == null ) {
	            variants = new CacheEntryVariants<T>();
	            variants.setKey(key);
	            variants.setCache(this);
	            variants.setCreationPenalty(entry.getCreationPenalty());
	            variants.setStaleTime(entry.getStaleTime());
	            getNamedObjects().put(key, variants);
	        }
	        
	        synchronized( variants.getMonitor() ) {
	            variants.add(entry);
	            // Memory use grows by the size of this entry alone, not by the size of the holder.
	            incUsedMemory(getNamedObjectsId(), entry.getSize());
	            if( logger.isTraceEnabled() )
	                logEntry("bind", entry);
	            incBindCount();
	            addRedundantFastAccessInformations(key, entry);
	        }
        }
    }

    /**
     * Lookup the first entry that is acceptable according to the conditions specified in the variant selection context.
     *
     * @param key    cache key
     * @param variantSelectionContext parameter variants
     * @return same as content in cache or null
     */
    public <T> CacheEntry<T> lookupEntry(String key, ValueContext variantSelectionContext) {
        CacheEntry<T> resultEntry = null;
        incLookupCount();
        CacheEntryVariants<T> variants = (CacheEntryVariants<T>) (CacheEntry<?>) lookupEntry(key, false, false);
        if( variants != null ) {
            WebletRequest wr = variantSelectionContext.getValue(DRPVariantCache.VARIANT_SELECTION_PARAM_REQUEST, WebletRequest.class);
            // Exposes the variant count to the request as a string parameter, for example "3" for
            // three variants.
            if( wr != null ) {
                wr.setParameter("rdeVariantCache.variantCount", Integer.toString(variants.getNumberOfVariants()));
            }
            logger.debug("VariantCache.selectVariant count: {} key: {}", new Object[] {Integer.valueOf(variants.getNumberOfVariants()), key});
            try {
                resultEntry = selectVariant(variants, variantSelectionContext);
            } catch( Throwable throwable ) {
                logger.critical("corrupt entry ={}.", throwable, key);
                unbind(key);
            }
        }
        if( resultEntry == null ) {
            incMishitCount();
        }
        return resultEntry;
    }

    /**
     * Lookup the first entry that is acceptable according to conditions specified in variantselectioncontext
     * in variantselectioncontextstore.
     *
     * @param key    cache key
     * @param variantSelectionContext parameter variants
     * @return same as content in cache or null
     */
    public <T> T lookup(String key, ValueContext variantSelectionContext) {
        CacheEntry<T> entry = (CacheEntry<T>) lookupEntry(key, variantSelectionContext);
        return entry == null ? null : entry.getValue();
    }

    /**
     * Implement this method to provide a cache-specific selection of variants. The ValueContext does not need to
     * contain all the data required for the selection; it may only hold objects such as the Session, WebletRequest
     * and WebletResponse from which the selection is made internally.
     * <p>
     * The <code>key</code> only narrows the variants down to a relevant collection to compare with.
     *
     * @param variants variants stored under the key
     * @param variantSelectionContext parameter variants
     * @return a cache entry
     */
    public abstract <T> CacheEntry<T> selectVariant(
        CacheEntryVariants<T> variants,
        ValueContext variantSelectionContext
    );

    /**
     * Returns a collection of all {@link CacheEntry} objects stored in this cache; in the case of variant objects the list will
     * contain all the variants.
     *
     * @param cacheEntries A Collection to add the entries
     * @see AbstractCache#addCacheEntries(Collection)
     */
    @Override
    public void addCacheEntries(Collection<CacheEntry<?>> cacheEntries) {
        synchronized( getMonitor() ) {
            // Variant holders are flattened into their single entries. Plain entries are added as
            // they are.
            for( CacheEntry<?> plainEntry : getNamedObjects().values() ) {
                if (plainEntry instanceof CacheEntryVariants) {
                    CacheEntryVariants variants = (CacheEntryVariants) plainEntry;
                    synchronized (variants.getMonitor()) {
                        LinkedEntryList<CacheEntry<?>> variantList = variants.getValue();
                        if (variantList != null) {
                            for (Iterator iterator = variantList.iterator(); iterator.hasNext(); ) {
                                LinkedEntryList.LinkedEntry<CacheEntry<?>> entry = (LinkedEntryList.LinkedEntry<CacheEntry<?>>) iterator.next();
                                if (entry != null)
                                    cacheEntries.add(entry.getEntry());
                            }
                        }
                    }
                } else if (plainEntry != null) {
                    cacheEntries.add(plainEntry);
                }
            }
        }    
    }

    /**
     * Tests whether an entry exists in the cache, wrapped in {@link CacheEntryVariants} or otherwise.
     *
     * @param entry cache entry
     * @return true if the entry exist in the cache, either as plain object or inside a variants object
     * @see AbstractCache#containsEntry(CacheEntry entry)
     */
    @Override
    public <T> boolean containsEntry(CacheEntry<T> entry) {
        boolean result = false;
        if( entry != null ) {
            result = super.containsEntry(entry);
            // Falls back to a search of the variants under the entry's key when the plain check
            // does not find it.
            if( !result ) {
                CacheEntryVariants<T> variants = (CacheEntryVariants<T>) (CacheEntry<?>) lookupEntry(entry.getKey(), false, false);
                if( variants != null ) {
                    result = variants.containsEntry(entry);
                }
            }
        }
        return result;
    }


    /**
     * Get the number of entries in cache
     *
     * @return number of entries in cache
     */
    public int getCurrentNumberOfVariants() {
        return getNumberOfVariants(VariantMode.CURRENT);
    }

    /**
     * @return the maximum of variants for any key in this cache
     */
    public final int getCurrentMaxNumberOfVariants() {
        return getNumberOfVariants(VariantMode.MAX);
    }


    /**
     * @param mode is like a switch to decide how to calculate the result:
     * 	CURRENT  	= The number of all current entries in cache
     * 	MAX 		= The number of entries in the cacheentrylist which contains the most entries
     *  all others	= 0
     * @return either the number of all entries in cache or the maximum of entries of the cache entry list containing the most entries
     */
    public int getNumberOfVariants(VariantMode mode) {
        int result = 0;
        try {
            // Copy under the lock, iterate without holding it
            Set<CacheEntry<?>> entryVariants;
            // The values are copied under the lock so the counting loop does not hold it.
            synchronized( getMonitor() ) {
                entryVariants = new HashSet<CacheEntry<?>>(getNamedObjects().values());
            }
            for( Iterator<CacheEntry<?>> names = entryVariants.iterator(); names.hasNext(); ) {
                // Every named object is cast to CacheEntryVariants, so a plain entry makes the
                // cast fail and the method return -1.
                CacheEntryVariants<?> variants = (CacheEntryVariants<?>)names.next();
                if (variants != null) {
                    switch (mode) {
                        case CURRENT :
                            result += variants.getNumberOfVariants();
                            break;
                        case MAX :
                            if (variants.getNumberOfVariants() > result) {
                                result = variants.getNumberOfVariants();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch( Exception ex ) {
        	logger.info("", ex);
            result = -1;
        }
        return result;
    }

    /**
     * Remove all instances of this entry from the cache.
     *
     * @param entry cache entry
     * @return the unbound entry or null
     */
    @Override
    public <T> SmallCacheEntry unbind(CacheEntry<T> entry) {
        SmallCacheEntry unboundEntry = null;
        CacheEntry<?> plainEntry = lookupEntry(entry.getKey(), false, false);
        if (plainEntry instanceof CacheEntryVariants) {
            // The entry counts as unbound whenever a variant list exists, even if the entry was
            // not in it.
            if (unbindVariant((CacheEntryVariants) plainEntry, entry) != 0) {
                unboundEntry = entry;
            }
        } else {
            unboundEntry = super.unbind(entry);
        }
        return unboundEntry;
    }

    private <T> int unbindVariant(CacheEntryVariants<T> variants, CacheEntry<T> variant) {
        int unbound = 0;
        if (variants != null) {
            synchronized( getMonitor() ) {
                synchronized( variants.getMonitor() ) {
                    LinkedEntryList<CacheEntry<T>> variantList = variants.getValue();
                    if (variantList != null) {
                        removeRedundantFastAccessInformations(variant.getKey(), variant);
                        // The entry is detached from the cache before the removal, so it is
                        // detached even when it was not found in the list.
                        variant.setCache(null);
                        // Memory is released only when the list really removed the entry, so usage
                        // is not lowered twice.
                        if( variantList.remove(variantList.searchEntry(variant)) ) {
                            logger.debug("{} {}", variants.getKey(), variant.getKey());
                            incUsedMemory(getNamedObjectsId(), -variant.getSize());
                        }
                        postRemoveVariantEntry(variants, variant);
                        // If no variants remain, the holder is removed from the cache, unless its
                        // creation penalty is STALE, in which case the empty holder stays bound.
                        if( variantList.isEmpty() ) {
                            // Si no les quedan mas variantes, remuevo el objeto padre dentro de la cache
                            if( variants.getCreationPenalty() != CacheConstants.CreationPenalty.STALE ) {
                                unbind(variants.getKey());
                            }
                        }
                        unbound = 1;
                    }
                }
            }
        }
        return unbound;
    }

    /**
     * @param key            cache key
     * @param variants  cache entry variants list
     */
    public <T> void removeRedundantFastAccessInformations(String key, CacheEntryVariants<T> variants) {
        if (variants != null) {
            synchronized( variants.getMonitor() ) {
                // getValue() is not checked for null here, unlike in the other methods.
                for( Iterator iterator = variants.getValue().iterator(); iterator.hasNext(); ) {
                    LinkedEntryList.LinkedEntry<CacheEntry<T>> cacheEntry = (LinkedEntryList.LinkedEntry<CacheEntry<T>>) iterator.next();
                    removeRedundantFastAccessInformations(key, cacheEntry.getEntry());
                }
            }
        }
    }

    /**
     * Do what is needed to complete the removal of this entry and its siblings.
     * Do not change values of variants.
     *
     * @param variants cacheentryvariants
     * @param variant cacheentry
     */
    public void postRemoveVariantEntry(CacheEntryVariants<?> variants, CacheEntry<?> variant) {
        // Default does nothing. Must not change values of variants.
    }
}

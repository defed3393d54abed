package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds all variants of an object that differ for example
 * in the date format or the context.
 * 
 * @param <T>
 */
@RevisionInfo(revision = "$Revision: 62567 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheEntryVariants<T> extends CacheEntry<LinkedEntryList<CacheEntry<T>>> {
    
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Just a marker for the monitor
     */
    private static class CacheEntryVariantsMonitor {
    }
    
    /**
     * Monitor
     */
    private final CacheEntryVariantsMonitor monitor = new CacheEntryVariantsMonitor();
    
    /**
     * Comparator used for ordering the variants by their hit count.
     */
    private final VariantComparator<T> comparator = new VariantComparator<T>();
    
    /**
     * Information type to be collected over all variants
     */
    public enum VARIANTSINFO {
        /**
         * The accumulated of sizes of all variants.
         */
        SIZE,
        /**
         * The accumulated hit counter of all variants
         */
        HITCOUNT,
        /**
         * The last point in time any variant has been touched
         */
        LASTUSETIME,
        /**
         * The leasing time of the variant with the shortest leasing time.
         */
        MINLEASINGTIME,
        /**
         * The last point in time a variant was declared as valid
         */
        LASTVALIDTIME
    }

    
    /**
     * Constructor. Sets a list as value.
     */
    protected CacheEntryVariants() {
        // The entry's value is the list of variants itself, and the container always starts with
        // server scope.
        super(new LinkedEntryList<CacheEntry<T>>());
        setTtlScope(CacheConstants.CacheScope.SERVER);
    }

    /**
     * Converts the list of variants into an iterable. This method does not return
     * the given list, but a list with the entries of the given list, so you do not
     * need to synchronise on the monitor of this entry. 
     * @return an iterable.
     */
    public Iterable<LinkedEntryList.LinkedEntry<CacheEntry<T>>> toIterable() {
        // Only the list links are copied, under the monitor. The cache entries they hold are still
        // shared, so later changes to the list do not affect the returned snapshot.
        List<LinkedEntryList.LinkedEntry<CacheEntry<T>>> result = new ArrayList<LinkedEntryList.LinkedEntry<CacheEntry<T>>>();
        synchronized (monitor) {
            LinkedEntryList<CacheEntry<T>> variantList = getValue();
            if (!variantList.isEmpty()) {
                for (Iterator<LinkedEntryList.LinkedEntry<CacheEntry<T>>> iterator = variantList.iterator(); iterator.hasNext(); ) {
                    LinkedEntryList.LinkedEntry<CacheEntry<T>> entry = iterator.next();
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedEntryList<CacheEntry<T>> getValue() {
        return super.getValue();
    }

    /**
     * Returns the monitor for this object.
     * @return the monitor
     */
    public Object getMonitor() {
        return monitor;
    }

    /**
     * Adds a new entry.
     * @param entry an entry
     */
    public void add(CacheEntry<T> entry) {
        if (entry != null) {
            synchronized (monitor) {
                // Every variant takes the key and cache of this container, whatever it carried
                // before.
                entry.setKey(getKey());
                entry.setCache(getCache());
                // A STALE variant goes to the head of the list and every other variant to the
                // tail.
                if (entry.getCreationPenalty() == CacheConstants.CreationPenalty.STALE) {
                    getValue().addFirst(entry);
                }
                else {
                    getValue().addLast(entry);
                }
            }
        }
    }
    
    /**
     * Returns the number of variants.
     * @return the number of variants
     */
    public int getNumberOfVariants() {
        int result = 0;
        synchronized (monitor) {
            LinkedEntryList<CacheEntry<T>> entryList = getValue();
            if (entryList != null) {
                result = entryList.size();
            }
        }
        return result;
    }
    
    /**
     * Returns an iterator to iterate over the variants.
     * @return an iterator.
     */
    private Iterator<LinkedEntryList.LinkedEntry<CacheEntry<T>>> getVariantsIterator() {
        // The iterator is taken under the monitor but used after it is released. For that reason
        // getVariantsInfo and getKeyValidString catch any exception raised while iterating.
        Iterator<LinkedEntryList.LinkedEntry<CacheEntry<T>>> result = null;
        synchronized (monitor) {
            LinkedEntryList<CacheEntry<T>> variantList = getValue();
            if (variantList != null) {
                result = variantList.iterator();
            }
            // Never returns null. A missing list yields an empty iterator.
            if (result == null) {
                List<LinkedEntryList.LinkedEntry<CacheEntry<T>>> list = Collections.emptyList();
                result = list.iterator();
            }
        }
        return result;
    }
    
    /**
     * Returns <code>true</code>, if the given entry is still member of the list of variants.
     * @param entry a cache entry
     * @return <code>true</code> if and only if the entry is a member of the list
     */
    public boolean containsEntry(CacheEntry<T> entry) {
        boolean result;
        synchronized (monitor) {
            LinkedEntryList<CacheEntry<T>> variantList = getValue();
            result = variantList != null && variantList.contains(entry);
        }
        return result;
    }
    
    /**
     * Returns how much memory is occupied by the variants. This information is
     * in {@link #getVariantsInfo(VARIANTSINFO)} with argument {@link VARIANTSINFO#SIZE}
     * too.
     * @return the sum of all variants sizes.
     */
    @Override
    public long getSize() {
        long result = 0; 
        // The size is summed only while no reference value is set; otherwise it is 0. Negative
        // sums are clamped, so a failed scan (-1) is reported as 0.
        if (getReferenceValue() == null) {
            result = getVariantsInfo(VARIANTSINFO.SIZE);
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }
    
    /**
     * Returns the last use time.
     * @return the last use time
     */
    @Override
    public long getLastUseTime() {
        return getVariantsInfo(VARIANTSINFO.LASTUSETIME);
    }

    /**
     * Returns the hit count.
     * @return the hit count
     */
    @Override
    public long getHitCount() {
        return getVariantsInfo(VARIANTSINFO.HITCOUNT);
    }

    
    /**
     * Returns the shortest leasing time of all variants.
     * @return the shortest leasing time.
     */
    @Override
    public long getLeasingTime() {
        return getVariantsInfo(VARIANTSINFO.MINLEASINGTIME);
    }
    
    /**
     * Returns the last point in time any variant was valid.
     * @return the last point in time any variant was valid.
     */
    @Override
    public long getLastValidTime() {
        return getVariantsInfo(VARIANTSINFO.LASTVALIDTIME);
    }
    
    /**
     * Iterates over all variants and returns the given info type.
     * @param mode the information to be collected
     * @return the variants info
     */
    public long getVariantsInfo(VARIANTSINFO mode) {
        // LASTVALIDTIME starts at -1 and every other mode at 0. On an empty list that gives -1 and
        // 0 respectively.
        long result = (mode == VARIANTSINFO.LASTVALIDTIME) ? -1 : 0;
        boolean first = true;
        Iterator<LinkedEntryList.LinkedEntry<CacheEntry<T>>> iter = getVariantsIterator();
        try {
            while (iter.hasNext()) {
                CacheEntry<T> entry = iter.next().getEntry();
                if (entry != null) {
                    switch (mode) {
                        case SIZE:
                            result += entry.getSize();
                            break;
                        case HITCOUNT:
                            result += entry.getHitCount();
                            break;
                        case LASTUSETIME:
                            if (result < entry.getLastUseTime()) {
                                result = entry.getLastUseTime();
                            }
                            break;
                        case MINLEASINGTIME:
                            // The minimum is seeded from the first non-null variant, because a
                            // start value of 0 would always win. For example, leasing times 5000
                            // and 3000 give 3000.
                            if (first || result > entry.getLeasingTime()) {
                                first = false;
                                result = entry.getLeasingTime();
                            }
                            break;
                        case LASTVALIDTIME:
                            if (result < entry.getLastValidTime()) {
                                // If one variant is currently valid, the origin is valid as well
                                result = entry.getLastValidTime();
                            }  
                            break;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure during the scan makes every mode return -1.
            logLogger.info("", ex);
            // Make sure result is invalid
            result = -1;
        }
        return result;
    }
    
    /**
     * Returns the simple description of the state of an object. It defines the string
     * needed to be displayed in the cache site. Possible values are:
     * lblyes  ... all variants are valid.
     * lblNo   ... no variant is valid.
     * lblsome ... some variants are valid, some are not.
     * <code>null</code> ... there are no variants.
     * @return the informative string.
     */
    @Override
    public String getKeyValidString() {
        String result = null;
        boolean hasValidVariant = false;
        boolean hasInvalidVariant = false;
        // The scan stops as soon as both a valid and an invalid variant have been seen.
        Iterator<LinkedEntryList.LinkedEntry<CacheEntry<T>>> iter = getVariantsIterator();
        try {
            while (iter.hasNext()) {
                CacheEntry<T> entry = iter.next().getEntry();
                if (entry != null) {
                    if (entry.isValid()) {
                        hasValidVariant = true;
                        if (hasInvalidVariant) {
                            break;
                        }
                    }
                    else {
                        hasInvalidVariant = true;
                        if (hasValidVariant) {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // A failed scan is reported as "lblsome".
            logLogger.info("", ex);
            // Make sure result is invalid
            hasValidVariant = true;
            hasInvalidVariant = true;
        }
        if (hasValidVariant) {
            if (hasInvalidVariant) {
                result = "lblsome";
            }
            else {
                result = "lblyes";
            }
        }
        else if (hasInvalidVariant) {
            result = "lblNo";
        }
        return result;
    }

    /**
     * Increments the hit count of the variant belonging to the given linked entry.
     * @param entry a linked entry.
     */
    public void incHitCount(LinkedEntryList.LinkedEntry<CacheEntry<T>> entry) {
        // The hit count is raised outside the monitor. Only the reordering of the list is done
        // under it, using the hit-count comparator.
        entry.getEntry().incHitCount();
        synchronized (monitor)          {
            LinkedEntryList<CacheEntry<T>> variantList = getValue();
            variantList.movePrevious(entry, comparator);
        }
    }       
    
    /**
     * Returns <code>true</code>, if the cache entry can be used from the cache.
     * @return <code>true</code>, if the entry can be used from the cache.
     */
    @Override
    public boolean isValid() {
        // A container whose creation penalty is STALE counts as valid without asking the
        // superclass.
        boolean result = (getCreationPenalty() == CacheConstants.CreationPenalty.STALE);
        if (!result) {
            result = super.isValid();
        }
        return result;
    }


   /**
    * Compares cache entries concerning their hit count.
    * @param <T>
    */
    private static class VariantComparator<T> implements Comparator<CacheEntry<T>> {

        /**
         * Method compare.
         * @param o1 an object
         * @param o2 another object
         * @return an int
         */
        @Override
        public int compare(CacheEntry<T> o1, CacheEntry<T> o2) {
            // the more hits the lower the return value (the sort order)
            int result = -1;
            // Never returns 0. For example, hits 5 vs 3 give -1, 3 vs 5 give 1, and equal counts
            // give -1.
            if (o1.getHitCount() < o2.getHitCount()) {
                result = 1;
            }
            return result;
        }
    }

}

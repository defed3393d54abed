package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 65689 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheUtils {
  
    /**
     * Set by config. It must run before lookup, remove or setScope is used.
     */
    private static ObjectNamingService ons;   
    
    private CacheUtils() {
    }
    
    public static void config(ServiceConfigContext context) {
        ons = context.getService(ObjectNamingService.class);
    }
    
    public static void setScope(String key, Requestor requestor, String scopeStr, String timeoutStr) {
        if (!StringUtils.isEmptyString(scopeStr)) {
            // Scope names are separated by ";" or ",". Unknown names become UNDEFINED and fall
            // through to the cluster binding. Every setScope call first removes the entry from all
            // scopes, so the last token decides.
            StringTokenizer st = new StringTokenizer(scopeStr, ";,");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                CacheConstants.CacheScope scope = EnumHelper.valueOf(CacheConstants.CacheScope.class, token, CacheConstants.CacheScope.UNDEFINED);
                CacheEntry<?> entry = setScope(key, requestor, scope);
                if (scope == CacheConstants.CacheScope.SERVER && entry != null && !StringUtils.isEmptyString(timeoutStr)) {
                    // The timeout is given in seconds and stored in milliseconds, so "30" becomes
                    // 30000.
                    entry.setLeasingTime(StringUtils.toInt(timeoutStr) * 1000);
                }
            }
        }
    }
    
    /*
     * Looks up the cache entry with the given key
     */
    @SuppressWarnings("unchecked")
    public static <T extends CacheEntry<?>> T lookup(String key, Requestor requestor) {        
        // The cluster, session and thread caches are checked in that order. The entry with the
        // latest enter time wins, and a tie keeps the earlier source.
        CacheEntry<?> result = ons.lookupEntry(key);
        if (requestor != null) {
            CacheEntry<?> sessionEntry = (CacheEntry<?>)requestor.getCache().get(key);
            if (sessionEntry != null) {
                if (result == null) {
                    result = sessionEntry;
                }
                else {
                    if (sessionEntry.getEnterTime() > result.getEnterTime()) {
                        result = sessionEntry;
                    }
                }
            }
        }
        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
        CacheEntry<?> threadEntry = (CacheEntry<?>)threadInfo.getCache().get(key);
        if (threadEntry != null) {
            if (result == null) {
                result = threadEntry;
            }
            else {
                if (threadEntry.getEnterTime() > result.getEnterTime()) {
                    result = threadEntry;
                }
            }
        }
        return (T)result;
        
    }
    
    /**
     * Removes the entry identified by the given key.
     * @param key the key of the cache entry.
     * @param requestor the requestor if scope is session or <code>null</code>.
     * @return the cache entry being removed or <code>null</code>.
     */
    public static CacheEntry<?> remove(String key, Requestor requestor) {
        CacheEntry<?> result = lookup(key, requestor);
        if (result != null) {
            long size = result.getSize(); 
            // Remove request scope
            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            threadInfo.getCache().remove(key);
            // Remove session scope
            if (requestor != null) {
                requestor.getCache().remove(key);
            }
            // Remove cluster scope
            ons.unbind(result);
            // Restore the size. If no object is bound, this will be set to 0.
            // This is important in order to know what has been removed.
            result.setSize(size);
        }
        return result;
    }
 
    /**
     * Modifies the scope of an existing element.
     * @param key the key of the entry.
     * @param requestor the requestor if scope is session.
     * @param scope the new scope of the entry.
     * @return the found cache entry.
     */
    public static CacheEntry<?> setScope(String key, Requestor requestor, CacheConstants.CacheScope scope) {
        // The entry is removed from every scope first, so afterwards it is bound in exactly one.
        CacheEntry<?> result = remove(key, requestor);
        if (result != null) {
            result.setTtlScope(scope);
            // Re-validate the entry, we need it now.
            result.setValid(true);
            switch (scope) {
                // Bind to session or thread scope cache
                case SESSION:
                    // SESSION scope needs a non-null requestor, since it is dereferenced here.
                    requestor.getCache().put(result);
                    break;
                case REQUEST:
                    ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                    threadInfo.getCache().put(result);
                    break;
                default:
                    // Bind to cluster scope
                    ons.bindEntry(key, result);
                    break;
            }
        }
        return result;
    }
}

package de.elvotec.idea.bb.cache.ons;

import com.weldero.deliveryserver.clustercommunication.api.MessageListener.Priority;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.LinkedEntryList;
import com.weldero.deliveryserver.util.LinkedEntryList.LinkedEntry;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.cache.CacheConstants.CacheScope;
import de.elvotec.idea.bb.cache.CacheConstants.CreationPenalty;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheEntryVariants;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.DRPVariantCache;
import de.elvotec.idea.bb.cache.SmallCacheEntry;
import de.elvotec.idea.bb.cache.VariantCache.VariantMode;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@PublicElement
@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ObjectNamingService extends DRPVariantCache implements XmlViewable, SimpleObjectNamingService, ObjectNamingServiceMBean {

    private final static Logger ons_cacheLogger = LoggerFactory.getLogger(LoggerConstants.ONS_CACHE);

    public static final String SCID_RESOURCE = "rdersrc";

    private static final String SYSPROP_MIN_CACHE_AS = "reddot.idea.appserver.mincache";

    /**
     * Object fetchers currently in use, by key
     */
    private final Map<String, ObjectFetcher> objectFetchers;

    /**
     * Task listener
     */
    private ObjectNamingTaskListener taskListener;

    /**
     * Session Helper
     */
    private SessionHelper sessionHelper;

    private final Logger logger = LoggerFactory.getLogger(LoggerConstants.ONS_CACHE);

    private int dummyLeasingTime;

    public ObjectNamingService() {
        // The fetcher map is registered with the memory manager under this class name. It is
        // shared by every caller of fetch, so all access to it goes through its own monitor.
        objectFetchers = MemoryManager.register(getClass().getName(), new HashMap<>());
    }

    @Override
    public void init(final ServiceInitContext initcontext) {
        super.init(initcontext);
        taskListener = new ObjectNamingTaskListener();
        add(initcontext, taskListener);
        setName("ObjectCache");
        // A re-init starts with no in-flight fetchers. Any left over from an earlier run would
        // otherwise be reused for their keys.
        objectFetchers.clear();
        // Published only after the listener and name are set, so getInstance never hands out a
        // half-initialized cache.
        INSTANCE = this;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        sessionHelper = DSHelperProvider.get(SessionHelper.class);
        ObjectNamingUtilities.config(context);
        // Leasing time for dummy contents that stand in for missing content. It defaults to 10000
        // and is reread on reconfig so the value stays in step with configuration.
        dummyLeasingTime = context.getInt("dummy.content.caching.time", 10000);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        dummyLeasingTime = context.getInt("dummy.content.caching.time", 10000);
    }

    private static ObjectNamingService INSTANCE;

    public static ObjectNamingService getInstance() {
        return INSTANCE;
    }

    @Override
    public String getMinMemKey() {
        String result = SYSPROP_MIN_CACHE_AS;
        return result;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /**
     * Bind an object to the cache, with the specified key
     *
     * @param key                Cache key.
     * @param anObject           Object to put in the cache.
     * @param leasingTime        time in milliseconds for which the element should stay in the cache.
     * @param creationPenalty    the penalty that it costs to create this object.
     * @param parentCacheEntries Parent cache entry for this element. When the parent is removed from the
     *                           cache this element is removed too.
     * @return if an object with the same key was already in the cache then the replaced cache entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long leasingTime, final CreationPenalty creationPenalty, final List<CacheEntry<?>> parentCacheEntries, CacheScope cacheScope) {
        return bind(key, anObject, leasingTime, creationPenalty, parentCacheEntries, cacheScope, -1);
    }

    /**
     * Bind an object to the cache, with the specified key and creation hint.
     *
     * @param key             the key for the cache object
     * @param anObject        the object
     * @param leasingTime     time in milliseconds for which the element should stay in the cache.
     * @param creationPenalty the penalty that it costs to create this object.
     * @param cacheScope      the scope of the cache entry
     * @param size            the size of the entry, -1 to estimate it
     * @return if an object with the same key was already in the cache then the replaced cache entry
     * is returned otherwise null is returned
     */
    @Override
    public Object bind(String key, Object anObject, long leasingTime, CreationPenalty creationPenalty, CacheScope cacheScope, long size) {
        return bind(key, anObject, leasingTime, creationPenalty, null, cacheScope, size);
    }

    /**
     * Bind an object to the cache, with the specified key and creation hint.
     *
     * @param key                the key for the cache object
     * @param anObject           the object
     * @param leasingTime        time in milliseconds for which the element should stay in the cache.
     * @param creationPenalty    the penalty that it costs to create this object.
     * @param parentCacheEntries Parent cache entry for this element. When the parent is removed from the
     *                           cache this element is removed too.
     * @return if an object with the same key was already in the cache then the replaced cache entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(String key, Object anObject, long leasingTime, CreationPenalty creationPenalty, List<CacheEntry<?>> parentCacheEntries, CacheScope cacheScope, long size) {
        // The entry estimates its own size in its constructor. An explicit size below replaces
        // that estimate only when it is not -1.
        final ObjectNamingServiceEntry entry = new ObjectNamingServiceEntry(anObject, leasingTime);
        entry.setCreationPenalty(creationPenalty);

        if (size != -1) {
            entry.setSize(size);
        }

        entry.setTtlScope(cacheScope);

        final CacheEntry<?> previousEntry = bindEntry(key, entry, parentCacheEntries);

        return previousEntry;
    }

    /**
     * Binds with no expiry and an impossible creation penalty, then scopes the key to the session.
     * For a preview session the scope is the admin session instead, so all previews of that admin
     * share the entry.
     */
    public CacheEntry<?> bindPreviewContent(Session session, final String key, final Object anObject) {
        // preview content is scoped to the admin session
        if (SessionUtils.isPreviewSession(session)) {
            // The session is reassigned here, so both the scope and the id used below come from
            // the admin session.
            session = sessionHelper.getAdminSession(session);
        }

        CacheEntry<?> result = bind(key, anObject, -1l, CreationPenalty.IMPOSSIBLE);
        CacheUtils.setScope(key, session, session.getId(), null);

        return result;
    }

    /**
     * Bind an object to the cache, with the specified key and creation hint.
     *
     * @param key      String - Cache key.
     * @param anObject Object - the object
     * @param c        the penalty that it costs to create this object.
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt, final CreationPenalty c, CacheScope cacheScope) {
        return bind(key, anObject, lt, c, (List<CacheEntry<?>>) null, cacheScope);
    }

    /**
     * Bind an object to the cache, with the specified key and creation hint.
     *
     * @param key      String - Cache key.
     * @param anObject Object - the object
     * @param c        the penalty that it costs to create this object.
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt, final CreationPenalty c) {
        return bind(key, anObject, lt, c, (List<CacheEntry<?>>) null, CacheScope.TIMEOUT);
    }

    /**
     * Bind an object to the cache, with the specified key, creation hint and parent entry.
     *
     * @param key         String - Cache key.
     * @param anObject    Object - the object
     * @param c           the penalty that it costs to create this object.
     * @param parentEntry CacheEntry - Parent cache entry for this element. When the parent is removed from the
     *                    cache this element is removed too.
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt, final CreationPenalty c, final CacheEntry<?> parentEntry) {
        return bind(key, anObject, lt, c, parentEntry, -1l);
    }

    /**
     * Bind an object to the cache, with the specified key, creation hint and parent entry.
     *
     * @param key            String - Cache key.
     * @param anObject       Object - the object
     * @param c              the penalty that it costs to create this object.
     * @param parentEntry    CacheEntry - Parent cache entry for this element. When the parent is removed from the
     *                       cache this element is removed too.
     * @param estimatedBytes is the estimated size of the object in bytes
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt, final CreationPenalty c, final CacheEntry<?> parentEntry, long estimatedBytes) {
        // A null parent means no dependency. Otherwise the single parent is wrapped in a
        // one-element list for the general bind.
        List<CacheEntry<?>> parentEntries = null;
        if (parentEntry != null) {
            parentEntries = new ArrayList<>();
            parentEntries.add(parentEntry);
        }
        return bind(key, anObject, lt, c, parentEntries, CacheScope.TIMEOUT, estimatedBytes);
    }

    @Override
    public CacheEntry<?> bind(final String key, final Object anObject, CacheScope cacheScope) {
        return bind(key, anObject, -1, cacheScope);
    }

    @Override
    public SmallCacheEntry bind(final String key, final Object anObject) {
        // The cast relies on the general bind returning a SmallCacheEntry or null.
        return (SmallCacheEntry) bind(key, anObject, -1, CacheScope.TIMEOUT);
    }

    /**
     * Bind an object to the cache, with the specified key and leasingTime
     *
     * @param key      String - Cache key.
     * @param anObject Object - the object
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt) {
        return bind(key, anObject, lt, CacheScope.TIMEOUT);
    }

    /**
     * Bind an object to the cache, with the specified key and leasingTime
     *
     * @param key      String - Cache key.
     * @param anObject Object - the object
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bind(final String key, final Object anObject, final long lt, CacheScope cacheScope) {
        CacheEntry<?> result = bind(key, anObject, lt, CreationPenalty.UNKNOWN, (List<CacheEntry<?>>) null, cacheScope, -1);
        return result;
    }

    /**
     * Bind a content object in the cache, just like a normal object is bound.
     * This method will build a key from the content and the provided object name,
     * also providing a hint to the creation penalty of the object.
     *
     * @param aContent             StandardContent - the content object to bind
     * @param anObjectName         String - name of the object (part of the key)
     * @param aCreationPenaltyHint CreationPenalty - hint to the creation penalty of the object
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bindContent(final StandardContent aContent, final String anObjectName, final long lt, final CreationPenalty aCreationPenaltyHint) {
        return bindContent(aContent, anObjectName, lt, aCreationPenaltyHint, null);
    }

    /**
     * Bind a content object in the cache, just like a normal object is bound.
     * This method will build a key from the content and the provided object name,
     * also providing a hint to the creation penalty of the object.
     *
     * @param aContent             StandardContent - the content object to bind
     * @param anObjectName         String - name of the object (part of the key)
     * @param aCreationPenaltyHint CreationPenalty - hint to the creation penalty of the object
     * @param parentEntry          CacheEntry - Parent cache entry for this element
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bindContent(final StandardContent aContent, final String anObjectName, final long lt, final CreationPenalty aCreationPenaltyHint, final CacheEntry<?> parentEntry) {
        CacheEntry<?> previousEntry = null;

        // A null content binds nothing and returns null.
        if (aContent != null) {
            String key = ObjectNamingKeyUtils.getContentStructuredKey(aContent, anObjectName);
            previousEntry = bind(key, aContent, lt, aCreationPenaltyHint, parentEntry);
        }

        return previousEntry;
    }

    /**
     * Bind an object to the cache, with the specified key and leasingTime based
     * on a structured key.
     *
     * @param scid     String - the class scid to use in the launguage
     * @param name     String - the name to use in the launguage
     * @param anObject the object to bind
     * @return CacheEntry - if an object with the same key was already in the cache then the replaced entry
     * is returned otherwise null is returned
     */
    public CacheEntry<?> bindWithStructuredKey(String scid, String name, Object anObject, final long lt) {
        return bind(ObjectNamingKeyUtils.getStructuredKey(scid, name, null), anObject, lt);
    }

    /**
     * Binds a freshly fetched object according to the context's object type. Type 8 becomes a DRP
     * variant entry. Type 2 becomes content under a draft or released scid. Anything else gets a
     * plain bind with the parent, penalty, size and task keys. Only the plain bind paths return
     * the previous entry; the variant path always returns null.
     */
    private SmallCacheEntry bindForFetch(final String key, final Object obj, ObjectFetchingContext context) {
        SmallCacheEntry previousEntry = null;

        if (context == null) {
            previousEntry = bind(key, obj);
        } else {
            long leasingTime = context.getBindLeasingTime();
            switch (context.getObjectType()) {
                case 8: {
                    // Objects of any other type are silently not bound for type 8.
                    if (obj instanceof ONSEntryValue) {
                        ONSEntryValue onsEntryValue = (ONSEntryValue) obj;
                        DocumentRequestProtocol drp = onsEntryValue.getDrp();

                        // The leasing time comes from the value itself, not from the context's
                        // bind leasing time.
                        ObjectNamingServiceEntry entry = new ObjectNamingServiceEntry(onsEntryValue, onsEntryValue.getLeasingTime());

                        entry.setDocumentRequestProtocol(drp);
                        entry.addTaskKeys(context.getTaskKeys());
                        entry.setTtlScope(onsEntryValue.getTTlScope());

                        bindVariant(key, entry);
                    }

                    break;
                }
                case 2:
                    // missing contents are bound as dummy contents of type -1
                    if (obj == null || obj instanceof StandardContent) {
                        StandardContent content = (StandardContent) obj;

                        // if draft flag is set then cache in a different scope
                        String scid = "xmaps.content";
                        String prjID = context.getProjectId();

                        if (Boolean.TRUE.equals(context.getValue("draftMode"))) {
                            scid = "xmaps.draft";
                        }

                        // Generate special dummy content if the fetcher did not return the content
                        if (content == null) {
                            // Type -1 marks dummy content. fetch filters it out on cache hits, so
                            // callers never see it.
                            content = BAO.StandardContent().newStandardContent((short) -1, null, null, prjID); //-1 signals that this is a dummy content
                            // Dummies use the configured short leasing time instead of the
                            // context's, so the real content is retried soon.
                            leasingTime = dummyLeasingTime;
                            logger.warn("ObjectNamingSevice.bindForFetch - content not available - create dummy content for key: {}", new Object[]{key});
                        }

                        // The fetch key becomes the name part of a structured key under the scid.
                        // lookupForFetch builds the same key, so the two must stay in step.
                        previousEntry = bindWithStructuredKey(scid, key, content, leasingTime);
                    } else {
                        previousEntry = bind(key, obj, leasingTime);
                    }
                    break;

                default:
                    // For other types a null result is never cached, so the next fetch calls the
                    // fetcher again.
                    if (obj != null) {
                        CacheEntry<?> parent = context.getParent();
                        int estimatedBytes = context.getEstimatedObjectBytes();
                        CreationPenalty creationPenalty = context.getPenalty();

                        previousEntry = bind(key, obj, leasingTime, creationPenalty, parent, estimatedBytes);

                        Set<String> taskKeys = context.getTaskKeys();
                        if (taskKeys != null) {
                            addTaskKeys(key, taskKeys);
                        }
                    }
                    break;
            }
        }

        return previousEntry;
    }

    /**
     * This method takes an ObjectFetchingContext, which is used to differentiate the
     * methods which are used to create, bind, lookup and fetch objects from the
     * cache.
     * It solves the problem that the ObjectNamingService needs to know what kind
     * of objects he fetches (i.e. Renderer, Content etc.)
     *
     * @param key     the key for the cache object
     * @param context the ObjectFetchingContext which defines the differentiattion functions.
     * @return Object - the fetched object.
     */
    @Override
    public <T> T fetch(final String key, ObjectFetchingContext context) {
        T obj = null;

        // when lookup is enabled
        if ((context == null) || context.isLookupEnabled()) {

            obj = lookupForFetch(key, context);
            if (obj != null && context != null) {
                context.setSource(1);
            }
        }

        // there is no object, but fetching is enabled -> retrieve the object..
        if (obj == null && context != null && context.isFetchEnabled()) {

            //Force fetcher
            ObjectFetcher objFetcher = forceObjectFetcher(key, context);

            // is there a fetcher for this key?
            if (objFetcher != null) {

                // Locking the shared fetcher makes later threads wait for the first fetch, then
                // find its result in the cache.
                synchronized (objFetcher) {

                    // perhaps we could have this object now
                    if (context.isLookupEnabled()) {
                        // Second lookup under the lock picks up what a thread that held the lock
                        // before this one bound. Without it the object would be fetched twice.
                        obj = lookupForFetch(key, context);
                        if (obj != null) {
                            context.setSource(1);
                        }
                    }

                    if (obj == null) {

                        // still no object, we try to get the object now..
                        obj = ObjectNamingUtilities.fetchObject(objFetcher, context);

                        // A Message result is not marked as fetched, but it is still bound below
                        // when binding is enabled.
                        if (obj != null && !(obj instanceof Message)) {
                            context.setSource(2);
                        }

                        // The null check on context is always true on this path.
                        if (context != null && context.isBindEnabled()) {
                            bindForFetch(key, obj, context);
                        }

                        ons_cacheLogger.trace("Cache ONS: Object '{}' not found in ons.Fetched object = {}", key, obj != null);
                    }

                    // remove fetcher from queue
                    synchronized (objectFetchers) {
                        // The fetcher is dropped while its lock is still held. A thread that
                        // arrives afterwards creates a new fetcher, but it finds the bound object
                        // first if lookup is enabled.
                        objectFetchers.remove(key);
                    }
                }
            }
        } else {
            // This branch also runs on a plain cache miss when fetching is disabled. A dummy
            // content found in the cache counts as not found.
            if (obj instanceof StandardContent) {
                StandardContent content = (StandardContent) obj;
                if (content.getType() == -1) {
                    obj = null; //Never return dummy content
                }
            }
            ons_cacheLogger.trace("Cache ONS: Object '{}' found in ons.", key);
        }

        return obj;
    }

    /**
     * Atomically gets or creates the fetcher for a key, so concurrent callers share one instance.
     * Returns null if the context cannot create one; fetch then returns null.
     */
    private ObjectFetcher forceObjectFetcher(final String key, ObjectFetchingContext context) {
        ObjectFetcher objFetcher;
        synchronized (objectFetchers) {
            objFetcher = objectFetchers.get(key);
            if (objFetcher == null) {
                objFetcher = context.createObjectFetcher();
                if (objFetcher != null) {
                    objectFetchers.put(key, objFetcher);
                } else {
                    ons_cacheLogger.trace("ObjectFetchingContext: Could not create an ObjectFetcher ONS-key='{}'", key);
                }
            }
        }
        return objFetcher;
    }

    @Override
    public SmallCacheEntry unbind(final String key) {

        SmallCacheEntry previousEntry = null;
        // A null key unbinds nothing and returns null.
        if (key != null) {
            previousEntry = super.unbind(key);
        }

        return previousEntry;
    }

    /**
     * Unbinds the object with the specified name from this naming context, the
     * key is build from on a given scid and a name. It will return the
     * unbound object.
     *
     * @param scid String - the scid of the class to bind the object
     * @param name String - name of the object to remove from the context
     * @return Object - the object to unbind
     */
    public Object unbindStructuredKey(String scid, String name) {
        return unbind(ObjectNamingKeyUtils.getStructuredKey(scid, name, null));
    }

    public Object unbindStructuredKey(String scid, String name, Locale locale) {
        return unbind(ObjectNamingKeyUtils.getStructuredKey(scid, name, locale));
    }

    @Override
    public <T> T lookup(final String nameTo) {

        CacheEntry<T> entry = lookupEntry(nameTo);
        T value = null;
        if (entry != null) {
            // A hit refreshes the last-use time, which keeps the entry from looking idle.
            entry.updateLastUseTime();
            value = entry.getValue();
        }

        return value;
    }

    public <T> T lookup(final String nameTo, Session session, WebletRequest webletRequest, WebletResponse webletResponse) {
        T result = null;

        // Variant-aware lookup that selects among variants by session, request and response.
        CacheEntry<T> entry = (CacheEntry<T>) super.lookup(nameTo, session, webletRequest, webletResponse, false);
        if (entry != null) {
            entry.updateLastUseTime();
            result = entry.getValue();
        }

        return result;
    }

    /**
     * Retrieves the named object using a structured key. The key is
     * based on the scid and a given name.
     *
     * @param scid String - the scid of the class to retrieve from the
     *             object naming context
     * @param name String - the name of the object to retrieve.
     * @return Object - the object to retrieve
     */
    public Object lookupStructuredKey(String scid, String name) {
        return lookup(ObjectNamingKeyUtils.getStructuredKey(scid, name, null));
    }

    public Object lookupStructuredKey(String scid, String name, Locale locale) {
        return lookup(ObjectNamingKeyUtils.getStructuredKey(scid, name, locale));
    }

    /**
     * Retrieves the cache entry using a structured key. The key is
     * based on the scid and a given name. Returns null if the entry
     * has no value.
     *
     * @param scid String - the scid of the class to retrieve from the
     *             object naming context
     * @param name String - the name of the object to retrieve.
     * @return Object - the cache entry
     */
    public <T> T lookupEntryStructuredKey(String scid, String name) {
        return internalLookup(scid, name, true);
    }

    /**
     * This method retrieves the named object using a structured key. The key is
     * based on the scid and a given name.
     *
     * @param scid String - the scid of the class to retrieve from the
     *             object naming context
     * @param name String - the name of the object to retrieve.
     * @return Object - the object to retrieve
     */
    public <T> T lookupStructuredKeyGeneric(String scid, String name) {
        return internalLookup(scid, name, false);
    }

    /**
     * The internal lookup method, returns the object or the CacheEntry.
     */
    private <T> T internalLookup(String scid, String name, boolean doReturnEntry) {
        String key = ObjectNamingKeyUtils.getStructuredKey(scid, name, null);
        return internalLookup(key, doReturnEntry);
    }

    /**
     * Returns null when the entry is missing or holds a null value, even when the entry itself is
     * asked for.
     */
    private <T> T internalLookup(final String key, boolean doReturnEntry) {
        T object = null;

        // Assumes every entry under a structured key is an ObjectNamingServiceEntry. Any other
        // entry type fails this cast.
        ObjectNamingServiceEntry entry = (ObjectNamingServiceEntry) lookupEntry(key);
        if (entry != null) {
            object = ReflectionHelper.cast(entry.getValue());
        }

        if (object != null && doReturnEntry) {
            object = ReflectionHelper.cast(entry);
        }

        return object;
    }

    /**
     * Retrieves the latest content with a given name from the cache.
     *
     * @param aContentName String - the name of the content object
     * @param aFinalFlag   boolean - true for the released content, false for the draft
     * @return StandardContent - the latest content with this name
     */
    public StandardContent lookupContent(String aContentName, String aProjectId, boolean aFinalFlag) {
        StandardContent content = null;

        if (aContentName != null) {
            String key = ObjectNamingKeyUtils.getContentBaseKey(aContentName, aProjectId);
            // Draft and released content live under separate scids. The flag chooses which one to
            // read.
            if (!aFinalFlag) {
                content = (StandardContent) lookupStructuredKey("xmaps.draft", key);
            } else {
                content = (StandardContent) lookupStructuredKey("xmaps.content", key);
            }
        }

        return content;
    }

    /**
     * Type 2 tries the global cache, then the session's real requestor cache, then the current
     * thread's cache, all under the same structured key. Type 8 does a variant lookup with the
     * request objects stored in the context. Every other type, or a null context, uses a plain
     * lookup.
     */
    private <T> T lookupForFetch(final String key, ObjectFetchingContext context) {

        Object obj = null;

        boolean done = false;
        if (context != null) {
            switch (context.getObjectType()) {
                case 2: {
                    // if draft flag is set then cache in a different puffer
                    String scid = "xmaps.content";
                    if (Boolean.TRUE.equals(context.getValue("draftMode"))) {
                        scid = "xmaps.draft";
                    }
                    String ikey = ObjectNamingKeyUtils.getStructuredKey(scid, key, null);
                    obj = lookup(ikey);

                    // check the session cache for a newly created content
                    if (obj == null) {
                        if (context.getSession() != null) {
                            Requestor requestor = sessionHelper.getRealSession(context.getSession());
                            if (requestor != null && requestor.getCache() != null) {
                                // Session and thread caches are read directly, so their hits do
                                // not refresh any last-use time.
                                CacheEntry<?> cacheEntry = ((CacheEntry<?>) requestor.getCache().get(ikey));
                                if (cacheEntry != null) {
                                    obj = cacheEntry.getValue();
                                }
                            }
                        }
                        if (obj == null) { // still null?
                            // check thread cache as a last possible solution.
                            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
                            CacheEntry<?> cacheEntry = ((CacheEntry<?>) threadInfo.getCache().get(ikey));
                            if (cacheEntry != null) {
                                obj = cacheEntry.getValue();
                            }
                        }

                    }
                    done = true;
                    break;
                }
                case 8: {
                    final WebletRequest webletRequest = (WebletRequest) context.getValue("rdeVariantSelectionRequest");
                    final Session session = (Session) context.getValue("rdeVariantSelectionSession");
                    final WebletResponse webletResponse = (WebletResponse) context.getValue("rdeVariantSelectionResponse");
                    obj = lookup(key, session, webletRequest, webletResponse);
                    done = true;
                    break;
                }
            }
        }

        if (!done) {
            obj = lookup(key);
        }

        return ReflectionHelper.cast(obj);
    }

    /**
     * Invalidates entries of the object naming service cache where the name starts with
     * the content or draft scid and the bound object is a StandardContent.
     *
     * @param prj        project reference of the content (optional - may be null)
     * @param cntGrpPath content group path to be matched (optional - may be null)
     * @param script     script to be matched (optional - may be null)
     */
    public void removeScriptRelevantContents(String prj, String cntGrpPath, String script) {
        // With a project the prefix includes the separator. For example, project "p1" gives
        // "xmaps.content:p1:", which keeps "p10" from matching.
        final String prefixKeyContent = prj == null ? "xmaps.content" : "xmaps.content" + ':' + prj + ':';
        final String prefixKeyDraft = prj == null ? "xmaps.draft" : "xmaps.draft" + ':' + prj + ':';

        // Holding the cache monitor keeps the key set from changing while it is iterated. Entries
        // are only marked invalid, never removed, so the iteration is undisturbed.
        synchronized (getMonitor()) {
            ons_cacheLogger.info("ObjectNamingService.removeScriptRelevantEntries: project={}, path={}, script{}", prj, cntGrpPath, script);
            for (String key : getNamedObjects().keySet()) {
                if (key.startsWith(prefixKeyContent) || key.startsWith(prefixKeyDraft)) {
                    CacheEntry<?> entry = (CacheEntry<?>) getNamedObjects().get(key);
                    Object obj = entry.getValue();
                    if (obj instanceof StandardContent) {
                        StandardContent boundCnt = (StandardContent) entry.getValue();
                        // finally check certain entity properties
                        if (prj == null
                                || (cntGrpPath == null || cntGrpPath.equals(BAO.ContentGroup().getIdentity(boundCnt.getContentGroup())))
                                && (script == null || script.equals(BAO.StandardContent().getProcessedScriptName(boundCnt)))) {
                            entry.setValid(false);
                        }
                    } else {
                        ons_cacheLogger.warn("ObjectNamingService.removeScriptRelevantEntries: invalid entry key={}  class={}", key, obj);
                    }
                }
            }
        }
    }

    /**
     * Invalidates every "cdice:" entry whose third and fourth colon-separated key parts equal the
     * project and content id, and every child entry linked from it.
     */
    public void removeCdiceObject(String project, String contentId) {
        final String prefixKeyContent = "cdice:";

        synchronized (getMonitor()) {
            for (String key : getNamedObjects().keySet()) {
                if (key.startsWith(prefixKeyContent)) {
                    // Every "cdice:" entry is assumed to be a variants entry whose value is a
                    // LinkedEntryList.
                    CacheEntryVariants<?> cacheEntry = (CacheEntryVariants<?>) getNamedObjects().get(key);

                    // A key with fewer than four parts throws an ArrayIndexOutOfBoundsException
                    // here. Keys are expected in the shape cdice:x:project:contentId.
                    String[] keyParams = key.split(":");
                    if (BasicStringTool.equals(keyParams[2], project) && BasicStringTool.equals(keyParams[3], contentId)) {
                        cacheEntry.setValid(false);

                        LinkedEntryList entryList = (LinkedEntryList) cacheEntry.getValue();
                        for (Iterator<LinkedEntry<CacheEntry<?>>> i = entryList.iterator(); i.hasNext(); ) {
                            LinkedEntry<CacheEntry<?>> childCacheEntry = i.next();
                            childCacheEntry.getEntry().setValid(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public ObjectNamingService acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitObjectNamingService(this);
    }

    @Override
    public void destroy() {
        super.destroy();
        INSTANCE = null;
    }

    public ObjectNamingTaskListener getTaskListener() {
        return taskListener;
    }

    @Override
    public int getNumberOfVariants(VariantMode mode) {
        // Always reports zero variants, whatever the mode.
        return 0;
    }

    public Priority getPriority() {
        return Priority.OBJECTNAMINGSERVICE;
    }
}

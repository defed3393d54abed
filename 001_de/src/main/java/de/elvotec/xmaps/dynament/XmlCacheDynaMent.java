/*
 * Implements the rde-dm:cache DynaMent, which acts on its mode attribute in one of five ways: it
 * adds dependencies to cache entries, notifies a cache entry, sets the scope and timeout of an
 * object cache entry, moves an object cache entry to a new key, or resets several caches at once.
 * doProcess first checks the DynaMent call depth and stops with an error when nesting has run out.
 * It then times the mode work as a response-time transaction and finally applies the cachingtime
 * attribute. Cache keys are built by getCacheKey from the rde-rd:entry child, and for set-id also
 * from rde-rd:new-entry; the key class depends on the entry's type attribute and on the cache name
 * passed in. Dependencies come from rde-rd:dependency children through getDependencies. config
 * must run before clear-all mode, because that mode uses the service config stores.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.cache.CoaCacheController;
import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryDependencyImpl;
import de.elvotec.idea.apiutil.common.cache.CoaCacheKeyImpl;
import de.elvotec.idea.apiutil.common.cache.CoaComponentCacheKey;
import de.elvotec.idea.apiutil.common.cache.CoaContentCacheKey;
import de.elvotec.idea.apiutil.common.cache.CoaExternalCacheKey;
import de.elvotec.idea.apiutil.common.cache.CoaInternalCacheKey;
import de.elvotec.idea.apiutil.common.cache.CoaObjectCacheControllerImpl;
import de.elvotec.idea.apiutil.common.cache.CoaSearchCacheControllerImpl;
import de.elvotec.idea.apiutil.common.cache.CoaSearchCacheKey;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.cache.ons.ObjectNamingServiceEntry;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.xslEngines.XslEngineCache;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.cache.RenderedSiteCache;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * The Cache DynaMent is used to add or notify an entry in one of the caches: object cache or search cache.
 */

@RevisionInfo(
    		revision="$Revision: 65568 $",
    		name="$Name: 16.0.0.687_201612052302 $")
   
public class XmlCacheDynaMent extends XmlDynaMent
{

    // ====================================================================
    // instance variables

    /** Logging instance for logging into "Exchange" log file. */
    private static Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);
    
    public static final int CACHINGTIME_DEFAULT = 0;
    
    /** rde-dm:cache */
    public static final String DM_CACHE = "rde-dm:cache";
    
    /** mode attribute value "add-dependency" */    
    public static final String MODE_ADD_DEPENDENCY = "add-dependency";

    /** mode attribute value "notify" */    
    public static final String MODE_NOTIFY = "notify";
    
    /** cache attribute */
    public static final String ATTR_CACHE = "cache";
    
    /** cache attribute value "object" */    
    public static final String CACHE_ONS = "object";

    /** cache attribute value "searchresult" */    
    public static final String CACHE_SEARCH = "searchresult";
    
    /** cache attribute value "component" */    
    public static final String CACHE_COMPONENT = "component";

    /** entry-id attribute */
    public static final String ATTR_ENTRYID = "entry-id";
    
    /** state attribute */
    public static final String ATTR_STATE = "state";    
    
    /** priority attribute */    
    public static final String ATTR_PRIORITY = "priority";

    /** priority attribute value "queue" */    
    public static final String PRIORITY_QUEUE = "queue";

    /** priority attribute value "synchronous" */    
    public static final String PRIORITY_SYNCHRONOUS = "synchronous";

    /** mode attribute value "set-scope" */    
    private static final String MODE_SET_SCOPE = "set-scope";
    
    /** timeout attribute */
    private static final String ATTR_TIMEOUT = "timeout";
    
    /** scope attribute */
    private static final String ATTR_SCOPE = "scope";
    
    /** mode attribute value "set-id" */    
    private static final String MODE_SET_CACHE_ID = "set-id";
    
    /** replace attribute */
    private static final String ATTR_REPLACE = "replace";        
    
    /**
     * Value of the type attribute on rde-rd:entry and rde-rd:dependency that selects a
     * project/content key; getCacheKey also falls back to it when the type is empty.
     */
    private static final String TYPE_CONTENT = "content";
    
    /**
     * Type value for a named key, and also the name of the attribute on rde-rd:entry that holds
     * the name itself.
     */
    private static final String TYPE_NAME = "name";

    /**
     * Type value for an entry-id key, and also the name of the attribute read for the id itself.
     */
    private static final String TYPE_ENTRY_ID = "entry-id";
    
    /**
     * Default and compared value of the entry's state attribute; any other state selects -2
     * instead of -1 in the content key.
     */
    private static final String STATE_FINAL = "final";

    /** child element rde-rd:dependency */
    public static final String ELEM_DEPENDENCY = "rde-rd:dependency";

    /** child element rde-rd:entry */
    public static final String ELEM_ENTRY = "rde-rd:entry";

    /** child element rde-rd:new-entry */
    public static final String ELEM_NEWENTRY = "rde-rd:new-entry";
    // ====================================================================
    // private constants

    /** DynaMent private attributes */
    static final public String[][] dmPrivateAttributes = {
    	{   "item-tag"              , "no"        , "yes"             , ""             , "rde-rd:result-item"      },  		// for generation of exchange response
    	{   "tag"                   , "no"        , "yes"             , ""             , "rde-rd:repository-result" },  		// for generation of exchange response
        {   "mode"                  , "yes"       , "yes"             , ""             , ""             },
        {   "connector"		        , "no"        , "yes"             , ""             , ""             },		// Name des Connectors, in dem das Mapping definiert ist 
        {   "project"		        , "no"        , "yes"             , ""             , ""             },
        {   "content"	            , "no"        , "yes"             , ""             , ""             },
        {   "locale"         	    , "no"        , "yes"             , ""             , ""             },
        {   "state"         	    , "no"        , "yes"             , ""             , ""             },
        {   "cache"             	, "no"        , "yes"             , ""             , ""             },
        {   "entry-id"          	, "no"        , "yes"             , ""             , ""             },
        {   "scope"                 , "no"        , "yes"             , ""             , ""             },
        {   "timeout"               , "no"        , "yes"             , ""             , ""             }
    };
    
    /** acquired resource */
    private ParameterHandlerCacheService parameterHandlerCacheService;
    
    /**
     * Gets the type attribute.
     * 
     * @return the type attribute "cache".
     */
    @Override
    public DynaMentConstants.DynamentType getType()
    {
        return DynaMentConstants.DynamentType.CACHE;
    }

    /**
     * Constructor.
     */
    public XmlCacheDynaMent()
    {
        super();
        // Merging the private table with the standard rows gives this DynaMent one attribute set
        // that holds both the standard entries and every row of dmPrivateAttributes.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#config(de.elvotec.util.discovery.ServiceConfigContext)
     */
    @Override
    public void config(ServiceConfigContext context)
    {
    	super.config(context);
        // The service is looked up once and kept for clear-all mode; if clear-all runs before
        // config, this field is still null when processClearAllMode dereferences it.
        parameterHandlerCacheService = context.getService(ParameterHandlerCacheService.class);
    }


    /**
     * Processes a cache DynaMent.
     * 
     * @param context The processing context.
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context)
    {
       
        // Stays null on every path, because the depth error, the unknown mode and every mode
        // method all return null, so a caller cannot tell success from failure by the return
        // value.
        Element result = null;
        
        // quit processing on infinite recursion
        int dmCallDepth = XmlDynamentHelper.getDynamentCallDepth(this, context);
        
        exchange_requestLogger.debug("DynaMent Cache process depth={}", new Object[]{dmCallDepth});
        // A depth of zero or less reports the nesting error and skips everything else, including
        // the response timer and the cachingtime handling.
        if (dmCallDepth <= 0) {
            XmlDynamentHelper.reportError(this, context, 32001);
        } else {
            dmCallDepth--;
            
            // check attributes of rde-dm:cache 
            String mode = getProcessedAttribute(context, "mode", null);
            
            // note the complexity of the used mode
            XmlDynamentHelper.noteComplexity(getType(), mode, 1);

            // Records the duration of the mode dispatch under the method name and the mode; the
            // transaction is ended only after the cachingtime attribute has been handled.
            ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"XmlCacheDynaMent.doProcess","mode="+mode});
            // add-dependency, notify, clear-all and unknown modes pass -1 to
            // handleAttributeCachingtime; set-scope and set-id replace it with 0.
            int defaultCachingTime = -1;
            if (MODE_ADD_DEPENDENCY.equals(mode))
            {
            	result = processAddDependencyMode(context);
            }            
            else if (MODE_NOTIFY.equals(mode))
            {
            	result = processNotifyMode(context);
            }
            else if(MODE_SET_SCOPE.equals(mode)) {
            	
                result = processSetScopeMode(context);
                
                //no caching of this result
                defaultCachingTime = 0;
            } 
            else if(MODE_SET_CACHE_ID.equals(mode)) {
            	
                result = processSetCacheIdMode(context);
                
                //no caching of this result
                defaultCachingTime = 0;
            }  
            else if ("clear-all".equals(mode))
            {
                // clear-all reads no attributes or child elements; it only resets caches.
                result = processClearAllMode();
            }            
            else 
            {
                XmlDynamentHelper.reportError(this, context, -313, "Error", "Unknown mode '" + mode + "'.");
            } 
            
            //set caching time in attribute cachingtime
            XmlDynamentHelper.handleAttributeCachingtime(this, context, "Cache-DynaMent", defaultCachingTime);
            
            ResponseTimer.endTransaction(rtt);
        }
        return result;
    }

    
    /**
     * Processes mode=add-dependency for each cache listed in the cache attribute.
     * 
     * @param context DynaMent's processing context.
     * @return Always null.
     */
    private Element processAddDependencyMode(XmlDynaMentProcessingContext context)
    {
        Element result = null;
        // The cache attribute may list several caches separated by ';', for example
        // 'object;searchresult', and each token is handled on its own; the component cache is the
        // default value.
        String caches = getProcessedAttribute(context, ATTR_CACHE, CACHE_COMPONENT);
                
        // Dependencies are read once before the loop and applied to every listed cache; invalid
        // dependency elements have already been reported and left out of this list.
        List dependencies = getDependencies(context);
        
        // get tokens/caches
        StringTokenizer st = new StringTokenizer(caches, ";");
        while (st.hasMoreTokens()) 
        {
            String cache = st.nextToken();
            
            // The key is built again for each token because its class depends on the cache name;
            // for example, an entry of type entry-id gives a search key for searchresult and an
            // internal key for object.
            CoaCacheKey key = getCacheKey(cache, context);
            // The component cache takes no explicit entry; each dependency is recorded instead in
            // the document request protocol of the current request, with the default locale.
            if (CACHE_COMPONENT.equals(cache)) 
            {
                // An rde-rd:entry that yields a key is rejected for the component cache, and only
                // this token is skipped; any remaining tokens are still processed.
                if (key != null) 
                {
                    XmlDynamentHelper.reportError(this, context, -311, "Error", "mode='add-dependency' cache='component can only be used withn an empty entry-id/project/content");
                    continue;
                }
                // Dependency types other than the two cases below are ignored; the cast holds
                // because getDependencies creates only CoaCacheEntryDependencyImpl instances.
                for (Iterator iterator = dependencies.iterator(); iterator.hasNext();) 
                {
                    CoaCacheEntryDependencyImpl dependency = (CoaCacheEntryDependencyImpl) iterator.next();
                    switch(dependency.getType()) 
                    {
                        // content dependency
                        case 1:
                            context.forceDocumentRequestProtocol().addIncludedContentXML(dependency.getProject(), dependency.getContentName(), LocaleHelper.getInstance().getDefaultLocale());
                            break;
                        // named dependency
                        case 2:
                            // Named dependencies use the fixed project marker #name# with the
                            // dependency key as the content name; getCacheKey uses the same marker
                            // for named keys in notify mode.
                            context.forceDocumentRequestProtocol().addIncludedContentXML("#name#", dependency.getKey(), LocaleHelper.getInstance().getDefaultLocale());
                            break;
                    }                
                }                    
                continue;
            }
            // The object and searchresult caches need an entry; a missing or unusable rde-rd:entry
            // gives a null key, and that token is skipped after the error is reported.
            if (key == null) 
            {
                XmlDynamentHelper.reportError(this, context, -301, "Error", "no entry-id/project/content specified");
                continue;
            }
            
            // Only object and searchresult map to a controller; any other token leaves this null
            // and is reported as an unknown cache type below.
            CoaCacheController controller = null;
            if (CACHE_SEARCH.equals(cache)) 
            {
                controller = CoaSearchCacheControllerImpl.getInstance();
            }
            else if (CACHE_ONS.equals(cache)) 
            {
                controller = CoaObjectCacheControllerImpl.getInstance();
            }            
            
            if (controller != null) 
            {
                Iterator iterator = dependencies.iterator();
                while (iterator.hasNext()) 
                {
                    CoaCacheEntryDependencyImpl dependency = (CoaCacheEntryDependencyImpl) iterator.next();
                    // Every dependency is attached to the same key in the chosen controller, using
                    // the base session of the context.
                    controller.addDependency(context.getBaseSession(), key, dependency);
                }
                
            }
            else 
            {
                XmlDynamentHelper.reportError(this, context, -311, "Error", "unknown cache type cache='"+cache+"'");
            }
        }
        
        return result;
    }

    /**
     * Reads the rde-rd:dependency child elements.
     * 
     * @param context DynaMent's processing context.
     * @return The dependencies found.
     */
    private List<CoaCacheEntryDependency> getDependencies(XmlDynaMentProcessingContext context)
    {
        // The result is empty when there are no rde-rd:dependency children or none of them is
        // valid; each invalid child is reported and skipped without stopping the others.
        List<CoaCacheEntryDependency> result = new ArrayList<CoaCacheEntryDependency>();
        
        List<Element> dependencies = DOMHelper.getChildElementsByName(context.getDynamentElement(), ELEM_DEPENDENCY);
        for (Element dependencyElem : dependencies)
        {
            // Attributes are processed before they are read, so type, project, content and name
            // below are the processed values.
            XmlDynamentHelper.processAttributes(dependencyElem, this, context);
            String type = dependencyElem.getAttribute("type");
            if (TYPE_CONTENT.equals(type))
            {
            	String contentId = dependencyElem.getAttribute("content");        	
            	String projectId = dependencyElem.getAttribute("project");
            	// An empty project falls back to the current project of the context; rde-rd:entry
            	// instead falls back to the default project id from the helper.
            	if (BasicStringTool.isEmptyString(projectId)) {
            		projectId = context.getCurrentProjectId();
            	}
            	
            	// Both ids are replaced by the divider's outputs, so the emptiness check below
            	// tests the content id the divider returns.
            	ProjectContentDivider prjCntId = new ProjectContentDivider(projectId, contentId, true);
            	contentId = prjCntId.getContentId();
            	projectId = prjCntId.getProjectId();
            	
                if (BasicStringTool.isEmptyString(contentId))
                {
                    XmlDynamentHelper.reportError(this, context, -301, "Error", "no content given for dependency type='content'");
                    continue;
                }
                CoaCacheEntryDependency dependency = new CoaCacheEntryDependencyImpl(projectId, contentId, -1);
                result.add(dependency);
            }
            else if (TYPE_NAME.equals(type))
            {
                String name = dependencyElem.getAttribute("name");
                if (BasicStringTool.isEmptyString(name))
                {
                    XmlDynamentHelper.reportError(this, context, -301, "Error", "no name given for dependency type='name'");
                    continue;
                }
                CoaCacheEntryDependency dependency = new CoaCacheEntryDependencyImpl(name);
                result.add(dependency);
            }
            else
            {
                // An empty or missing type attribute also ends here, because DOM getAttribute
                // returns an empty string for an absent attribute.
                XmlDynamentHelper.reportError(this, context, -311, "Error", "unknown dependency type '"+type+"'");
            }
            
        }
        return result;
    }
    
    /**
     * Takes the rde-rd:entry child of the DynaMent element and builds the key from it; without
     * that child the overload returns null. Each call processes the entry's attributes again.
     */
    private CoaCacheKeyImpl getCacheKey(String cache, XmlDynaMentProcessingContext context)
    {
    	final Element entryChild = DOMHelper.getChildElementByName(context.getDynamentElement(), ELEM_ENTRY);
    	
    	final CoaCacheKeyImpl result = getCacheKey(entryChild, cache, context);
    	
    	return result;
    }
    

    /**
     * Returns null for a null element, for an unknown type, for an empty name or when the
     * project/content divider reports an error. The cache argument selects the key class; callers
     * pass either a cache name or the notify mode name.
     */
    private CoaCacheKeyImpl getCacheKey(Element entryChild, String cache, XmlDynaMentProcessingContext context) 
    {
        CoaCacheKeyImpl result = null;
        if (entryChild != null) 
        {
            XmlDynamentHelper.processAttributes(entryChild, this, context);
            // An absent type attribute reads as "" from the DOM, not null, so an empty type also
            // takes this default.
            String type = StringUtils.defaultIfEmpty(entryChild.getAttribute("type"), TYPE_CONTENT);
            if (TYPE_CONTENT.equals(type)) 
            {
            	// The content id is checked here, so a failing divider leaves the key null and
            	// each caller reports its own missing-entry error.
            	ProjectContentDivider prjCntId = extractProjectAndContent(entryChild, context, true);
            	if (prjCntId.getErrorCode() == 0) {
	                // A state such as 'edit' selects -2 in the key; an empty or missing state, or
	                // 'final', selects -1.
	                String state = StringUtils.defaultIfEmpty(entryChild.getAttribute(ATTR_STATE), STATE_FINAL);
	                result = new CoaContentCacheKey(prjCntId.getProjectId(), prjCntId.getContentId(), STATE_FINAL.equals(state)?-1:-2);
                }
            }
            else if (TYPE_NAME.equals(type)) 
            {
            	final String name = entryChild.getAttribute(TYPE_NAME);
            	if (!BasicStringTool.isEmptyString(name))
            	{

            		// In notify mode a name becomes a content key under the #name# marker with a
            		// coa: prefix, so name='news' gives the content 'coa:news'; every other cache
            		// gets an external key.
            		if(MODE_NOTIFY.equals(cache))
            		{
                        result = new CoaContentCacheKey("#name#", "coa:" + name, -1);
            		}
            		else
            		{
	            		result = new CoaExternalCacheKey(name);
            		}	
            	}
            }
            else if (TYPE_ENTRY_ID.equals(type))
            {
                // The entry-id is not checked for emptiness, so an empty value still produces a
                // key.
                String entryId = entryChild.getAttribute(TYPE_ENTRY_ID);
                if (CACHE_COMPONENT.equals(cache)) 
                {
                    result = new CoaComponentCacheKey(entryId);
                }
                else if (CACHE_SEARCH.equals(cache)) 
                {
                    result = new CoaSearchCacheKey(entryId);
                }
                else if (MODE_NOTIFY.equals(cache)) 
                {
                	// Notify mode and the object cache (the final else) both use an internal key;
                	// only component and searchresult get their own key classes.
                	result = new CoaInternalCacheKey(entryId);
                }
                else 
                {
                    // CacheObject
                	result = new CoaInternalCacheKey(entryId);
                }                
            }
        }
        return result;
    }
    
    
    /**
     * Reads project and content of an entry element, falling back to the default project.
     * 
     * @param entryChild The entry element.
     * @param context DynaMent's processing context.
     * @param checkContentId Whether the content id is checked.
     * @return The divided project and content id.
     */
    private ProjectContentDivider extractProjectAndContent(Element entryChild, XmlDynaMentProcessingContext context, boolean checkContentId)
    {
    	String contentId = entryChild.getAttribute("content");        	
    	// The default project is used whenever the project attribute is empty or missing.
    	String defaultProject = XmlDynamentHelper.getDefaultProjectID(context, null);
    	String projectId = StringUtils.defaultIfEmpty(entryChild.getAttribute("project"), defaultProject);

    	ProjectContentDivider result = new ProjectContentDivider(projectId, contentId, checkContentId);
    	// Only the project-not-found code is reported here; other error codes are returned
    	// silently, and callers test them through getErrorCode.
    	if (result.getErrorCode() == -320)
    	{
    		XmlDynamentHelper.reportError(this, context, -320, "Error", "Project not found:" + result.getProjectId());  
    	}
    	return result;

    }

    /**
     * Resets the object naming service, the search result, rendered site and XSL engine caches,
     * and the parameter handler cache, in that order; it needs the service that config sets.
     */
    private Element processClearAllMode()
    {
		ObjectNamingService.getInstance().resetEntries();
		SearchEngineResultCache.getInstance().resetEntries();
		RenderedSiteCache.getInstance().resetEntries();
		XslEngineCache.getInstance().resetEntries();
		parameterHandlerCacheService.getCache().resetEntries();
		return null;
    }


    /**
     * Processes mode=notify for the entry given by rde-rd:entry.
     * 
     * @param context DynaMent's processing context.
     * @return Always null.
     */
    private Element processNotifyMode(XmlDynaMentProcessingContext context)
    {
        Element result = null;
        CoaCacheKeyImpl key = getCacheKey(MODE_NOTIFY, context);
        if (key != null) 
        {
        	// Keys of type 5 go out as a standard cluster notification carrying the internal key,
        	// and no NotifyCache request is built for them.
        	if (key.getType() == 5)
        	{
        		ClusterCommunicationUtils.sendStandardNotification(key.getInternalKey());
        	}
        	else
        	{
	            // All other keys go to the NotifyCache handler as a request that carries the key
	            // and the flags set below.
	            IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "NotifyCache", null);
	            req.setParameter("coacachekey", key);
	            
	            // Priority defaults to synchronous. queue sets process-immediate to false;
	            // synchronous also sets synchronous to true and process-immediate to true; any
	            // other value, for example 'immediate', sets only process-immediate to true.
	            final String priority = getProcessedAttribute(context, ATTR_PRIORITY, PRIORITY_SYNCHRONOUS);
	            
	            if (PRIORITY_QUEUE.equals(priority))
	            {
	                req.setParameter("process-immediate", Boolean.FALSE);
	            }
	            else
	            {
	        		if (PRIORITY_SYNCHRONOUS.equals(priority))
	        		{
	        			req.setParameter("synchronous", Boolean.TRUE);
	        		}
	                req.setParameter("process-immediate", Boolean.TRUE);
	            }
	            
	            // check-existence is passed as the string "false", not as a Boolean like the other
	            // flags.
	            req.setParameter("check-existence", "false");
	           
	            
	            IoletResponse resp = context.handleRequest(req);
	            
	            //check response for error-message and display error-message if exists
	            if (IoletUtils.isMessage(resp))
	            {
	                String msg = ((Message)resp.getValue()).getText();
	                XmlDynamentHelper.reportError(this, context, -26504, "Error", msg);
	            }
        	}
        }
	else 
	{
	    // Reached when there is no rde-rd:entry child or when that child yields no key.
	    XmlDynamentHelper.reportError(this, context, -301, "Error", "missing one of entryId or project/content");
	}
        
        return result;
    }

    /**
     * Processes mode=set-scope.
     * Parameters are following: cache attribute points on requested cache and it has to be "object". 
     * Scope and timeout attributes are used to modify ttlScope, lease parameters of requested CacheEntry.  
     * 
     * @param context DynaMent's processing context.
     * @return Always null.  
     */
    private Element processSetScopeMode(XmlDynaMentProcessingContext context) 
    {
        Element result = null;

        // No default is given, so a missing cache attribute fails the object check below and is
        // reported.
        String cache = getProcessedAttribute(context, ATTR_CACHE, null);
        if(CACHE_ONS.equals(cache)) {
        	
            CoaCacheKeyImpl key = getCacheKey(CACHE_ONS, context);
            if (key != null) 
            {
                // The internal key is preferred and the coa key is used only when the internal key
                // is null; set-id chooses both of its keys by the same rule.
                final String effectiveKey = key.getInternalKey() == null? key.getCoaKey(): key.getInternalKey();
                setScopeMode(effectiveKey, context);
               
            } 
            else 
            {
                XmlDynamentHelper.reportError(this, context, -302, "Error", "child element " + ELEM_ENTRY + " is missing");
            }            
        }
        else 
        {
            XmlDynamentHelper.reportError(this, context, -314, "Error", "cache='" + cache + "' (only allowed for "+CACHE_ONS+")");
        }
        return result;
    }
    
    private void setScopeMode(String key, XmlDynaMentProcessingContext dmContext) 
    {
        // Scope and timeout are handed on as raw strings; this method does not parse them.
        final String scopeStr = getProcessedAttribute(dmContext, ATTR_SCOPE, null);
        final String timeoutStr = getProcessedAttribute(dmContext, ATTR_TIMEOUT , null);
        
        // The lookup and setScope below use the iolet session, while set-id uses the base session.
        CacheEntry<?> cacheEntry = CacheUtils.lookup(key, dmContext.getIoletSession());
        boolean doSetScope = (cacheEntry != null);
        
        // contents of type -1 are not given a scope
        if (doSetScope && cacheEntry instanceof ObjectNamingServiceEntry)
        {
            Object entryValue = cacheEntry.getValue();
            if (entryValue instanceof StandardContent 
                    && ((StandardContent)entryValue).getType() == -1)
            {
                doSetScope = false;
            }
        }
        
        // A skipped content and a missing entry both lead to the same warning text.
        if (doSetScope)
        {
            CacheUtils.setScope(key, dmContext.getIoletSession(), scopeStr, timeoutStr);
        }
        else
        {
	        XmlDynamentHelper.reportError(this, dmContext, 501, "Warn", 
	                "Cannot find requested cache entry: key = " + key);
        }
    }

    /**
     * Processes mode=set-id.
     * Moves the object cache entry given by rde-rd:entry to the key given by rde-rd:new-entry.
     * An existing entry under the new key is only replaced if the replace attribute is "true".
     * 
     * @param context DynaMent's processing context.
     * @return Always null.  
     */
    private Element processSetCacheIdMode(XmlDynaMentProcessingContext context)
    {
        Element result = null;

        String cache = getProcessedAttribute(context, ATTR_CACHE, null);
        if(CACHE_ONS.equals(cache)) 
        {
            // The old key comes from rde-rd:entry and the new one from rde-rd:new-entry, and both
            // are built by the object cache rules.
            final CoaCacheKeyImpl oldKey = getCacheKey(CACHE_ONS, context);
            final Element newEntryChild = DOMHelper.getChildElementByName(context.getDynamentElement(), ELEM_NEWENTRY);
            if (newEntryChild != null)
            {
                // The new entry's attributes are processed here and then again inside getCacheKey.
                XmlDynamentHelper.processAttributes(newEntryChild, this, context);
            }
            final CoaCacheKeyImpl newKey = getCacheKey(newEntryChild, CACHE_ONS, context);
            // Both keys must resolve; otherwise an error is reported without a message and nothing
            // is moved.
            if (oldKey != null && newKey != null) 
            {
                //get replace attribute
                final boolean replaceKey = Boolean.valueOf(getProcessedAttribute(context, ATTR_REPLACE, "false"));

                //check if key already exists
                final ObjectNamingService ons = ObjectNamingService.getInstance();
                // The existence check runs directly against the object naming service, using the
                // internal key or, if that is null, the coa key.
                String effectiveNewKeyStr = newKey.getInternalKey() == null ? newKey.getCoaKey() : newKey.getInternalKey();
                final boolean keyExists = ons.lookup(effectiveNewKeyStr) != null;
                
                // The move goes ahead when replace is true or when nothing is stored under the new
                // key; Boolean.valueOf accepts only a case-insensitive 'true', so any other
                // replace value counts as false.
                if (!replaceKey && keyExists) {
                    // key found and no replace expected - no action needed
                    // throw a warning and finish processing
                    XmlDynamentHelper.reportError(this, context, 32275, "Warn", null);
                } else {

                    String effectiveOldKeyStr = oldKey.getInternalKey() == null ? oldKey.getCoaKey() : oldKey.getInternalKey();
                    //remove currently stored entry
                    CacheEntry<?> entry = CacheUtils.remove(effectiveOldKeyStr, context.getBaseSession());
    
                    // When nothing was stored under the old key, the move ends here without a
                    // warning.
                    if(entry != null)
                    {
                        StandardContent content = null;
                        Object obj = entry.getValue();
                        
                        // A standard content moved to a content key is rebound through bindContent
                        // with the old leasing time and then given the old scope again; anything
                        // else is bound unchanged under the new key string.
                        if(obj instanceof StandardContent && newKey instanceof CoaContentCacheKey)
                        {
                            content = (StandardContent)obj; 
                            
                            // set the content path of the new key on the content
                            CoaContentCacheKey contentKey = (CoaContentCacheKey)newKey;
                            // The path is changed first, ahead of the rebinding and the scope
                            // reset, both of which take this content object.
                            BAO.StandardContent().forceContentPath(content, contentKey.getContentPath());
                            
                            //rebind as content based key
                            ons.bindContent(content, contentKey.getProjectId(), entry.getLeasingTime(), CacheConstants.CreationPenalty.IMPOSSIBLE);
                            
                            //re-set scope
                            CacheUtils.setScope(
                                    ObjectNamingKeyUtils.getContentStructuredKey(content, contentKey.getProjectId()),
                                    context.getBaseSession(),
                                    entry.getTtlScope());
                        } 
                        else
                        {
                            // The removed entry is marked valid before it is bound again under the
                            // new key string.
                            entry.setValid(true);
                            ons.bindEntry(effectiveNewKeyStr, entry);
                        }
                    }
                }
            
            } 
            else 
            {
                XmlDynamentHelper.reportError(this, context, -301, "Error", null);
            }            
        }
        return result;
    }

}

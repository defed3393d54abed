/*
 * Loads a project's settings from a ParameterHandler in init and keeps them as fields and lookup
 * tables for later queries. init reads simple flags and strings first. It then walks the
 * "standard_pages", "cache_policy", "cache_configs" and "contentSecurityPolicy" subtrees to build
 * the standard page map, stale times, prefetch policies and keys, cached content names, ordered
 * URL cache settings and a policy header string. Most getters return these stored values, but the
 * locale getters read "locales" from the handler on every call, so setLocalesFromLocalesList takes
 * effect at once. init must run before any other member is used, because the handler and all
 * collections stay null until then.
 */
package de.elvotec.xmaps.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.locale.LocalePolicyUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RevisionInfo(revision = "$Revision: 68901 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Project implements CommonProjectConstants {

    private String myName;
    private String description;
    private ParameterHandler parameterHandler;
    /**
     * True when "unique_names" is accepted by BasicStringTool.isNegative; both isUniqueName and
     * getUniqueNames return this value.
     */
    private boolean uniqueName;
    private boolean attributeProxyReadOnly;
    private Locale defaultLocale;
    private String defaultStyleSheet;
    private String defaultContent;
    private boolean sessionIdCookie;
    private boolean targetHandleOldUserPatternSyntax;
    private boolean noSearxchEngineIndex;
    private boolean indexingConnectorsDontuse;
    private String clientCookieMethod;
    private boolean pixelRatioDetectionActive;

    /**
     * Keyed by the type that StandardPropertyPage.getType reports, so a later entry with the same
     * type replaces an earlier one.
     */
    private Map<String, StandardPropertyPage> standardPages;
    private List<PrefetchRenewalPolicy> prefetchRenewalPolicies;
    /**
     * Each entry is stylesheet + "|" + content identity, the same format isPrefetch builds for its
     * lookup.
     */
    private Collection<String> prefetchKeys;
    /**
     * Content names, and stylesheet names when given, from every cache_policy entry, active or
     * not; isCachePolicyContent and removeCachePolicy work on this set.
     */
    private Collection<String> cachePolicyContent;
    /**
     * Stale times in milliseconds, keyed either by content name alone or by stylesheet + "/" +
     * content name.
     */
    private Map<String, Long> staleTimes;
    
    private String contentSecurityPolicy;
    
    /**
     * One URL pattern with its caching time from a cache_configs entry; getUrlLeasingTime returns
     * cachingTime for the first pattern that matches.
     */
    private static class UrlCacheSetting{
    	String pattern;
    	long cachingTime;
    }
    /**
     * A TreeMap keyed by seq-order, so values() runs in ascending order and lower orders are tried
     * first; entries sharing an order replace each other.
     */
    private Map<Integer, UrlCacheSetting> urlCacheSettings;
    

    /**
     * Reads every setting from the handler and stores it; the field assignments at the top must
     * stay ahead of the loops, which use parameterHandler and the default stylesheet.
     */
    public void init(String myName, ParameterHandler parameterHandler) {
        this.myName = myName;
        this.parameterHandler = parameterHandler;
        this.standardPages = new HashMap<String, StandardPropertyPage>();
        this.attributeProxyReadOnly = BasicStringTool.isPositive(parameterHandler.getParameter("attributeproxy.readonly"));
        this.uniqueName = BasicStringTool.isNegative(parameterHandler.getParameter("unique_names"));
        this.defaultLocale = LocaleUtils.toLocale(parameterHandler.getParameter("default.locale"));
        this.defaultStyleSheet = parameterHandler.getParameter("default.stylesheet");
        this.description = parameterHandler.getParameter("description");
        this.defaultContent = parameterHandler.getParameter("default.document");
        this.sessionIdCookie = BasicStringTool.isPositive(parameterHandler.getParameter("cookies.sessionid-cookie"));
        String value = parameterHandler.getParameter("targetOldSyntax");
        this.targetHandleOldUserPatternSyntax = BasicStringTool.isPositive(value);
        this.noSearxchEngineIndex = BasicStringTool.isPositive(parameterHandler.getParameter("no-se-index"));
        this.indexingConnectorsDontuse = BasicStringTool.isPositive(parameterHandler.getParameter("indexing-connectors-dontuse"));
        this.clientCookieMethod = parameterHandler.getParameter("clientCookieMethod");
        // Unlike the other flags this one starts out true and is switched off only when
        // StringUtils.isNegative accepts the value.
        this.pixelRatioDetectionActive  = !StringUtils.isNegative(parameterHandler.getParameter("pixelratiodetectionactive"));

        // Each child name becomes a subtree handler, so "type" below resolves to
        // "standard_pages.<item>.type".
        for (String item : parameterHandler.getChildren("standard_pages")){
            ParameterHandler handler = SubTreeParameterHandler.newInstance(parameterHandler, "standard_pages" + "." + item);

            String type = handler.getParameter("type");
            String sytlesheet = handler.getParameter("stysheet");
            String id = handler.getParameter("id");
            String active = handler.getParameter("active");
            String noredirect = handler.getParameter("no-redirect");
            StandardPropertyPage page = StandardPropertyPage.newInstance(type, sytlesheet, id, noredirect);

            // The raw string is handed over, and StandardPropertyPage decides how to read it.
            page.setActive(active);
            this.standardPages.put(page.getType(), page);
        }

        this.staleTimes = new HashMap<String, Long>();
        this.prefetchRenewalPolicies = new ArrayList<PrefetchRenewalPolicy>();
        this.prefetchKeys = new HashSet<String>();
        this.cachePolicyContent = new HashSet<String>();

        // Names go into cachePolicyContent before the active check, so isCachePolicyContent also
        // reports inactive policies.
        for (String item : parameterHandler.getChildren("cache_policy")){
            ParameterHandler handler = SubTreeParameterHandler.newInstance(parameterHandler, "cache_policy" + "." + item);
            String type = handler.getParameter("cache_policy_type");
            String contentName = handler.getParameter("cache_policy_content");
            String styleSheet = handler.getParameter("cache_policy_xsl");

            cachePolicyContent.add(contentName);
            if (!StringUtils.isEmptyString(styleSheet)) {cachePolicyContent.add(styleSheet);}

            if (StringUtils.isPositive(handler.getParameter("cache_policy_active"))){
                if ("StaleRenewalPolicy".equals(type)){
                    // The configured value is in minutes and is turned into milliseconds; for
                    // example 5 becomes 5 * 1000 * 60 = 300000.
                    long staleTime = StringUtils.toLong(handler.getParameter("cache_policy_time_stale")) * 1000 * 60;

                    // Without a stylesheet the time is stored under the content name alone, which
                    // getStaleTime uses as a fallback for any stylesheet.
                    if (StringUtils.isEmptyString(styleSheet)){
                        this.staleTimes.put(contentName, staleTime);
                    } else {
                        this.staleTimes.put(styleSheet + "/" + contentName,  staleTime);
                    }
                    cachePolicyContent.add(contentName);
                } else if ("PrefetchRenewalPolicy".equals(type)) {
                    PrefetchRenewalPolicy policy = new PrefetchRenewalPolicy();
                    policy.setProject(myName);
                    policy.init(handler);
                    // This relies on defaultStyleSheet being read earlier in init; policies
                    // without their own stylesheet are keyed under the project default.
                    if (StringUtils.isEmptyString(policy.getStylesheet())) {policy.setStylesheet(getDefaultStylesheet());}
                    // The key must match the format isPrefetch builds; for example stylesheet
                    // "main.xsl" with content identity "home" gives "main.xsl|home".
                    this.prefetchKeys.add(policy.getStylesheet() + "|" + policy.getContentIdentity());
                    this.prefetchRenewalPolicies.add(policy);
                }
            }
        }
        
        
        this.urlCacheSettings = new TreeMap<Integer, Project.UrlCacheSetting>();
        
        for (String item : parameterHandler.getChildren("cache_configs")){
            ParameterHandler handler = SubTreeParameterHandler.newInstance(parameterHandler, "cache_configs" + "." + item);
            // When toInt falls back to -1, such entries sort ahead of numbered ones, and several
            // of them share the key -1, so only the last one is kept.
            int seqOrder = BasicStringTool.toInt(handler.getParameter("seq-order"), -1);
            
            UrlCacheSetting urlCacheSetting = new UrlCacheSetting();
            urlCacheSetting.pattern  = handler.getParameter("url");
            urlCacheSetting.cachingTime = BasicStringTool.toLong(handler.getParameter("time"));
            
            urlCacheSettings.put(seqOrder, urlCacheSetting);
            
            
        }
        
        // Runs last and reads through the parameterHandler field, which must already be set.
        this.buildContentSecurityPolicyValue();
        

    }
    
    

    public ParameterHandler getParameterHandler() {
        return parameterHandler;
    }

    public boolean isAttributeProxyReadOnly() {
        return attributeProxyReadOnly;
    }

    public boolean isUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Reads "locales" fresh on each call and returns an empty list when the handler has no values;
     * each value goes through toLocale with a null default.
     */
    public List<Locale> getLocalesAsList() {
        List<Locale> result = new ArrayList<Locale>();
        String[] localeArray = parameterHandler.getParameterValues("locales");
        if (localeArray != null){
            for (String value : localeArray){
                result.add(LocaleUtils.toLocale(value, null));
            }
        }
        return result;
    }

    /**
     * Uses the same source as getLocalesAsList but keeps the stored length and order, returning
     * the shared EMPTY_LOCALE_ARRAY when no values exist.
     */
    public Locale[] getLocales() {
        Locale[] result = LocaleHelper.EMPTY_LOCALE_ARRAY;
        String[] localeArray = parameterHandler.getParameterValues("locales");
        if (localeArray != null){
            result = new Locale[localeArray.length];
            for (int i = 0; i < localeArray.length; i++){
                result[i] = LocaleUtils.toLocale(localeArray[i], null);
            }
        }
        return result;
    }

    /**
     * Returns the handler's raw string array, which is null when no locales are set.
     */
    public String[] getLocalesValue() {
        final String[] localeArray = parameterHandler.getParameterValues("locales");
        return localeArray;
    }

    /**
     * Writes the locale strings back under "locales", so every locale getter sees them on its next
     * call; always returns true.
     */
    public boolean setLocalesFromLocalesList(List<Locale> localeList) {
        Locale[] localeArray = localeList.toArray(new Locale[localeList.size()]);

        String[] localestringarray = new String[localeList.size()];
        for (int i = 0; i < localeArray.length; i++) {
            localestringarray[i] = LocaleUtils.toString(localeArray[i]);
        }
        parameterHandler.setParameter("locales", localestringarray);
        return true;
    }

    /**
     * Updates both the field and the "default.locale" parameter, so getDefaultLocale and the
     * handler agree; always returns true.
     */
    public boolean setDefaultLocale(Locale locale) {

        defaultLocale = locale;

        parameterHandler.setParameter("default.locale", LocaleUtils.toString(locale));

        return true;
    }

    public String getName() {
        return myName;
    }

    public String getDefaultStylesheet() {
        return defaultStyleSheet;
    }

    public String getDefaultContent() {
        return defaultContent;
    }

    /**
     * Delegates the ordering to LocalePolicyUtils, passing this project, and copies the resulting
     * list into an array.
     */
    public Locale[] getPolicyLocales(Locale currentLocale,  LocalePolicy localePolicy) {
        List<Locale> localesList = LocalePolicyUtils.getEffectiveLocaleOrder(currentLocale, this, localePolicy);

        return localesList.toArray(new Locale[localesList.size()]);
    }

    public boolean isSessionIDCookie() {
        return sessionIdCookie;
    }

    public boolean getUniqueNames() {
        return uniqueName;
    }

    /**
     * Returns a set view of the same "locales" values, in which duplicates collapse and order is
     * lost.
     */
    public Set<Locale> getLocalesAsSet() {
        Set<Locale> result = new HashSet<Locale>();
        String[] localeArray = parameterHandler.getParameterValues("locales");
        if (localeArray != null){
            for (String localeValue : localeArray){
                result.add(LocaleUtils.toLocale(localeValue, null));
            }
        }
        return result;
    }

    public boolean getTargetHandleOldUserPatternSyntax() {
        return targetHandleOldUserPatternSyntax;
    }

    public boolean isNoSearchEningIndex() {
        return noSearxchEngineIndex;
    }

    public boolean isIndexingConnectorsDontuse() {
        return indexingConnectorsDontuse;
    }

    /**
     * Returns the page only if it is present and active. The two blob types fall back to the type
     * without "_blob", so "content_not_found_blob" tries "content_not_found". Any other miss gives
     * null.
     */
    public StandardPropertyPage getStandardPage(String type) {
        StandardPropertyPage propertyPage = standardPages.get(type);

        if (propertyPage == null || !propertyPage.isActiv()){
            if (isBlobType(type)) {
                // Blob Content not found -> try to get the page for the normal content (strip "_blob")
                String typeNameTmp = type.substring(0, type.length() - 5);
                propertyPage = standardPages.get(typeNameTmp);
                if (propertyPage == null || !propertyPage.isActiv()){
                    propertyPage = null;
                }
            } else {
                propertyPage = null;
            }
        }

        return propertyPage;
    }

    /**
     * Only these two names count as blob types, and both end in the five characters "_blob" that
     * getStandardPage cuts off.
     */
    private boolean isBlobType(String aType) {
        boolean result = false;
        if ("access_denied_by_constraint_blob".equals(aType) ||
                "content_not_found_blob".equals(aType)) {
            result = true;
        }
        return result;
    }

    public String getClientCookieMethod() {
        return clientCookieMethod;
    }

    /**
     * Returns the field itself, so changes a caller makes show up in getStandardPage.
     */
    public Map<String, StandardPropertyPage> getStandardPages() {
        return this.standardPages;
    }

    public List<PrefetchRenewalPolicy> getPrefetchRenewalPolicies() {
        return prefetchRenewalPolicies;
    }

    /**
     * Returns milliseconds, or 0 when nothing matches or either argument is empty, even for a
     * content-only entry. It tries the stylesheet/content key first and then the content name
     * alone. For example, with only "home" set to 300000, ("main.xsl", "home") returns 300000.
     */
    public long getStaleTime(String stylesheet, String contentName){
        long result = 0L;

        if (!this.staleTimes.isEmpty() && !StringUtils.isEmptyString(stylesheet) && !StringUtils.isEmptyString(contentName)){
            Long time = this.staleTimes.get(stylesheet + "/" + contentName);
            if (time == null){
                time = this.staleTimes.get(contentName);
            }
            if (time != null){
                result = time;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Project{" +
                "myName=" + myName +
                ", description=" + description +
                ", uniqueName=" + uniqueName +
                ", attributeProxyReadOnly=" + attributeProxyReadOnly +
                ", defaultLocale=" + defaultLocale +
                ", defaultStyleSheet=" + defaultStyleSheet +
                ", defaultContent=" + defaultContent +
                ", sessionIdCookie=" + sessionIdCookie +
                ", noSearxchEngineIndex=" + noSearxchEngineIndex +
                ", indexingConnectorsDontuse=" + indexingConnectorsDontuse +
                ", clientCookieMethod=" + clientCookieMethod +
                '}';
    }

    /**
     * The stylesheet must be the resolved one, because policies without a stylesheet were keyed
     * under the project default in init.
     */
    public boolean isPrefetch(String stylesheet, String content) {
        boolean result = prefetchKeys.contains(stylesheet + "|" + content);
        return result;
    }

    public boolean isCachePolicyContent(String content) {
        boolean result = cachePolicyContent.contains(content);
        return result;
    }

    /**
     * Only removes the name from the set used by isCachePolicyContent; stale times and prefetch
     * keys stay unchanged.
     */
    public void removeCachePolicy(String content) {
        cachePolicyContent.remove(content);
    }

    public boolean isPixelRatioDetectionActive() {
        return pixelRatioDetectionActive;
    }
    
    public String getContentSecurityPolicy(){
    	return this.contentSecurityPolicy;
    }
    
    /**
     * Appends "name value;" for each child with no separator in between, so children default-src
     * 'self' and img-src * give "default-src 'self';img-src *;". With no children the result is an
     * empty string.
     */
    private void buildContentSecurityPolicyValue(){
        StringBuilder builder = new StringBuilder();
        for (String child : parameterHandler.getChildren("contentSecurityPolicy")) {
            
            String name = parameterHandler.getParameter("contentSecurityPolicy" +"." + child + "." + "cSPName");
            String value = parameterHandler.getParameter("contentSecurityPolicy" +"." + child + "." + "cSPValue");
            builder.append(name).append(" ").append(value).append(";");
        }        
        this.contentSecurityPolicy = builder.toString();
    }
    
    /**
     * Returns the caching time of the first pattern in seq-order that any candidate key matches,
     * or -1 when none does. The candidates are the key as given and with a leading "/", plus both
     * forms without a trailing "/-"; "news/-" therefore also tries "news" and "/news". Patterns
     * form the outer loop, so the lowest matching seq-order wins.
     */
    public long getUrlLeasingTime(String pageKey){
    	long result = -1;
    	
    	List<StringTool> stringTools = new ArrayList<StringTool>(4);
    	stringTools.add(new StringTool(pageKey));
    	stringTools.add(new StringTool("/"+pageKey));
    	
    	if(pageKey.endsWith("/-")){
    		// also try the key without the trailing "/-"
    		stringTools.add(new StringTool(pageKey.substring(0, pageKey.length()-2)));
        	stringTools.add(new StringTool("/" + pageKey.substring(0, pageKey.length()-2)));
    	}
    	
    	for (UrlCacheSetting setting:this.urlCacheSettings.values()) {
    		for (StringTool stringTool:stringTools) {
    			if(stringTool.matches(setting.pattern)){
    				return setting.cachingTime;
    			}
    		}
    	}
    	//none found
    	return result;
    }

}

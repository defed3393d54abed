package com.weldero.deliveryserver.socialmedia;

import com.weldero.deliveryserver.socialmedia.vignette.AbstractCollabObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabPage;
import com.weldero.deliveryserver.socialmedia.vignette.DomainConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The state of the social media dialog: domain, realm and site of the community server, the
 * current page of objects and its sorting, and the attributes of the site being edited.
 */
public class SCMediaContext {

    private String currentDomain;

    private String authRealm;

    private String currentSite;

    private String filterSite;

    private Map<String, DomainConfiguration> domainConfig;

    private CollabPage collabPage;

    /**
     * Pages count from 1.
     */
    private int currentPage = 1;

    private String sortName;

    /**
     * false means ascending, which is the default.
     */
    private boolean sortDirDESC;

    private Collection<AbstractCollabObject> list;

    /**
     * Stays non-null unless setSiteAttributes is given null.
     */
    private SiteAttributes siteAttributes = new SiteAttributes();

    public String getCurrentDomain() {
        return currentDomain;
    }

    public void setCurrentDomain(String currentDomain) {
        this.currentDomain = currentDomain;
    }

    /**
     * @return the id of the current domain on the community server; without a current domain
     *         the first configured domain, null if none is configured
     */
    public String getCurrentDomainID() {
        String result = null;
        if (domainConfig != null) {
            // A current domain that is set but not configured gives null. Only an unset domain
            // falls back to the first configured one.
            DomainConfiguration configuration = currentDomain == null ? null : domainConfig.get(currentDomain);
            if (configuration == null && currentDomain == null && !domainConfig.isEmpty()) {
                // Which domain comes first depends on the map's iteration order: insertion order
                // for a LinkedHashMap, unspecified for a HashMap.
                configuration = domainConfig.values().iterator().next();
            }
            if (configuration != null) {
                result = configuration.getDomainOid();
            }
        }
        return result;
    }

    public String getAuthRealm() {
        return authRealm;
    }

    public void setAuthRealm(String authRealm) {
        this.authRealm = authRealm;
    }

    public String getCurrentSite() {
        return currentSite;
    }

    public void setCurrentSite(String currentSite) {
        this.currentSite = currentSite;
    }

    public String getFilterSite() {
        return filterSite;
    }

    public void setFilterSite(String filterSite) {
        this.filterSite = filterSite;
    }

    /**
     * @return the domains of the community server by name, null if they could not be read
     */
    public Map<String, DomainConfiguration> getDomainConfig() {
        return domainConfig;
    }

    public void setDomainConfig(Map<String, DomainConfiguration> domainConfig) {
        this.domainConfig = domainConfig;
    }

    public CollabPage getCollabPage() {
        return collabPage;
    }

    public void setCollabPage(CollabPage collabPage) {
        this.collabPage = collabPage;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public boolean isSortDirDESC() {
        return sortDirDESC;
    }

    public void setSortDirDESC(boolean sortDirDESC) {
        this.sortDirDESC = sortDirDESC;
    }

    /**
     * @return the objects of the current page, null if they could not be read
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractCollabObject> Collection<T> getList() {
        // Unchecked: the caller picks T, and a wrong choice only fails with ClassCastException
        // where an element is used as T.
        return (Collection<T>) list;
    }

    public void setList(Collection<? extends AbstractCollabObject> list) {
        // Copied, so later changes to the caller's collection do not reach the context. null stays
        // null and means the objects could not be read.
        this.list = list == null ? null : new ArrayList<AbstractCollabObject>(list);
    }

    public SiteAttributes getSiteAttributes() {
        return siteAttributes;
    }

    public void setSiteAttributes(SiteAttributes siteAttributes) {
        this.siteAttributes = siteAttributes;
    }
}

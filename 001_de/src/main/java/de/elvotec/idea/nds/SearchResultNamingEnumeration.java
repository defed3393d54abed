/*
 * Wraps an LDAP directory search as a NamingEnumeration of SearchResult, running the search lazily
 * on the first hasMore call and following referrals and further result pages. hasMore creates the
 * underlying search from the stored base, filter and SearchControls. On a ReferralException it
 * hands a ValueContext to LDAPServicesManager, which may return a new context to retry on. When a
 * page runs dry and paging is required, handleControls builds paged-results, virtual-list-view and
 * sort request controls from the last response and reissues the search on the same context. next
 * and nextElement count the entries they deliver, and those counts drive the page bookkeeping;
 * hasMore must run before the first next, because only hasMore creates the underlying enumeration.
 */
package de.elvotec.idea.nds;

import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.ValueContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

@RevisionInfo(revision="$Revision: 68750 $", name="$Name: 16.0.0.687_201612052302 $")
public class SearchResultNamingEnumeration implements NamingEnumeration<SearchResult> {
  private static final de.elvotec.logging.api.Logger logLogger = de.elvotec.logging.api.LoggerFactory.getLogger(de.elvotec.liveserver.logging.LoggerConstants.LOG);
  private static final de.elvotec.logging.api.Logger exceptionLogger = de.elvotec.logging.api.LoggerFactory.getLogger(de.elvotec.liveserver.logging.LoggerConstants.EXCEPTION);
  private static final de.elvotec.logging.api.Logger directory_servicesLogger = de.elvotec.logging.api.LoggerFactory.getLogger(de.elvotec.liveserver.logging.LoggerConstants.DIRECTORY_SERVICES);

  /**
   * Replaced by the context the referral handler returns, so later searches and paging requests go
   * to the referred server; handleControls casts it to LdapContext.
   */
  private DirContext context;
  
  /**
   * Enumeration of the current page: null until hasMore first runs, reset to null after a followed
   * referral so the search is reissued, and replaced by handleControls for each new page.
   */
  private NamingEnumeration<SearchResult> wrapped;
  
  private final int pageSize;
  
  private final String ldapAlias;
  /**
   * Entries delivered over all pages; total + 1 is the 1-based position of the next entry used
   * when requesting the following window.
   */
  private int total;
  
  private final String searchBase;
  private final String searchFilter;
  private final SearchControls ctrl;
  
  private SortControl sortControl = null;
  /**
   * Entries delivered on the current page; handleControls asks for another page only when this
   * reaches pageSize, then resets it to 0.
   */
  private int items;
  private final LDAPServicesManager ldapManager;
  
  /**
   * Only stores its arguments; no search is sent until hasMore, and v3Compat is only logged.
   */
  public SearchResultNamingEnumeration(DirContext context, int pageSize, boolean v3Compat, String ldapAlias, String searchBase, String searchFilter, SearchControls ctrl, SortControl sortControl, LDAPServicesManager ldapManager) {
    directory_servicesLogger.trace("Search for ldapAlias={}pageSize={}LDAP v3 Compatible={}searchBase={}searchFilter={}",
                                   new Object[] {ldapAlias, Integer.valueOf(pageSize), Boolean.valueOf(v3Compat), searchBase, searchFilter});
    this.context = context;
    this.pageSize = pageSize;
    this.ldapAlias = ldapAlias;
    this.searchBase = searchBase;
    this.searchFilter = searchFilter;
    this.total = 0;
    this.ctrl = ctrl;
    this.sortControl = sortControl;
    // Starting at pageSize makes the first exhausted page always pass the full-page check in
    // handleControls, however many entries it held.
    this.items = pageSize;
    this.ldapManager = ldapManager;
  }

  /**
   * Each pass of the loop searches once; a referral that yields a new context clears wrapped and
   * repeats the search there, and loop counts these retries for the handler. If the handler
   * returns null the loop ends with hasMore still false.
   */
  @Override
  public boolean hasMore( ) throws NamingException {
    int loop =  0;
    boolean hasMore = false;
    while (true) {
      try {
        if (wrapped == null) {
          wrapped = context.search(this.searchBase, this.searchFilter, this.ctrl);
        }
        hasMore = wrapped.hasMore();
      }
      catch (ReferralException rfe) {
        ValueContext rfeContext = new ValueContext();
        rfeContext.putValue("ldapAlias", ldapAlias);
        rfeContext.putValue("loop", Integer.valueOf(loop));
        // The current environment is passed so the handler can build the referral context from it.
        rfeContext.putValue("orgEnv",this.context.getEnvironment());
        // allowAltAuth is set only when the manager is bound as root.
        if (this.ldapManager.isBoundAsRoot()) { // check for rights
          rfeContext.putValue("allowAltAuth", "yes");
        }
        try {
          if (ldapManager.isPagingRequired()) {
            Control pagingControl = ldapManager.getPagingControl(this.pageSize);
            // The paging control is paired with the stored sort control for the search on the
            // referred server.
            rfeContext.putValue("requestControls", new Control[] {pagingControl, this.sortControl});
          }
        }
        catch (IOException ioe) {
          // The IOException is rethrown as a CommunicationException with the original as root
          // cause, so callers only have to handle NamingException.
          NamingException nme = new CommunicationException(ioe.toString());
          nme.setRootCause(ioe);
          throw nme;
        }
        
        this.context = ldapManager.handleReferralException(rfe, rfeContext);
        if (this.context != null) {
          wrapped = null;
          loop ++;
          continue;
        }
      }
      catch (SecurityException se) {
        exceptionLogger.fatal( "*** Security Exception  hasMore", se, new Object[0]);
        throw se;
      }
      break;
    }
    // wrapped is still null only when no search could be started, which ends the enumeration.
    if (wrapped == null) {
      hasMore = false;
    }
    else if (ldapManager.isPagingRequired() && !hasMore) {
      // Another page is fetched only when paging is required and the current page is exhausted; an
      // IOException while building controls ends the enumeration instead of propagating.
      try {
        hasMore = handleControls();
      }
      catch (IOException ioe) {
        hasMore = false;
      }
      catch (SecurityException se) {
        exceptionLogger.fatal( "*** Security Exception  hasMore", se, new Object[0]);
        throw se;
      }
    }
    return hasMore;
  }

  @Override
  public SearchResult next( ) throws NamingException {
    total ++;
    items ++;
    return wrapped.next();
  }

  @Override
  public void close( ) throws NamingException {
    if(wrapped == null){
      return;
    }else{
      this.wrapped.close();
    }
  }

  @Override
  public boolean hasMoreElements( ) {
    try{
      boolean hasMore = hasMore();
      return hasMore;  
    }catch(Exception e){
      logLogger.info( "", e, new Object[0]);
      return false;
    }    
  }

  @Override
  public SearchResult nextElement( ) {
    total ++;
    items ++;
    return wrapped.nextElement();
  }

  /**
   * Reads the response controls of the last search on the context, builds request controls for the
   * next page from them, sets them on the context and searches again. Returns false without
   * searching when the last page was not full or no paging control could be built.
   */
  private boolean handleControls( ) throws NamingException, IOException {
    LdapContext ctx = (LdapContext)this.context;
    
    Control[] responseControls = ctx.getResponseControls();
    
    // A page with fewer than pageSize entries is taken as the last one; for example, with pageSize
    // 100, a page of 40 stops here.
    if(this.items >= this.pageSize){
      boolean pageControlAdded = false;
      this.items = 0;
      
      directory_servicesLogger.trace("Handling Paging for enumeration ldapAlias={}",new Object[] {ldapAlias});
      
      List<Control> requestControls = new ArrayList<Control>();
      if (this.sortControl != null) {
        requestControls.add(sortControl);
      }
      
      if(responseControls != null){
        directory_servicesLogger.trace("Able to proceed with search Response controls received",new Object[0]);
        for (int i = 0; i < responseControls.length; ++i) {
          Control responseControl = responseControls[i];
          if (responseControl instanceof PagedResultsResponseControl) {
            // Only a non-null cookie adds a paged-results control that continues from where the
            // server stopped, keeping the server's criticality flag.
            byte[] cookie = ((PagedResultsResponseControl)responseControl).getCookie();
            if (cookie != null) {
              requestControls.add(new PagedResultsControl(this.pageSize, cookie, ((PagedResultsResponseControl)responseControl).isCritical()));
              pageControlAdded = true;
            }
          }
          else if (responseControl instanceof VirtualListViewResponseControl) {
            int listSize = ((VirtualListViewResponseControl)responseControl).getListSize();
            // Asks for the window starting just after the delivered entries, with 0 before and
            // pageSize after; for example, total 250 of listSize 300 gives offset 251, and total
            // 300 adds nothing.
            if (this.total < listSize) {
              requestControls.add(new VirtualListViewControl((this.total + 1), listSize, 0, this.pageSize, true));
              pageControlAdded = true;
            }
          }
        }
      }
      else{    
        // Without response controls the search is restarted with a paging control from the manager
        // positioned at total + 1.
        directory_servicesLogger.trace("LDAP Alias = {}, having to restart search, probably caused by a Referral being received ",new Object[]{ldapAlias});
        requestControls.add(ldapManager.getPagingControl(this.total + 1,this.pageSize));
        pageControlAdded = true;
      }
      // No continuation control means the server has no further page to give.
      if (!pageControlAdded) {
        return false;  
      }
      Control[] ctrls = new Control[requestControls.size()];
      ctrls = requestControls.toArray(ctrls);
      // The controls are set on the shared context, so they apply to the search on the next line
      // and any later search on this context.
      ctx.setRequestControls(ctrls);
      this.wrapped = ctx.search(this.searchBase, this.searchFilter, this.ctrl);
      
      directory_servicesLogger.trace("Handling Paging for enumeration, getting next page ldapAlias={}",new Object[] {ldapAlias});
      
      // The first entry of the new page decides the result; an empty page ends the enumeration.
      return this.wrapped.hasMore();
    }
    else{
      directory_servicesLogger.trace("Handling Paging for enumeration, no more results to get ldapAlias={}",new Object[] {ldapAlias});
      return false;
    }
    
  }
  
  @Override
  public String toString( ) {
    return getClass().getName() + ":LDAP Alias=" + ldapAlias;
  }

}

/*
 * Cache entry holding one rendered page as a String, together with data about how it was rendered:
 * session id, placeholder tokens, response headers and status, locales, included contents and
 * attribute info. The size reported to the cache is estimated from the page length, plus the
 * protocol estimate when there is no reference value, plus the token count.
 * handlePortletDependencies copies missing portlet data from the protocol into the session, and
 * doRebuildStaleEntry lets one caller claim the rebuild of a stale entry.
 */
package de.elvotec.xmaps.rendering;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.DRPCacheEntry;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.report.ReportDataCollector;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.placeholder.PlaceholderTokens;
import de.elvotec.liveserver.placeholder.UrlPlaceholderController;
import de.elvotec.liveserver.portlet.PortletHelper;
import de.elvotec.liveserver.portlet.PortletStateInfo;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.rendering.drp.PortletDependency;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Leasing time, validity, rebuild flag and the DocumentRequestProtocol come from DRPCacheEntry;
 * this class adds the rendering details.
 */
@RevisionInfo(revision = "$Revision: 66651 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RenderedSite extends DRPCacheEntry<String> implements AttributeConstants, XmlViewable {

  // ------------- Dynamische Variablen ---------------------------

  private String sessionId; // Session fuer die das Objekt gecacht ist

  private List<ReportDataCollector.IncludedContentInformation> includedContents; // Daten fuer LiveReport

  private String contentGroupPath; // Pfad im Tree wenn der Content mit TreeExchange ausgespielt wird

  /**
   * Set once through setContentAttributeInfo and stored as a copy.
   */
  private Map<String, ParameterHandler> contentAttributeInfo; // Attribute-Info von allen externen verwendeten Contents

  private Map<String, String> contentGroupNames; // Group-Names von allen externen verwendeten Stylesheets

  private Locale currentXmlLocale; // die tatsaechliche Locale des XML Dokuments

  private Locale currentXslLocale; // die tatsaechliche Locale des XSL Dokuments

  private PlaceholderTokens tokens;

  private Collection<HeaderField> headers;

  /**
   * Starts at -1 from the constructor until setResponseStatus is called.
   */
  private int responseStatus;

  /**
   * dieses Flag gibt an, ob der Content über die Relative oder Absolute URL auf der Webpage aufgerufen wurde
   */
  private boolean webPlaceHolder = false;

  private UrlPlaceholderController urlPlaceholderController;

  // ------------- Ctor -------------------------------------------

  private RenderedSite(String aValue, long aLeasingTime) {
    super(aValue);
    super.setLeasingTime(aLeasingTime);
    this.webPlaceHolder = false;
    this.responseStatus = -1;
    this.currentXmlLocale = null;
    this.currentXslLocale = null;
    headers = new ArrayList<HeaderField>();
    this.urlPlaceholderController = null;
  }

  public RenderedSite() {
    // The value starts as null and the leasing time as 10 * 60 * 1000 = 600000 ms.
    this(null, 10 * 60 * 1000L);
  }

  public final void setValue(String aValue) {
    if (aValue != null) {
      // Size is estimated as 250 plus two per character; a 1000-character page gives 2250, and
      // null gives 250.
      setSize(250 + 2 * aValue.length());
      super.setValue(aValue);
    } else {
      setSize(250);
      super.setValue(null);
    }
  }

  /**
   * Adds the protocol's estimated bytes only when there is no reference value, then the token
   * count; a 2250 base with 40 tokens and a reference value gives 2290.
   */
  public long getSize() {
    long result = super.getSize();
    if (this.getReferenceValue() == null) {
      result += this.getDocumentRequestProtocol().getByteSizeEstimated();
    }
    if (tokens != null) {
      result += tokens.size();
    }
    return result;
  }

  public void setSessionId(String aSessionId) {
    sessionId = aSessionId;
  }

  public final String getSessionId() {
    return sessionId;
  }

  public final String toDebugString() {
    StringBuilder buf = new StringBuilder();
    buf.append("RenderedSite ");
    buf.append(" IsDraftContent = ");
    buf.append(isDraftContent());
    buf.append(" ContentType = ");
    buf.append(" CachingTime = ");
    buf.append(getLeasingTime());
    buf.append(" LastUseTime = ");
    // Both times are formatted through java.sql.Timestamp, which reads them as epoch milliseconds.
    buf.append(new java.sql.Timestamp(getLastUseTime()).toString());
    buf.append(" EnterTime = ");
    buf.append(new java.sql.Timestamp(getEnterTime()).toString());
    buf.append(" Size = ");
    buf.append(getSize());

    String result = buf.toString();
    return (result);
  }

  public final String toString() {
    String renderedSiteString = toDebugString();
    return renderedSiteString + " " + super.toString();
  }

  public void setLastIncludedContents(List<ReportDataCollector.IncludedContentInformation> includedContents) {
    this.includedContents = includedContents;
  }

  public List<ReportDataCollector.IncludedContentInformation> getLastIncludedContents() {
    return includedContents;
  }

  /**
   * Speichert den GroupPath des ausgespielten Contents
   */
  public void setContentGroupPath(String contentGroupPath) {
    this.contentGroupPath = contentGroupPath;
  }

  /**
   * liefert den GroupPath des ausgespielten Contents (wenn mit TreeExchange gearbeitet wird)
   */
  public String getContentGroupPath() {
    return contentGroupPath;
  }

  /**
   * Speichert ParameterHandlers aller verwendeten Bausteine und Contents
   */
  public void setContentAttributeInfo(Map<String, ParameterHandler> contentAttributeInfo) {
    // Only the first call has effect, and later calls are ignored; the map is copied, so the
    // caller's later changes are not seen. A null argument on the first call throws
    // NullPointerException from the HashMap constructor.
    if (this.contentAttributeInfo == null) {
      // Kopieren
      this.contentAttributeInfo = new HashMap<String, ParameterHandler>(contentAttributeInfo);
    }
  }

  /**
   * liefert die ParameterHandlers aller verwendeten Bausteine und Contents
   */
  public Map<String, ParameterHandler> getContentAttributeInfo() {
    return this.contentAttributeInfo;
  }

  /**
   * Speichert GroupNames aller verwendeten Contents und Stylesheets (wenn mit TreeExchange gearbeitet wird)
   */
  public void setContentGroupNames(Map<String, String> contentGroupNames) {
    this.contentGroupNames = contentGroupNames;
  }

  /**
   * liefert GroupNames aller verwendeten Contents und Stylesheets (wenn mit TreeExchange gearbeitet wird)
   */
  public Map<String, String> getContentGroupNames() {
    return (this.contentGroupNames);
  }

  public void setCurrentXmlLocale(Locale aXmlLocale) {
    currentXmlLocale = aXmlLocale;
  }

  public Locale getCurrentXmlLocale() {
    return this.currentXmlLocale;
  }

  public void setCurrentXslLocale(Locale aXslLocale) {
    currentXslLocale = aXslLocale;
  }

  public Locale getCurrentXslLocale() {
    return this.currentXslLocale;
  }

  public PlaceholderTokens getTokens() {
    return tokens;
  }

  public void setTokens(PlaceholderTokens tokens) {
    this.tokens = tokens;
  }

  public void addHeaderField(String name, String value) {
    // Headers are kept in insertion order, and repeated names are all kept.
    headers.add(new HeaderField(name, value));
  }

  public Iterable<HeaderField> headerFields() {
    // Returns the list itself, so headers added later through addHeaderField also appear to
    // holders of this Iterable.
    return headers;
  }

  public int getResponseStatus() {
    return this.responseStatus;
  }

  public void setResponseStatus(int responseStatus) {
    this.responseStatus = responseStatus;
  }

  /**
   * Uebertraegt fehlende Portlet-Daten aus dem DocumentRequestProtocol in den PortletStateInfo der Session
   */
  public void handlePortletDependencies(WebletSession session) {
    // For each dependency, only fields still null in the session's PortletStateInfo are filled, so
    // values already in the session win.
    for (PortletDependency dependency : this.getDocumentRequestProtocol().getPortletDependencies()) {
      PortletStateInfo portletStateInfo = PortletHelper.getPortletStateInfo(dependency.getWindowId(), session);
      if (portletStateInfo.getConnector() == null) 
         portletStateInfo.setConnector(dependency.getConnector());               
      if (portletStateInfo.getRenderingWeblet() == null) 
         portletStateInfo.setRenderingWeblet(dependency.getRenderWeblet());      
      if (portletStateInfo.getPortletId() == null) 
        portletStateInfo.setPortletId(dependency.getWindowId());
    }  
  }

  
  /**
   * true, wenn der Aufrufer die Neuberechnung des veralteten Eintrags uebernehmen soll
   */
  public boolean doRebuildStaleEntry() {
    // The check and the flag update run under the site's own lock, so among callers of this method
    // the first one for a stale, invalid entry gets true and the others get false while the
    // rebuild flag stays set.
    boolean result = false;
    synchronized (this) {
      if (getCreationPenalty() == CacheConstants.CreationPenalty.STALE && !isValid() && !isRebuildingEntry()) { 
        setRebuildingEntry(true);
        result = true;
      }
    }
    return result;
  }

  @Override
  public <T> T acceptVisitor(Visitor visitor) {
    // The visitor must be an XmlViewableVisitor, or the cast throws ClassCastException; the return
    // value is cast to T without a check.
    XmlViewableVisitor viewableVisitor = (XmlViewableVisitor)visitor;
    return (T) viewableVisitor.visitRenderedSite(this);
  }

  public boolean isWebPlaceHolder() {
    return webPlaceHolder;
  }

  public void setWebPlaceHolder(boolean webPlaceHolder) {
    this.webPlaceHolder = webPlaceHolder;
  }

  public UrlPlaceholderController getUrlPlaceholderController() {
    return urlPlaceholderController;
  }
}

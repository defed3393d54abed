/*
 * Keeps a most-recently-used list of preview targets under the name "reddot" and lets the user
 * return to one of them. putRedDot turns a preview URL into a session-independent entry of the
 * form /content/weblet/project/stylesheet/document and stores it through the inherited putLRU.
 * getSelectbox offers entries of the session's current project as select options. go takes one
 * such entry, rebuilds a full URL with the current session id, removes the entry when
 * checkContentInProject reports false, and opens the "ireddot" weblet when the entry's project is
 * the current project. Entries are built and split with getTokenSeparator, so storing and parsing
 * must agree on it.
 */
package de.elvotec.xmaps.reddotmode;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletResponseUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.lru.LRUHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 68930 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RedDotLRUHandler extends LRUHandler implements Serializable {

  private static final long serialVersionUID = 4827230418421606048L;
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  /**
   * LRU list name handed to the superclass constructor.
   */
  public static final String REDDOT_LRU_NAME = "reddot";
  public static final String SESSION_REDDOT_LRU = "reddot.lru.reddot";
  /**
   * Form field name of the select box built by getSelectbox.
   */
  public static final String PARAM_REDDOT = "lru.reddot.selectbox";
  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  //////////////////////////////////////////////////////////////////////////////

  public RedDotLRUHandler(WebletSession aSession) {
    super(REDDOT_LRU_NAME, aSession);
  }


  //////////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION
  //////////////////////////////////////////////////////////////////////////////

  public String getTokenSeparator() {
    // The same separator builds entries in putRedDot and splits them in getSelectbox and go, so
    // changing it would leave entries stored with the old separator unparseable.
    return "/";
  }

  
  /**
   * A null URL stores nothing. After prepareUrl the path is read segment by segment: the weblet,
   * then an optional segment starting with SID- that is skipped, then the project, stylesheet and
   * document, each kept only if present. For example, content Home and a URL reduced to
   * xchg/SID-1/prj/style/doc give the entry /Home/xchg/prj/style/doc.
   */
  public void putRedDot(String aUrl, String aContent) { 
    if (aUrl != null) {
      aUrl = prepareUrl(aUrl);
      StringBuilder buf = new StringBuilder(getTokenSeparator());
      if (aContent != null) {
        buf.append(aContent);
      }
      buf.append(getTokenSeparator());
      StringTokenizer tokenizer = new StringTokenizer(aUrl, getTokenSeparator());
      String token = null;
      if (tokenizer.hasMoreTokens())  {
        buf.append(tokenizer.nextToken());  // weblet
        buf.append(getTokenSeparator());
      }
      if (tokenizer.hasMoreTokens()) {
        token = tokenizer.nextToken() ; 
        // The session segment is dropped so the entry can be replayed in a later session; go
        // inserts the current session id in its place.
        if (token.startsWith("SID-")) {
          if (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken() ; 
          } else {
            token = null;
          }
        }
      }
      if (token != null) {  
        buf.append(token);       // second token:   project
        buf.append(getTokenSeparator());
      }
      if (tokenizer.hasMoreTokens())  {
        buf.append(tokenizer.nextToken());  //  stylesheet
        buf.append(getTokenSeparator());
      }
      if (tokenizer.hasMoreTokens())  {
        buf.append(tokenizer.nextToken());   // xml-datei
      }
      putLRU(buf.toString());
    }
  }



  
  
  /**
   * Strips the absolute prefix through WebletRequestUtils and cuts everything from the first '?'
   * on, so query parameters never reach a stored entry.
   */
  private String prepareUrl(String aUrl) {    
    aUrl = WebletRequestUtils.removeAbsolutePrefix(aUrl);
    // delete post-parameter
    int i = aUrl.indexOf('?');
    if (i > -1) {
      aUrl = aUrl.substring(0, i);
    }    
    return aUrl;
  }
  
  
  /**
   * The first option has an empty value and a localized placeholder label. Only the first ten list
   * entries are examined, so fewer than ten options appear when some entries belong to another
   * project. Each option's value is the whole stored entry, the format go parses, and its label is
   * the content segment.
   */
  public WebFormSelect getSelectbox(WebletSession session, CisResourceBundle rsrc) {      
    WebFormSelect box = new WebFormSelect(session, PARAM_REDDOT, 1, false);  
    box.addOption("", "-" + rsrc.get("winContentSelect") + "-");
    try {
      String currPrjId = (String)session.getValue("xmaps.project.id");  
      Iterator<String> iter = this.getLRUs().listIterator();
      String value;
      for (int loop=0; loop<10 && iter.hasNext(); ++loop) {
        // An entry with too few segments makes nextToken throw; it is logged and skipped so the
        // remaining entries are still offered.
        try {
          value = iter.next();
          StringTokenizer tokenizer = new StringTokenizer(value, this.getTokenSeparator());
          String content = tokenizer.nextToken();
          // Skips the weblet segment; the third segment is the project id, which is compared with
          // the session's xmaps.project.id.
          tokenizer.nextToken();
          String prjId = tokenizer.nextToken();
          if (prjId.equals(currPrjId)) {
            box.addOption(value, content);
          }
        } catch (Exception ex) {
          logLogger.info("", ex);
        }
      }
    } catch (Exception ex) {
      logLogger.info("", ex);
    }
    return box;    
  }
  
  
  /**
   * param must hold five segments (content, weblet, project, stylesheet, document); with fewer,
   * nextToken throws out of this method. The target is rebuilt as
   * prefix/weblet/sessionId/project/stylesheet/document, so /Home/xchg/prj/style/doc in session S1
   * becomes <rde prefix>/xchg/S1/prj/style/doc.
   */
  public void go(WebletInterface.WebletType webletType, WebletSession session, DSWebletRequest req, DSWebletResponse resp, String param) throws Exception {
    StringTokenizer tokenizer = new StringTokenizer(param, this.getTokenSeparator());
    String content = tokenizer.nextToken();
    String xchgWeblet = tokenizer.nextToken();
    String prjId = tokenizer.nextToken();
    String xslId = tokenizer.nextToken();
    String cntId = tokenizer.nextToken();
    StringBuilder buf = new StringBuilder();
    ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
    buf.append(serverInfo.getRdeAbsolutePrefix()).append(this.getTokenSeparator());
    buf.append(xchgWeblet).append(this.getTokenSeparator());
    buf.append(session.getId()).append(this.getTokenSeparator());
    buf.append(prjId).append(this.getTokenSeparator());
    buf.append(xslId).append(this.getTokenSeparator());
    buf.append(cntId);
    String cntItem = buf.toString();
    
    // Check content from current project
    String currPrjId = (String)session.getValue("xmaps.project.id");
    // The check runs against the session's current project. A false result only removes the entry
    // from the list; the navigation below still runs when the projects match.
    if (!this.checkContentInProject(content, currPrjId)) {
      this.getLRUs().remove(param);
    } 
    
    // Only if project is actual select if
    if (prjId.equals(currPrjId)) {  
      SessionUtils.setPreviewUrl(session, cntItem);
      WebletResponseUtils.callWeblet(session, req, resp, "ireddot", "show"); 
    }
  }

  
  /**
   * Asks the XCONTENT iolet's CheckContentConditions about the content and project, with
   * allow_draft and ignore_cache set, through the session inherited from LRUHandler. The response
   * value is cast to Boolean and unboxed, so a null value throws NullPointerException.
   */
  public boolean checkContentInProject (String cntId, String prjId) throws Exception { 
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CheckContentConditions", null); //$NON-NLS-1$
    request.setParameter("prjid", prjId);  //$NON-NLS-1$
    request.setParameter("cntid", cntId);  //$NON-NLS-1$
    request.setParameter("allow_draft", "true");  //$NON-NLS-1$//$NON-NLS-2$
    request.setParameter("ignore_cache", "true");  //$NON-NLS-1$  //$NON-NLS-2$ 
    request.setParameter("returntype", 4);  //$NON-NLS-1$  
    IoletResponse response = session.handleRequest(request);
    Boolean exist = (Boolean) response.getValue();
    return exist;
  }

}

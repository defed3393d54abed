/*
 * Splits a preview URL once, at construction, into weblet, session id, project, stylesheet,
 * document and query parameter, and exposes them through getters. A URL starting with the server's
 * RDE absolute prefix is read as prefix/weblet/sid/project/stylesheet/document. Any other URL is
 * read from the right: the last four of at most five leading segments become weblet, project,
 * stylesheet and document, with no sid. ProjectPropertyUtils decides whether a project keeps
 * stylesheet and document in single segments or in multi-segment paths ended by a separator
 * segment. The static helpers apply the same splitting for callers and build short
 * stylesheet/document paths from project defaults.
 */
package de.elvotec.xmaps.reddotmode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.iterators.EnumerationIterator;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class RedDotURL implements RedDotConstants {

  //////////////////////////////////////////////////////////////////////////////
  // CONSTANTS
  //////////////////////////////////////////////////////////////////////////////

  private static final char UNQUITY_SEPARATOR = '/';
  /**
   * Number of trailing segments that the unprefixed form maps to weblet, project, stylesheet and
   * document.
   */
  public static final int URL_DEFAULT_SIZE = 4; 
  public static final int URL_SHORT_SIZE = 3;   

  //////////////////////////////////////////////////////////////////////////////
  // ATTRIBUTES
  //////////////////////////////////////////////////////////////////////////////

  private String prefix;    
  private String weblet;
  private String sid;
  private String project;  
  private String xsl;
  private String xml;
  private String parameter;
  
  
  //////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  //////////////////////////////////////////////////////////////////////////////

  public RedDotURL(String aUrl) {   
    this.init();
    this.handleUrl(aUrl);
  }

  
  //////////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION
  //////////////////////////////////////////////////////////////////////////////

  private void init() {
    ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
    // The prefix is read from ServerInfo on every construction and decides which of the two URL
    // forms handleUrl parses.
    prefix     = serverInfo.getRdeAbsolutePrefix();
    weblet     = null;
    sid        = null;
    project    = null;
    xsl        = null;
    xml        = null;
    parameter  = null;
  }

  
  
  public String getWebletName() {
    return weblet;
  }


  
  public String getProject() {
    return project;
  }


  
  public String getSid() {
    return sid;
  }


  
  public String getXsl() {
    return xsl;
  }


  
  public String getXml() {
    return xml;
  }
  
  
  
  public String getParameter() {
    return parameter;
  }

  
  
  /**
   * The query string is kept in parameter without the '?', and backslashes become slashes before
   * prefix matching. After the prefix and its following separator, at least one segment must
   * remain, or nextToken throws. For example, <prefix>/xchg/S1/prj/style/doc?a=b gives weblet
   * xchg, sid S1, project prj, xsl style, xml doc and parameter a=b.
   */
  private void handleUrl(String aUrl) {
    if (aUrl != null) {
      // cut post-paramter
      int idx = aUrl.indexOf('?');
      if (idx > -1) {
        parameter = aUrl.substring(idx+1);
        aUrl = aUrl.substring(0, idx);
      }
      StringTokenizer tokenizer = null;
      aUrl = aUrl.replace('\\', '/');
      String subUrl = aUrl;
      if (aUrl.startsWith(prefix)) {
        subUrl = aUrl.substring(prefix.length()+1); 
        tokenizer = new StringTokenizer(subUrl, "/");
        weblet  = tokenizer.nextToken(); 
        if (tokenizer.hasMoreTokens()) {
          sid  = tokenizer.nextToken();
          if (tokenizer.hasMoreTokens()) {
            project = tokenizer.nextToken();   
          }
        }
        if (tokenizer.hasMoreTokens()) {
          if (ProjectPropertyUtils.getProjectUniquess(project)) {      
            xsl = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
              xml = tokenizer.nextToken();
            }
          } else {        
            xsl = this.getFullPathToken(tokenizer);
            if (tokenizer.hasMoreTokens()) {
              xml = this.getFullPathToken(tokenizer);
            }      
          }
          // A single content segment is taken as the document, not the stylesheet.
          if (xsl != null && xml == null) {
            xml = xsl;           
            xsl = null;
          }
        }        
      }  else {
        // For example, prj/style/doc gives a list of three, so the offset is -1: weblet is null,
        // project is prj, xsl is style and xml is doc. A fifth leading segment shifts the offset
        // to 1, and that first segment is skipped.
        List<String> list = getUrlParameterList(aUrl, URL_DEFAULT_SIZE);
        weblet  = this.getUrlParameter(list, 0, URL_DEFAULT_SIZE);  
        project = this.getUrlParameter(list, 1, URL_DEFAULT_SIZE);
        xsl = this.getUrlParameter(list, 2, URL_DEFAULT_SIZE);  
        xml = this.getUrlParameter(list, 3, URL_DEFAULT_SIZE);   
      }
    }
    
  }
  
  
    
  /**
   * Consumes segments and joins each with a leading slash until it reaches the separator segment,
   * which is consumed but not added, or until it runs out. With separator S, the segments a, b, S,
   * c give /a/b and leave c for the next call. The iterator needs at least one element, and a
   * separator as the first element yields an empty string.
   */
  public static String getFullPathToken(Iterator<String> tokenizer) {
    String separator = ProjectPropertyUtils.getXslXmlSeparator();
    StringBuilder token = new StringBuilder();
    String nextToken;
    while (true) {
      nextToken = tokenizer.next();
      if (!separator.equals(nextToken)) {
        token.append(UNQUITY_SEPARATOR).append(nextToken);
      } else break;
      if (!tokenizer.hasNext()) break;
    }
    return token.toString();
  }
  
  
  
  /**
   * Adapts the StringTokenizer, an Enumeration, to the Iterator overload; tokens consumed there
   * are gone from the tokenizer.
   */
  public static String getFullPathToken(StringTokenizer tokenizer) {
    return getFullPathToken(new EnumerationIterator(tokenizer));
  }
  
  
  /**
   * A null URL gives an empty immutable list. Otherwise the first segment plus at most d more are
   * collected, so the list holds up to d+1 entries; a URL without any segment makes nextToken
   * throw.
   */
  public static List<String> getUrlParameterList (String aUrl, int d) {
    List<String> list = Collections.<String>emptyList();
    if (aUrl != null) {
      list = new ArrayList<String>(); 
      StringTokenizer tokenizer = new StringTokenizer(aUrl, "/");
      list.add(tokenizer.nextToken());
      for (int count=0; tokenizer.hasMoreTokens() && count<d; ++count) {
        list.add(tokenizer.nextToken());
      }
    }
    return list;
  }
  
  
  
  /**
   * Indexes from the right at position idx + size - d, so the last d entries map to idx 0 through
   * d-1. A negative position returns null, and idx must stay below d or get throws
   * IndexOutOfBoundsException.
   */
  public static String getUrlParameter (List<String> ll, int idx, int d) {
    String result = null;    
    if (ll != null && !ll.isEmpty()) {
      int pos = ll.size() - d;
      if ((idx + pos) > -1) {
        result = ll.get(idx + pos);
      }
    }
    return result;  
  }
  
  
  /**
   * Mode 10 returns only the document, or else the stylesheet, or else the project's default
   * content. Other modes return urlInput unchanged when both parts are present. Otherwise they
   * fill missing parts from the project's defaults, with a lone first segment becoming the
   * document, and join them with / or, for non-unique projects, with /separator/. A null result
   * becomes an empty string.
   */
  public static String getShortUrl(WebletSession session, String projectInput, String urlInput, int mode) {
    String url = "";
    String xml = null;
    String xsl = null;
    StringTokenizer tokenizer = new StringTokenizer(urlInput, "/");
    if (ProjectPropertyUtils.getProjectUniquess(projectInput)) {      
      if (tokenizer.hasMoreElements()) {
        xsl = tokenizer.nextToken();
      }
      if (tokenizer.hasMoreElements()) {
        xml = tokenizer.nextToken();
      }
    } else {      
      if (tokenizer.hasMoreElements()) {
        xsl = RedDotURL.getFullPathToken(tokenizer);
      }
      if (tokenizer.hasMoreElements()) {
        xml = RedDotURL.getFullPathToken(tokenizer);
      }      
    }
    if (10 == mode) {
      if (xml != null) {
        url = xml;
      } else
      if (xsl != null) {
        url = xsl;
      } else {
        Project prjObject = ProjectPropertyUtils.getProject(projectInput);
        url =  prjObject.getDefaultContent();
      }
    } else {
      if (xml != null && xsl != null) {
        url = urlInput;        
      } else {
        if (xml == null && xsl != null) {
          xml = xsl;
          Project prjObject = ProjectPropertyUtils.getProject(projectInput);
          xsl = prjObject.getDefaultStylesheet();
        } else {
          if (xml == null && xsl == null) {
            Project prjObject = ProjectPropertyUtils.getProject(projectInput);
            xsl = prjObject.getDefaultStylesheet();
            xml = prjObject.getDefaultContent();
          }
        }
        if (ProjectPropertyUtils.getProjectUniquess(projectInput)) {
          url = xsl + "/" + xml;
        } else {
          String xslXmlSeparator = ProjectPropertyUtils.getXslXmlSeparator();        
          url = xsl + '/' + xslXmlSeparator + '/' + xml;  
        }
        
      }
    }
    if (url == null) {
      // default wird verwendet
      url = "";
    }
    return url;
  } 

}

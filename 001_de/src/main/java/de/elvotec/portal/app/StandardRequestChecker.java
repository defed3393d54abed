/*
 * Checks a proxied portal request against the application's configured filter rules for URLs,
 * response headers, tag attributes and page content. On a rule hit it either prints a small HTML
 * page or sends a redirect, then marks the request aborted. init must run first: it stores the
 * application instance, parser, session and response that every test shares, and it clears the
 * aborted flag. Each test reads its rules from the application instance and matches each rule's
 * pattern through the shared RegExHelper. It can invert the result, calls sendContent on a hit,
 * and returns the aborted flag; without a response nothing is checked.
 */
package de.elvotec.portal.app;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.PortalConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65570 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class StandardRequestChecker implements RequestChecker, PortalConstants
{
  private static Logger portal_applicationLogger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);
  private static Logger initiated_urlrequestsLogger = LoggerFactory.getLogger(LoggerConstants.INITIATED_URLREQUESTS);
  
  private IPortalApplicationInstance appInst;
  private Session session;
  private WebletResponse resp;
  /**
   * Shared by all tests; its regex mode is set from each rule right before that rule's contains
   * call, so the mode of one rule never carries over to the next.
   */
  private RegExHelper regExHelper;
  /**
   * Set only by sendContent and cleared only by init, so once any rule has acted, every later rule
   * and test call leaves the response alone.
   */
  private boolean isAborted;
  private InlineFunctionParser parser;
    
  /**
   * Calling init again resets the flag and creates a fresh RegExHelper, so the same checker can be
   * reused for another request.
   */
  @Override
  public void init(IPortalApplicationInstance appInst, InlineFunctionParser parser, Session session, WebletResponse resp)
  {
    this.isAborted = false;
    this.appInst = appInst;
    this.session = session;
    this.resp = resp;
    this.parser = parser;
    this.regExHelper = new RegExHelper();
  }
  
  @Override
  public boolean isAborted()
  {
    return isAborted;
  }

  
  /**
   * Walks every response header and tests it against each header rule whose header name equals the
   * field key exactly, case included.
   */
  @Override
  public boolean testHeader(HttpURLConnection httpConnection) throws IOException
  {
    if(resp != null)
    {
      List headerRules = appInst.getHeaderRules();
      if(headerRules != null)
      {
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"StandardRequestChecker.testHeader"});
        
        final int rulesNumber = headerRules.size();
        Map rule; 
        String key;
        String value;
        
        int i;
        // Index 0 is skipped because HttpURLConnection commonly reports the status line there with
        // a null key, which would end the loop at once.
        int pos = 1;
        key = httpConnection.getHeaderFieldKey(pos);
        value = httpConnection.getHeaderField(pos);
        // The loop ends at the first index whose key or value is null, which is past the last
        // header.
        while(key != null && value != null) 
        {
          // This loop does not stop on isAborted; later matches still reach sendContent, which
          // does nothing once the flag is set.
          for(i = 0; i < rulesNumber; i++)
          {
            rule = (Map) headerRules.get(i);
            if(key.equals(rule.get("app-proxy-filter-headerfield-match")))
            {
              regExHelper.setIsRegEx(BasicStringTool.isPositive(rule.get("app-proxy-filter-attr-match-type")));
              if(handleReversResult(regExHelper.contains((String)rule.get("app-proxy-filter-attr-match"), value, false), rule))
              {
                if(initiated_urlrequestsLogger.isDebugEnabled())
                {
                  String text = "field=" + key + " rule=" + rule.get("app-proxy-filter-attr-match") +  " value=" + value + " action=" + rule.get("app-proxy-rules-action");
                  initiated_urlrequestsLogger.debug("StandardRequestChecker.testHeader: {}", new Object[] {"field={} rule={} value={} action={}", key, rule.get("app-proxy-filter-attr-match"), value, rule.get("app-proxy-rules-action")});
                }
                sendContent((String)rule.get("app-proxy-rules-action"), rule, (String) rule.get("app-proxy-rules-action-content-def.app-show-embedded"));
              }
            }
          }
          key = httpConnection.getHeaderFieldKey(++pos);
          value = httpConnection.getHeaderField(pos);
        }
        ResponseTimer.endTransaction(rtt);
      }
    }
    if(initiated_urlrequestsLogger.isTraceEnabled()) 
    {
      initiated_urlrequestsLogger.trace("StandardRequestChecker.testHeader {}", new Object[] {isAborted ? " isAborted=true" : ""});
    }
    return(isAborted);
  }    
  
  /**
   * Rules are looked up as a map from tag name to a map from attribute name to a list of rules, so
   * only attributes configured for this tag are tested.
   */
  @Override
  public boolean testTagValue(String tagName, TagHandler.Attributes attributes) throws IOException
  {
    if(resp != null)
    {
      if(!isAborted)
      {
        // The start time and the counters below feed only the log line written after the rules are
        // evaluated.
        long start = System.currentTimeMillis();
        boolean hasRule = false;
        // Counts rule evaluations across all attributes; for example, two matching attributes with
        // three rules each give 6 if nothing fires.
        int regExChecked = 0;
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"StandardRequestChecker.testTagValue"});
        Map tagValueRules = appInst.getTagValueRules();
        if(tagValueRules != null)
        {
          if(tagValueRules.containsKey(tagName))
          {
            hasRule = true;
            Map attributeRules = (Map) tagValueRules.get(tagName);
            List rules;
            Map rule;
            String value;
            String attributeName;
            TagHandler.Attribute attribute;
            // Both loops test isAborted, so evaluation stops right after the first rule that
            // triggers an action.
            for(int i = 0; i < attributes.size() && !isAborted; i++)
            {
              attribute = attributes.getAttribute(i);
              attributeName = attribute.getName();
              if(attributeRules.containsKey(attributeName))
              {
                rules =  (List)attributeRules.get(attributeName);
                for(int j=0; !isAborted && j < rules.size(); j++)
                {
                  // The raw attribute value is matched, not a decoded one.
                  value = attribute.getRawValue();
                  rule = (Map) rules.get(j);
                  regExHelper.setIsRegEx(BasicStringTool.isPositive(rule.get("app-proxy-filter-attr-match-type")));
                  regExChecked++;
                  if(handleReversResult(regExHelper.contains((String)rule.get("app-proxy-filter-attr-match"), value, false), rule))
                  {
                    if(initiated_urlrequestsLogger.isDebugEnabled()) 
                    {
                      initiated_urlrequestsLogger.debug("StandardRequestChecker.testTagValue: {}", new Object[] {"attribute=" + attributeName + " rule=" + rule.get("app-proxy-filter-attr-match") +  " value=" + value + " action=" + rule.get("app-proxy-rules-action")});
                    }
                    sendContent((String)rule.get("app-proxy-rules-action"), rule, (String) rule.get("app-proxy-rules-action-content-def.app-show-embedded"));
                  }
                }
              } 
            } 
          }
        }
        ResponseTimer.endTransaction(rtt);
        // A tag with configured rules is logged at debug level; any other tag is logged only when
        // trace is enabled.
        if((initiated_urlrequestsLogger.isDebugEnabled() && hasRule) || (initiated_urlrequestsLogger.isTraceEnabled()))
        {
          String msg = StringTool.getPureClassName(this) + ".testTagValue" + (isAborted ? " isAborted=true" : "") + " time=" + (System.currentTimeMillis()- start) +"ms"  + " hasRule=" + hasRule + " tagName=" + tagName + " regExChecked=" + regExChecked + " attributes=" + attributes.size();
          if((initiated_urlrequestsLogger.isDebugEnabled() && hasRule))
          {
            initiated_urlrequestsLogger.debug("StandardRequestChecker.testTagValue: {}", new Object[] {msg});
          }
          else
          {
            initiated_urlrequestsLogger.trace("StandardRequestChecker.testTagValue: {}", new Object[] {msg});
          }
        }
      }
    }
    return(isAborted);
  }

  /**
   * URL rules are evaluated in list order, and the first hit ends the loop because sendContent
   * sets isAborted.
   */
  @Override
  public boolean testUrl(String url) throws IOException
  {
    if(resp != null)
    {
      List rules = appInst.getUrlRules();
      if(rules != null)
      {
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"StandardRequestChecker.testUrl"});
        Map rule;
        for(int i=0; !isAborted && i < rules.size(); i++)
        {
          rule = (Map) rules.get(i);
          regExHelper.setIsRegEx(BasicStringTool.isPositive(rule.get("app-proxy-filter-attr-match-type")));
          if(handleReversResult(regExHelper.contains((String) rule.get("app-proxy-filter-attr-match"), url, false), rule))
          {
            if(initiated_urlrequestsLogger.isDebugEnabled()) 
            {
              initiated_urlrequestsLogger.debug("StandardRequestChecker.testUrl: {}", new Object[] {"url=" + url + " rule=" + rule.get("app-proxy-filter-attr-match") + " action=" + rule.get("app-proxy-rules-action")});
            }
            sendContent((String)rule.get("app-proxy-rules-action"), rule, (String) rule.get("app-proxy-rules-action-content-def.app-show-embedded"));
          }
        }
        ResponseTimer.endTransaction(rtt);
      }
    }
    if(initiated_urlrequestsLogger.isTraceEnabled()) 
    {
      initiated_urlrequestsLogger.trace("StandardRequestChecker.testUrl: {}", new Object[] {"url=" + url + (isAborted ? " isAborted=true" : "")});
    }
    return(isAborted);
  }
  
  /**
   * Applies the rule's inversion flag; for example, a pattern that is found gives true, but with a
   * positive invers flag it becomes false, so that rule fires only when the pattern is absent.
   */
  private boolean handleReversResult(boolean result, Map rule)
  {
    if(BasicStringTool.isPositive(rule.get("app-proxy-filter-attr-invers-result")))
    {
      result = !result;
    }
    return(result);
  }

  /**
   * Carries out a rule's action; the isAborted guard makes sure only the first matching rule of a
   * request writes to the response.
   */
  private void sendContent(String action, Map rule, String showEmbedded) throws IOException
  {
    if(!isAborted) 
    {
      boolean doSendRedirect = false;
      // Supplies the absolute prefix for building portal URLs when the application is not a
      // virtual host.
      ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
      String url = null;
      String htmlToPrint = null;
      if("app-proxy-rules-action-login".equals(action))
      {
        if(appInst.isVirtualHost())
        {
          // Virtual-host applications let the application expand the acronym through the parser
          // instead of building a /papp path.
          url = appInst.expandCisUrlAcronyms(parser, "rdeLogin");
        }
        else
        {
          // For prefix "/x", the session id shown, id "S1" and name "app", this gives
          // "/x/papp/S1/app/rdeLogin"; without the session id it gives "/x/papp/app/rdeLogin".
          url = serverInfo.getRdeAbsolutePrefix() + "/papp/" + (appInst.showSessionIdInUrl() ? session.getId() + "/" : "") + appInst.getName() + "/" + "rdeLogin";
        }
        doSendRedirect = true;
      }
      else if("app-proxy-rules-action-relogin".equals(action))
      {
        if(appInst.isVirtualHost())
        {
          url = appInst.expandCisUrlAcronyms(parser, "rdeRelogin");
        }
        else
        {
          url = serverInfo.getRdeAbsolutePrefix() + "/papp/" + (appInst.showSessionIdInUrl() ? session.getId() + "/" : "") + appInst.getName() + "/" + "rdeRelogin";
        }
        doSendRedirect = true;
      } 
      else if("app-proxy-rules-action-starturl".equals(action))
      {
        if(appInst.isVirtualHost())
        {
          // Virtual hosts get a relative path, with no prefix or application name.
          url = "/rdeBase";
        }
        else
        {
          url = serverInfo.getRdeAbsolutePrefix() + "/papp/" + (appInst.showSessionIdInUrl() ? session.getId() + "/" : "") + appInst.getName() + "/" + "rdeBase";
        }
        doSendRedirect = true;
      }
      else if("app-proxy-rules-action-content".equals(action))
      { 
        // The weblet defaults when the rule does not name one; the other parts may be null.
        String weblet = (String) rule.get("app-proxy-rules-action-content-def.app-weblet");
        if(weblet == null)
        {
          weblet = "xchg";
        }
        String project = (String) rule.get("app-proxy-rules-action-content-def.app-project");
        String xsl = (String) rule.get("app-proxy-rules-action-content-def.app-xsl");
        String xml = (String) rule.get("app-proxy-rules-action-content-def.app-xml");
        String query = (String) rule.get("app-proxy-rules-action-content-def.app-query");

        url = WebletRequestUtils.getAbsolutePath(weblet) + "/" + weblet + "/" + (appInst.showSessionIdInUrl() ? session.getId() + "/" : "");
        if(appInst.isVirtualHost())
        {
          // Virtual hosts prefix the servlet server, so the weblet path becomes an absolute URL.
          url = appInst.getServletServer() + url;
        }
        // Each part is appended only if all earlier parts exist: project "p" with xsl "s" and no
        // xml ends in "p/s", and the query is added only when project, xsl and xml are all set.
        if(project != null)
        {
          url += project; 
          if(xsl != null)
          {
            url += "/" + xsl;
            if(xml != null)
            {
              url += "/" + xml;
              if(query != null)
              {
                url += "?" + query;
              }
            }
          }
        }
        // replace inline expressions
        url = parser.replaceInlineExpression(url);
        // force an external redirect if there is no HttpServletResponse and the content is not shown embedded
        if(resp.getHttpServletResponse() == null && BasicStringTool.isNegative(showEmbedded))
        {
          // Marks the URL for an external redirect when there is no servlet response and embedded
          // display is switched off.
          url = "external:" + url;
        }
        doSendRedirect = true;
      } 
      else if("app-proxy-rules-action-ignore".equals(action))
      {
        portal_applicationLogger.debug("StandardRequestChecker.sendContent: execute action: IGNORE", new Object[0]);
        // The printed page sends the browser back one step in its history when it loads.
        htmlToPrint = "<html><body onLoad=\"window.history.back()\">Please wait .... reload last page!</body></html>";
      } 
      else if("reddot.portal.action.sendurl".equals(action))
      { 
        htmlToPrint = "<html><body>Hallo" + "<h1>" +  action + "</h1></body></html>";
      }
      // Set for every action, including names matched by no branch above; those abort the request
      // without printing or redirecting.
      this.isAborted = true;
      if(initiated_urlrequestsLogger.isDebugEnabled()) 
      {
        String msg = "action=" + action  + " set isAborted=true" + (htmlToPrint == null ? "" : "print an html") + (doSendRedirect ? " redirect-url=" + url : "");
        initiated_urlrequestsLogger.debug("StandardRequestChecker.sendContent: {}", new Object[] {msg});
      }
      // Each branch above sets either htmlToPrint or a redirect, never both, so only one kind of
      // response is written.
      if(htmlToPrint != null)
      {
        resp.printString(htmlToPrint, false, "text/html");
      }
      if(doSendRedirect) 
      {
        resp.sendRedirect(url);
      }
    }  
  }


  /**
   * Matches the whole content string against each content rule in order until one rule aborts the
   * request.
   */
  @Override
  public boolean testContent(String content) throws IOException
  {
    // The rules are fetched before the response check, but they are used only when both the
    // response and the rules are present.
    List rules = appInst.getContentRules();
    int i;
    Map rule;
    if(resp != null && rules != null)
    {
      ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"StandardRequestChecker.testContent"});
      for(i=0; i < rules.size() && !isAborted; i++)
      {
        rule = (Map) rules.get(i);
        regExHelper.setIsRegEx(BasicStringTool.isPositive(rule.get("app-proxy-filter-attr-match-type")));
        if(handleReversResult(regExHelper.contains((String)rule.get("app-proxy-filter-attr-match"), content, false), rule)) 
        {
          if(initiated_urlrequestsLogger.isDebugEnabled()) 
          {
            String msg = "rule=" + rule.get("app-proxy-filter-attr-match") + ". execute action:" + rule.get("app-proxy-rules-action");
            initiated_urlrequestsLogger.debug("StandardRequestChecker..testContent: {}", new Object[] {msg});
          }
          sendContent((String)rule.get("app-proxy-rules-action"), rule, (String) rule.get("app-proxy-rules-action-content-def.app-show-embedded"));
       }
      }
      ResponseTimer.endTransaction(rtt);
    }
    if(initiated_urlrequestsLogger.isTraceEnabled()) 
    {
      initiated_urlrequestsLogger.trace("StandardRequestChecker.testContent: {}", new Object[] {isAborted ? " isAborted=true" : ""});
    }
    return(isAborted);  
  }

}

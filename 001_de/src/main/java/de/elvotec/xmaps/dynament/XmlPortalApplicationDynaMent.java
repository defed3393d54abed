/*
 * Implements the "rde-dm:portal" DynaMent, which connects a page to the portal application
 * instances held in the user's session. The pipeline calls it in phases. doPreProcess requires a
 * non-empty application attribute. doProcess then dispatches on the mode attribute: session and
 * remove act at once, while include and htmlref only ask for postprocessing. doPostProcess builds
 * their output later, either as HTML links or by running the application request and embedding its
 * body or parsed XML. The serverInfo field is set in config and read during include
 * postprocessing, so config must run before any include request.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletResponseProxy;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ControlledByteArrayOutputStream;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.mlsupport.dom.support.XmlParser;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.PortalApplicationWebletHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * DynaMent to access portal application. The DynaMent has four modes <ul>
 * <li>include: Include the application result - for <code>html</code>
 * content the result is taken as the content between
 * <code>body</code>tags, <code>xml</code> content is included as parsed XML</li>
 * <li>session: Lists the portal application instances of the current session</li>
 * <li>remove: remove the named application instance</li>
 * <li>htmlref: Creates html links to application instances</li>
 * </ul>
 */
@RevisionInfo (revision = "$Revision: 68570 $",
		name = "$Name: 16.0.0.687_201612052302 $")

public class XmlPortalApplicationDynaMent
    extends  XmlDynaMent {

    // portal_applicationLogger carries the trace and debug output of the processing flow;
    // logLogger receives exceptions that are caught and swallowed, always at info level.
    private static final Logger        portal_applicationLogger = LoggerFactory.getLogger(LoggerConstants.PORTAL_APPLICATION);
    private static final Logger        logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** DynaMent Generic : parameter caching time */
    public static final int CACHINGTIME_DEFAULT                 = 0;
    /** DynaMent : portal DynaMent tag name */
    public final static String DM_PORTALAPP                     = "rde-dm:portal";
    /** DynaMent PortalApp : parameter application name */
    public static final String ATTR_APPLICATION  = "application";
    /** DynaMent PortalApp : href result reference parameter */
    public static final String ATTR_HREF  = "href";
    /** DynaMent PortalApp : external session instance alias */
    public static final String ATTR_INSTANCE  = "instance";
    /** DynaMent PortalApp : name of the attribute containing the initial url of the context */
    public static final String ATTR_INITIAL_URL  = "initial-url";
    /** DynaMent PortalApp : url attribute that can change */
    public static final String ATTR_URL  = "url";

    // Element names used in session mode: TAG_PORTAL_INSTANCES names the wrapper element, and
    // TAG_PORTAL_INSTANCE is the last column of the item-tag row in dmPrivateAttributes.
    public static final String TAG_PORTAL_INSTANCES= "rde-rd:portal-instances";
    public static final String TAG_PORTAL_INSTANCE= "rde-rd:portal-instance";

    // PortalApp supported values
    public static final String MODE_HTMLREF = "htmlref";
    // doProcess checks all four modes, but doPostProcess only handles htmlref and include, because
    // session and remove produce their whole effect in the first phase.
    public static final String MODE_SESSION = "session";
    public static final String MODE_INCLUDE = "include";
    public static final String MODE_REMOVE  = "remove";

    // Each row has five columns: the attribute name, "no", "yes", an empty string and a last
    // value. The last value is TAG_PORTAL_INSTANCE for item-tag and "rdeBase" for initial-url, and
    // empty elsewhere. The rows are merged with the standard attributes into DYNAMENTATTRIBUTES.
    public static final String[][] dmPrivateAttributes = new String[][] {
        { "item-tag",                     "no",               "yes",    "", TAG_PORTAL_INSTANCE },
        { ATTR_APPLICATION,               "no",               "yes",    "", "" },
        { ATTR_INSTANCE,                  "no",               "yes",    "", "" },
        { ATTR_INITIAL_URL,               "no",               "yes",    "", "rdeBase" },
        { ATTR_URL,                       "no",               "yes",    "", "" },
        { "include-mode",                 "no",               "yes",    "", "" },
        { ATTR_HREF,                      "no",               "yes",    "", "" },
        { "text",                         "no",               "yes",    "", "" }
    };

    /** server info, provides the absolute url prefix */
    private ServerInfo serverInfo; 
    
    // The type returned here is passed to XmlDynamentHelper.noteComplexity in doProcess.
    @Override
	public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.PORTAL;
    }

    // Static initializers run in textual order, so dmPrivateAttributes must be declared above this
    // line; otherwise the merge would receive null. The merged table is built once at class load
    // and shared by every instance.
    private static final String[][] DYNAMENTATTRIBUTES = XmlDynamentHelper.mergeDynamentAttributesWithStandard( dmPrivateAttributes );

    // Installs the merged attribute table, so the standard and private attributes are known before
    // any processing call.
    public XmlPortalApplicationDynaMent() {
        super();

        setDynamentAttributes( DYNAMENTATTRIBUTES );
    }
    
    // Looks up ServerInfo from the service context. postprocessIncludeMode and its redirect
    // handling dereference serverInfo, so an instance that was never configured cannot run include
    // postprocessing.
    @Override
    public void config(ServiceConfigContext context) {
    	super.config(context);
    	serverInfo = context.getService(ServerInfo.class);
    }

    /**
     * implement the portal DynaMent call
     * the return result depends on the mode:
     * <ul>
     * <li> include: empty, the content is created in the postprocessing
     * <li> session: document subtree listing the application instances
     * <li> remove: empty
     * <li> htmlref: empty, the content is created in the postprocessing
     * </ul>
     *
     * @param context define the current execution context
     *
     * @return DOM subtree to include into result XML document.
     */
    @Override
    public Element doProcess( XmlDynaMentProcessingContext context ) {
        // Stays null for an absent or unknown mode, and also for include, remove and htmlref, so
        // no subtree is inserted in this phase.
        Element             result     = null;

        // The mode goes through getProcessedAttribute here, while doPostProcess reads the raw DOM
        // attribute. The two phases therefore see the same value only when the attribute needs no
        // processing.
        String mode= getProcessedAttribute( context, "mode", null );

        // Records a complexity weight of 1 for this type and mode, then applies the caching-time
        // attribute with a default of 0 (CACHINGTIME_DEFAULT).
        XmlDynamentHelper.noteComplexity( getType(), mode, 1 );
        XmlDynamentHelper.handleAttributeCachingtime( this,  context, "Portal-DynaMent mode=" + mode, CACHINGTIME_DEFAULT);

        // Mode names are compared case-sensitively. A null mode matches none of them because the
        // constants are the receivers of equals.
        if ( MODE_INCLUDE.equals(mode) ) {
            result= processIncludeMode( context );
        }
        else if ( MODE_SESSION.equals(mode) ) {
            result= processSessionMode( context );
        }
        else if ( MODE_REMOVE.equals(mode) ) {
            result= processRemoveMode( context );
        }
        else if ( MODE_HTMLREF.equals(mode) ) {
            result= processHtmlrefMode( context );
        }
        return result;
    }

    @Override
    public Element doPostProcess(XmlWebServerProcessingContext context) {
        Element result= null;

        // DOM getAttribute returns an empty string when the attribute is absent, so a missing mode
        // matches neither branch and the method returns null.
        String mode= context.getDynamentElement().getAttribute("mode");
        if ( MODE_HTMLREF.equals(mode) ) {
            result = postprocessHtmlrefMode(context);
        }
        else if ( MODE_INCLUDE.equals(mode) ) {
            result = postprocessIncludeMode(context);
        }
        return result;
    }

    /**
     * process the <code>htmlref</code> mode. This will request
     * the postprocessing that creates the html result.
     *
     * @param context
     *            Define the current DynaMent processing context
     * @return processed application result
     */
    private Element processHtmlrefMode(XmlDynaMentProcessingContext context) {
        Element result= null;
        // Forces the document request protocol and increments its processing-instruction
        // reference, then flags the DynaMent for postprocessing. That flag is what later leads to
        // postprocessHtmlrefMode producing the links.
        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);
        return result;
    }

    /**
     * process the <code>include</code> mode. This will create
     * a html result to an application instance (this will not do the postprocessing)
     *
     * @param context
     *            Define the current DynaMent processing context
     * @return processed application result
     */
    private Element processIncludeMode(XmlDynaMentProcessingContext context) {
        Element result= null;
        // The default tag "rde-html-section" matches the wrapper element that
        // postprocessIncludeMode creates around the embedded content. The remaining steps are the
        // same postprocessing request as in htmlref mode.
        setAttributeDefaultValue( context, "tag", "rde-html-section" );
        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);
        return result;
    }

    /**
     * process the <code>session</code> mode. This will create
     * a XML result describing this session
     *
     * @param context
     *            Define the current DynaMent processing context
     * @return processed session result
     */
    private Element processSessionMode(XmlDynaMentProcessingContext context) {
        // The result element is created in the rd namespace. It is returned even when the session
        // holds no instances, so the page always receives the wrapper.
        setAttributeDefaultValue( context, "tag", TAG_PORTAL_INSTANCES );
        Element result = getDocument(context).createElementNS( "http://www.elvotec.de/2000/rde/rd", TAG_PORTAL_INSTANCES );
        Session session= context.getBaseSession();
        // The instance map is a raw Map owned by the session's portal application data. Only its
        // values are used, each cast to IPortalApplicationInstance.
        Map portalApplicationInstances = ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().getPortalApplicationInstances();
        if ( portalApplicationInstances != null ) {
            // One prefix array is shared by all conversions in the loop.
            String[]resourceBundlePrefixes= new String[] { "app-" };
            for ( Iterator appInsts= portalApplicationInstances.values().iterator(); appInsts.hasNext(); ) {
                IPortalApplicationInstance appInst= (IPortalApplicationInstance)appInsts.next();
                // A new converter is made for each instance and given the session and the
                // prefixes. Each resulting node is appended in the map's iteration order.
                XmlConvertableHelper.ToXml converter= XmlConvertableHelper.getToXml( getDocument(context), 0 );
                converter.setParam( "session", session );
                converter.setParam( "resourceBundlePrefixes", resourceBundlePrefixes );
                result.appendChild( converter.toXmlNode( appInst ) );
            }
        }
        return result;
    }

    /**
     * process the <code>remove</code> mode. This will remove
     * the named session
     *
     * @param context
     *            Define the current DynaMent processing context
     * @return processed session result
     */
    private Element processRemoveMode(XmlDynaMentProcessingContext context) {
        Element result= null;
        setAttributeDefaultValue(context, "tag", TAG_PORTAL_INSTANCES);
        Session session= context.getBaseSession();
        // application is read raw while instance is processed. For application "crm" and instance
        // "2" the alias becomes "crm:2"; an empty instance leaves just "crm".
        String application= context.getDynamentElement().getAttribute(ATTR_APPLICATION);
        String instance= getProcessedAttribute( context, "instance", null );
        String applicationAlias= application;
        if ( instance.length() > 0 ) {
            applicationAlias = application + ':' + instance;
        }
        // With force false the instance is only looked up, not requested. If none exists under the
        // alias, error 501 is added and the session is left unchanged.
        IPortalApplicationInstance appInst= getApplicationInstance( applicationAlias, session, context, false );
        if ( appInst != null ) {
            ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().removePortalApplicationInstance(session, applicationAlias);
        }
        else {
            addError( context, 501 );
        }
        return result;
    }

    // Builds one rde-html-section per link under a portal-instances wrapper. Setting tag to
    // "notag" replaces the tag value for this element. Any exception is logged at info, and the
    // wrapper is returned with the links appended so far.
    public Element postprocessHtmlrefMode(XmlWebServerProcessingContext context) {
        String applicationAlias = null;
        Element result= getDocument(context).
			createElementNS( "http://www.elvotec.de/2000/rde/rd", TAG_PORTAL_INSTANCES );
        context.getDynamentElement().setAttribute("tag","notag");
        try {
            WebletSession           session=context.getWebletSession();
            applicationAlias = context.getDynamentElement().getAttribute(ATTR_APPLICATION);
            String href= context.getDynamentElement().getAttribute(ATTR_HREF);
            String text= context.getDynamentElement().getAttribute("text");
            if (applicationAlias != null) {
	            // The alias "*" lists every instance in the session. Any other value looks up a
	            // single instance by alias, and addPortalApplication skips it when it is null.
	            if ("*".equals(applicationAlias)) {
                    Map appInsts= ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().getPortalApplicationInstances();
                    for ( Iterator appInstIter= appInsts.values().iterator(); appInstIter.hasNext(); ) {
                        IPortalApplicationInstance appInst= (IPortalApplicationInstance)appInstIter.next();
				        addPortalApplication( context, result, appInst, href, text );
                    }
	            }
	            else {
	                IPortalApplicationInstance appInst= ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().getPortalApplicationInstance(session, applicationAlias);
				    addPortalApplication( context, result, appInst, href, text );
	            }
            }
        } catch (Exception ex) {
			logLogger.info("", ex);
        }
        return result;
    }

    // Appends a link section for an active instance and returns true, or appends nothing and
    // returns false. Virtual-host instances always get a link. Other instances get one only when
    // href is "rdeBase"; any other href value produces nothing.
    private boolean addPortalApplication( XmlProcessingContext context, Element resultElement, IPortalApplicationInstance appInst, String href, String text ) {
    	boolean result= false;
        if ( appInst != null && appInst.isActive() ) {
			if ( appInst.isVirtualHost() ) {
				// Example: virtual host "vh", start path "app", name "crm" and text "Open" give
				// href "vh/app/?cpssessionid=#RDE-REQUEST:rdeSessionID/#&cpsapplication=crm" with
				// the link text "Open crm". An empty or null start path drops the "app/" segment.
				String virtualHost= appInst.getDeclaredPropertyAsString( "app-proxy-filter-virtualhost" );
				String startPath= appInst.getDeclaredPropertyAsString( "app-startpath" );
				StringBuilder sb= new StringBuilder( "<a href=\"" );
				sb.append(virtualHost).append('/');
				if ( startPath != null && startPath.length() > 0 ) {
					sb.append(startPath).append('/');
				}
				sb.append('?');
				// The #RDE-REQUEST:...# tokens are written literally into the markup; this method
				// does not resolve them.
				sb.append("cpssessionid").append("=#RDE-REQUEST:rdeSessionID/#&");
				sb.append("cpsapplication").append('=').append(appInst.getName());
				sb.append("\">");
				sb.append(text).append(' ').append(appInst.getName());
				sb.append("</a ><br />");
				// The anchor is stored as a CDATA section inside rde-html-section, so its markup
				// travels as text and is not parsed into DOM elements here.
				Element appElement= getDocument(context).createElement( "rde-html-section" );
				String anchorText= sb.toString();
				appElement.appendChild( getDocument(context).createCDATASection(anchorText) );
				resultElement.appendChild( appElement );
				result= true;
        	}
			else if ( "rdeBase".equals( href ) ) {
				// For name "crm" the href becomes
				// "#RDE-REQUEST:rdeAbsolutePrefix/#/papp#RDE-REQUEST:rdeUrlPathSessionID/#/crm/rdeBase",
				// which addresses the application's base URL under the papp path.
				StringBuilder sb= new StringBuilder( "<a href=\"" );
				sb.append("#RDE-REQUEST:rdeAbsolutePrefix/#/papp#RDE-REQUEST:rdeUrlPathSessionID/#/");
				sb.append(appInst.getName()).append('/');
				sb.append("rdeBase").append("\" >");
				sb.append(text).append(' ').append(appInst.getName());
				sb.append("</a ><br />");
				Element appElement= getDocument(context).createElement( "rde-html-section" );
				appElement.appendChild( getDocument(context).createCDATASection(sb.toString()) );
				resultElement.appendChild( appElement );
				result= true;
        	}
        }
        return result;
    }

    // Runs the application request on the server side and embeds its response. Parsed XML is
    // preferred; otherwise body text or raw text is placed in a CDATA section. It returns null
    // when nothing usable came back, and also after an external redirect.
    public Element postprocessIncludeMode(XmlWebServerProcessingContext context) {
        Element      result      = null;
        Session      session     = context.getBaseSession();
        String       application = context.getDynamentElement().getAttribute( ATTR_APPLICATION );
        String       instance    = context.getDynamentElement().getAttribute( ATTR_INSTANCE );
        String       applicationAlias;
        // Builds the same "application:instance" alias as remove mode, here guarding against a
        // null instance.
        if ( instance != null && instance.length() > 0 ) {
            applicationAlias= application+':'+instance;
        }
        else {
            applicationAlias= application; 
        }
        String    initialUrl  = context.getDynamentElement().getAttribute( ATTR_INITIAL_URL );
        String    url         = context.getDynamentElement().getAttribute( ATTR_URL );
        String    includeMode = context.getDynamentElement().getAttribute( "include-mode" );

        // The trace flag is read once and reused for every later trace block in this call.
        boolean logDebug= portal_applicationLogger.isTraceEnabled();

        if ( logDebug ) {
            // The weblet request is taken from the current thread's ThreadInfo, only to log its
            // method and request sequence.
            ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
            DSWebletRequest    request = (DSWebletRequest)threadInfo.getWebletRequest();
            if (request != null && portal_applicationLogger.isTraceEnabled()) {
				String text= "Portal-DynaMent: postprocessIncludeMode requestSeq='"+context.getData().getRequestParameters().getParameter("rdeRequestRelId")+"'"+
                	" method="+(request==null ? "none" : request.getMethod());
                portal_applicationLogger.trace("{}", text );
            }
        }
        
        String          resultString= null;
        Document        parsedDoc   = null;

        try {
            // The request context is created before the instance lookup. Its values supply the
            // link prefix, and it receives the prefix and any error message from the application
            // request.
            WebletRequestContext reqContext= new WebletRequestContext(context);
            // With force true the instance is requested rather than only looked up, passing the
            // rdeServletServer request parameter and the current weblet request.
            IPortalApplicationInstance appInst= getApplicationInstance( applicationAlias, session, context, true );
            if ( logDebug ) {
                String text= "Portal-DynaMent: postprocessIncludeMode applicationAlias="+applicationAlias+
                " includeMode="+includeMode+
                " hasInstance="+(appInst!=null)+" initialUrl="+initialUrl+" url="+url;
                String proxtText= "proxy parameters="+reqContext.getParametersAsString(65);
                if ( portal_applicationLogger.isTraceEnabled() ) {
	                portal_applicationLogger.trace( "{}", text );
	                portal_applicationLogger.trace( "{}", proxtText );
                }
            }
            if ( appInst != null ) {
                if ( appInst.isActive() ) {
                    // Locking the instance serializes requests for the same instance. The URL
                    // choice, the consumption of nexturl and the redirect loop therefore never
                    // interleave for one instance.
                    synchronized( appInst ) {
                        // Example: prefix P, session id shown as S, project "p1", xsl "x",
                        // separator "-", xml "m" and alias "crm" give
                        // "P/xchg/S/p1/x-/m-/papp/crm/". The session segment is left out when the
                        // instance does not show session ids in URLs.
                        String linkPrefix= serverInfo.getRdeAbsolutePrefix()+"/"+
                                           "xchg/"+
                                           (appInst.showSessionIdInUrl() ? ( session.getId()+"/" ) : "")+
                                           reqContext.getValue("rdeProjectID")+"/"+
                                           reqContext.getValue("rdeXslID")+
                                           reqContext.getValue("rdeXslXmlSeparator")+"/"+
                                           reqContext.getValue("rdeXmlID")+
                                           reqContext.getValue("rdeXslXmlSeparator")+"/papp/"+
                                           applicationAlias+"/";
                        reqContext.putValue( "rdePortalApplicationLinkPrefix", linkPrefix );
                        // URL priority: the url attribute first, then nexturl (consumed, so it is
                        // used once), then lasturl, and finally initial-url. Only the lasturl case
                        // turns off URL preparation, because that URL is reused as it stands.
                        boolean mustPrepareAppUrl= true;
                        String eventUrl= initialUrl;
                        if ( url != null && url.length() > 0 ) {
                            eventUrl= url;
                        }
                        else {
                            String nextUrl= (String)appInst.getRuntimeProperty( "nexturl" );
                            if ( nextUrl != null ) {
                                eventUrl= nextUrl;
                                appInst.removeRuntimeProperty( "nexturl" );
                            }
                            else {
                                String lastUrl= (String)appInst.getRuntimeProperty( "lasturl" );
                                if ( lastUrl != null ) {
                                    eventUrl= lastUrl;
                                    mustPrepareAppUrl= false;
                                }
                            }
                        }

                        if ( logDebug ) {
                            String text= "Portal-DynaMent: postprocessIncludeMode applicationAlias="+applicationAlias+
                                " prepareUrl="+mustPrepareAppUrl+" url source=";
                            if ( url != null ) {
                                text += "parameter url";
                            }
                            else if ( appInst.getRuntimeProperty( "nexturl" ) != null ) {
                                text += "runtime next url";
                            }
                            else if ( appInst.getRuntimeProperty( "nexturl" ) != null ) {
                                text += "runtime last url";
                            }
                            else {
                                text += "initial-url";
                            }
                            text += " use url="+eventUrl;
                            portal_applicationLogger.trace( "{}", text );
                        }

                        // Each pass uses a fresh response proxy and follows at most the first
                        // redirect. The loop ends when no redirect was sent or after 10 passes. On
                        // the tenth pass redirectCount is 10, so the loop stops even if a redirect
                        // was sent.
                        String redirectUrl= null;
                        int maxRedirectLoop= 10;
                        int redirectCount= 0;
                        WebletResponseProxy respProxy= null; 
                        do {
                            redirectUrl= null;
                            redirectCount++;
                            respProxy= new WebletResponseProxy( context.getBaseSession().getId() );
                            // The last argument is true when there is no event URL or the URL is
                            // "rdeBase". It depends on the updated eventUrl and applicationAlias
                            // in every pass.
                            PortalApplicationWebletHelper.handleContextRequest( context.getBaseSession(), reqContext, respProxy,
									                                            applicationAlias, eventUrl, mustPrepareAppUrl, (eventUrl==null || "rdeBase".equals(eventUrl)) );
                            
                            if ( logDebug ) {
                                String text= "Portal-DynaMent response to analyze";
                                portal_applicationLogger.trace( "{}", text );
                            }
                            List sentRedirects= respProxy.getSentRedirects();
                            if ( sentRedirects != null ) {
                                Iterator iter= sentRedirects.listIterator();
                                // only the first redirect is followed
                                if ( iter.hasNext() ) {
                                    redirectUrl= (String) iter.next();
									// External redirect detected
                                    if ( redirectUrl.startsWith("external:") ) {
                                        XmlProcessDynaMent.doRedirect( context, getDocument(context), redirectUrl.substring("external:".length()));
										return null;
                                    }
                                    // Inference of application and eventUrl from redirectUrl
                                    eventUrl= redirectUrl;
                                    // Internal redirects drop the absolute prefix plus one more
                                    // character, the slash after it. The rest is tokenized on "/".
                                    // getAppAlias reads from the tokenizer first and getAppUrl
                                    // continues from where it stopped. A null alias leaves the
                                    // stripped string as the event URL.
                                    if ( eventUrl.startsWith( serverInfo.getRdeAbsolutePrefix() ) ) {
                                        eventUrl= eventUrl.substring( serverInfo.getRdeAbsolutePrefix().length()+1 );
                                        StringTokenizer tokenizer= new StringTokenizer( eventUrl, "/");
                                        applicationAlias= PortalApplicationWebletHelper.getAppAlias( tokenizer );
                                        if ( applicationAlias != null ) {
                                            eventUrl= PortalApplicationWebletHelper.getAppUrl( tokenizer, true );
                                        }
                                    }
                                    else {
                                        // A redirect outside the server prefix is still used as
                                        // the event URL for the next pass. Only this debug message
                                        // marks it.
                                        portal_applicationLogger.debug( "Can not following the redirect:{}", redirectUrl );
                                    }
                                }
                            }
                            // Printed strings are read only for debug logging and do not feed the
                            // result.
                            List printedStrings= respProxy.getPrintedStrings();
                            if ( printedStrings != null ) {
                                for ( Iterator iter= printedStrings.listIterator(); iter.hasNext(); ) {
                                    String text= (String) iter.next();
                                    if ( portal_applicationLogger.isDebugEnabled()  ) {
                                        text= "Portal-DynaMent response read string=\n"+text;
                                        portal_applicationLogger.debug( "{}", text );
                                    }
                                }
                            }
                       }
                       while ( redirectCount < maxRedirectLoop &&redirectUrl != null ) ;

                       // These reads see the proxy from the last loop pass, that is, the response
                       // after the final redirect.
                       String contentType= respProxy.getContentType();
                       String resultContentString= respProxy.getWebModuleResultString();
                       if ( resultContentString != null ) {
                           if ( portal_applicationLogger.isDebugEnabled()  ) {
                               String text= "Portal-DynaMent response read resultContentString=\n";
                               portal_applicationLogger.debug( "{}{}", text, resultContentString );
                           }
                       }
                       // sizeContentBuf stays -1 when the response used no output stream and is
                       // only logged. The buffer is taken before the writer and stream are closed.
                       byte[] resultContentBuf= null;
                       int sizeContentBuf= -1;
                       ControlledByteArrayOutputStream outputStream = respProxy.getControlledOutputStream();
                       if (outputStream != null) {
                           resultContentBuf = outputStream.getBuf();
                           sizeContentBuf = outputStream.size();
                           respProxy.closeControlledWriter();
                           respProxy.closeControlledOutputStream();
                       }

                       // A content encoding given by the response wins. Without one, the encoding
                       // is chosen from the content type, the bytes and the instance's encoding
                       // flags, with ISO-8859-1 as the fallback.
                       if ( resultContentString != null || resultContentBuf != null ) {
                           String encoding= respProxy.getContentEncoding();
                           if ( encoding == null ) {
                               // decide according to content type, content and application settings, falling back to ISO-8859-1
                               encoding= EncodingHelper.determineBestEncoding(
                                   respProxy.getContentEncoding(),
                                   contentType,
                               		resultContentBuf == null ? EncodingHelper.EMPTY_BYTEBUFFER : ByteBuffer.wrap(resultContentBuf),
                               		true, false, "ISO-8859-1", 
                               		appInst.getSubTypeDeclarationFlag(),
                               		appInst.getGuessUTF_8Flag(), appInst.getForceEncodingType() );
                           }

                           if ( portal_applicationLogger.isDebugEnabled()  ) {
                               String text= "Portal-DynaMent response read contentType="+contentType+" encoding="+encoding+"\n";
                               portal_applicationLogger.debug( "{}", text );
                           }

                           // Without an include-mode attribute, any content type containing "xml",
                           // compared in lower case, selects xml and everything else selects html.
                           // For example, "application/xhtml+xml" gives xml and "text/html" gives
                           // html.
                           if ( includeMode == null || includeMode.length()==0 ) {
                               includeMode= "html";
                               if ( contentType != null ) {
                        	       String ct= StringUtils.toLowerCase( contentType );
                        	       if ( ct.indexOf( "xml" ) != -1 ) {
                        	           includeMode= "xml";
                        	       }
                               }
                           }

                           if ( portal_applicationLogger.isDebugEnabled()  ) {
                               String text= "Portal-DynaMent response stream appInst="+applicationAlias+
                                       " includeMode="+includeMode+" encoding="+encoding+
                                       " bufSize="+sizeContentBuf+" appUrl="+eventUrl+"\n";
                               portal_applicationLogger.debug( "{}", text );
                           }

                           // In html mode a byte response is decoded with the chosen encoding,
                           // retrying with the platform default if that fails. Only the value of
                           // the body tag becomes resultString, per the class comment.
                           if ( "html".equals(includeMode) ) {
                               StringTool st= null;
                               if ( resultContentString == null ) {
                                   try {
                                       st= new StringTool( new String( resultContentBuf, encoding ) );
                                   } catch ( Exception ex ) {
                           			   logLogger.info("", ex);
                                       st= new StringTool( new String( resultContentBuf )  );
                                   }
                               }
                               else {
                                   st= new StringTool( resultContentString );
                               }
                               
                               if ( st != null ) {
                                   resultString = st.getTagValue("body", true, true);
                               }
                           }
                           else if ( "xml".equals(includeMode) ) {
                               // Robust parsing is tried first on the string, or else on the
                               // buffer with the chosen encoding.
                               if ( resultContentString != null ) {
                                   parsedDoc = XmlParser.parseRobust( resultContentString );
                               }
                               else if (resultContentBuf != null) {
                               	   parsedDoc = XmlParser.parseRobust(resultContentBuf, 0, -1, encoding);
                               }

                               // When robust parsing fails, the text is rebuilt: the start tag
                               // found by getDocumentElementTag, the root's inner text and an end
                               // tag from the first space-separated token of that start tag. This
                               // is put behind an XML declaration and parsed again.
                               if ( parsedDoc == null ) {
                                   if ( portal_applicationLogger.isDebugEnabled()  ) {
                                       String text= "Portal-DynaMent response "+(resultContentString != null ?  "[string]" : "[buf]")+" can't be parsed as XML, try again wiht added standard DOCTYPE etc.";
                                       portal_applicationLogger.debug( "{}", text );

                                   }
                                   // Decoding falls back from the chosen encoding to the platform
                                   // default. If both fail, resultString stays null and no reparse
                                   // is attempted.
                                   if ( resultContentString == null ) {
                                       try {
                                           resultString =  new String(resultContentBuf, encoding);
                                       } catch ( Exception ex ) {
                               			   logLogger.info("", ex);
                                           try {
                                               resultString = new String(resultContentBuf);
                                           }
                                           catch ( Exception ex2 ) {
                                   			   logLogger.info("", ex2);
                                           }
                                       }
                                   }
                                   else {
                                       resultString = resultContentString;
                                   }
                                   if ( resultString != null ) {
                                       String docTag= StringTool.getDocumentElementTag( resultString, false );
                                       StringTokenizer st= new StringTokenizer( docTag, " " );
                                       String docTagName= null;
                                       if ( st.hasMoreTokens() ) {
                                          docTagName= st.nextToken();
                                       }
                                       
                                       String text= new StringTool( resultString ).getTagValue( docTagName, false );
                                       XmlParser parser= new XmlParser();
                                       StringBuilder doc= new StringBuilder();
                                       doc.append("<?xml version=\"1.0\""); 
                                       if ( encoding != null ) {
                                           doc.append(" encoding=\"").append(encoding).append("\"");
                                       }
                                       // The document is assembled as "<?xml version=\"1.0\"
                                       // encoding=\"E\" ?><" + docTag + ">" + inner text + "</" +
                                       // name + ">", so attributes kept in docTag survive while
                                       // only the name closes the element.
                                       doc.append(" ?><").append(docTag).append(">").
                                           append(text).
                                           append("</").append(docTagName).append(">");
                                       parser.parse( doc.toString() );
                                       parsedDoc= parser.getDocument();
                                   }
                               }
                               else {
                                   // When the instance declares app-proxy-filter-xmlpi as
                                   // positive, each top-level processing instruction is turned
                                   // into request attributes. Instructions nested inside elements
                                   // are not visited.
                                   if ( BasicStringTool.isPositive( appInst.getDeclaredProperty( "app-proxy-filter-xmlpi" ) ) ) {
                                	   NodeList childNodes= parsedDoc.getChildNodes();
	                                   if ( childNodes != null ) {
		                                   int lenChildNodes= ( childNodes==null ? 0 : childNodes.getLength() );
		                                   if ( portal_applicationLogger.isDebugEnabled()  ) {
		                                       String text= "Portal-DynaMent response read xml processing instructions childNodes="+lenChildNodes;
		                                       portal_applicationLogger.debug( "{}", text );
		                                   }
		                                   for ( int i= 0; i < lenChildNodes; i++ ) {
		                                       // search for processing instructions
		                                       try {
		                                           Node childNode= childNodes.item(i);
		                                           if ( childNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ) {
			                                           ProcessingInstruction pi= ( ProcessingInstruction ) childNode;
			                                           // Example: for instance "crm" and the instruction
			                                           // target "cfg", data lang="de" produces attribute
			                                           // rde-rd:crm-cfg-lang. Its quoted value goes through
			                                           // trimAndTrimDelimiters. A token without "=" is
			                                           // skipped, and for "a=b=c" only "b" becomes the
			                                           // value.
			                                           String basename= "rde-rd:"+appInst.getName()+'-'+pi.getNodeName()+'-';
			                                           StringTokenizer data= new StringTokenizer( pi.getData(), " " );
			                                           while ( data.hasMoreTokens() ) {
			                                               String t= data.nextToken();
			                                               StringTokenizer dataToken= new StringTokenizer( t, "=" );
			                                               if ( dataToken.hasMoreTokens() ) {
                                                               String name= basename + dataToken.nextToken();
	                                                           if ( dataToken.hasMoreTokens() ) {
	                                                               String value= dataToken.nextToken();
	                                                               if ( value != null ) {
	                                                            	   value = StringTool.trimAndTrimDelimiters( value );
					                                                   if ( portal_applicationLogger.isDebugEnabled() ) {
					                                                       String text= "Portal-DynaMent response read xml processing instructions write request attribute name="+name+
					                                                               " value="+value;
					                                                       portal_applicationLogger.debug( "{}", text );
					                                                   }
	                                                                   NameBean nameBean= new NameBean( AttributeConstants.Source.REQUEST, name );
	                                                                   // The write dependency is recorded before the
	                                                                   // attribute is written, both with code 18 and the
	                                                                   // same value.
	                                                                   XmlDynamentHelper.noteWriteAttributeDependency( context, nameBean, 18, value, null, false );
					                                                   
	                                                                   AttributeDynamentHelper.writeAttribute( context, nameBean, 18, value, "", null  );
	                                                               }
	                                                           }
			                                               }
			                                           }
		                                           }
		                                       }
		                                       catch ( Exception ex ) {
                                     			   logLogger.info("", ex);
		                                       }
		                                   }
	                                   }
                                   }
                               }
                           }
                           else {
                               // Include modes other than html and xml pass the response string
                               // through unchanged. A buffer-only response then leaves
                               // resultString null.
                               resultString = resultContentString;
                           }
                       }
                    }
                    // An error message left in the request context adds an error even when content
                    // was produced; the content is still embedded.
                    if ( reqContext.getErrorMessage() != null ) {
                        addError( context, -23341 );
                    }
                } else {
                    // An inactive instance and a missing instance each add their own error code
                    // and produce no content.
                    portal_applicationLogger.debug("Portal-DynaMent appInst={}application connector inactive", applicationAlias);
                    addError( context, -23331 );
                }
            } else {
                portal_applicationLogger.debug("Portal-DynaMent appInst={}application connector not fount", applicationAlias);
                addError(context, -23321);
            }
        } catch ( Throwable t ) {
            if ( portal_applicationLogger.isDebugEnabled() ) {
                String text= "*** Portal-DynaMent response error";
                if ( portal_applicationLogger.isTraceEnabled() ) {
                	portal_applicationLogger.trace( "{}", t, text );
                }
                else {
                	portal_applicationLogger.debug( "{}", text );
                }
            }
        }
        
        // The parsed root belongs to another document, so it is deep-imported before being
        // appended. Text results have illegal XML characters escaped before going into CDATA.
        if (parsedDoc != null) {
            result = getDocument(context).createElement("rde-html-section");
            result.appendChild(getDocument(context).importNode(parsedDoc.getDocumentElement(), true));
        }
        else if( resultString != null ) {
            result = getDocument(context).createElement("rde-html-section");
            result.appendChild(getDocument(context).createCDATASection(BasicStringTool.escapeIllegalXmlChars(resultString)));
        }

        return result;
    }

    // force selects between requestPortalApplicationInstance, given the rdeServletServer
    // parameter, and a plain getPortalApplicationInstance. Both receive the current weblet
    // request.
    private IPortalApplicationInstance getApplicationInstance( String applicationAlias, Session session, XmlProcessingContext dmpContext, boolean force ) {
       IPortalApplicationInstance appInst= null;
       if ( force ) {
           appInst= ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().requestPortalApplicationInstance(session, applicationAlias,
                dmpContext.getData().getRequestParameters().getParameter("rdeServletServer"), true, (DSWebletRequest) dmpContext.getWebletRequest() );
       }
       else {
           appInst= ((AbstractSessionUserData)session.getSessionUserData()).getSessionPortalApplicationData().getPortalApplicationInstance( session, applicationAlias, true, (DSWebletRequest) dmpContext.getWebletRequest() );
       }
       return appInst;
    }

    /**
     * Called before DynaMent is processed. Checks for required
     * attributes.
     *
     * @param context
     *            The actual DynaMent processing context
     * @return true if the dynament should be executed.
     */
    @Override
    public boolean doPreProcess( XmlDynaMentProcessingContext context ) {
        // Only a non-empty processed application attribute lets the DynaMent run. Otherwise error
        // -23321 is reported and false is returned, so doProcess does not execute.
        boolean result= false;

        String alias= getProcessedAttribute( context, ATTR_APPLICATION, null );

        result = ! BasicStringTool.isEmptyString( alias ) ;

        if ( !result ) {
            XmlDynamentHelper.reportError( this, context, -23321, "Error", null  );
        }
        return result;
    }

    @Override
    public String getConstraintsPath( XmlDynaMentProcessingContext context ) {
        // The raw application attribute is appended, so "crm" gives
        // "reddot.portal.applications.crm", and an absent attribute gives a path ending in a dot.
        String alias= context.getDynamentElement().getAttribute( ATTR_APPLICATION );
        StringBuilder aliasattr= new StringBuilder( "reddot.portal.applications" );
        aliasattr.append('.').append(alias);
        return aliasattr.toString();
    }
}

/*
 * Rewrites proxied HTML responses. filterResponseString stores the application instance and
 * checker, then runs one HtmlParser over the text with a DefaultApplicationPortalCallBack. That
 * callback calls back into filter, startTag, endTag and the content hooks before passing each
 * event on to its parent class. The only change made here is to the href of base tags that the
 * checker's testTagValue rejects; the other hooks return their input unchanged and can be
 * overridden. The callback's init calls reset, which creates the writer used by print, println,
 * flush and getReport, so these need a reset first.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.portal.PortalConstants;
import de.elvotec.portal.app.IPortalApplicationInstance;
import de.elvotec.portal.app.RequestChecker;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Default implementation of the {@link IPortalApplicationFilter} interface. Parses the response with
 * {@link DefaultApplicationPortalCallBack} and rewrites the href of the HTML base tag. Can be overridden
 * to filter further tags and content.
 */

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name     = "$Name: 16.0.0.687_201612052302 $")
public class BasicFilter
implements IPortalApplicationFilter, PortalConstants, AttributeConstants {

    /**
     * Appended to the rewritten base href in place of the plain slash when the application
     * property app-proxy-filter-standardpath-replace is positive.
     */
    public static final String PREFIX_PATTERN  = "#RDE-REQUEST:rdePortalApplicationPrefix/#";

    /**
     * Set on every filterResponseString call; filter and isAborted read it, so that call must come
     * first.
     */
    private RequestChecker checker;

    // DOM stuff
    private HtmlParser parser = new HtmlParser();

    /**
     * Built once with this filter, so every parse run through it reports back to this instance.
     */
    private DefaultApplicationPortalCallBack callBack = new DefaultApplicationPortalCallBack(this);

    // report stuff
    private PrintWriter printer;
    private StringWriter report;
    /**
     * The unmodified href of the last base tag that was rewritten, or null after reset.
     */
    private String baseHref;

    private IPortalApplicationInstance appInst;

    public BasicFilter(){
    }

    public void reset(){
        this.report = new StringWriter();
        this.printer = new PrintWriter(report);
        this.baseHref=null;
    }

    /**
     @return Returns the checker.
     */
    public RequestChecker getChecker() {
        return checker;
    }

    /**
     @param checker The checker to set.
     */
    public void setChecker(RequestChecker checker) {
        this.checker = checker;
    }

    public String handleJavaScript( String jScript ){
        return jScript;
    }

    /**
     * Called for start and simple tags with the lower-cased tag name; a base tag is only rewritten
     * when the checker's test returns false.
     */
    public void filter( String tag, TagHandler.Attributes attributes)
    throws IOException {
        if ( ! getChecker().testTagValue(tag, attributes) ) {
            if ("base".equals(tag) ) {
                handleBaseTag( attributes );
            }
        }
    }

    public void 	endTag( String tag ){
    }

    public void 	startTag( String tag ){
    }

    /**
     * Of the parameters only appInst, sval and checker are read here. Returns null when the
     * checker reports an abort after parsing, otherwise the content the callback collected.
     */
    public String filterResponseString(RdeURL        urlObjekt,
                                       Session        hsess,
                                       WebletRequestContext ctx,
                                       IPortalApplicationInstance appInst,
                                       String        sval,
                                       String        contentType,
                                       RequestChecker checker ) {
        this.appInst = appInst;
        setChecker(checker);
        parser.parse(sval, callBack);
        if ( checker.isAborted() ) {
            return null;
        }
        String result = callBack.getContent();
        return result;
    }

    public void flush() {
        printer.close();
    }

    public void print( String x ) {
        printer.print(x);
    }

    /**
     * A null line is dropped here, while print hands null on to the PrintWriter, which writes the
     * text null.
     */
    public void println( String x ) {
        if ( x != null ) {
            printer.println(x);
        }
    }

    public String getReport() {
        return report.getBuffer().toString();
    }

    public boolean isAborted() {
        return checker.isAborted();
    }

    public DefaultApplicationPortalCallBack getCallBack() {
        return callBack;
    }

    // Points the base href at the portal server, keeping the path of the original href.
    private void handleBaseTag( TagHandler.Attributes attributes ){
        TagHandler.Attribute attr = attributes.getAttribute("href");
        if (attr!=null) {
            String newValue;
            this.baseHref=attr.getRawValue();
            String value=attr.getRawValue();
            // The server part comes from the virtual-host property for virtual hosts and from the
            // servlet server otherwise.
            if (appInst.isVirtualHost()){
                newValue=appInst.getDeclaredPropertyAsString("app-proxy-filter-virtualhost");
            }
            else{
                newValue=appInst.getServletServer();
            }
            if (BasicStringTool.isPositive(appInst.getDeclaredProperty("app-proxy-filter-standardpath-replace"))){
                newValue+=PREFIX_PATTERN;
            }else{
                newValue+="/";
            }
            int endOfServer= value.indexOf("//");
            if (endOfServer>-1){
                endOfServer= value.indexOf('/', endOfServer+2 );
                if (endOfServer > -1){
                    newValue+= value.substring(endOfServer+1);
                }
            }
            attr.setRawValue(newValue);
            // Both the raw value and a double-quoted form are replaced.
            attr.setValue("\"" + newValue + "\"");
        }
    }

    public String getBaseHref() {
        return baseHref;
    }

    public void setBaseHref(String baseHref) {
        this.baseHref = baseHref;
    }

    public String handleElementContent(String tag	, TagHandler.Attributes attrs	, String value ) {
        String result = value;
        return result;
    }

    public String handleComment( String comment ) {
        String result = comment;
        return result;
    }
}

package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

import java.util.StringTokenizer;

@RevisionInfo(revision="$Revision: 68750 $",name="$Name: 16.0.0.687_201612052302 $")
public class UrlPathTokens implements UrlPathTokensBean{
    private String webletName;
    private String sessionId;
    private String queryRemainder;
    /**
     * Erzeugungskonstruktor
     */
    public UrlPathTokens() {
        super();
        init();
    }

    /**
     * Erzeugungskonstruktor
     *
     * @param srvInfo connector: werkseinstellungen
     * @param pathInfo pathinfo, aus Request extrahiert
     * @param pathParamHandler die parametertabelle, die pfad-parameter enthält
     * @param requestParamHandler die parametertabelle, die request-parameter enthält
     */
    public UrlPathTokens(ServerInfo srvInfo, String pathInfo, ParameterHandler pathParamHandler,
            ParameterHandler requestParamHandler) {
        super();
        init();
        tokenizePathInfo(srvInfo, pathInfo, pathParamHandler, requestParamHandler);
    }

    /**
     * Komponenten initialisieren.
     */
    private void init() {
        webletName = null;
        sessionId = null;
        queryRemainder = "";
    }

    /**
     * Pathinfo "aufklopfen" und Daten im Bean hinterlegen.
     *
     * @param srvInfo connector: werkseinstellungen
     * @param pathInfo pathinfo, aus Request extrahiert
     * @param pathParamHandler die parametertabelle, die pfad-parameter enthält
     * @param requestParamHandler die parametertabelle, die request-parameter enthält
     */
    @SuppressWarnings("boxing")
    private void tokenizePathInfo(ServerInfo srvInfo, String pathInfo, ParameterHandler pathParamHandler,
        ParameterHandler requestParamHandler) {
        // A null pathInfo skips tokenizing entirely, so only the request parameter "weblet" or the
        // server default can supply the weblet name.
        if (pathInfo != null) {
            // StringTokenizer drops empty tokens, so "//a///b" yields just "a" and "b"; doubled
            // slashes never produce empty segments in the query remainder.
            StringTokenizer st = new StringTokenizer(pathInfo, "/");
            if (st.hasMoreTokens()) {
                StringBuilder queryRemainderStringBuffer = null;
                String s = handlePathParameter(st.nextToken(), pathParamHandler);
                // A leading session token means the URL carries no weblet name; webletName stays
                // null and is resolved from request parameters at the end.
                if (s.startsWith("SID-") || s.startsWith("XID-")) {
                    // sessionid ohne weblet-name
                    sessionId = WebletRequestUtils.getSessionId(s);
                } else {
                    // A segment starting with "nr" is moved into the thread's absolute prefix, and
                    // the next segment becomes the weblet-name candidate; with no further segment
                    // the candidate is null.
                    if (s.startsWith("nr")) {
                        // "nr"-Token wird Teil des absoluten Prefix
                        String prefix = srvInfo.getIdeaAbsolutePrefix() + "/" + s;
                        ThreadInfo ti = ThreadCenter.getThreadInfo();
                        ti.setParameter(ThreadInfo.ParameterType.IDEAABSOLUTEPREFIX, prefix);
                        if (st.hasMoreTokens()) {
                            s = handlePathParameter(st.nextToken(), pathParamHandler);
                        } else {
                            s = null;
                        }
                    }
                    // A null candidate (only an "nr" segment) is passed here; the else branch
                    // relies on it not being a known weblet.
                    if (WebletCache.existWeblet(s)) {
                        webletName = s;
                        if (st.hasMoreTokens()) {
                            // schauen, ob jetzt eine sessionid folgt
                            s = handlePathParameter(st.nextToken(), pathParamHandler);
                            // Only the segment directly after the weblet name is checked for a
                            // session id; a later "SID-" segment ends up verbatim in the query
                            // remainder.
                            if (s.startsWith("SID-") || s.startsWith("XID-")) {
                                // sessionid gefunden
                                sessionId = WebletRequestUtils.getSessionId(s);
                            } else {
                                // new StringBuilder(s) aufmachen
                                queryRemainderStringBuffer = new StringBuilder(s);
                            }
                        }
                    } else {
                        // An unknown first segment is kept as the start of the query remainder,
                        // not dropped, so "/foo/bar" gives remainder "foo/bar" and a default
                        // weblet.
                        if (s == null) {
                            queryRemainderStringBuffer = new StringBuilder();
                        } else {
                            queryRemainderStringBuffer = new StringBuilder(s);
                        }
                    }
                }
                // The buffer is still null here only when a session token or weblet name consumed
                // every checked segment, so the next segment starts the remainder without a
                // leading slash.
                if (st.hasMoreTokens()) {
                    // query-remainder aufbauen
                    if (queryRemainderStringBuffer == null) {
                        queryRemainderStringBuffer = new StringBuilder(handlePathParameter(st.nextToken(), pathParamHandler));
                    }
                    while (st.hasMoreTokens()) {
                        // Segments are rejoined with '/', but path parameters after ';' are
                        // stripped from each one, so "a;x=1/b" becomes "a/b".
                        queryRemainderStringBuffer.append('/');
                        queryRemainderStringBuffer.append(handlePathParameter(st.nextToken(), pathParamHandler));
                    }
                }
                // With no remainder segments, queryRemainder keeps its init value "" and is never
                // null.
                if (queryRemainderStringBuffer != null) {
                    queryRemainder = queryRemainderStringBuffer.toString();
                }
            }
        }
        // The request parameter "weblet" is removed only when it was used, so it does not leak
        // into later parameter handling; an empty value falls back to the server default and
        // stays.
        if (webletName == null) {
            webletName = requestParamHandler.getParameter("weblet");
            if (BasicStringTool.isEmptyString(webletName)) {
                webletName = srvInfo.getDefaultWebletName();
            } else {
                requestParamHandler.removeParameter("weblet");
            }
        }
    }

    /**
     * Pathinfo-Token auf Pfad-Parameter (nach ';', getrennt durch '&') untersuchen; gefundene Parameter
     * werden mit Prefix "rdePathparam-" in die Parameter-Tabelle übernommen.
     *
     * @param s Token, der Pathinfo-Komponente entstammt
     * @param paramHandler Parameter-Handler, der Parameter-Tabelle enthält, die um alles erweitert wird,
     *            was im Pathinfo-Token an parametern steckte
     * @return string, wenn keine parameter darin gefunden wurden, ansonsten der teil des strings, der nicht parameter betrifft.
     */
    public static String handlePathParameter(String s, ParameterHandler paramHandler){
        // Precondition: s must not be null. Without ';' the token is returned unchanged and the
        // handler is untouched.
        String result=s;
        String key, value, t;
        int ix=s.indexOf(';');
        if(ix>-1){
            result=s.substring(0,ix);
            t=s.substring(ix+1);

            // Only the first ';' splits, so "a;x=1;y=2" yields key "x" with value "1;y=2". Empty
            // pairs between '&&' are skipped by the tokenizer.
            StringTokenizer st = new StringTokenizer(t, "&");
            while(st.hasMoreTokens()){
                t=st.nextToken();
                ix=t.indexOf('=');
                // Only the first '=' splits, so "k=a=b" stores value "a=b"; keys and values are
                // URI-decoded after splitting, so an encoded '=' or '&' does not split.
                if(ix>-1){
                    key=t.substring(0,ix);
                    value=t.substring(ix+1);
                    // The prefix keeps path parameters apart from query parameters of the same
                    // name, e.g. "x=1" becomes "rdePathparam-x" = "1".
                    paramHandler.addParameter("rdePathparam-"+URIHelper.decode(key), URIHelper.decode(value));
                } else {
                    // A key without '=' is recorded with an empty value, so its presence can still
                    // be tested.
                    paramHandler.addParameter("rdePathparam-" +URIHelper.decode(t), "");
                }
            }
        }
        return result;
    }

    /**
     * Getter für Eigenschaft query remainder
     * @return Wert der Eigenschaft
     */
    public String getQueryRemainder() {
        return queryRemainder;
    }
    /**
     * Getter für Eigenschaft sessionId
     * @return Wert der Eigenschaft
     */
    public String getSessionId() {
        return sessionId;
    }
    /**
     * Getter für Eigenschaft webletName
     * @return Wert der Eigenschaft
     */
    @Override
    public String getWebletName() {
        return webletName;
    }
    /**
     * Setter für Eigenschaft webletName
     * @param webletName Wert der Eigenschaft
     */
    public void setWebletName(String webletName) {
        this.webletName = webletName;
    }
    /**
     * Setter für Eigenschaft sessionId
     * @param sessionId Wert der Eigenschaft
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    /**
     * Setter für Eigenschaft queryRemainder
     * @param queryRemainder Wert der Eigenschaft
     */
    public void setQueryRemainder(String queryRemainder) {
        this.queryRemainder = queryRemainder;
    }
    /**
     * Lieferung String-Rendition
     * @return String-Rendition
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "UrlPathTokens(webletName=" + getWebletName() + ", sessionId=" + getSessionId() + ", queryRemainder="
                + getQueryRemainder() + ")";
    }
}

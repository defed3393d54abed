package de.elvotec.idea.bb.weblet.support;

import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.ALLOW_NONSTRING_VALUES;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.ENCODED;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.NAME_ENCODED;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.NO_MULTIVALUES;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.NO_PREFIX_RDE;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.NO_STANDARDPARAMETER;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.REPEAT_MULITIVALUE_NAMES;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.VALUE_ENCODED;
import static de.elvotec.idea.bb.weblet.support.WebletRequestConstants.VALUE_UTF_8;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Context auf Basis eines Requests bzw. eines Basis-Contexts.<br>
 * Die eigenen Werte dieses Contexts stellen einen Zwischenspeicher f&uuml;r vorgenommene &Auml;nderungen
 * am Parameter-Set dar.<br>
 * Der Getter liefert zuerst die eigenen Werte und, wenn hier keine &Auml;nderung getroffen wurde,
 * die Werte aus dem Request bzw. dem baseContext.
 * Entfernte Werte werden durch ein Null-Objekt ausgeblendet.
 */
@RevisionInfo(revision="$Revision: 68914 $",name="$Name: 16.0.0.687_201612052302 $")
public class WebletRequestContext extends ValueContext{

    /**
     * Used for failures that are logged and swallowed, not rethrown.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Prefix für alle Parameter in der Variable
     */
    public static final String REQUEST_PROXY_NAME_PREFIX = "requestPrefix-";
    /**
     * Parametername für request method
     */
    public static final String REQUEST_PROXY_NAME_METHOD = REQUEST_PROXY_NAME_PREFIX
            + "method";
    /**
     * Objekt für Parameter, die null-verweise repräsentieren
     */
    private final static Object nullObject = new Object();
    /** Derzeitiger, dem Puffer zugrundeliegender Request */
    private DSWebletRequest request;

    /**
     * Basis-Context, aus dem Schlüssel- und Inhalts-Lieferungen erg&auml;nzt werden.
     */
    private ValueContext baseContext;
    /** Für renderer zu liefernder Fehlertext */
    private String errorMessage;

    /**
     * Static and shared by all instances; set only by internConfig, so it applies process-wide
     * after (re)configuration.
     */
    private static String paramTransferEncoding;
    private static boolean convertToEntity = false;

    /**
     * Erzeugungskonstruktor
     */
    public WebletRequestContext() {
        super();
        init();
    }
    /**
     * initialisiere die Komponenten
     */
    private void init() {
        request = null;
        baseContext = null;
        errorMessage = null;
    }

    /**
     * Erzeugungskonstruktor
     * @param req der Request, mit dem dieses Puffer-Objekt arbeitet
     */
    public WebletRequestContext(DSWebletRequest req) {
        this();
        this.request = req;
    }

    /**
     * Erzeugungskonstruktor
     * @param aBaseContext der Context, mit dem dieses Puffer-Objekt arbeitet
     */
    public WebletRequestContext(ValueContext aBaseContext) {
        this();
        baseContext = aBaseContext;
    }

    /**
     * @param context context to use for config
     */
    public static void config(ServiceConfigContext context){
        internConfig(context);
    }

    /**
     * @param context context to use for config
     */
    public static void internConfig(ServiceConfiguration context) {
        // Reset first so a reconfiguration without the "entity" setting turns entity conversion
        // off again.
        convertToEntity = false;
        paramTransferEncoding = context.getProperty("reddot.portalapp.paramTransferEncoding", null);
        if (StringUtils.isEmptyString(paramTransferEncoding)) {
            paramTransferEncoding = null;
        } else {
            paramTransferEncoding = paramTransferEncoding.trim();
            // "entity" alone gives entity conversion with default encoding; "entity/UTF-8" gives
            // entity conversion with encoding "UTF-8". Math.min keeps substring in range for the
            // 6-character "entity".
            if ("entity".equals(paramTransferEncoding) || paramTransferEncoding.startsWith("entity/")) {
                convertToEntity = true;
                paramTransferEncoding = paramTransferEncoding.substring(Math.min(paramTransferEncoding.length(), "entity/".length()));
                if (StringUtils.isEmptyString(paramTransferEncoding)) {
                    paramTransferEncoding = null;
                }
            }
        }
    }

    /**
     * Nachkonfiguration
     *
     * @param context Konfigurations-Objekt, mit dem Konfigurations-Information
     *        abrufbar ist
     */
    public static void reconfig(ServiceConfiguration context) {
        internConfig(context);
    }

    /**
     * Wert liefern, Rekurs zum baseContext des Puffers
     * @param aName der Parametername des gesuchten Wertes
     * @return den Wert des Parameters oder null
     */
    private Object getValues(String aName) {
        // Lookup order: local value (or its null mask), then the request if one is set, otherwise
        // baseContext. The request and baseContext are never both consulted.
        Object obj = super.getValue(aName);
        if(obj == nullObject) {
            return null;
        } else if (obj == null) {
            if (this.request != null) {
                // Unlike getValue, this returns every value as String[], so getParametersAsString
                // can write multi-valued parameters.
                obj = this.request.getParameterValues(aName);
            } else if (baseContext != null) {
                obj = baseContext.getValue(aName);
                // For an XML processing context, the raw request parameters are a second fallback
                // when the context itself has no value.
                if (obj == null && baseContext instanceof XmlProcessingContext) {
                    obj = ((XmlProcessingContext) baseContext).getData().getRequestParameters().getParameterValues(aName);
                }
            }
        }
        return obj;
    }
    /**
     * Wert liefern, rekursiv, also auch aus dem
     * Base-Context dieses Puffers
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue(String aName) {
        Object obj = super.getValue(aName);
        if(obj == nullObject) {
            return null;
        } else if (obj == null) {
            if (this.request != null) {
                // Only the first request value is returned here; use getValues for all of them.
                obj = ReflectionHelper.cast(this.request.getParameter(aName));
            } else if (baseContext != null) {
                obj = baseContext.getValue(aName);
                if (obj == null && baseContext instanceof XmlProcessingContext) {
                    obj = ReflectionHelper.cast(((XmlProcessingContext) baseContext).getData().getRequestParameters().getParameter(aName));
                }
            }
        }
        return (T) obj;
    }
    /**
     * Wert entfernen; Werte aus Request bzw. baseContext werden durch das Null-Objekt ausgeblendet
     * @param aName Name des zu entfernenden Parameters
     */
    @Override
    public void removeValue(String aName){
        // Removing locally alone would let the request or base value show through again, so a mask
        // is stored whenever a value is still visible.
        super.removeValue(aName);
        if (getValue(aName) != null) {
            putValue(aName, nullObject);
        }
    }

    @SuppressWarnings("unchecked")
    public Iterator<String> keysIterator() {
        return keysIterator(null, true);
    }

    @SuppressWarnings("unchecked")
    public Iterator<String> keysIterator(final String namePrefix) {
        return keysIterator(namePrefix, true);
    }

    /**
     * liefert Keys-Iterator zum Enumerieren aller Parameter
     * @param namePrefix Prefix des gesuchten Parameters
     * @param hideKeysWithProxyNullObject sollen entfernte (mit Null-Objekt belegte) Parameter ausgeblendet werden
     * @return den Key-Iterator
     */
    @SuppressWarnings("unchecked")
    public Iterator<String> keysIterator(final String namePrefix, final boolean hideKeysWithProxyNullObject){
        // Keys are gathered in order: XML request parameters, then request or base keys, then
        // local keys. Only local keys are deduplicated against the list, so the first two sources
        // can repeat a name.
        List<String> list = new ArrayList<String>();
        Enumeration<String> e = null;
        if (this.request != null) {
            e = this.request.getParameterNames();
        } else if (baseContext != null) {
            if (baseContext instanceof XmlProcessingContext) {
                Iterator<String> iter = ((XmlProcessingContext) baseContext).getData().getRequestParameters().iterator();
                while (iter.hasNext()) {
                    // A failure on one key is logged and skipped, so one bad entry does not abort
                    // the enumeration.
                    try {
                        String name = iter.next();
                        if (namePrefix != null && !name.startsWith(namePrefix)) {
                            continue;
                        }
                        if (hideKeysWithProxyNullObject && nullObject == super.getValue(name)) {
                            continue;
                        }
                        list.add(name);
                    } catch (Throwable t) {
                        logLogger.info("", t);
                    }
                }
            }
            // For an XML context, baseContext.keys() is also enumerated after its request
            // parameters.
            e = baseContext.keys();
        }
        if(e != null){
            while(e.hasMoreElements()){
                try{
                String name = e.nextElement();
                if (namePrefix != null && !name.startsWith(namePrefix)) {
                    continue;
                }
                if (hideKeysWithProxyNullObject && nullObject == super.getValue(name)) {
                    continue;
                }
                list.add(name);
            } catch (Throwable t) {
                logLogger.info("", t);
            }
        }
        }
        e = super.keys();
        while (e.hasMoreElements()) {
            try {
                String name = e.nextElement();
                if (namePrefix != null && !name.startsWith(namePrefix)) {
                    continue;
                }
                // Masked keys are hidden by default, so removed parameters disappear from
                // enumeration and serialization.
                if (hideKeysWithProxyNullObject && nullObject == super.getValue(name)) {
                    continue;
                }
                if (list.contains(name)) {
                    continue;
                }
                list.add(name);
            } catch (Throwable t) {
                logLogger.info("", t);
            }
        }
        return list.iterator();
    }

    /**
     * Erzwingung einer HTTP-Methode.
     * @param method die forcierte http-method
     */
    public void forceMethod(String method){
        putValue("rdeHttpForcedMethod", method);
    }

    /**
     * Rücksetzen der von forceMethod geforcten HTTP-Method
     */
    public void resetForcedMethod(){
        removeValue("rdeHttpForcedMethod");
    }
    /**
     * Liefert die HTTP-Methode: die erzwungene Methode, sonst die des Requests bzw. (ohne Request)
     * den Wert des Header-Parameters "method"; ist keine gesetzt, "GET".
     *
     * @return derzeitige request method als String
     * @see javax.servlet.http.HttpServletRequest#getMethod()
     */
    public String getMethod(){
        // An empty forced method counts as unset, so the request method applies.
        String method = (String)getValue("rdeHttpForcedMethod");
        if ((method == null) || (method.length() == 0)) {
            if (request != null) {
                method = request.getMethod();
            } else {
                method = (String)getValue("rde-rd:httpHeader-method");
            }
        }
        // Whitespace-only or missing methods fall back to "GET"; the result is never null or
        // empty.
        if (method == null || method.trim().length() == 0) {
            method = "GET";
        }
        return method;
    }

    /**
     * header-eintrag des Namens <code>name</code> liefern
     * @param name Name des zu liefernden Headers
     * @return den Wert des Header-Eintrags als String oder null.
     * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
     */
    public String getHeader(String name){
        Object superObject = getValue("rde-rd:httpHeader-" + name);
        // A removed header stays hidden even when a request exists; otherwise the live request
        // header wins over any locally stored value.
        if (nullObject == super.getValue("rde-rd:httpHeader-" + name)) {
            return null;
        } else if (request != null) {
            return request.getHeader(name);
        } else {
            return (String) superObject;
        }
    }

    /**
     * Löschen aller Parameter dieses Kontexts.<br>
     * Da dieses Objekt auch baseContext-Inhalte liefert, werden diese durch Vortäuschen des NULL-Wertes ausgeblendet.
     */
    public void removeAllValues(){
        // Iterates a snapshot list, so calling removeValue during the loop does not disturb
        // iteration.
        Iterator<String> keys = keysIterator();
        while(keys.hasNext()){
            removeValue(keys.next());
        }
    }

    /**
     * Liefert die Parameter als Query-String. Parameter ohne Wert werden weggelassen.
     * @return String, der direkt als Query eines Requests verwendet werden kann.
     * @see #getParametersAsString(int)
     */
    public String getParametersAsQuery(){
        return getParametersAsString(0);
    }

    /**
     * Liefert die Parameter encoded als Query-String. <br>
     * Parameter ohne Wert werden weggelassen; Mehrfachwerte werden mit wiederholtem Namen geschrieben.<br>
     * @return String, der direkt als Query eines Requests verwendet werden kann.
     *
     * @see #getParametersAsString(int, Set)
     * @see URIHelper#encode(String, String) encode-Routine.
     */
    public String getParametersAsQueryEncoded() {
        return getParametersAsString(REPEAT_MULITIVALUE_NAMES | ENCODED, null);
    }

    /**
     * Liefert die Parameter als String gemäß den übergebenen Flags.
     * Parameter ohne Wert werden weggelassen.
     *
     * @param flags Bitweise gesetzte Relevanzangabe: siehe Konstanten {@link WebletRequestConstants}
     * @return String, der direkt als Query eines Requests verwendet werden kann.
     * @see URIHelper#encode(String, String) encode-Routine.
     * @see #getParametersAsQueryEncoded()
     */
    @SuppressWarnings("boxing")
    public String getParametersAsString(int flags){
        return getParametersAsString(flags, null);
    }

    /**
     * Liefert die Parameter als String gemäß den übergebenen Flags.
     * Parameter ohne Wert werden weggelassen.
     *
     * @param flags Bitweise gesetzte Relevanzangabe: siehe Konstanten {@link WebletRequestConstants}
     * @param excludeParameters
     *            Parameter, die explizit aus dem Parametersatz aussortiert werden sollen.
     * @return String, der direkt als Query eines Requests verwendet werden kann.
     * @see java.net.URLEncoder#encode(java.lang.String, java.lang.String)
     * @see URIHelper#encode(String, String) encode-Routine.
     */
    @SuppressWarnings({ "boxing", "unchecked" })
    public String getParametersAsString(int flags, Set<String> excludeParameters){
        StringBuilder s = new StringBuilder();
        String name;
        String nameEnc;
        Object value;
        Iterator<String> names = keysIterator();
        boolean firstParameter = true;
        try{
            while(names.hasNext()){
                name = names.next();
                if (excludeParameters != null && excludeParameters.contains(name)) {
                    continue;
                }
                // Name filters use the unencoded name; NO_PREFIX_RDE matches case-sensitively on
                // "rde".
                if (   ((flags & NO_PREFIX_RDE)>0 && name.startsWith("rde"))
                        || ((flags & NO_STANDARDPARAMETER)>0 && WebletRequestUtils.isStandardParameterName(name))
                        ){
                    continue;
                }
                // Names are URI-encoded with the configured transfer encoding, or ISO-8859-1 when
                // none is configured.
                nameEnc = (flags & NAME_ENCODED)>0?URIHelper.encode(name,
                        org.apache.commons.lang.StringUtils.defaultIfEmpty(paramTransferEncoding, "ISO-8859-1")):name;
                value = getValues(name);
                String strValue = null;
                if(value instanceof String[]){
                    // With NO_MULTIVALUES every String[] is dropped, even a one-element array; an
                    // empty array is always dropped.
                    if ((flags & NO_MULTIVALUES)==0) {
                        String[]effValues = (String[])value;
                        if(effValues.length>0){
                            if(firstParameter == false){
                                s.append("&");
                            }
                            firstParameter = false;
                            s.append(nameEnc);
                            s.append("=");
                            s.append(getEncodedValueString(effValues[0], flags, paramTransferEncoding, convertToEntity));
                            for(int i=1; i<effValues.length; i++) {
                                // For values ["1","2"] this writes "b=1&b=2" with
                                // REPEAT_MULITIVALUE_NAMES and "b=1,2" without it. In the comma
                                // form, value commas are escaped only when VALUE_ENCODED is set.
                                if((flags&REPEAT_MULITIVALUE_NAMES)>0){
                                    s.append("&");
                                    s.append(nameEnc);
                                    s.append("=");
                                } else {
                                    s.append(",");
                                }
                                s.append(getEncodedValueString(effValues[i], flags, paramTransferEncoding, convertToEntity));
                            }
                        }
                    }
                } else if (value instanceof String){
                    strValue = (String)value;
                } else if ((flags&ALLOW_NONSTRING_VALUES)>0){
                    strValue = value.toString();
                }
                if(strValue != null){
                    if(firstParameter == false) {
                        s.append("&");
                    }
                    s.append(nameEnc);
                    s.append("=");
                    s.append(getEncodedValueString(strValue, flags, paramTransferEncoding, convertToEntity));
                    firstParameter = false;
                }
            }
        }catch (UnsupportedEncodingException uee){
            logLogger.critical("WebletRequestContext.getParametersAsString", uee);
        }
        return s.toString();
    }

    /**
     * gives encoded string out of strValue with flags informations and encodings
     * @param strValue the value of the request parameter which should be transfered
     * @param flags the flag integer which defines the resulting value
     * @param encoding the encoding to use; if empty, a default encoding is used
     * @param toEntity leads to convert chars to entity chars (e.g. 'ä' to '&amp;#228;')
     * @return encode strValue according to flags and encoding
     */
    private String getEncodedValueString(String strValue, int flags, String encoding, boolean toEntity) {
        String result = strValue;
        // Entity conversion runs before URL encoding, so "ä" becomes "&#228;" and then has '&',
        // '#' and ';' percent-encoded when VALUE_ENCODED is set. It works per UTF-16 char, so a
        // supplementary character becomes two entities.
        if (toEntity) {
            StringBuilder sb = new StringBuilder();
            for ( int i = 0; i < strValue.length(); i++ ) {
                char c = strValue.charAt( i );
                if ( (int)c > 0x7F ) {
                    sb.append("&#").append((int)c ).append(';');
                } else {
                    sb.append(c);
                }
            }
            result = sb.toString();
        }
        if((flags & VALUE_ENCODED) > 0){
            try {
                // VALUE_UTF_8 selects URLEncoder with default UTF-8; otherwise URIHelper is used
                // with default ISO-8859-1. A configured encoding overrides either default.
                if ((flags & VALUE_UTF_8) > 0) {
                    result = URLEncoder.encode(
                        result, org.apache.commons.lang.StringUtils.defaultIfEmpty(encoding, "UTF-8"));
                } else {
                    result = URIHelper.encode(
                        result, org.apache.commons.lang.StringUtils.defaultIfEmpty(encoding, "ISO-8859-1"));
                }
            } catch (UnsupportedEncodingException e) {
                logLogger.critical("WebletRequestContext.getEncodedValueString", e);
            }
        }
        return result;
    }
    /**
     * Getter für Eigenschaft ErrorMessage
     * @return Wert der Eigenschaft
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * Setter für Eigenschaft ErrorMessage
     * @param ErrorMessage Wert der Eigenschaft
     */
    public void setErrorMessage(String ErrorMessage) {
        this.errorMessage = ErrorMessage;
    }
    public DSWebletRequest getRequest() {
        return request;
    }
    public ValueContext getBaseContext() {
        return baseContext;
    }
    /**
     * Liefert den Query-String des Requests
     */
    public String getQueryString() {
        String result = null;
        // With no request, only an XML processing context supplies a query string; other base
        // contexts give null.
        if ( request != null )
            result = request.getQueryString();
        else if ( baseContext != null && baseContext instanceof XmlProcessingContext ) {
            WebletRequest wr = ((XmlProcessingContext)baseContext).getWebletRequest();
            result = wr != null ? wr.getHttpServletRequest().getQueryString() : null;
        }
        return result;
    }
    /**
     * Setzt {@link #request}
     */
    public void setRequest( DSWebletRequest request ) {
        this.request = request;
    }
}

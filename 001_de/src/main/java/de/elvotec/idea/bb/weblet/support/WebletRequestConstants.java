package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public class WebletRequestConstants{
    /**
     * Holds constants only; the private constructor prevents instantiation.
     */
    private WebletRequestConstants() {
        // keine Instanzen
    }
    /** Parametername für internen Aufrufer */
    public static final String PARAM_INTERNALCALLER = "rdeInternalCaller";
    /** Namen der Standard-Request-Parameter (nicht veränderbar) */
    public static final Collection<String> STANDARDPARAMETERNAMES;
    static {
        // Names here count as standard parameters and are filtered by the NO_STANDARDPARAMETER
        // flag; matching is exact and case-sensitive.
        Collection<String> col = new HashSet<String>();
        col.add("rde-rd:path-info");
        col.add("rde-rd:query-string");
        col.add("rdePrefix");
        col.add("rdeAbsolutePrefix");
        col.add("rdeContextRoot");
        col.add("rdeServletMapping");
        col.add("rde-rd:dynament-result");
        col.add("rdeHttpsServer");
        col.add("rdeHttpServer");
        col.add("rdeServletServer");
        col.add("rdeInternalCaller");
        col.add("rde-rd:contentname");
        col.add("cpssessionid");
        col.add("cpsapplication");
        // The wrapper makes the published set read-only; add names only in this block.
        STANDARDPARAMETERNAMES = Collections.unmodifiableCollection(col);
    }

    /**
     * System-Property für die maximale Upload-Größe
     */
    public static final String SYSPROP_MAXUPLSIZE = "reddot.idea.upload.maxsize";

    /**
     * Name des Wertes für die Rel-ID des Weblet-Requests
     */
    public static final String VALUE_WEBLETREQUEST_RELID = "rdeRequestRelId";

    /**
     * possible value for the method of decoding request parameters<br>
     * use this value to disable decoding at all<br>
     */
    public static final String PARAM_DECODE_METHOD_NONE = "none";
    /**
     * possible value for the method of decoding request parameters<br>
     * in this case decodeMethod will be detected automatically
     */
    public static final String PARAM_DECODE_METHOD_GUESS = "guess";


    // Flags for getParametersAsString
    /**
     * filter flag for getParametersAsString: {@value}<br>
     * no standard parameters<br>
     * <br>
     * hint use {@link WebletRequestUtils#isStandardParameterName(String)} to check whether
     * a parameter is a standard parameter<br>
     */
    public static final int NO_STANDARDPARAMETER   = 1;
    /** filter flag for getParametersAsString: {@value} */
    public static final int NO_MULTIVALUES   = 2;
    /**
     * flag for getParametersAsString: {@value}<br>
     * multivalue parameters are written as 'b=1&b=2&b=3' instead of 'b=1,2,3'
     */
    public static final int REPEAT_MULITIVALUE_NAMES = 4;

    /**
     * filter flag for getParametersAsString: {@value}
     *
     * {@link #NAME_ENCODED} encodes parameter names by URIENCODE<br>
     */
    public static final int NAME_ENCODED        =  8;


    /**
     * filter flag for getParametersAsString: {@value}<br>
     * encodes parameter values
     */
    public static final int VALUE_ENCODED       = 16;
    /**
     * Combines both encoding bits: 8 + 16 = 24, equal to NAME_ENCODED | VALUE_ENCODED because the
     * bits do not overlap.
     */
    public static final int ENCODED = NAME_ENCODED + VALUE_ENCODED; //24

    /**
     * filter flag for getParametersAsString: {@value}<br>
     * allows Not-String values, which are written by toString()<br>
     */
    public static final int ALLOW_NONSTRING_VALUES  = 32;

    /**
     * filter flag for getParametersAsString: {@value}<br>
     * no parameters prefixed with 'rde'<br>
     */
    public static final int NO_PREFIX_RDE       = 64;

    /**
     * filter flag for getParametersAsString: {@value}<br>
     */
    public static final int NO_RDELOCALEATTR    = 128;
    /**
     * Sets encoding to UTF-8. Default is ISO-8859-1.<br>
     */
    public static final int VALUE_UTF_8        = 256;

    // Flags for parseAttachmentData
    /** set to check for full multipart parse */
    public static final int MULTIPART_PARSE_FULL              = 0;
    /** parse up to the next attachment */
    public static final int MULTIPART_PARSE_TO_NEXT_ATTACHMENT = 1;
    /** parse next attachment */
    public static final int MULTIPART_PARSE_NEXT_ATTACHMENT   = 2;
    /** parse next field */
    public static final int MULTIPART_PARSE_NEXT_FIELD        = 3;
}

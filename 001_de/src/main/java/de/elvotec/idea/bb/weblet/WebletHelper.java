/*
 * Static helpers for weblet request handling. config reads settings that map illegal characters to
 * replacement characters. It also collects web form definitions by reflectively calling a static
 * no-argument method on every weblet class listed in WebletCache, keeping the first definition
 * found for each id. The remaining methods replace illegal characters in text, run content actions
 * for an event, fill error-page templates from session data saved by setErrorInfoAttribute, format
 * dates and resolve the session cookie name. config must run before getWebFormDefinition or
 * doReplaceIllegalChars, because both read maps that config creates.
 */
package de.elvotec.idea.bb.weblet;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.process.WebFormDefinition;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.content.events.ContentAction;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.owasp.esapi.ESAPI;

@RevisionInfo(revision = "$Revision: 67718 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletHelper {

    /**
     * Only static members, so no instances.
     */
    private WebletHelper() {}
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);
    private static final Logger cookiesLogger = LoggerFactory.getLogger(LoggerConstants.COOKIES);
    
    /**
     * The weblet class must declare this as a public static method with no parameters, since it is
     * found by getMethod and invoked with a null target.
     */
    public static final String WEBLET_DEFINITIONS_METHOD = "getWebFormDefinitions";

    /**
     *  Whether illegal chars get replaced in incoming values
     */
    public static boolean replaceIllegalChars = false;

    /**
     * Key:   char from the illegal charset
     * Value: char from the replace charset
     */
    private static Map<Character, Character> illegalToLegalCharsetMap;

    /**
     * Sorted by web form id; null until config finishes.
     */
    private static Map<String, WebFormDefinition> webFormDefinitions = null;

    public static void config(ServiceConfigContext context) {

        // A new map is created on each config call, and the map returned by MemoryManager.register
        // is the one filled below.
        illegalToLegalCharsetMap = MemoryManager.register(WebletHelper.class.getName(), new HashMap<Character, Character>());

        // The flag stays true only when the property is positive and both charset properties are
        // non-empty after trimming. If either list fails to parse or the sizes differ, for example
        // illegal "3c,3e" with replace "20", no pair is stored but the flag remains true.
        replaceIllegalChars = BasicStringTool.isPositive(context.getProperty("reddot.replace.illegal.chars", ""));
        if (replaceIllegalChars) {
            String icss = context.getProperty("reddot.illegal.charset", "").trim();
            String rcss = context.getProperty("reddot.replace.charset", "").trim();
            replaceIllegalChars = ( icss.length() > 0 && rcss.length() > 0 );
            if (replaceIllegalChars) {
                List<Character> illegals = parseDeclaredCharsString(icss);
                List<Character> replaces = parseDeclaredCharsString(rcss);
                // Characters are paired by position: the i-th illegal code maps to the i-th
                // replacement code.
                if (illegals != null && replaces != null && illegals.size() == replaces.size()) {
                    int hashLen = illegals.size();
                    for (int i = 0; i < hashLen; i++) {
                        illegalToLegalCharsetMap.put(illegals.get(i), replaces.get(i));
                    }
                }
            } else {
                //replaces nothing
                replaceIllegalChars = false;
            }
        }

        Map<String, WebFormDefinition> definitionMap = new TreeMap<String, WebFormDefinition>();

        // Each value of the WebletCache mapping is used as a class name to inspect.
        for (String key : WebletCache.getMapping().keySet()) {
            String className = WebletCache.getMapping().get(key);
            WebFormDefinition[] defs = getWebletWebFormDefinitions(className);

            if (defs != null && defs.length > 0) {

                for (WebFormDefinition def : defs) {

                    String id = def.getWebFormId();
                    def.setWebletClassname(className);

                    // The first definition for an id wins and later duplicates are ignored, so the
                    // mapping's iteration order decides the winner. The weblet class name is still
                    // set on every definition, including ignored ones.
                    if (definitionMap.get(id) == null) {
                        definitionMap .put(id, def);
                    }
                }
            }
        }
        // The field is assigned only after the whole map is built.
        webFormDefinitions = definitionMap;
    }

    /**
     * Returns null when the class cannot be loaded, lacks the method, or the call fails. Failures
     * thrown inside the weblet method are logged with their target exception, other exceptions are
     * logged at info level, and linkage errors are printed only to Console.ignore.
     */
    private static WebFormDefinition[] getWebletWebFormDefinitions(String className) {

        WebFormDefinition[] array = null;

        try {
            Class<?> classObj = ReflectionHelper.forName("InternalWeblet.getWebletWebFormDefinitions", className) ;
            Method method = classObj.getMethod(WEBLET_DEFINITIONS_METHOD);

            if (method != null) {
                try {
                    // Passing a null target means the method is called statically; a result of
                    // another type fails the cast and is caught and logged by the general
                    // Exception branch.
                    array = (WebFormDefinition[])ReflectionHelper.invoke(
                                "InternalWeblet.getWebletWebFormDefinitions", method, null);
                }
                catch(NullPointerException e) {
                    e.printStackTrace(Console.ignore);
                    array = null;
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace(Console.ignore);
        } catch (ClassNotFoundException e) {
            e.printStackTrace(Console.ignore);
        } catch (InvocationTargetException e) {
            logger.info("WebletHelper.getWebletWebFormDefinitions", e.getTargetException());
        } catch (Exception ex) {
            logger.info("WebletHelper.getWebletWebFormDefinitions", ex);
        } catch (LinkageError e) {
            e.printStackTrace(Console.ignore);
        }

        return array;	
    }

    public static Map<String, WebFormDefinition> getWebFormDefinitions() {
       return webFormDefinitions;
    }

    /**
     * Returns null for an unknown id.
     */
    public static WebFormDefinition getWebFormDefinition(String webFormId) {
        return webFormDefinitions.get(webFormId);
    }

    /**
     * Parses comma-separated hexadecimal code units, so " 3c, 3e " yields '<' and '>'. Empty
     * tokens from consecutive commas are skipped, and one bad token makes the whole result null.
     * The char cast keeps only the low 16 bits, so "10041" becomes 0x0041.
     */
    private static List<Character> parseDeclaredCharsString(String chars) {
        List<Character> result = new ArrayList<Character>();
        StringTokenizer st = new StringTokenizer(chars, ",");

        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            try {
                result.add((char) Integer.parseInt(token, 16));
            } catch (NumberFormatException nfe) {
                logger.error("Illegal value in reddot.illegal.charset [{}]", token);
                return null;
            }
        }
        return result;
    }


    /**
     * Parses key-value pairs
     *
     * @param paramMap Map with key-value pairs (String paramName, Object paramValue)
     * @return two-dim array with param data
     */
    final public static String[][] parseParamMap(
            final Map<String, Object> paramMap
    ) {
        // A null or empty map gives null rather than an empty array. Rows follow the map's
        // iteration order, and every value must be non-null because toString is called on it.
        if (paramMap != null && !paramMap.isEmpty()) {
            String[][] params = new String[paramMap.size()][2];
            int paramNum = 0;
            for (Map.Entry<String, Object> paramEntry : paramMap.entrySet()) {
                params[paramNum][0] = paramEntry.getKey();
                params[paramNum][1] = paramEntry.getValue().toString();
                paramNum++;
            }

            return params;
        }

        return (String[][]) null;

    }

    /**
     * Replacing illegal chars in incoming values
     * @param text - a template to replace illegal chars in
     */
    public static String doReplaceIllegalChars(String text) {
        // Characters are replaced by index in a copy that is created only on the first hit, so
        // text with no hits returns the same instance. With '<' mapped to a space, "a<b" becomes
        // "a b". text must not be null, and the map must exist.
        List<Character> replacedChars = null;
        String result = text;
        StringBuilder buff = null;

        for (int i = 0; i < text.length(); i++) {
            Character c = text.charAt(i);
            Character r = illegalToLegalCharsetMap.get(c);
            if (r != null) {
                if (buff == null) {
                    buff = new StringBuilder(text);
                }
                if (logger.isTraceEnabled()) {
                    if (replacedChars == null) {
                        replacedChars = new ArrayList<Character>();
                    }
                    replacedChars.add(c);
                    replacedChars.add(r);
                }
                buff.setCharAt(i, r);
            }
        }

        if (buff != null) {
            result = buff.toString();

            if (logger.isTraceEnabled() && replacedChars != null) {
                // Pairs are stored flat as illegal and replacement characters and read two at a
                // time. They are gathered only when trace is enabled but logged at debug level.
                StringBuilder sb = new StringBuilder(replacedChars.size() * 8);
                int i = 0;
                while (i < replacedChars.size()) {
                    sb.append(Integer.toHexString(replacedChars.get(i++)))
                            .append("->")
                            .append(Integer.toHexString(replacedChars.get(i++)))
                            .append(", ");
                }
                logger.debug("illegal characters replaced:{}", sb.toString());
            }
        }

        return result;
    }

    /**
     * Every action whose event equals the given event runs in list order, and each receives the
     * previous action's output. A null protocol or an empty action list returns docStr unchanged.
     */
    public static CharSequence processContentActions(WebletSession session, DSWebletRequest req, DSWebletResponse resp,
                                                      CharSequence docStr, DocumentRequestProtocol drp, int event)
    {
        if (drp != null) {
            List<ContentAction> actions = drp.getContentActions();
            if (actions != null && ! actions.isEmpty()) {
                for (ContentAction action : actions) {
                    if (event == action.getEvent()) {
                        // The content name is read from the protocol parameter "ContentName" and
                        // passed to each action.
                        String contentId = (String) drp.getParam("ContentName");
                        logger.trace("External Processing: Executing action '{}' for the content '{}' ...",
                                      action.getId(true), contentId);
                        docStr = action.execute(session, req, resp, docStr.toString(), contentId);
                    }
                }
            }
        }
        return docStr;
    }

	/**
	 * @return Replace the placeholders in an exception page template with actual current values for the user session
	 * To use this method, first call WebletHelper.setErrorInfoAttribute to set values in the user session
	 * 
	 */
	public static String replacePlaceholders(WebletSession session, WebletRequest request, String exceptionTemplate) {
		// The snapshot stored by setErrorInfoAttribute is preferred; without it, the live session
		// values are used. HOME and FIRST may end up null, LAST falls back to the home URL, and
		// PROJECT, XSL and XML fall back to "".
		Map<String, String> errorInfoMap = (Map<String, String>) session.getAttribute("rdeErrorInfo");
		Map<String, String> placeholderValues = new HashMap<String, String>();
		placeholderValues.put("SID", session.getId());
		String homeUrl = getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoHome", "rde-rd:idea.masterservlet.homeurl", null);
		placeholderValues.put("HOME", homeUrl);
		placeholderValues.put("FIRST", replaceWithAsterisks(
				getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoFirst", "rde-rd:idea.masterservlet.firsturl", null), ""));
		placeholderValues.put("LAST", replaceWithAsterisks(
				getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoLast", "rde-rd:idea.masterservlet.lasturl", null), homeUrl));
		placeholderValues.put("CURRENT", replaceWithAsterisks(
				getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoCurrent", "rde-rd:idea.masterservlet.currenturl", null), ""));
		// PREFIX comes from the current request, and a null value deletes its placeholder.
		placeholderValues.put("PREFIX", request.getParameter("rdePrefix"));
		placeholderValues.put("PROJECT", getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoProject", "rde-rd:idea.masterservlet.projectid", ""));
		placeholderValues.put("XSL", getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoXsl", "rde-rd:session.xsl.id", ""));
		placeholderValues.put("XML", getErrorInfoAttributeValue(session, errorInfoMap, "rdeErrorInfoXml", "rde-rd:session.xml.id", ""));
		return parseExceptionTemplate(placeholderValues, exceptionTemplate);
	}

	/**
	 * Placeholders whose name is not a key of placeholderValues are left untouched. Matches are
	 * replaced from last to first so earlier start and end offsets stay valid. With HOME set to
	 * "a&b", "Go <%HOME%>" becomes "Go a&amp;b".
	 */
	public static String parseExceptionTemplate(Map<String, String> placeholderValues, String exceptionTemplate) {
		LinkedList<MatchResult> results = new LinkedList<MatchResult>();
		// Matches "<%NAME%>" or "<%NAME.func(args)...%>". Group 1 is the name and group 2 is the
		// whole chain of function calls, while group 0 spans the whole placeholder.
		Pattern pattern = Pattern.compile("<%(\\w+)((?:\\.(\\w+)\\(.*?\\))*)%>");
		Matcher matcher = pattern.matcher(exceptionTemplate);
		StringBuilder replacedTemplate = new StringBuilder(exceptionTemplate);
		// collect all known placeholders (match results)
		while (matcher.find()) {
			// containsKey is used, so a key mapped to null is still collected and its placeholder
			// is then deleted.
			if (placeholderValues.containsKey(matcher.group(1))) {
				results.add(matcher.toMatchResult());
			}
		}
		// replace all matches
		InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
		// Walks from the last match to the first.
		Iterator<MatchResult> matchResIterator = results.descendingIterator();
		while (matchResIterator.hasNext()) {
			MatchResult curMatch = matchResIterator.next();
			String value = placeholderValues.get(curMatch.group(1));
			String inlineFunctions = curMatch.group(2);
			if (value==null) {
				// value is null, delete the placeholder
				replacedTemplate.delete(curMatch.start(), curMatch.end());
			} else if (!StringUtils.isEmptyString(inlineFunctions)) {
				// substring(1) strips the leading dot, so ".f(x)" is passed as "f(x)". A null
				// function result deletes the placeholder.
				String inlineFunctionResult = inlineFunctionParser.handleFunctions(value, inlineFunctions.substring(1));
				if(inlineFunctionResult != null) {
					replacedTemplate.replace(curMatch.start(), curMatch.end(), inlineFunctionResult);
				} else {
					replacedTemplate.delete(curMatch.start(), curMatch.end());
				}
			} else {
				// default procedure - encode for HTML
				String defaultEncoded = ESAPI.encoder().encodeForHTML(placeholderValues.get(curMatch.group(1)));
				replacedTemplate.replace(curMatch.start(), curMatch.end(), defaultEncoded);
			}
		}
		return replacedTemplate.toString();
	}

	/**
	 * Copies the current session values into a serializable map under "rdeErrorInfo" and into
	 * separate attributes, so replacePlaceholders sees the values from this moment. Project, XSL
	 * and XML default to "", while the URLs and the prefix may be null.
	 */
	public static void setErrorInfoAttribute(WebletSession session, WebletRequest request) {
		String sid = session.getId();
		String prefix = request.getParameter("rdePrefix");
		String homeUrl = (String) session.getValue("rde-rd:idea.masterservlet.homeurl");
		String firstUrl = (String) session.getValue("rde-rd:idea.masterservlet.firsturl");
		String lastUrl = (String) session.getValue("rde-rd:idea.masterservlet.lasturl");
		String currentUrl = (String) session.getValue("rde-rd:idea.masterservlet.currenturl");
		String project = session.getValue("rde-rd:idea.masterservlet.projectid")==null?"":(String) session.getValue("rde-rd:idea.masterservlet.projectid");
		String xsl = session.getValue("rde-rd:session.xsl.id")==null?"":(String) session.getValue("rde-rd:session.xsl.id");
		String xml = session.getValue("rde-rd:session.xml.id")==null?"":(String) session.getValue("rde-rd:session.xml.id");
		Map<String, String> errorInfoMap = new HashMap<String, String>();
		errorInfoMap.put("rdeErrorInfoHome", homeUrl);
		errorInfoMap.put("rdeErrorInfoFirst", firstUrl);
		errorInfoMap.put("rdeErrorInfoLast", lastUrl);
		errorInfoMap.put("rdeErrorInfoCurrent", currentUrl);
		errorInfoMap.put("rdeErrorInfoProject", project);
		errorInfoMap.put("rdeErrorInfoXsl", xsl);
		errorInfoMap.put("rdeErrorInfoXml", xml);
		session.setAttribute("rdeErrorInfo", (Serializable) errorInfoMap);
		session.setAttribute("rdeErrorInfoSid", sid);
		session.setAttribute("rdeErrorInfoPrefix", prefix);
		session.setAttribute("rdeErrorInfoHome", homeUrl);
		session.setAttribute("rdeErrorInfoFirst", firstUrl);
		session.setAttribute("rdeErrorInfoLast", lastUrl);
		session.setAttribute("rdeErrorInfoCurrent", currentUrl);
		session.setAttribute("rdeErrorInfoProject", project);
		session.setAttribute("rdeErrorInfoXsl", xsl);
		session.setAttribute("rdeErrorInfoXml", xml);
	}

	/**
	 * When the map exists it is used exclusively: a key missing from the map falls straight to
	 * defaultValue without consulting the session.
	 */
	private static String getErrorInfoAttributeValue(WebletSession session,	Map<String, String> errorInfoMap, String errorKey, String sessionKey, String defaultValue) {
		String result;
		if (errorInfoMap != null) {
			result = errorInfoMap.get(errorKey);
		} else {
			result = (String) session.getValue(sessionKey);
		}
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * A null url returns defaultUrl, which is not passed through StringTool.
	 */
	private static String replaceWithAsterisks(String url, String defaultUrl) {
		String result;
		if (url != null) {
			result = StringTool.replaceWithAsterisks(url);
		} else {
			result = defaultUrl;
		}
		return result;
	}
        
        /**
        * Returns string-formatted date and time according to the GUI locale
        */
        public static String getDateFormat(WebletSession session, long time) {
            // Uses the SHORT date and time styles for the session's GUI locale; a new formatter is
            // created on every call.
            DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, session.getGuiLocale());
            return formatDate.format(new Date(time));
        }


    public static String getCpsSessionIdCookieNameStatic(WebletRequest request) {

        String prjID = null;
        // The project ID is read only for DSWebletRequest instances; otherwise null is passed to
        // CookieHandler.
        if (request instanceof DSWebletRequest) {
            prjID = request.getParameter("rdeProjectID");
        }

        String result = CookieHandler.getSessionIdCookieNameDeclared(prjID, null, request);
        cookiesLogger.debug("getCpsSessionIdCookieName project={} name={}",prjID, result);

        return result;
    }
	
}

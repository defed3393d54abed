package de.elvotec.liveserver.inlinefunction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.user.CoaUserImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.ipauthentication.api.IpAuthenticationService;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.Mime;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderTokenControllerFactory;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;

@ReflectionMarker (caller = "InlineFunctionResult.invoke")
@RevisionInfo(revision = "$Revision: 66602 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LsInlineFunctions {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);
    private IpAuthenticationService ipAuthenticationService;
    private ConstraintExpressionCache constraintExpressionCache;


    // The two services must be set here before evaluateExpression or checkIpRange is used,
    // otherwise those calls fail on a null field.
    public void config(ServiceConfigContext context) {
        ipAuthenticationService = context.getService(IpAuthenticationService.class);
        constraintExpressionCache = context.getService(ConstraintExpressionCache.class);
    }

    /**
     * replace placeholders
     * 
     * @param url
     *            url with placeholder
     * @param session
     *            da session
     * @param request
     *            da request
     * @return url without placeholder
     */
    public String replacePlaceholders(String url, WebletSession session, DSWebletRequest request) {
        // The three nulls go to the factory as passed; only the session and request are supplied.
        PlaceholderTokenController ptc = PlaceholderTokenControllerFactory.newInstance(session, request, null, null, null);
        StringBuilder result = new StringBuilder();
        PlaceholderUtils.replace(ptc, url, result);
        return result.toString();
    }

    /**
     * evaluates an expression
     *
     * @param expressionText
     *            text with conditions
     * @param inlineFunctionDatas
     *            da inlineFunctionDatas
     * @return true, false or ERROR
     */
    public String evaluateExpression(final String expressionText, final InlineFunctionDatasWrapper inlineFunctionDatas) {
        return evaluateExpression(expressionText, inlineFunctionDatas.getDelegate());
    }

    private String evaluateExpression(final String expressionText, final InlineFunctionDatas inlineFunctionDatas) {
        final InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(inlineFunctionDatas);
        ConstraintsEvaluationContextImpl constraintsEvaluationContext = new ConstraintsEvaluationContextImpl();
        constraintsEvaluationContext.setInlineFunctionParser(inlineFunctionParser);
        Expression expression = constraintExpressionCache.fetch(expressionText, constraintsEvaluationContext);
        String result;
        // The cache reports parse problems through the context rather than by throwing. The error
        // message has to be checked before evaluate is called, because the expression is not used
        // when parsing failed.
        if (constraintsEvaluationContext.getErrorMessage() != null) {
            log.warn("invalide expression: {}", constraintsEvaluationContext.getErrorMessage());
            result = "ERROR";
        } else {
            result = Boolean.toString(expression.evaluate(constraintsEvaluationContext));
        }
        return result;
    }
    public String evaluateExpression(String expressionText, XmlDynaMentProcessingContext context) {
        final String result = evaluateExpression(expressionText, context.getInlineFunctionDatas());
        return result;
    }

    /**
     * method to check a filename for his mimetype
     * @param value
     * @return mimetype
     */
    public String fileNameToContentType(String value) {
        final String result = Mime.getInstance().getCisType(value);
        return result;
    }

    /**
     * method to check a filename for his mimetype
     * @param value
     * @return mimetype
     */
    public String filenameToMimetype(String value) {
        final String result = Mime.getInstance().resolveFilename(value, "application/octet-stream");
        return result;
    }

    /**
     * method to check if a ip is within a range
     * @param value
     * @param key
     * @return "true" or "false"
     */
    public String checkIpRange(String value, String key) {
        // The key comes first in the call even though this method takes the value first.
        boolean result = ipAuthenticationService.authenticate(key, value);
        return Boolean.toString(result);
    }

    /**
     * method to search for facets in the value and remove the duplicated ones
     * @param value
     * @return the remaining facets
     */
    public String normFacet(String value) {
        String result = "";
        // Each entry has the form facet:name: value. Entries that repeat, with quotes ignored, are
        // all removed, not just the later copies.
        int index = value.indexOf(FACETSTART);
        Map<String, String> facets = new TreeMap<>();
        Set<String> toRemote = new HashSet<>();
        while (index > -1) {
            index += FACETSTART.length();
            int facetConstraintStart = value.indexOf(':', index);
            if (facetConstraintStart > -1) {
                // The 2 skips the colon and one more character, which is expected to be the space
                // before the value.
                facetConstraintStart += 2;
                int facetConstraintEnd = value.indexOf(FACETSTART, facetConstraintStart);
                if (facetConstraintEnd == -1) {
                    facetConstraintEnd = value.length();
                }
                String facetConstraint = value.substring(index, facetConstraintEnd).trim();
                // From here, index refers to facetConstraint and no longer to value. The next
                // search starts again from facetConstraintStart.
                index = facetConstraint.indexOf(':');
                if (index > -1) {
                    String facetValue = facetConstraint.substring(index + 1);
                    // removeDelimiter is called twice, so a value wrapped twice, such as "'x'",
                    // still compares equal to a plain x.
                    facetValue = BasicStringTool.removeDelimiter(facetValue, "'\"");
                    facetValue = BasicStringTool.removeDelimiter(facetValue, "'\"");
                    String facetConstraintKey = facetConstraint.substring(0, index + 1) + facetValue;
                    // A second occurrence only marks the key. Every copy is removed later, so a
                    // duplicated facet disappears completely.
                    if (facets.put(facetConstraintKey, facetConstraint) != null) {
                        // doppelt -> dann raus!
                        toRemote.add(facetConstraintKey);
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
            index = value.indexOf(FACETSTART, facetConstraintStart);
        }
        // The TreeMap returns the surviving facets sorted by name and value, not in their input
        // order. When nothing is left, the result is the empty string.
        facets.keySet().removeAll(toRemote);
        if (!facets.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String facetConstraint : facets.values()) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(FACETSTART).append(facetConstraint);
            }
            result = builder.toString();
        }
        return result;
    }

    private static final String FACETSTART = "facet:";

    /**
     * Inline function for pretty print a xml String
     * @return the pretty Print string
     */
    public String prettyPrint(String text) {
        final Document document = DOMHelper.parse(text);
        final String result = DOMHelper.prettyPrint(document.getDocumentElement());
        return result;
    }

    /**
     * Inline function for printing a string to the console
     * @param text Text to print
     * @return the text
     */
    public String println(String text) {
        Console.out.println(text);
        return text;
    }

    /**
     * Return the userGuid
     * @param value unused
     * @param session The current session
     * @return A String containing the user guid
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public String getGuidString(String value, Session session) {
        // The session's user must be a CoaUserImpl; any other type throws ClassCastException.
        User realUser = ((CoaUserImpl) session.getCoaUser()).getRealUser();
        return  realUser.getGuidString();
    }

    /**
     * Method to remove the scope id (after the last '%') from an ip
     * @param value the ip
     * @return the ip without scope id
     */
    @ReflectionMarker (caller = "InlineFunctionResult.invoke")
    public String toTribesIp(String value) {
        String result = value;
        // Only text after the last '%' is cut off, e.g. "fe80::1%eth0" gives "fe80::1". A value
        // without '%' is returned unchanged.
        int index = result.lastIndexOf('%');
        if (index > -1) {
            result = value.substring(0, index);
        }
        return result;
    }
}

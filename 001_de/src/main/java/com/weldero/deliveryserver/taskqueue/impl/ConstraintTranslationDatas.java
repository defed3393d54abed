/*
 * Serves attribute values to inline function evaluation when constraints are translated, turning
 * each value request into placeholder text instead of the value itself. The constructor binds a
 * locale-aware parameter handler to one content; for content-sourced attributes, getAttributeValue
 * reads the values through that handler and wraps them as "[#content:rls#...#]", joined by a
 * separator that appears in none of the values, while other sources produce a placeholder that
 * holds only the default. The replacementOk flag is shared by all calls on an instance. It starts
 * true, is cleared whenever an attribute name or value contains '#' or no separator fits, and is
 * never set back, so callers read it after evaluation to see whether every placeholder could be
 * built.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

@RevisionInfo(
        revision = "$Revision: 1.1 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class ConstraintTranslationDatas implements InlineFunctionDatas {

    private boolean replacementOk = true;
    /**
     * Bound once in the constructor; every content attribute lookup in getAttributeValue goes
     * through it.
     */
    private LocalePolicyContentParameterHandler contentHandler;

    public ConstraintTranslationDatas(StandardContent content, Locale locale) {
        LocalePolicy localePolicy = LocalePolicy.NONE; // no secondary languages are used

        // The handler is keyed by the content's project id and its database identity, with the
        // given locale and no locale policy.
        contentHandler =
                new LocalePolicyContentParameterHandler(null, content.getDbIdent().getProjectId(), BAO.StandardContent().getIdentity(content), localePolicy, locale);

    }

    @Override
    public Collection<Object> getAdditionalParameters() {
        return Collections.emptyList();
    }

    @Override
    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        // Multi-value requests are not supported on this path and always throw.
        throw new UnsupportedOperationException(getClass().getName() + ": getAttributeValues attrName=" + nameBean.getAttributeName() + "/default=" + defaultValue);
    }

    /**
     * For CONTENT it returns the placeholder text, or null when the attribute name contains '#',
     * or "" when no separator fits; any other source yields a placeholder that holds only the
     * default.
     */
    @Override
    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        String result = null;

        switch (nameBean.getSource()) {
            case CONTENT: {

                String attrName = nameBean.getAttributeName();

                // A '#' in the name cannot be embedded in the placeholder syntax, so the flag is
                // cleared and result stays null.
                if (attrName.indexOf('#') >= 0) {
                    replacementOk = false;
                    break;
                }
                String[] values = BasicPFS.EMPTYSTRINGARRAY;
                // Index -1 fetches all values by name; any other index fetches one value by the
                // raw name, and a missing value leaves the empty array.
                if (nameBean.getIndex() == -1) {
                    values = contentHandler.getParameterValues(attrName);
                } else {
                    String value = contentHandler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                    if (value != null) {
                        values = new String[]{value};
                    }

                }
                // Missing values fall back to the default as a single value. With no default, the
                // empty array still gets ';' from getSeparatorNDelimiter and yields
                // "[#content:rls##]".
                if (BasicStringTool.isStringArrayEmpty(values)) {
                    if (defaultValue != null) {
                        values = new String[]{defaultValue};
                    } else {
                        values = BasicPFS.EMPTYSTRINGARRAY;
                    }
                }
                StringBuilder sb = new StringBuilder("[#content:rls#");

                char sep = Character.UNASSIGNED; // not set -> no constraint value
                char delim = Character.UNASSIGNED; // not set -> no delimiter in constraint value

                // getSeparatorNDelimiter never fills the delimiter slot, so delim stays unassigned
                // and effectiveDelim below is always "".
                char[] sep_delim = getSeparatorNDelimiter(values);
                sep = sep_delim[0];
                delim = sep_delim[1];

                // special case if sep==Character.UNASSIGNED -> no constraint value
                if (sep == Character.UNASSIGNED) {
                    // This happens when a value contains '#' or every candidate separator occurs
                    // in the values; replacementOk has already been cleared.
                    return "";
                }

                //effective delimiter which can be empty string
                String effectiveDelim = ((delim == Character.UNASSIGNED) ? "" : String.valueOf(delim));


                // Example: values {"a","b"} choose ';' and produce
                // [#content:rls#a;b#].toArray(";","",false), while a single value "x" produces
                // just [#content:rls#x#].
                for (int i = 0; i < values.length; i++) {
                    if (values.length > 1) {
                        sb.append(effectiveDelim).append(values[i]).append(effectiveDelim);
                    } else {
                        sb.append(values[i]);
                    }
                    if ((i + 1) < values.length) {
                        sb.append(sep);
                    }
                }

                sb.append("#]");

                if (values.length > 1) {
                    sb.append(".toArray(\"").append(sep).append("\",\"").append(effectiveDelim).append("\",").append("false)");
                }

                result = sb.toString();
                break;
            }

            default: {
                // create empty result or only default value
                StringBuilder sb = new StringBuilder();
                // Example: a default of "d" gives "[##d#]", and a null default gives "[##]".
                sb.append("[#");

                if (defaultValue != null) {
                    sb.append("#").append(defaultValue);
                }
                sb.append("#]");
                result = sb.toString();
            }
            break;
        }// switch

        return result;
    }

    /**
     * Scans the values until the first one that contains the character; the elements must be
     * non-null.
     */
    private boolean isContained(char character, String[] values) {
        boolean matched = false;
        int valIdx = 0;
        while (valIdx < values.length && !matched) {
            String value = values[valIdx];
            matched = (value.indexOf(character) >= 0);
            valIdx++;
        }
        return matched;
    }

    /**
     * Picks the first of ';', ':', '/', '*' that occurs in no value, and clears replacementOk if
     * none qualifies or a value contains '#'. Example: {"a;b","c"} rejects ';' and returns ':'. A
     * single value always gets ';' unless it contains '#', because with one value no separator is
     * needed.
     */
    private char[] getSeparatorNDelimiter(String[] values) {
        final char[] separators = {';', ':', '/', '*'}; /* possible separators in that order */
        char currentSeparator = separators[0];

        char[] result = {Character.UNASSIGNED,
            Character.UNASSIGNED}; // separator, delimiter

        // Any '#' skips the separator search and leaves the result unassigned.
        boolean matched = isContained('#', values); // replacementOK muß false sein

        if (!matched && (values.length > 1)) {
            matched = true;
            int sepIdx = 0;
            while (sepIdx < separators.length && matched) {
                currentSeparator = separators[sepIdx];

                matched = isContained(currentSeparator, values);
                sepIdx++;
            }
        }
        if (matched) {
            replacementOk = false;
        } else {
            result[0] = currentSeparator;
        }
        return result;
    }

    public boolean replaceSources(NameBean nameBean) {
        // Only CONTENT attributes are replaced; all other sources return false.
        boolean replace = (nameBean.getSource() == AttributeConstants.Source.CONTENT);
        return replace;
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        // Inline functions are never executed through this data source.
        return false;
    }

    public boolean replacementOk() {
        return replacementOk;
    }

    @Override
    public ParameterHandler  getParameterHandler(NameBean nameBean) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Serves as the attribute source while a constraint expression is evaluated. Each content
 * attribute reference is answered with a literal "[#content:rls#...#]" token that holds the
 * content's current values, joined by a separator that none of them contains. Other sources get a
 * plain "[#...#]" token, and inline functions are not run. A value that cannot be written, because
 * it holds '#' or no separator is free, clears a flag that callers read through replacementOk once
 * evaluation ends.
 */
package com.weldero.deliveryserver.taskqueue.api;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Collection;
import java.util.Collections;

/**
 * Translates content attribute references of a constraint expression into literal values of the
 * content, so that the constraint can be indexed. A value that can not be written literally
 * marks the translation as failed.
 */
public class ConstraintTranslationDatas implements InlineFunctionDatas {

    /** Possible separators of multiple values, in that order. */
    private static final char[] SEPARATORS = {';', ':', '/', '*'};

    private static final String[] EMPTY = new String[0];

    /**
     * Starts true and is only ever set to false, so a single failure marks this instance's
     * translation as failed from then on.
     */
    private boolean replacementOk = true;

    private final ParameterHandler contentHandler;

    /**
     * @param contentHandler the attributes of the content in the language to index
     */
    public ConstraintTranslationDatas(ParameterHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    @Override
    public Collection<Object> getAdditionalParameters() {
        return Collections.emptyList();
    }

    @Override
    public boolean replaceSources(NameBean nameBean) {
        // Only content references are handed to this object for replacement.
        return nameBean.getSource() == AttributeConstants.Source.CONTENT;
    }

    @Override
    public boolean executeInlineFunctions(NameBean nameBean) {
        return false;
    }

    @Override
    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        throw new UnsupportedOperationException(getClass().getName() + ": getAttributeValues attrName=" + nameBean.getAttributeName() + "/default=" + defaultValue);
    }

    @Override
    public ParameterHandler getParameterHandler(NameBean nameBean) {
        throw new UnsupportedOperationException(getClass().getName() + ": getParameterHandler attrName=" + nameBean.getAttributeName());
    }

    /**
     * A content attribute becomes "[#content:rls#value#]", several values
     * "[#content:rls#a;b#].toArray(";","",false)"; any other source keeps its default.
     */
    @Override
    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        String result;
        if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
            result = translateContentValue(nameBean, defaultValue);
        } else {
            // For a default of "x" this builds "[##x#]"; without a default it builds "[##]".
            StringBuilder sb = new StringBuilder("[#");
            if (defaultValue != null) {
                sb.append('#').append(defaultValue);
            }
            sb.append("#]");
            result = sb.toString();
        }
        return result;
    }

    private String translateContentValue(NameBean nameBean, String defaultValue) {
        String attrName = nameBean.getAttributeName();
        // A name that holds '#' fails the translation at once and yields null.
        if (attrName.indexOf('#') >= 0) {
            replacementOk = false;
            return null;
        }
        String[] values = EMPTY;
        // Index -1 means the whole attribute, so every value is read by name; otherwise only the
        // single value at that index is read, by raw name.
        if (nameBean.getIndex() == -1) {
            String[] found = contentHandler.getParameterValues(attrName);
            values = found == null ? EMPTY : found;
        } else {
            String value = contentHandler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
            if (value != null) {
                values = new String[] {value};
            }
        }
        // When no value is non-empty, the default takes their place, or nothing at all if there is
        // no default.
        if (isEmpty(values)) {
            values = defaultValue != null ? new String[] {defaultValue} : EMPTY;
        }
        char separator = getSeparator(values);
        // On failure the reference becomes the empty string, and replacementOk already reports
        // false.
        if (separator == Character.UNASSIGNED) {
            return "";
        }
        StringBuilder sb = new StringBuilder("[#content:rls#");
        for (int i = 0; i < values.length; i++) {
            sb.append(values[i]);
            if (i + 1 < values.length) {
                sb.append(separator);
            }
        }
        sb.append("#]");
        // Several values are split again by the chosen separator. For example, ["a;b", "c"] picks
        // ':' and gives "[#content:rls#a;b:c#].toArray(":","",false)". One value or none gives
        // only the bracketed token, and no values give "[#content:rls##]".
        if (values.length > 1) {
            sb.append(".toArray(\"").append(separator).append("\",\"\",false)");
        }
        return sb.toString();
    }

    /**
     * Treats an array as empty when it has no entries or all its entries are null or empty
     * strings.
     */
    private static boolean isEmpty(String[] values) {
        boolean result = true;
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                result = false;
                break;
            }
        }
        return result;
    }

    private static boolean isContained(char character, String[] values) {
        boolean result = false;
        for (String value : values) {
            if (value != null && value.indexOf(character) >= 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Finds a separator that no value contains; a '#' in a value, or no free separator, fails
     * the translation.
     */
    private char getSeparator(String[] values) {
        // Character.UNASSIGNED serves as the "no separator" result.
        char result = Character.UNASSIGNED;
        boolean failed = isContained('#', values);
        if (!failed) {
            // Zero or one value needs no separator between values, so ';' is returned without
            // checking.
            result = SEPARATORS[0];
            if (values.length > 1) {
                result = Character.UNASSIGNED;
                for (char separator : SEPARATORS) {
                    if (!isContained(separator, values)) {
                        result = separator;
                        break;
                    }
                }
                failed = result == Character.UNASSIGNED;
            }
        }
        if (failed) {
            replacementOk = false;
        }
        return result;
    }

    /**
     * @return false if a value could not be written literally
     */
    public boolean replacementOk() {
        return replacementOk;
    }
}

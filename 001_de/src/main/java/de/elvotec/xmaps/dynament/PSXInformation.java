/*
 * Models a "#RDE-PSX:" key, made of a project, a stylesheet, a content part, an optional class
 * part and a set of parameters, and converts it between string and fields. The parsing constructor
 * splits a key into the fields, and buildKey writes them back in the same layout, so a key built
 * here can be parsed again. Whether the parts are single tokens or full paths with a separator
 * depends on ProjectPropertyUtils.getProjectUniquess(project), and both directions consult it. The
 * locale key is set separately and only appended by toString and getEffectivePsxKey.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.reddotmode.RedDotURL;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.math.NumberUtils;

@RevisionInfo(revision="$Revision: 61735 $",name = "$Name: 16.0.0.687_201612052302 $")
public class PSXInformation
{
    /**
     * Appended with the locale key after a built key, e.g. "...?/#/?locale=de" for locale key
     * "de".
     */
    public static final String PSX_LOCALE_SUFFIX = "/?locale="; //NOI18N

    /**
     * Parameter names left out by getEffectivePsxKey but kept by buildKey and toString.
     */
    private static final Set<String> IGNORE_PARAMETERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("track-mode", "cachingtime", "depth")));
    private String project;
    private String stylesheet;
    private String content;
    private String dmClass;
    private ParameterHandler parameters;

    /**
     * Not part of the parsed key; stays null until setLocaleKey is called, and it takes part in
     * equals.
     */
    private String localeKey;

    /**
     * For a key without the "#RDE-PSX:" prefix nothing is parsed and every field, including
     * parameters, stays null.
     */
    public PSXInformation(final String psxKey)
    {
        if (psxKey.startsWith("#RDE-PSX:")) //$NON-NLS-1$
        {
            // The member part ends at the parameter marker, or else at the first "$$", or else at
            // "/#". If none of them occurs, memberEndIndex stays -1 and the substring below throws
            // an index exception.
            int parametersStartIndex = psxKey.indexOf("/$$parameter:"); //$NON-NLS-1$
            int memberEndIndex = parametersStartIndex;
            if (memberEndIndex == -1)
            {
                memberEndIndex = psxKey.indexOf("$$"); //$NON-NLS-1$
                if (memberEndIndex == -1)
                {
                    memberEndIndex = psxKey.indexOf("/#"); //$NON-NLS-1$
                }
            }
            else
            {
                // Skips the marker together with the "??" that buildKey writes before every
                // parameter, so parsing starts at the first name. For example,
                // "#RDE-PSX:p/s/c/d/$$parameter:??a=1??b=2/#" gives the text "a=1??b=2".
                parametersStartIndex += "/$$parameter:??".length(); //$NON-NLS-1$
            }

            // Empty tokens are dropped by StringTokenizer, so consecutive slashes do not shift the
            // fields.
            final StringTokenizer tokenizer = new StringTokenizer(psxKey.substring("#RDE-PSX:".length(), memberEndIndex), "/"); //$NON-NLS-1$ //$NON-NLS-2$

            if (tokenizer.hasMoreTokens())
            {
                this.project = tokenizer.nextToken();
                if (tokenizer.hasMoreTokens())
                {
                    // Must agree with buildKey: unique projects use one plain token per field, and
                    // the others read each field through RedDotURL.getFullPathToken from the
                    // shared tokenizer.
                    if (ProjectPropertyUtils.getProjectUniquess(project))
                    {
                        this.stylesheet = tokenizer.nextToken();
                        if (tokenizer.hasMoreTokens())
                        {
                            this.content = tokenizer.nextToken();
                            if (tokenizer.hasMoreTokens())
                            {
                                this.dmClass = tokenizer.nextToken();
                            }
                        }
                    }
                    else
                    {
                        this.stylesheet = RedDotURL.getFullPathToken(tokenizer);
                        if (tokenizer.hasMoreTokens())
                        {
                            this.content = RedDotURL.getFullPathToken(tokenizer);
                            if (tokenizer.hasMoreTokens())
                            {
                                this.dmClass = RedDotURL.getFullPathToken(tokenizer);
                            }
                        }
                    }
                }
            }
            // A fresh handler is made only for prefixed keys, so it is empty when the key has no
            // parameter section.
            this.parameters = new MapParameterHandler();
            if (parametersStartIndex > -1)
            {
                // The parameter section ends at the next "$$" or, failing that, at "/#". Without
                // either, no parameters are read.
                int parametersEndIndex = psxKey.indexOf("$$", parametersStartIndex); //$NON-NLS-1$
                if (parametersEndIndex == -1)
                {
                    parametersEndIndex = psxKey.indexOf("/#", parametersStartIndex); //$NON-NLS-1$
                }

                if (parametersEndIndex > -1)
                {
                    String parametersText = psxKey.substring(parametersStartIndex, parametersEndIndex);
                    if (parametersText.length() > 0)
                    {
                        int parameterStartIndex = 0;
                        // parameterStartIndex is reset to -1 before each parameter and only set
                        // again after a valid pair. The loop therefore stops at the last pair or
                        // at the first piece without '='.
                        while (parameterStartIndex > -1)
                        {
                            int parameterEndIndex = parametersText.indexOf("??", parameterStartIndex); //$NON-NLS-1$
                            if (parameterEndIndex == -1)
                            {
                                parameterEndIndex = parametersText.length();
                            }
                            String parameter = parametersText.substring(parameterStartIndex, parameterEndIndex);
                            parameterStartIndex = -1;

                            int equalsSignIndex = parameter.indexOf('=');
                            if (equalsSignIndex > -1)
                            {
                                String key = parameter.substring(0, equalsSignIndex);
                                // Only the first '=' separates name from value, so "q=a=b" yields
                                // name "q" and value "a=b".
                                String value = parameter.substring(equalsSignIndex + 1);
                                this.parameters.addParameter(key, value);

                                // Searches from the end of the current piece; a trailing piece
                                // with no following "??" ends the loop.
                                parameterStartIndex = parametersText.indexOf("??", parameterEndIndex); //$NON-NLS-1$
                                if (parameterStartIndex > -1)
                                {
                                    parameterStartIndex += "??".length();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the values as given; a later buildKey needs a non-null parameters handler and, for
     * non-unique projects, a non-null stylesheet and content.
     */
    public PSXInformation(final String project,
                          final String stylesheet,
                          final String content,
                          final String dmClass,
                          final ParameterHandler parameters)
    {
        this.project = project;
        this.stylesheet = stylesheet;
        this.content = content;
        this.dmClass = dmClass;
        this.parameters = parameters;
    }

    /**
     * In the non-unique form, each of stylesheet and content gets a leading "/" if it lacks one
     * and is followed by "/" plus the separator. A missing dmClass is written as an empty segment.
     * For example, unique project "p" with "s", "c", a null class and parameter a=1 gives
     * "#RDE-PSX:p/s/c//$$parameter:??a=1/#".
     */
    private static String buildKey(final String project, final String stylesheet, final String content, final String dmClass, final ParameterHandler parameterHandler, final Set<String> ignoreParameters)
    {
        String result = null;

        final StringBuilder buf = new StringBuilder("#RDE-PSX:"); //$NON-NLS-1$
        buf.append(project);
        if (ProjectPropertyUtils.getProjectUniquess(project))
        {
            buf
                    .append("/") //$NON-NLS-1$
                    .append(stylesheet)
                    .append("/") //$NON-NLS-1$
                    .append(content)
                    .append("/") //$NON-NLS-1$
                    .append(dmClass == null ? "" : dmClass); //$NON-NLS-1$
        }
        else
        {
            final String xmlXslSeparator = ProjectPropertyUtils.getXslXmlSeparator();
            if (!stylesheet.startsWith("/")) //$NON-NLS-1$
            {
                buf.append("/"); //$NON-NLS-1$
            }
            buf
                    .append(stylesheet)
                    .append("/") //$NON-NLS-1$
                    .append(xmlXslSeparator);
            if (!content.startsWith("/")) //$NON-NLS-1$
            {
                buf.append("/"); //$NON-NLS-1$
            }
            buf
                    .append(content)
                    .append("/") //$NON-NLS-1$
                    .append(xmlXslSeparator)
                    .append("/") //$NON-NLS-1$
                    .append(dmClass == null ? "" : dmClass); //$NON-NLS-1$
        }

        Iterator<String> names = parameterHandler.iterator();
        // The "/$$parameter:" marker is written only before the first name that is not ignored, so
        // a handler holding only ignored names produces no parameter section.
        if (names.hasNext())
        {
            boolean firstParameter = true;
            while (names.hasNext())
            {
                String name = names.next();
                if (!ignoreParameters.contains(name))
                {
                    if (firstParameter)
                    {
                        buf.append("/$$parameter:"); //$NON-NLS-1$
                        firstParameter = false;
                    }
                    String[] values = parameterHandler.getParameterValues(name);
                    // A parameter with several values is repeated once per value, e.g.
                    // "??a=1??a=2".
                    for (int i = 0; i < values.length; i++)
                    {
                        buf
                                .append("??") //$NON-NLS-1$
                                .append(name)
                                .append("=") //$NON-NLS-1$
                                .append(values[i]);
                    }
                }
            }
        }
        // Closing "/#" that the parsing constructor uses as the end marker when no "$$" follows.
        buf.append("/#"); //$NON-NLS-1$

        result = buf.toString();
        return result;
    }

    /**
     * Public form that keeps every parameter by passing an empty ignore set.
     */
    public static String buildKey(final String project,
                                  final String stylesheet,
                                  final String content,
                                  final String dmClass,
                                  final ParameterHandler parameterHandler)
    {
        final String result;
        final Set<String> emptySet = Collections.emptySet();
        result = buildKey(project, stylesheet, content, dmClass, parameterHandler, emptySet);
        return result;
    }

    public String buildKey()
    {
        return buildKey(this.project, this.stylesheet, this.content, this.dmClass, this.parameters);
    }

    /**
     * Like toString, but track-mode, cachingtime and depth are omitted from the key before the
     * locale suffix is added.
     */
    public String getEffectivePsxKey()
    {
        String result = buildKey(this.project, this.stylesheet, this.content, this.dmClass, this.parameters, IGNORE_PARAMETERS);
        if (localeKey != null)
        {
            result += PSX_LOCALE_SUFFIX + localeKey;
        }

        return result;
    }

    /**
     * Returns defaultValue when the parameter is absent or NumberUtils.isNumber rejects it.
     * Requires parameters to be non-null.
     */
    public int getInt(final String key, final int defaultValue)
    {
        int result = defaultValue;

        String text = this.parameters.getParameter(key);
        if (NumberUtils.isNumber(text))
        {
            result = NumberUtils.toInt(text);
        }

        return result;
    }

    /**
     * Same lookup and default rule as getInt, for long values.
     */
    public long getLong(final String key, final long defaultValue)
    {
        long result = defaultValue;

        String text = this.parameters.getParameter(key);
        if (NumberUtils.isNumber(text))
        {
            result = NumberUtils.toLong(text);
        }

        return result;
    }

    public ParameterHandler getParameters()
    {
        return this.parameters;
    }

    public String getProject()
    {
        return this.project;
    }

    public String getStylesheet()
    {
        return this.stylesheet;
    }

    public String getContent()
    {
        return this.content;
    }

    public String getDmClass()
    {
        return this.dmClass;
    }

    /**
     * Unlike buildKey, this adds no "#RDE-PSX:" prefix, parameters or class part. Unique: "p/s/c".
     * Otherwise the stylesheet is appended directly to the project and the content directly after
     * the separator, e.g. "p" + "/s" + "/" + sep + "/c".
     */
    public String getQueryRemainder()
    {
        StringBuilder result = new StringBuilder(project);
        if (ProjectPropertyUtils.getProjectUniquess(project))
        {
            result.append("/").append(stylesheet).append("/").append(content);
        }
        else
        {
            final String xmlXslSeparator = ProjectPropertyUtils.getXslXmlSeparator();
            result.append(stylesheet).append("/").append(xmlXslSeparator);
            result.append(content);
        }

        return result.toString();
    }

    public String getLocaleKey()
    {
        return localeKey;
    }

    public void setLocaleKey(String localeKey)
    {
        this.localeKey = localeKey;
    }

    @Override
    public String toString()
    {
        // Keeps every parameter, unlike getEffectivePsxKey.
        String result = buildKey();
        if (localeKey != null)
        {
            result += PSX_LOCALE_SUFFIX + localeKey;
        }

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final PSXInformation other = (PSXInformation) obj;
        if (this.project == null ? other.project != null : !this.project.equals(other.project))
        {
            return false;
        }
        if (this.stylesheet == null ? other.stylesheet != null : !this.stylesheet.equals(other.stylesheet))
        {
            return false;
        }
        if (this.content == null ? other.content != null : !this.content.equals(other.content))
        {
            return false;
        }
        if (this.dmClass == null ? other.dmClass != null : !this.dmClass.equals(other.dmClass))
        {
            return false;
        }
        if (this.parameters != other.parameters && (this.parameters == null || !this.parameters
                                                                                     .equals(other.parameters)))
        {
            return false;
        }
        if (this.localeKey == null ? other.localeKey != null : !this.localeKey.equals(other.localeKey))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        throw new UnsupportedOperationException();
    }
}

/*
 * Holds an SQL text with "{name}" placeholders together with the parameters meant to fill them.
 * fillStatementParamMap indexes the parameter list by name, and getStatementParam,
 * getSqlStatementReplaced and the returned ParameterValueHandler all read that index. The index is
 * rebuilt on every fill and is not updated when the list is replaced.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.SimpleParameterHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RevisionInfo(revision="$Revision: 65157 $",name = "$Name: 16.0.0.687_201612052302 $")
public class RdbStatement
{
    /**
     * Matches a brace-wrapped run of word characters, e.g. "{id}". Group 1 is the bare name.
     */
    private final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

    private String sqlStatement;
    private List<RdbDynaMentParam> statementParams;
    private final List<String> extractedParameters;
    /**
     * Null until fillStatementParamMap runs; getStatementParam needs it filled first.
     */
    private Map<String, RdbDynaMentParam> mappedParameters;

    public RdbStatement(final String sqlStatement,
                        final List<RdbDynaMentParam> statementParams,
                        final List<String> extractedParameters)
    {
        this.sqlStatement = sqlStatement;
        this.statementParams = statementParams;
        this.extractedParameters = extractedParameters;
    }


    public String getSqlStatement()
    {
        return sqlStatement;
    }

    /**
     * Platzhalter ohne passenden Statementparameter bleiben unverändert.
     *
     * @return sql mit ersetzten statementparametern
     */
    public String getSqlStatementReplaced()
    {
        // Refills the index so that the current parameter list is used. A placeholder with no
        // matching parameter is not copied here and stays in the text, because lastPosition does
        // not move past it. For example, "a={id} b={x}" with id=5 gives "a=5 b={x}".
        fillStatementParamMap();
        final StringBuilder result = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(sqlStatement);
        int lastPosition = 0;
        while (matcher.find())
        {
            // Strips the braces, giving the same text as group 1.
            final String placeholder = sqlStatement.substring(matcher.start() + 1, matcher.end() - 1);
            RdbDynaMentParam dynaMentParam = getStatementParam(placeholder);
            if (dynaMentParam != null)
            {
                result.append(sqlStatement.substring(lastPosition, matcher.start()));
                result.append(dynaMentParam.getStringValue());
                lastPosition = matcher.end();
            }
        }
        result.append(sqlStatement.substring(lastPosition));

        return result.toString();
    }

    public void setSqlStatement(final String sqlStatement)
    {
        this.sqlStatement = sqlStatement;
    }

    public List<RdbDynaMentParam> getStatementParams()
    {
        return statementParams;
    }

    public RdbDynaMentParam getStatementParam(final String name)
    {
        return mappedParameters.get(name);
    }

    public void setStatementParams(final List<RdbDynaMentParam> statementParams)
    {
        this.statementParams = statementParams;
    }

    public List<String> getExtractedParameters()
    {
        return extractedParameters;
    }

    /**
     * For duplicate names the later parameter in the list wins. The returned handler reads through
     * this index, so its values follow later refills.
     */
    public ParameterHandler fillStatementParamMap()
    {
        this.mappedParameters = new HashMap<>();
        for (RdbDynaMentParam param : this.statementParams)
        {
            this.mappedParameters.put(param.getName(), param);
        }

        return new ParameterValueHandler();
    }

    /**
     * Exposes the statement parameters as single-valued parameters by their names.
     */
    private class ParameterValueHandler extends SimpleParameterHandler
    {
        private static final long serialVersionUID = 1L;

        @Override
        public String[] getParameterValues(final String key)
        {
            // Returns null, not an empty array, for a name with no statement parameter.
            String[] result = null;

            final RdbDynaMentParam dynaMentParam = RdbStatement.this.getStatementParam(key);
            if (dynaMentParam != null)
            {
                result = new String[]{dynaMentParam.getStringValue()};
            }

            return result;
        }

        @Override
        public boolean equals(final Object obj)
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}

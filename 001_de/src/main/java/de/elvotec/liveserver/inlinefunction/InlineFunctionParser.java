/*
 * Scans text for inline notations, resolves each one to an array of values through the
 * InlineFunctionDatas, and passes those values through the chain of calls that follows it, each
 * looked up in the InlineFunctionManager. parseExpression does the core work: it reads the name
 * and default, parses the calls, fetches the values, reports them to the optional notationValues
 * list and callback, then applies the calls. It leaves its result in lastValues, which
 * replaceInlineExpression and handleInlineExpression read right after calling it. Notations nested
 * in defaults and arguments recurse into the same methods. Because lastValues is an instance field
 * overwritten on every parse, one parser must not be used by two threads at once.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Resolves inline notations in texts.
 * <p/>
 * An inline notation is <code>[#source:attribute#default#]</code> (source and default may be left out,
 * <code>[##text#]</code> stands for the text itself), followed by any number of inline function calls
 * <code>.name('argument', 12)</code>, e.g. <code>[#user:name#guest#].toUpperCase()</code>. The values
 * come from the {@link InlineFunctionDatas}, the functions from the {@link InlineFunctionManager}. An
 * argument may be quoted with ' or " or be an inline expression itself.
 * <p/>
 * Multiple values are joined with "," when the expression is put into a text.
 */
public class InlineFunctionParser {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.INLINE_NOTATION);

    private static final String START = "[#";
    private static final String END = "#]";
    private static final String SEPARATOR = ",";

    private final InlineFunctionManager manager;
    /**
     * May be null; notations then resolve only to their default, and functions get no additional
     * parameters.
     */
    private InlineFunctionDatas datas;
    private InlineFunctionCallback inlineFunctionCallback;
    /**
     * When set, each parsed notation is appended, including notations nested in defaults and in
     * call arguments.
     */
    private List<NotationValue> notationValues;
    /**
     * Used only in log messages, to tell where a failing text came from.
     */
    private String caller;
    private AttributeConstants.Source defaultSource = AttributeConstants.Source.UNSPECIFIED;

    /** values of the last expression parsed by {@link #parseExpression} */
    private String[] lastValues;

    public InlineFunctionParser(InlineFunctionManager manager, InlineFunctionDatas datas) {
        this.manager = manager;
        this.datas = datas;
    }

    public InlineFunctionDatas getDatas() {
        return datas;
    }

    public void setDatas(InlineFunctionDatas datas) {
        this.datas = datas;
    }

    public InlineFunctionCallback getInlineFunctionCallback() {
        return inlineFunctionCallback;
    }

    public void setInlineFunctionCallback(InlineFunctionCallback inlineFunctionCallback) {
        this.inlineFunctionCallback = inlineFunctionCallback;
    }

    /**
     * @param notationValues a list the parser adds each notation it resolves to, or null
     */
    public void setNotationValues(List<NotationValue> notationValues) {
        this.notationValues = notationValues;
    }

    public List<NotationValue> getNotationValues() {
        return notationValues;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public AttributeConstants.Source getDefaultSource() {
        return defaultSource;
    }

    /**
     * @param defaultSource the source of notations that name none
     */
    public void setDefaultSource(AttributeConstants.Source defaultSource) {
        // Null is mapped to UNSPECIFIED, so toNameBean never passes a null source on.
        this.defaultSource = defaultSource == null ? AttributeConstants.Source.UNSPECIFIED : defaultSource;
    }

    /**
     * Replaces every inline expression in the text by its values.
     *
     * @return the text with the expressions replaced; null for null
     */
    public String replaceInlineExpression(String text) {
        // Text without "[#", and null, is returned unchanged without building a copy.
        if (text == null || text.indexOf(START) < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int pos = 0;
        int start;
        while ((start = text.indexOf(START, pos)) > -1) {
            result.append(text, pos, start);
            int end = parseExpression(start, text, true);
            if (end < 0) {
                // not an expression: keep the "[#" and go on behind it
                result.append(START);
                pos = start + START.length();
            } else {
                // lastValues is null when datas.replaceSources refused the attribute; the notation
                // and its calls are then copied unchanged. For example, "a[#x#]b" stays "a[#x#]b"
                // when replaceSources is false for x.
                if (lastValues == null) {
                    result.append(text, start, end);
                } else {
                    // Several values are joined with ","; an empty array becomes "".
                    result.append(join(lastValues));
                }
                pos = end;
            }
        }
        result.append(text.substring(pos));
        return result.toString();
    }

    /**
     * Resolves one inline expression. A text that is no inline expression is its own single value; a
     * text around the expression is put around the values as well.
     *
     * @return the values of the expression
     */
    public String[] handleInlineExpression(String expression) {
        if (expression == null) {
            return new String[0];
        }
        int start = expression.indexOf(START);
        if (start < 0) {
            // Without a notation the whole text is the single value.
            return new String[] { expression };
        }
        int end = parseExpression(start, expression, true);
        // If the first notation is invalid or left unreplaced, the text is handled as plain text
        // with any later notations replaced, which gives one value.
        if (end < 0 || lastValues == null) {
            return new String[] { replaceInlineExpression(expression) };
        }
        String[] values = lastValues;
        // Values stay separate rather than joined, and each gets the surrounding text. For
        // example, "id-[#x#].toUpperCase()!" with x = a,b gives ["id-A!", "id-B!"]; the prefix can
        // hold no notation because start is the first "[#".
        String prefix = expression.substring(0, start);
        // Notations in the suffix are resolved and joined into a single string.
        String suffix = end < expression.length() ? replaceInlineExpression(expression.substring(end)) : "";
        if (prefix.length() > 0 || suffix.length() > 0) {
            String[] result = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = prefix + values[i] + suffix;
            }
            values = result;
        }
        return values;
    }

    /**
     * Parses and resolves the inline expression (notation and functions) that starts at the given
     * position; the callback and the notation values list are told about it.
     *
     * @return the position after the expression, or -1 if there is no valid expression
     */
    public int parseInlineExpression(int start, String text) {
        return parseExpression(start, text, true);
    }

    /**
     * Parses the function calls that start at the given position (the first call may go without a
     * leading '.').
     *
     * @return the position after the last call, or -1 if there is no function call
     */
    public int parseFunction(int start, String text) {
        List<Call> calls = new ArrayList<Call>();
        // firstWithoutDot lets a chain start with "trim()", and evaluateArguments false only skips
        // nested notations, so this is a syntax check.
        int end = parseCalls(text, start, calls, true, false);
        // If no call could be parsed, the result is -1 whatever text follows.
        return calls.isEmpty() ? -1 : end;
    }

    /**
     * Applies function calls, e.g. <code>trim().concat('x')</code>, to a value.
     *
     * @return the result of the last function; the value if there are no (valid) functions
     */
    public String handleFunctions(String value, String functions) {
        if (functions == null || functions.trim().length() == 0) {
            return value;
        }
        List<Call> calls = new ArrayList<Call>();
        String text = functions.trim();
        int end = parseCalls(text, 0, calls, true, true);
        // Trailing text that is not a valid call is only logged, and the calls parsed before it
        // still run. For example, "trim() x" stops at 6 of 8 characters, warns, and applies trim.
        if (end < text.length()) {
            logger.warn("invalid inline function '{}' (caller {})", functions, caller);
        }
        // A null value is treated as "" and is always passed as exactly one value.
        String[] result = apply(calls, new String[] { value == null ? "" : value });
        return join(result);
    }

    /**
     * @param resolve false to check the syntax only
     */
    private int parseExpression(int start, String text, boolean resolve) {
        // Cleared first so that every return, including -1, leaves no stale values from an earlier
        // expression.
        lastValues = null;
        if (!text.startsWith(START, start)) {
            return -1;
        }
        int nameStart = start + START.length();
        int nameEnd = text.indexOf('#', nameStart);
        if (nameEnd < 0) {
            return -1;
        }
        String name = text.substring(nameStart, nameEnd);
        // A '[' without ']' in the name rejects the notation. For example, in "[#a[#b#]" the name
        // "a[" fails, so the outer "[#" stays literal and the scan later resolves "[#b#]".
        if (name.indexOf('[') > -1 && name.indexOf(']') < 0) {
            return -1;
        }
        String defaultValue = null;
        int endOfNotation;
        // '#' directly followed by ']' closes a notation that has no default.
        if (nameEnd + 1 < text.length() && text.charAt(nameEnd + 1) == ']') {
            endOfNotation = nameEnd + 2;
        } else {
            // Otherwise the default runs to the matching "#]". findEnd skips nested notations, so
            // "[#a#[#b#]#]" gets the default "[#b#]" and ends at 11.
            int defaultEnd = findEnd(text, nameEnd + 1);
            if (defaultEnd < 0) {
                return -1;
            }
            defaultValue = text.substring(nameEnd + 1, defaultEnd);
            if (defaultValue.indexOf(START) > -1) {
                // A default that contains notations is resolved now, which also overwrites
                // lastValues; this is why lastValues is assigned only at the very end.
                defaultValue = replaceInlineExpression(defaultValue);
            }
            endOfNotation = defaultEnd + END.length();
        }
        List<Call> calls = new ArrayList<Call>();
        // The first call needs its leading '.', and arguments are resolved rather than skipped.
        int end = parseCalls(text, endOfNotation, calls, false, true);

        NameBean nameBean = toNameBean(name);
        // An empty name, as in "[##text#]", makes the default the value without asking datas.
        boolean literal = name.length() == 0;
        String[] values;
        if (literal) {
            values = new String[] { defaultValue == null ? "" : defaultValue };
        } else if (datas == null) {
            // Without datas only the default is available, and no default gives no values.
            values = defaultValue == null ? new String[0] : new String[] { defaultValue };
        } else if (!datas.replaceSources(nameBean)) {
            // null marks a notation that must stay in the text untouched; no functions are applied
            // to it.
            values = null;
        } else {
            values = datas.getAttributeValues(nameBean, defaultValue);
            if (values == null) {
                values = new String[0];
            }
        }
        // The list and the callback see the values before the calls are applied, and an end
        // position that includes the calls.
        if (notationValues != null) {
            notationValues.add(new NotationValue(nameBean, defaultValue, values));
        }
        if (inlineFunctionCallback != null) {
            inlineFunctionCallback.handleInlineNotation(start, end, endOfNotation, nameBean, values, defaultValue);
        }
        // Functions run for literals, when there is no datas, or when datas allows them for this
        // attribute.
        if (values != null && !calls.isEmpty() && (literal || datas == null || datas.executeInlineFunctions(nameBean))) {
            values = apply(calls, values);
        }
        lastValues = values;
        return end;
    }

    /** finds the "#]" that closes a default, skipping nested expressions */
    private static int findEnd(String text, int from) {
        int depth = 0;
        int pos = from;
        // Stops one character before the end because "#]" needs two characters; a default that is
        // never closed gives -1.
        while (pos < text.length() - 1) {
            if (text.startsWith(START, pos)) {
                // Each nested "[#" needs its own "#]" before the default can end.
                depth++;
                pos += START.length();
            } else if (text.startsWith(END, pos)) {
                if (depth == 0) {
                    return pos;
                }
                depth--;
                pos += END.length();
            } else {
                pos++;
            }
        }
        return -1;
    }

    private NameBean toNameBean(String name) {
        // A prefix before ':' is taken as the source only if findSource knows it; '.' is tried
        // only when there is no ':' after position 0. If the prefix is not a known source, the
        // whole name stays the attribute under defaultSource, so "foo.bar" stays "foo.bar", and
        // "foo:a.b" never tries "a".
        AttributeConstants.Source source = defaultSource;
        String value = name;
        int colon = name.indexOf(':');
        int dot = name.indexOf('.');
        if (colon > 0) {
            AttributeConstants.Source found = findSource(name.substring(0, colon));
            if (found != null) {
                source = found;
                value = name.substring(colon + 1);
            }
        } else if (dot > 0) {
            AttributeConstants.Source found = findSource(name.substring(0, dot));
            if (found != null) {
                source = found;
                value = name.substring(dot + 1);
            }
        }
        return new NameBean(source, value);
    }

    private static AttributeConstants.Source findSource(String name) {
        for (AttributeConstants.Source source : AttributeConstants.Source.values()) {
            // Matches getName() or the enum constant name, ignoring case; UNSPECIFIED can never be
            // named explicitly.
            if (source != AttributeConstants.Source.UNSPECIFIED
                    && (name.equalsIgnoreCase(source.getName()) || name.equalsIgnoreCase(source.name()))) {
                return source;
            }
        }
        return null;
    }

    /**
     * Parses function calls <code>.name(args)</code> or <code>.qualifier.name(args)</code>.
     *
     * @param firstWithoutDot true if the first call may go without the leading '.'
     * @param evaluateArguments true to resolve inline expressions in the arguments
     * @return the position after the last call
     */
    private int parseCalls(String text, int pos, List<Call> calls, boolean firstWithoutDot, boolean evaluateArguments) {
        boolean first = true;
        while (pos < text.length()) {
            int p = pos;
            if (text.charAt(p) == '.') {
                p++;
            } else if (!(first && firstWithoutDot)) {
                break;
            }
            int identEnd = identifierEnd(text, p);
            // If there is no identifier, the loop stops and returns the position before the '.',
            // which is not consumed.
            if (identEnd == p) {
                break;
            }
            String qualifier = null;
            String functionName = text.substring(p, identEnd);
            if (identEnd < text.length() && text.charAt(identEnd) == '.') {
                int secondEnd = identifierEnd(text, identEnd + 1);
                // "a.b(" is read as qualifier a and function b only if a is registered in the
                // manager; otherwise the loop stops at the '.' because a is not followed by '('.
                if (secondEnd > identEnd + 1 && secondEnd < text.length() && text.charAt(secondEnd) == '('
                        && manager != null && manager.isRegistered(functionName)) {
                    qualifier = functionName;
                    functionName = text.substring(identEnd + 1, secondEnd);
                    identEnd = secondEnd;
                }
            }
            if (identEnd >= text.length() || text.charAt(identEnd) != '(') {
                break;
            }
            List<String> arguments = new ArrayList<String>();
            int end = parseArguments(text, identEnd + 1, arguments, evaluateArguments);
            // Unbalanced quotes or parentheses end the chain, and pos stays before the call, so
            // that text is not part of the expression.
            if (end < 0) {
                break;
            }
            calls.add(new Call(qualifier, functionName, arguments));
            pos = end;
            first = false;
        }
        return pos;
    }

    private static int identifierEnd(String text, int pos) {
        int p = pos;
        if (p < text.length() && Character.isJavaIdentifierStart(text.charAt(p))) {
            p++;
            while (p < text.length() && Character.isJavaIdentifierPart(text.charAt(p))) {
                p++;
            }
        }
        return p;
    }

    /**
     * @return the position after the closing ')', or -1
     */
    private int parseArguments(String text, int pos, List<String> arguments, boolean evaluate) {
        int p = skipBlanks(text, pos);
        // "()" gives no arguments.
        if (p < text.length() && text.charAt(p) == ')') {
            return p + 1;
        }
        while (p < text.length()) {
            p = skipBlanks(text, p);
            if (p >= text.length()) {
                return -1;
            }
            char c = text.charAt(p);
            StringBuilder argument = new StringBuilder();
            // In a quoted argument a backslash takes the next character literally and a doubled
            // quote stands for one quote, so 'it''s' gives it's.
            if (c == '\'' || c == '"') {
                p++;
                boolean closed = false;
                while (p < text.length()) {
                    char d = text.charAt(p);
                    if (d == '\\' && p + 1 < text.length()) {
                        argument.append(text.charAt(p + 1));
                        p += 2;
                    } else if (d == c) {
                        if (p + 1 < text.length() && text.charAt(p + 1) == c) {
                            argument.append(c);
                            p += 2;
                        } else {
                            p++;
                            closed = true;
                            break;
                        }
                    } else {
                        argument.append(d);
                        p++;
                    }
                }
                // An unclosed quote makes the whole call invalid.
                if (!closed) {
                    return -1;
                }
                arguments.add(argument.toString());
            } else if (text.startsWith(START, p)) {
                // Saved and restored so that the nested parse does not change what the enclosing
                // caller later reads from lastValues.
                String[] saved = lastValues;
                int end = evaluate ? parseExpression(p, text, true) : skipExpression(text, p);
                if (end < 0) {
                    return -1;
                }
                // Resolved values are joined into one argument; if nothing was resolved (a syntax
                // check, or replaceSources false), the raw notation text is the argument.
                arguments.add(evaluate && lastValues != null ? join(lastValues) : text.substring(p, end));
                lastValues = saved;
                p = end;
            } else {
                // A bare argument runs to a ',' or ')' at depth 0 and is then trimmed. For
                // example, "f(g(1,2), 3)" gives the arguments "g(1,2)" and "3".
                int depth = 0;
                while (p < text.length()) {
                    char d = text.charAt(p);
                    if (depth == 0 && (d == ',' || d == ')')) {
                        break;
                    }
                    if (d == '(') {
                        depth++;
                    } else if (d == ')') {
                        depth--;
                    }
                    argument.append(d);
                    p++;
                }
                arguments.add(argument.toString().trim());
            }
            p = skipBlanks(text, p);
            if (p >= text.length()) {
                return -1;
            }
            if (text.charAt(p) == ')') {
                return p + 1;
            }
            // Anything else after an argument, as in 'a' 'b', is a syntax error.
            if (text.charAt(p) != ',') {
                return -1;
            }
            p++;
        }
        // Reached only when the text ends right after a ','.
        return -1;
    }

    private int skipExpression(String text, int start) {
        // Syntax-only counterpart of parseExpression: it finds the end of the name, default and
        // calls without resolving anything or touching lastValues, datas, the callback or
        // notationValues.
        int nameEnd = text.indexOf('#', start + START.length());
        if (nameEnd < 0) {
            return -1;
        }
        boolean noDefault = nameEnd + 1 < text.length() && text.charAt(nameEnd + 1) == ']';
        int end = noDefault ? nameEnd + 2 : findEnd(text, nameEnd + 1);
        if (end < 0) {
            return -1;
        }
        if (!noDefault) {
            end += END.length();
        }
        // Calls are also parsed without evaluation, so nothing nested inside them is resolved.
        return parseCalls(text, end, new ArrayList<Call>(), false, false);
    }

    private static int skipBlanks(String text, int pos) {
        int p = pos;
        while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        return p;
    }

    private String[] apply(List<Call> calls, String[] values) {
        String[] current = values;
        // Additional parameters are fetched once for the whole chain.
        Collection<Object> additional = datas != null ? datas.getAdditionalParameters() : Collections.<Object>emptyList();
        for (Call call : calls) {
            // Exactly one value prefers a function taking String, and zero or several values
            // prefer String[]. A mismatch only adds 100 to the score in find, so with values [a,b]
            // a toUpperCase(String) still matches and is called once per value.
            InlineFunctionResult function = manager == null ? null
                    : manager.find(call.qualifier, call.name, call.arguments, additional, current.length != 1);
            if (function == null) {
                logger.warn("unknown inline function '{}' (caller {})", call, caller);
                // An unknown call is skipped with a warning, and the later calls run on the
                // unchanged values.
                continue;
            }
            try {
                // A multi-value function gets the whole array in one call; otherwise the function
                // is called once per value and all results are concatenated in order.
                if (function.isMultiValue()) {
                    current = toValues(function.invoke(current));
                } else {
                    // With no values the function is still called once, with "".
                    String[] input = current.length == 0 ? new String[] { "" } : current;
                    List<String> result = new ArrayList<String>();
                    for (String value : input) {
                        Collections.addAll(result, toValues(function.invoke(value)));
                    }
                    current = result.toArray(new String[result.size()]);
                }
            } catch (InvocationTargetException e) {
                // A function that throws only has its cause logged; current keeps the values from
                // before this call and the chain goes on.
                logger.warn("inline function '" + call + "' failed (caller " + caller + ")", e.getCause());
            }
        }
        return current;
    }

    private static String[] toValues(Object result) {
        // null gives no values, arrays pass through, each collection element becomes
        // String.valueOf (a null element becomes "null"), and any other object becomes a single
        // String.valueOf.
        if (result == null) {
            return new String[0];
        } else if (result instanceof String[]) {
            return (String[]) result;
        } else if (result instanceof Collection) {
            List<String> list = new ArrayList<String>();
            for (Object o : (Collection<?>) result) {
                list.add(String.valueOf(o));
            }
            return list.toArray(new String[list.size()]);
        }
        return new String[] { String.valueOf(result) };
    }

    private static String join(String[] values) {
        // One value is returned as it is, zero values give "", and several are joined with ",", so
        // [a,b,c] gives "a,b,c".
        if (values.length == 1) {
            return values[0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    private static final class Call {
        /**
         * null when the function is to be searched among the global registrations.
         */
        final String qualifier;
        final String name;
        final List<String> arguments;

        Call(String qualifier, String name, List<String> arguments) {
            this.qualifier = qualifier;
            this.name = name;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            // Used in log messages; for example, qualifier null, name concat and argument x print
            // as "concat[x]".
            return (qualifier == null ? "" : qualifier + ".") + name + arguments;
        }
    }
}

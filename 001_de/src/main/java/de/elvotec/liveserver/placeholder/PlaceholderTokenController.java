package de.elvotec.liveserver.placeholder;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Writes tokenized text with its placeholders resolved: each placeholder start is handed to the
 * {@link PlaceholderHandler} registered for its type; the source placeholders
 * <code>#RDE-USER:name#default#inline-function#separator/#</code> (and SYSTEM, SESSION, REQUEST,
 * REGISTRY, COOKIE, RESPONSE, CONTENTATTRIBUTE) are resolved from the parameter handlers; the session id
 * the text was rendered with is replaced by the current one.
 */
public class PlaceholderTokenController {
    /**
     * One shared EOF token with empty text. The lookup starts as EOF, so getLookup before any read
     * gives EOF.
     */
    private static final StringPartToken EOF_TOKEN = new StringPartToken(PlaceholderConstants.TokenType.EOF, "");

    private final ParameterHandlers parameterHandlers;
    private final String sessionId;
    private final String oldSessionId;
    private final boolean removeUrlPathSessionIds;
    private final boolean publicId;
    private final Map<PlaceholderConstants.TokenType, PlaceholderHandler> handlers;

    private PlaceholderTokens tokens;
    private int position;
    private StringPartToken lookup = EOF_TOKEN;
    private InlineFunctionParser inlineFunctionParser;

    /**
     * @param parameterHandlers the values of the source placeholders
     * @param sessionId the current session id, replaces the rendered one (null keeps it)
     * @param oldSessionId the session id the text was rendered with
     * @param removeUrlPathSessionIds true if session ids in URL paths are not needed (cookies in use)
     * @param publicId true if the session has a public id
     */
    public PlaceholderTokenController(ParameterHandlers parameterHandlers, String sessionId, String oldSessionId,
            boolean removeUrlPathSessionIds, boolean publicId) {
        this.parameterHandlers = parameterHandlers;
        this.sessionId = sessionId;
        this.oldSessionId = oldSessionId;
        this.removeUrlPathSessionIds = removeUrlPathSessionIds;
        this.publicId = publicId;
        this.handlers = new EnumMap<PlaceholderConstants.TokenType, PlaceholderHandler>(PlaceholderConstants.TokenType.class);
    }

    /**
     * A controller with the settings and handlers of another, for other tokens.
     */
    public PlaceholderTokenController(PlaceholderTokenController controller) {
        this(controller.parameterHandlers, controller.sessionId, controller.oldSessionId, controller.removeUrlPathSessionIds,
                controller.publicId);
        // The handlers are copied into this controller's own map, so later registrations on either
        // controller do not reach the other. Tokens and position are not copied; call init first.
        this.handlers.putAll(controller.handlers);
    }

    public void addPlaceholderHandler(PlaceholderConstants.TokenType tokenType, PlaceholderHandler handler) {
        handlers.put(tokenType, handler);
    }

    public ParameterHandlers getParameterHandlers() {
        return parameterHandlers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOldSessionId() {
        return oldSessionId;
    }

    public boolean isRemoveUrlPathSessionIds() {
        return removeUrlPathSessionIds;
    }

    public boolean isPublicId() {
        return publicId;
    }

    /**
     * Sets the tokens to write and starts at the first.
     */
    public void init(PlaceholderTokens tokens) {
        this.tokens = tokens;
        this.position = 0;
        this.lookup = EOF_TOKEN;
    }

    /**
     * @return the token read last
     */
    public StringPartToken getLookup() {
        return lookup;
    }

    private StringPartToken next() {
        // Null tokens or a position past the end give EOF on every call, so the write loops always
        // end.
        if (tokens == null || position >= tokens.size()) {
            lookup = EOF_TOKEN;
        } else {
            lookup = tokens.get(position++);
        }
        return lookup;
    }

    /**
     * Writes all remaining tokens.
     */
    public void append(Appendable out) throws IOException {
        append(out, PlaceholderConstants.NOBREAK);
    }

    /**
     * Writes the following tokens with their placeholders resolved. With
     * {@link PlaceholderConstants#PLACEHOLDERENDBREAK} it stops at the end of the current placeholder,
     * which is read but not written; {@link #getLookup()} then is that end (or EOF if there is none).
     */
    public void append(Appendable out, int breakMode) throws IOException {
        while (true) {
            StringPartToken token = next();
            PlaceholderConstants.TokenType type = token.getTokenType();
            // EOF ends both break modes. In PLACEHOLDERENDBREAK the caller then sees EOF in the
            // lookup, meaning the placeholder was not closed.
            if (type == PlaceholderConstants.TokenType.EOF) {
                return;
            }
            switch (type) {
                case TEXT:
                    out.append(token.getText());
                    break;
                case PLACEHOLDEREND:
                    // A nested placeholder is written by the default branch, which reads its own
                    // end, so the end met here closes the current placeholder. Without a break it
                    // is written as text.
                    if (breakMode == PlaceholderConstants.PLACEHOLDERENDBREAK) {
                        return;
                    }
                    out.append(token.getText());
                    break;
                case SESSIONID:
                    // An empty current session id keeps the one the text was rendered with.
                    out.append(BasicStringTool.isEmptyString(sessionId) ? token.getText() : sessionId);
                    break;
                default:
                    appendPlaceholder(out, token);
                    break;
            }
        }
    }

    private void appendPlaceholder(Appendable out, StringPartToken token) throws IOException {
        // A registered handler takes precedence over the source lookup, so registering one for
        // USER replaces the built-in resolution.
        PlaceholderHandler handler = handlers.get(token.getTokenType());
        if (handler != null) {
            handler.append(this, out, token);
            return;
        }
        AttributeConstants.Source source = getSource(token.getTokenType());
        if (source == null) {
            // no handler: the placeholder stays as it is, its content resolved
            out.append(token.getText());
            // Nested placeholders inside are still resolved. The end is written back only if it
            // was found.
            append(out, PlaceholderConstants.PLACEHOLDERENDBREAK);
            if (lookup.getTokenType() == PlaceholderConstants.TokenType.PLACEHOLDEREND) {
                out.append(lookup.getText());
            }
            return;
        }
        StringBuilder pattern = new StringBuilder();
        // The pattern is read with nested placeholders already resolved, so a name or default can
        // itself come from a placeholder.
        append(pattern, PlaceholderConstants.PLACEHOLDERENDBREAK);
        // When the placeholder is not closed, the start and the text read so far are written as
        // they are.
        if (lookup.getTokenType() != PlaceholderConstants.TokenType.PLACEHOLDEREND) {
            out.append(token.getText()).append(pattern);
            return;
        }
        out.append(resolveSource(source, pattern.toString()));
    }

    private static AttributeConstants.Source getSource(PlaceholderConstants.TokenType type) {
        switch (type) {
            case USER:
                return AttributeConstants.Source.USER;
            case SYSTEM:
                return AttributeConstants.Source.SYSTEM;
            case SESSION:
                return AttributeConstants.Source.SESSION;
            case REQUEST:
                return AttributeConstants.Source.REQUEST;
            case REGISTRY:
                return AttributeConstants.Source.REGISTRY;
            case COOKIE:
                return AttributeConstants.Source.COOKIE;
            case RESPONSE:
                return AttributeConstants.Source.RESPONSE;
            case CONTENTATTRIBUTE:
                return AttributeConstants.Source.CONTENT;
            default:
                return null;
        }
    }

    /**
     * @param pattern <code>name#default#inline-function#separator</code>; for a content attribute the
     *            name is <code>content-key:hex-encoded-name</code>
     */
    private String resolveSource(AttributeConstants.Source source, String pattern) {
        // A limit of -1 keeps trailing empty parts, and empty parts count as not given. For
        // example, "a#b" gives name "a", default "b", no inline function and separator ",".
        String[] parts = pattern.split("#", -1);
        String name = parts[0];
        String defaultValue = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
        String inlineFunction = parts.length > 2 && parts[2].length() > 0 ? parts[2] : null;
        String separator = parts.length > 3 && parts[3].length() > 0 ? parts[3] : ",";
        NameBean nameBean;
        if (source == AttributeConstants.Source.CONTENT) {
            // Only the part after the last ':' is hex-decoded. The content key before it is kept,
            // including the colon.
            int colon = name.lastIndexOf(':');
            String attributeName = colon > -1 ? BasicStringTool.decodeFromHexHex(name.substring(colon + 1)) : name;
            nameBean = new NameBean(source, colon > -1 ? name.substring(0, colon + 1) + attributeName : attributeName);
        } else {
            nameBean = new NameBean(source, name);
        }
        String[] values = null;
        ParameterHandler handler = parameterHandlers != null ? parameterHandlers.get(nameBean) : null;
        if (handler != null) {
            if (nameBean.getIndex() == -1) {
                values = handler.getParameterValues(nameBean.getAttributeName());
            } else {
                String value = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                values = value == null ? null : new String[] { value };
            }
        }
        // Without values the default becomes the only value. Without a default the result is "".
        if (BasicStringTool.isStringArrayEmpty(values)) {
            values = defaultValue != null ? new String[] { defaultValue } : new String[0];
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (inlineFunction != null) {
                // Created on first use only, then reused for every later placeholder of this
                // controller.
                if (inlineFunctionParser == null) {
                    inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(new DefaultInlineFunctionDatas(parameterHandlers));
                }
                value = inlineFunctionParser.handleFunctions(value, inlineFunction);
            }
            // The separator goes only between values, so values "x" and "y" with separator ";"
            // give "x;y".
            if (i > 0) {
                result.append(separator);
            }
            result.append(value);
        }
        return result.toString();
    }
}

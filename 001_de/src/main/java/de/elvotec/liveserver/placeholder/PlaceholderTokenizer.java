/*
 * Scans the text once, left to right, and cuts it into a flat, ordered list of tokens: placeholder
 * starts, placeholder ends, occurrences of the rendered session id, and the plain text between
 * them. A depth counter tracks how many starts are still open, so an end marker only counts inside
 * a placeholder. Call init before tokenize; the controller later walks the returned tokens in
 * order.
 */
package de.elvotec.liveserver.placeholder;

/**
 * Splits a text into {@link StringPartToken tokens}: placeholder starts
 * (<code>#RDE-TYPE:</code> or <code>#RDE-TYPE[switches]:</code> of a known type), placeholder ends
 * (<code>/#</code>, only inside a placeholder), occurrences of the session id the text was rendered
 * with, and the plain text between.
 */
public class PlaceholderTokenizer {
    private final String sessionId;
    private CharSequence text;

    /**
     * @param sessionId the session id the text was rendered with; null or empty for none
     */
    public PlaceholderTokenizer(String sessionId) {
        // An empty id is turned into null, because startsWith with an empty string is true at
        // every position; the token would then have zero length, pos would never advance and the
        // loop would not end.
        this.sessionId = sessionId == null || sessionId.isEmpty() ? null : sessionId;
    }

    public void init(CharSequence text) {
        // Null text becomes empty, so tokenize then returns an empty token list.
        this.text = text == null ? "" : text;
    }

    public PlaceholderTokens tokenize() {
        PlaceholderTokens result = new PlaceholderTokens();
        // Text is still null if tokenize runs before init; the result is then empty.
        String s = text == null ? "" : text.toString();
        int depth = 0;
        int textStart = 0;
        int pos = 0;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            int tokenEnd = -1;
            StringPartToken token = null;
            if (c == '#' && s.startsWith(PlaceholderConstants.PLACEHOLDERPREFIX, pos)) {
                int nameStart = pos + PlaceholderConstants.PLACEHOLDERPREFIX.length();
                int nameEnd = nameStart;
                // The type name is the run of upper case letters and underscores after the prefix,
                // e.g. "USER" in "#RDE-USER:".
                while (nameEnd < s.length() && (Character.isUpperCase(s.charAt(nameEnd)) || s.charAt(nameEnd) == '_')) {
                    nameEnd++;
                }
                PlaceholderConstants.TokenType type = PlaceholderConstants.TokenType.forPlaceholderName(s.substring(nameStart, nameEnd));
                // With an unknown name, or with the name reaching the end of the text, no token is
                // made; the '#' stays plain text and the scan moves on by one character.
                if (type != null && nameEnd < s.length()) {
                    String switches = null;
                    int colon = nameEnd;
                    if (s.charAt(nameEnd) == '[') {
                        // Switches are taken only if a ']' follows; without one, colon stays at
                        // the '[' and the check below fails.
                        int close = s.indexOf(']', nameEnd);
                        if (close > 0) {
                            switches = s.substring(nameEnd + 1, close);
                            colon = close + 1;
                        }
                    }
                    // Only a colon directly after the name or switches makes a start, and only
                    // then does depth rise.
                    if (colon < s.length() && s.charAt(colon) == ':') {
                        tokenEnd = colon + 1;
                        token = new StringPartToken(type, s.substring(pos, tokenEnd), switches);
                        depth++;
                    }
                }
            } else if (c == '/' && depth > 0 && s.startsWith(PlaceholderConstants.PLACEHOLDEREND, pos)) {
                tokenEnd = pos + PlaceholderConstants.PLACEHOLDEREND.length();
                token = new StringPartToken(PlaceholderConstants.TokenType.PLACEHOLDEREND, PlaceholderConstants.PLACEHOLDEREND);
                depth--;
            } else if (sessionId != null && s.startsWith(sessionId, pos)) {
                tokenEnd = pos + sessionId.length();
                token = new StringPartToken(PlaceholderConstants.TokenType.SESSIONID, sessionId);
            }
            if (token != null) {
                // Pending plain text is flushed before the token to keep the order, and no empty
                // text token is added between adjacent tokens.
                if (textStart < pos) {
                    result.add(new StringPartToken(PlaceholderConstants.TokenType.TEXT, s.substring(textStart, pos)));
                }
                result.add(token);
                pos = tokenEnd;
                textStart = pos;
            } else {
                pos++;
            }
        }
        // Plain text after the last token forms the final token.
        if (textStart < s.length()) {
            result.add(new StringPartToken(PlaceholderConstants.TokenType.TEXT, s.substring(textStart)));
        }
        return result;
    }
}

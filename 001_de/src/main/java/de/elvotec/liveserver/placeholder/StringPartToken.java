package de.elvotec.liveserver.placeholder;

import java.io.Serializable;

/**
 * A part of a tokenized text: plain text, the start of a placeholder (with its switches), the end of
 * a placeholder or the session id the text was rendered with. {@link #toString()} gives the part as
 * it stood in the text.
 */
public class StringPartToken implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PlaceholderConstants.TokenType tokenType;
    private final String text;
    private final String placeHolderSwitches;

    public StringPartToken(PlaceholderConstants.TokenType tokenType, String text, String placeHolderSwitches) {
        this.tokenType = tokenType;
        this.text = text;
        this.placeHolderSwitches = placeHolderSwitches;
    }

    /**
     * For tokens without switches: plain text, placeholder end or session id.
     */
    public StringPartToken(PlaceholderConstants.TokenType tokenType, String text) {
        this(tokenType, text, null);
    }

    public PlaceholderConstants.TokenType getTokenType() {
        return tokenType;
    }

    public String getText() {
        return text;
    }

    /**
     * @return the switches of a placeholder start (<code>#RDE-URL[-sid,-xml]:</code> gives "-sid,-xml"),
     *         else ""
     */
    public String getPlaceHolderSwitches() {
        // Callers get "" rather than null, so they can test the switches without a null check.
        return placeHolderSwitches == null ? "" : placeHolderSwitches;
    }

    @Override
    public String toString() {
        // Returns the text exactly as given to the constructor, so joined tokens give back the
        // source text.
        return text;
    }
}

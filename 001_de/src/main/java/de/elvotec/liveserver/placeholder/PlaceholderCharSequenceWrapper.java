package de.elvotec.liveserver.placeholder;

import java.io.IOException;

/**
 * Tokenized text whose placeholders are resolved when it is written or read: {@link #append(Appendable)}
 * streams it, the CharSequence methods resolve it once and keep the result.
 */
public class PlaceholderCharSequenceWrapper implements CharSequence {
    private final PlaceholderTokens tokens;
    private final PlaceholderTokenController controller;
    /**
     * Null until a CharSequence method or toString resolves the text once.
     */
    private String resolved;

    public PlaceholderCharSequenceWrapper(PlaceholderTokens tokens, PlaceholderTokenController controller) {
        this.tokens = tokens;
        this.controller = controller;
    }

    public PlaceholderTokens getTokens() {
        return tokens;
    }

    /**
     * Writes the text with its placeholders resolved.
     */
    public void append(Appendable out) throws IOException {
        // Once resolved, the kept text is written, so later output matches what length and charAt
        // saw.
        if (resolved != null) {
            out.append(resolved);
        } else {
            // The controller keeps its read position, so every pass starts it over at the first
            // token.
            controller.init(tokens);
            controller.append(out);
        }
    }

    private String resolve() {
        if (resolved == null) {
            StringBuilder sb = new StringBuilder();
            try {
                append(sb);
            } catch (IOException e) {
                // CharSequence methods cannot throw IOException, so an IOException from a
                // placeholder handler is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            resolved = sb.toString();
        }
        return resolved;
    }

    public int length() {
        return resolve().length();
    }

    public char charAt(int index) {
        return resolve().charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return resolve().subSequence(start, end);
    }

    @Override
    public String toString() {
        return resolve();
    }
}

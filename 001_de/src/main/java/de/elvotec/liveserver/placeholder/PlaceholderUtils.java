package de.elvotec.liveserver.placeholder;

import java.io.IOException;

/**
 * Helpers to resolve the placeholders of texts.
 */
public final class PlaceholderUtils {

    private PlaceholderUtils() {
    }

    /**
     * Reads the rest of the current placeholder (its nested placeholders resolved) into patternValue.
     * If the placeholder has no end, the search token and what was read are written to out as they
     * are.
     *
     * @param searchToken the placeholder start, e.g. "#RDE-URL:"
     * @return true if the whole placeholder was read
     */
    public static boolean readPlaceholderPattern(PlaceholderTokenController controller, Appendable out, StringBuilder patternValue,
            String searchToken) throws IOException {
        // Reads up to the placeholder end, or up to whatever else ends the pattern, resolving
        // nested placeholders as it goes.
        controller.append(patternValue, PlaceholderConstants.PLACEHOLDERENDBREAK);
        // The lookup token tells whether reading stopped at a real placeholder end or at some
        // other break.
        if (controller.getLookup().getTokenType() == PlaceholderConstants.TokenType.PLACEHOLDEREND) {
            return true;
        }
        // The unresolved start and what was read are kept in the output, so no text is lost.
        out.append(searchToken).append(patternValue);
        return false;
    }

    /**
     * @return the tokens of a text rendered with the controller's old session id
     */
    public static PlaceholderTokens getTokens(PlaceholderTokenController controller, CharSequence text) {
        // Each call uses its own tokenizer, so calls don't share tokenizer state.
        PlaceholderTokenizer tokenizer = new PlaceholderTokenizer(controller.getOldSessionId());
        tokenizer.init(text);
        return tokenizer.tokenize();
    }

    /**
     * @return the text with its placeholders resolved when it is read
     */
    public static CharSequence tokenize(PlaceholderTokenController controller, String text) {
        // Only the tokenizing happens here; the controller passed in resolves the placeholders
        // later, each time the text is read.
        return new PlaceholderCharSequenceWrapper(getTokens(controller, text), controller);
    }

    /**
     * Appends the text with its placeholders resolved.
     */
    public static void replace(PlaceholderTokenController controller, CharSequence text, StringBuilder out) {
        // A null text appends nothing.
        if (text == null) {
            return;
        }
        // The controller gets this text's tokens before append() writes them to out.
        controller.init(getTokens(controller, text));
        try {
            controller.append(out);
        } catch (IOException e) {
            // a StringBuilder throws none
            throw new IllegalStateException(e);
        }
    }
}

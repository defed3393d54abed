package de.elvotec.liveserver.inlinefunction;

import de.elvotec.liveserver.parameterhandler.NameBean;

/**
 * Told by the {@link InlineFunctionParser} about each inline notation it resolves.
 */
public interface InlineFunctionCallback {

    /**
     * @param startPosition position of the "[#" that opens the notation
     * @param endPosition position after the notation and the functions that follow it
     * @param endOfNotation position after the "#]" that closes the notation
     * @param nameBean the attribute the notation names
     * @param values the values the notation resolved to (before functions)
     * @param defaultValue the default given in the notation, or null
     */
    void handleInlineNotation(int startPosition, int endPosition, int endOfNotation, NameBean nameBean, String[] values,
            String defaultValue);
}

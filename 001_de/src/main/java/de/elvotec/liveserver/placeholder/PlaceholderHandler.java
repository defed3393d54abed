package de.elvotec.liveserver.placeholder;

import java.io.IOException;

/**
 * Resolves the placeholders of one type. The controller calls it when it meets the start of such a
 * placeholder; the handler reads the rest of the placeholder from the controller
 * ({@link PlaceholderTokenController#append(Appendable, int)}) and writes what it stands for.
 */
public interface PlaceholderHandler {

    /**
     * @param previousToken the placeholder start that was met
     */
    void append(PlaceholderTokenController controller, Appendable appendable, StringPartToken previousToken) throws IOException;

    /**
     * @param parameter a parameter given by the caller instead of a placeholder start
     */
    void append(PlaceholderTokenController controller, Appendable appendable, String parameter) throws IOException;
}

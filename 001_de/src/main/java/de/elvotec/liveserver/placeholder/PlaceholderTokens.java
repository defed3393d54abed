/*
 * Holds the tokens in the order the tokenizer added them; the controller reads them by index with
 * get and size, while iteration goes through a read-only view. toString joins the text of each
 * token, which rebuilds the tokenized text.
 */
package de.elvotec.liveserver.placeholder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The tokens of a text, in order.
 */
public class PlaceholderTokens implements Iterable<StringPartToken>, Serializable {
    private static final long serialVersionUID = 1L;

    private final List<StringPartToken> tokens = new ArrayList<StringPartToken>();

    public void add(StringPartToken token) {
        tokens.add(token);
    }

    public StringPartToken get(int index) {
        return tokens.get(index);
    }

    public int size() {
        return tokens.size();
    }

    public Iterator<StringPartToken> iterator() {
        // Through the read-only view, the iterator's remove throws, so no token can be dropped
        // while iterating.
        return Collections.unmodifiableList(tokens).iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (StringPartToken token : tokens) {
            sb.append(token);
        }
        return sb.toString();
    }
}

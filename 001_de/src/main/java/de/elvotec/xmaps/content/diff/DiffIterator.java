package de.elvotec.xmaps.content.diff;

import java.util.List;

/**
 * Walks over the tokens of the comparison of two texts (see {@link Diff}).
 */
public class DiffIterator {

    private final List<Diff.Entry> entries;
    /**
     * Starts before the first entry. next() must be called before any getter.
     */
    private int position = -1;

    /**
     * Compares the two texts.
     *
     * @param type compare by lines or by words
     * @param text0 the first (old) text
     * @param text1 the second (new) text
     * @param ignoreMarkups true to leave markup out of the comparison
     */
    public DiffIterator(Diff.Type type, String text0, String text1, boolean ignoreMarkups) {
        entries = Diff.compare(Diff.tokens(type, text0, ignoreMarkups), Diff.tokens(type, text1, ignoreMarkups));
    }

    public boolean hasNext() {
        return position + 1 < entries.size();
    }

    /** Moves to the next token. */
    public void next() {
        // Does not check hasNext(). The getters fail once the position is past the last entry.
        position++;
    }

    /**
     * @return the state of the current token
     */
    public Diff.State getState() {
        return entries.get(position).state;
    }

    /**
     * @return the current token in the first text (null for an inserted token)
     */
    public String getCurrentToken0() {
        return entries.get(position).token0;
    }

    /**
     * @return the current token in the second text (null for a deleted token)
     */
    public String getCurrentToken1() {
        return entries.get(position).token1;
    }
}

package de.elvotec.xmaps.content.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares two texts token by token (lines or words) with the longest common subsequence and
 * gives the tokens of both texts with their state: unmodified, modified (a deleted token replaced
 * by an inserted one), inserted or deleted.
 */
public final class Diff {

    /** The tokens a text is compared by. */
    public enum Type {
        LINE, WORD
    }

    /** The state of a token of the comparison. */
    public enum State {
        UNMODIFIED, MODIFIED, INSERTED, DELETED
    }

    /** One token of the comparison: its state and its text in the first and second text. */
    static final class Entry {
        final State state;
        final String token0;
        final String token1;

        Entry(State state, String token0, String token1) {
            this.state = state;
            this.token0 = token0;
            this.token1 = token1;
        }
    }

    private Diff() {
    }

    /**
     * Splits a text into tokens: lines, or words (runs of non-blank characters).
     *
     * @param ignoreMarkups true to leave markup ("&lt;...&gt;") out of the text first
     */
    static List<String> tokens(Type type, String text, boolean ignoreMarkups) {
        String t = text == null ? "" : text;
        if (ignoreMarkups) {
            // Markup is removed before splitting, so tag text never becomes a token. A "<" with no
            // closing ">" is left in the text.
            t = t.replaceAll("<[^>]*>", "");
        }
        List<String> result = new ArrayList<String>();
        if (type == Type.LINE) {
            // Limit -1 keeps empty strings, so blank lines inside the text are still compared as
            // tokens.
            for (String line : t.split("\r\n|\r|\n", -1)) {
                result.add(line);
            }
            // Drops the single empty entry that a closing line break leaves. For example, "a\nb\n"
            // splits to ["a","b",""] and gives ["a","b"]. A null or empty text gives no lines.
            if (!result.isEmpty() && result.get(result.size() - 1).isEmpty()) {
                result.remove(result.size() - 1);
            }
        } else {
            // Trimming first stops leading blanks from producing an empty first word. The empty
            // check also turns a blank text into no words instead of [""].
            for (String word : t.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    result.add(word);
                }
            }
        }
        return result;
    }

    /**
     * Compares the token lists; a run of deleted tokens followed by inserted ones is paired into
     * modified tokens.
     */
    static List<Entry> compare(List<String> a, List<String> b) {
        int n = a.size();
        int m = b.size();
        // lcs[i][j] is the length of the longest common subsequence of a from i and b from j. Row
        // n and column m stay 0. The table needs (n+1)*(m+1) ints.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = a.get(i).equals(b.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        List<Entry> result = new ArrayList<Entry>();
        List<String> deleted = new ArrayList<String>();
        List<String> inserted = new ArrayList<String>();
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a.get(i).equals(b.get(j))) {
                // Flushing before each match means modified pairs only form within one run of
                // changes.
                flush(result, deleted, inserted);
                result.add(new Entry(State.UNMODIFIED, a.get(i), b.get(j)));
                i++;
                j++;
            } else if (j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j])) {
                inserted.add(b.get(j++));
            } else {
                deleted.add(a.get(i++));
            }
        }
        flush(result, deleted, inserted);
        return result;
    }

    private static void flush(List<Entry> result, List<String> deleted, List<String> inserted) {
        // Pairs in order within the run. Three deleted and one inserted give one MODIFIED and then
        // two DELETED.
        int pairs = Math.min(deleted.size(), inserted.size());
        for (int k = 0; k < pairs; k++) {
            result.add(new Entry(State.MODIFIED, deleted.get(k), inserted.get(k)));
        }
        for (int k = pairs; k < deleted.size(); k++) {
            result.add(new Entry(State.DELETED, deleted.get(k), null));
        }
        for (int k = pairs; k < inserted.size(); k++) {
            result.add(new Entry(State.INSERTED, null, inserted.get(k)));
        }
        // The lists are cleared so the next run starts empty.
        deleted.clear();
        inserted.clear();
    }
}

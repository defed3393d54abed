/*
 * Iterates over every combination that takes one string from each array in a list, like an
 * odometer whose last column turns fastest. The object is its own Iterator and Iterable, so it can
 * be walked only once. next builds the current combination from counters and advances them through
 * inc. It returns null instead of a combination whose array hash was already produced.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeValuesPermutation implements Iterator<String[]>, Iterable<String[]> {

    private List<String[]> values;
    private int[] counters;
    boolean completed;
    Set<Integer> hashCodes;

    public AttributeValuesPermutation(List<String[]> values) {
        this.values = values;
        counters = new int[values.size()];
        Arrays.fill(counters, 0);
        // An empty list yields no combinations at all.
        completed = values.isEmpty();
        hashCodes = new HashSet<>();
    }

    @Override
    public boolean hasNext() {
        return !completed;
    }

    @Override
    public String[] next() {
        String[] result = null;
        if (!completed) {
            result = new String[values.size()];
            for (int i=0; i<result.length; i++) {
                result[i] = values.get(i)[counters[i]];
            }
            // Advances after reading, so completed is set right after the last combination is
            // built. For [[a,b],[x]] the calls yield [a,x] and then [b,x]; the second inc rolls
            // column 0 up to 2 and completes.
            inc(values.size() - 1);
            int hashCode = Arrays.hashCode(result);
            if (hashCodes.contains(hashCode)) {
                result = null;
            }
            hashCodes.add(hashCode);
            return result;
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<String[]> iterator() {
        return this;
    }

    private void inc(int column) {
        counters[column]++;
        if (counters[column] == values.get(column).length) {
            if (column == 0) {
                completed = true;
            } else {
                counters[column] = 0;
                inc(column - 1);
            }
        }
    }
}

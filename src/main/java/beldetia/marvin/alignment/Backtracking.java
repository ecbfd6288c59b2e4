package beldetia.marvin.alignment;

import java.util.Arrays;

/**
 * Depth-first search over value vectors: position p takes the values 0..basenumber[p]-1. A
 * subclass accepts or rejects each candidate in good(); a vector is found when every position
 * holds an accepted value. processAfterNext() is called when an accepted value is abandoned, with
 * getValue() still giving it; processBeforeNext() before each candidate is tried.
 */
abstract class Backtracking {

    private final int length;
    private final int[] basenumber;
    private final int[] values;
    private int pos;

    Backtracking(int length, int[] basenumber) {
        this.length = length;
        this.basenumber = basenumber;
        this.values = new int[length];
    }

    /**
     * Each of the length positions takes the values 0..length-1.
     */
    Backtracking(int length) {
        this(length, filled(length));
    }

    private static int[] filled(int length) {
        int[] b = new int[length];
        Arrays.fill(b, length);
        return b;
    }

    protected abstract void processBeforeNext();

    protected abstract void processAfterNext();

    protected abstract boolean good();

    int getValue() {
        return values[pos];
    }

    int getValue(int i) {
        return values[i];
    }

    int getPos() {
        return pos;
    }

    /**
     * Starts the search. With no positions the empty vector is the only one.
     *
     * @return true when a complete vector is found
     */
    boolean findFirst() {
        if (length == 0) {
            return true;
        }
        pos = 0;
        values[0] = -1;
        return search();
    }

    /**
     * Abandons the last complete vector and continues the search.
     *
     * @return true when a further complete vector is found
     */
    boolean findNext() {
        if (length == 0) {
            return false;
        }
        processAfterNext();
        return search();
    }

    private boolean search() {
        while (pos >= 0) {
            values[pos]++;
            if (values[pos] < basenumber[pos]) {
                processBeforeNext();
                if (good()) {
                    if (pos == length - 1) {
                        return true;
                    }
                    pos++;
                    values[pos] = -1;
                }
            } else {
                pos--;
                if (pos >= 0) {
                    processAfterNext();
                }
            }
        }
        pos = 0;
        return false;
    }
}

// Stand-in for the SDK's int ranges: until(from, to) gives from, from + 1, ... up to but not
// including to (nothing when to <= from), iterated by an IntIterator.
package ranges;

import collections.IntIterator;

import java.util.NoSuchElementException;

public final class Ranges {
    private Ranges() {
    }

    public static Iterable<Integer> until(int from, int to) {
        return () -> new IntIterator() {
            private int next = from;

            @Override
            public boolean hasNext() {
                return next < to;
            }

            @Override
            public int nextInt() {
                if (next >= to) {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }
}

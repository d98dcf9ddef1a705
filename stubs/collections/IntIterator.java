// Stand-in for the SDK's int iterator: an Iterator<Integer> that also hands out plain ints.
package collections;

import java.util.Iterator;

public abstract class IntIterator implements Iterator<Integer> {
    public abstract int nextInt();

    @Override
    public final Integer next() {
        return nextInt();
    }
}

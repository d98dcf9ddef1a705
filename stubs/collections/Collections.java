// Stand-in for the SDK's collection helpers: sortedWith gives a new list of the items in the
// comparator's order (stable), leaving the source as it is.
package collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class Collections {
    private Collections() {
    }

    public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>();
        for (T item : items) {
            sorted.add(item);
        }
        sorted.sort(comparator);
        return sorted;
    }
}

/*
 * Static helpers that copy iterables into lists and sets or split them into lists of a fixed size.
 */
package collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static ArrayList copyOf(Collection items) {
        return new ArrayList(items);
    }

    public static List toList(Iterable items) {
        // The list is presized from sizeHint, so a collection fills it without regrowth.
        ArrayList list = new ArrayList(sizeHint(items));
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    /**
     * Splits the items into lists of size items each; the last list may be shorter.
     */
    public static ArrayList chunked(Iterable items, int size) {
        ArrayList chunks = new ArrayList();
        ArrayList chunk = null;
        for (Object item : items) {
            // A new list starts when none exists yet or the current one is full. With size 2, five
            // items give [a, b], [c, d], [e], and an empty input gives no lists.
            if (chunk == null || chunk.size() == size) {
                chunk = new ArrayList(size);
                chunks.add(chunk);
            }
            chunk.add(item);
        }
        return chunks;
    }

    public static Set toSet(Iterable items) {
        // The LinkedHashSet keeps first-seen order and drops later duplicates.
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }

    public static <T> List<T> listOf(T[] items) {
        // Arrays.asList gives a fixed-size list backed by the array, so writes show in both, and
        // adding an item throws.
        return Arrays.asList(items);
    }

    public static int sizeHint(Iterable items) {
        // 10 is only a starting capacity for iterables whose size isn't known.
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}

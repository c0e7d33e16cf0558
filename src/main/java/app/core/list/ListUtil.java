package app.core.list;

import java.util.List;

/** Finds items in lists by a condition that reads the item under test. */
public final class ListUtil {
    private ListUtil() {
    }

    public abstract static class ListCondition<T> {
        /** The item being tested. */
        protected T item;

        protected abstract boolean condition();
    }

    /** The index of the first item that meets the condition, or -1. */
    public static <T> int indexOf(List<T> list, ListCondition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            condition.item = list.get(i);
            if (condition.condition()) return i;
        }
        return -1;
    }
}

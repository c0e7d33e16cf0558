package app.core.list;

import java.util.List;

/** Finds items in lists by a condition that reads the item under test. */
public final class ListUtil {
    private ListUtil() {
    }

    public abstract static class ListCondition<T> {
        /** The item being tested. */
        protected T item;
        protected int index;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    /** The index of the first item that meets the condition, or -1. */
    public static <T> int indexOf(List<T> list, ListCondition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            condition.item = list.get(i);
            condition.index = i;
            if (condition.condition()) return i;
        }
        return -1;
    }

    /** An action run on each item, which it reads with its index. */
    public abstract static class ListAction<T> {
        protected T item;
        protected int index;

        public abstract void run();
    }

    public static <T> void forEach(List<T> list, ListAction<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.item = list.get(i);
            action.index = i;
            action.run();
        }
    }
}

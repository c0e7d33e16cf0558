package app.core.list;

import java.util.List;

/** List helpers that hand each item and its index to a condition or an action. */
public final class ListUtil {
    private ListUtil() {
    }

    public abstract static class ListCondition<T> {
        protected T item;
        protected int index;

        public T getItem() {
            return item;
        }

        protected abstract boolean condition();
    }

    public abstract static class ListAction<T> {
        protected T item;
        protected int index;

        public abstract void run();
    }

    /** The index of the first item that meets the condition, -1 when none does. */
    public static <T> int indexOf(List<T> list, ListCondition<T> condition) {
        for (int i = 0; i < list.size(); i++) {
            condition.item = list.get(i);
            condition.index = i;
            if (condition.condition()) return i;
        }
        return -1;
    }

    public static <T> void forEach(List<T> list, ListAction<T> action) {
        for (int i = 0; i < list.size(); i++) {
            action.item = list.get(i);
            action.index = i;
            action.run();
        }
    }
}

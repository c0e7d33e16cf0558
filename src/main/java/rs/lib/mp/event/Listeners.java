/*
 * Wraps a Kotlin Function1, and each call yields a new listener, which removal needs again.
 */
package rs.lib.mp.event;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Listeners made from functions. */
public final class Listeners {
    private Listeners() {
    }

    public static <T> EventListener<T> create(Function1<T, Unit> f) {
        return f::invoke;
    }
}

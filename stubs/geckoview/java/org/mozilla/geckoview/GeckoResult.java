// Plain stand-in for GeckoView (the engine is not rebuilt): only the members the app calls.
package org.mozilla.geckoview;

/** A value or an exception; the stand-in's results are complete when made. */
public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <T> GeckoResult<T> fromValue(T value) {
        return new GeckoResult<>(value, null);
    }

    public static <T> GeckoResult<T> fromException(Throwable error) {
        return new GeckoResult<>(null, error);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        if (error == null) {
            onValue.accept(value);
        } else if (onError != null) {
            onError.accept(error);
        }
    }
}

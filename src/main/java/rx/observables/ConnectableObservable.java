package rx.observables;

import rx.Observable;

/**
 * Base class for observables created from a single producing "OnSubscribe" function.
 *
 * @param <T> the value type emitted
 */
public abstract class ConnectableObservable<T> extends Observable<T> {
    protected ConnectableObservable(OnSubscribe<T> onSubscribe) {
        super(onSubscribe);
    }
}

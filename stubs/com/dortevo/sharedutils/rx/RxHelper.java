// Stand-in for the maker's sharedutils library: RxJava 2 plumbing (background work on io,
// results and errors on the main thread, null-safe disposal).
package com.dortevo.sharedutils.rx;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public final class RxHelper {
    private RxHelper() {
    }

    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        return Observable.create(source);
    }

    /**
     * Runs the observable on io and reports on the main thread: each item to onResult, and, when
     * it completes without any item (an Observable&lt;Void&gt; action, which can't emit), onResult(null)
     * once, so that callers learn the action succeeded.
     */
    public static <T> Disposable execute(Observable<T> observable, OnResult<T> onResult, Consumer<Throwable> onError) {
        final boolean[] emitted = {false};
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            emitted[0] = true;
                            if (onResult != null) {
                                onResult.onResult(result);
                            }
                        },
                        error -> {
                            if (onError != null) {
                                onError.accept(error);
                            }
                        },
                        () -> {
                            if (!emitted[0] && onResult != null) {
                                onResult.onResult(null);
                            }
                        });
    }

    public static void disposeActions(Disposable... actions) {
        if (actions == null) {
            return;
        }
        for (Disposable action : actions) {
            if (action != null && !action.isDisposed()) {
                action.dispose();
            }
        }
    }
}

// Stands in for androidx.room.RxRoom of room-rxjava2 (the versions that match Room 2.3's generated code are
// not served): the Rx queries of the generated DAOs, on RxJava 2 and Room's invalidation tracker.
package androidx.room;

import androidx.annotation.NonNull;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;
import java.util.concurrent.Callable;

public final class RxRoom {

    private static final Object NOTHING = new Object();

    private RxRoom() {
    }

    /**
     * Runs the query now and again each time one of the tables changes; a null result emits nothing.
     */
    public static <T> Flowable<T> createFlowable(final RoomDatabase database, final boolean inTransaction,
            final String[] tableNames, final Callable<T> callable) {
        Scheduler scheduler = Schedulers.from(inTransaction ? database.getTransactionExecutor() : database.getQueryExecutor());
        final Maybe<T> maybe = Maybe.fromCallable(callable);
        return tableChanges(database, tableNames)
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .flatMapMaybe(o -> maybe);
    }

    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.create(emitter -> {
            try {
                emitter.onSuccess(callable.call());
            } catch (Exception e) {
                emitter.tryOnError(e);
            }
        });
    }

    private static Flowable<Object> tableChanges(final RoomDatabase database, final String... tableNames) {
        return Flowable.create(emitter -> {
            final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                @Override
                public void onInvalidated(@NonNull Set<String> tables) {
                    if (!emitter.isCancelled()) {
                        emitter.onNext(NOTHING);
                    }
                }
            };
            if (!emitter.isCancelled()) {
                database.getInvalidationTracker().addObserver(observer);
                emitter.setDisposable(Disposables.fromAction(() -> database.getInvalidationTracker().removeObserver(observer)));
            }
            if (!emitter.isCancelled()) {
                emitter.onNext(NOTHING);
            }
        }, BackpressureStrategy.LATEST);
    }
}

/*
 * Runs submitted OnSubscribe jobs one at a time in FIFO order. Each job is wrapped with a timeout,
 * an optional retryWhen handler and the configured schedulers, and its events are forwarded to the
 * caller's subscriber. Waiting requests sit in a queue and in a map keyed by holder, so remove can
 * find them. objectSubscriptionPair holds the holder and Subscription of the single running job.
 * add queues a job and calls processNext. A job's completion or error calls completed, which frees
 * the slot and starts the next job. remove and destroy cancel jobs.
 */
package com.evtetec.diteccommon.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ObservableController<T> {

    /**
     * Fields left unset here are filled with defaults by the constructor.
     */
    public static class Builder<T> {
        private Scheduler observeScheduler;
        private Func1<? super Observable<? extends Throwable>, ? extends Observable<?>> retryWhenHandler;
        private Scheduler subscribeScheduler;
        private int subscribeTimeoutSecs;

        public Builder() {
        }

        public ObservableController<T> build() {
            return new ObservableController<T>(subscribeScheduler, observeScheduler, subscribeTimeoutSecs,
                    retryWhenHandler);
        }

        public Builder<T> observeScheduler(@NonNull final Scheduler observeScheduler) {
            this.observeScheduler = observeScheduler;
            return this;
        }

        public Builder<T> retryWhenHandler(@Nullable final Func1<? super Observable<? extends Throwable>,
                ? extends Observable<?>> retryWhenHandler) {
            this.retryWhenHandler = retryWhenHandler;
            return this;
        }

        public Builder<T> subscribeScheduler(@NonNull final Scheduler subscribeScheduler) {
            this.subscribeScheduler = subscribeScheduler;
            return this;
        }

        public Builder<T> subscribeTimeoutSecs(final int subscribeTimeoutSecs) {
            this.subscribeTimeoutSecs = subscribeTimeoutSecs;
            return this;
        }
    }

    /**
     * The holder is the key used by the map, by remove and by the active slot.
     */
    private static class ObservableRequest<T> {
        private final Object holder;
        private final Observable.OnSubscribe<T> onSubscribe;
        private final Subscriber<T> subscriber;

        ObservableRequest(@NonNull Object holder, @NonNull Observable.OnSubscribe<T> onSubscribe,
                          @NonNull Subscriber<T> subscriber) {
            this.holder = holder;
            this.onSubscribe = onSubscribe;
            this.subscriber = subscriber;
        }
    }

    @NonNull
    private final Scheduler observeScheduler;
    /**
     * Lets remove find a waiting request by holder. poll removes entries from it in step with the
     * queue.
     */
    @NonNull
    private final Map<Object, ObservableRequest<T>> objectObservableRequestMap;
    @NonNull
    private final Queue<ObservableRequest<T>> observableRequestQueue;
    @NonNull
    private final Scheduler subscribeScheduler;
    private final int subscribeTimeoutSecs;
    @Nullable
    private final Func1<? super Observable<? extends Throwable>, ? extends Observable<?>> retryWhenHandler;
    /**
     * Null while no job is running.
     */
    @Nullable
    private Pair<Object, Subscription> objectSubscriptionPair;

    private ObservableController(@Nullable Scheduler subscribeScheduler, @Nullable Scheduler observeScheduler,
                                 int subscribeTimeoutSecs,
                                 @Nullable Func1<? super Observable<? extends Throwable>,
                                         ? extends Observable<?>> retryWhenHandler) {
        // Example: a Builder with no schedulers set subscribes and observes on
        // Schedulers.computation().
        this.subscribeScheduler  = null == subscribeScheduler ? Schedulers.computation() : subscribeScheduler;
        this.observeScheduler  = null == observeScheduler ? Schedulers.computation() : observeScheduler;
        // Example: a timeout left at 0 or set to any value below 1 becomes 30 seconds.
        this.subscribeTimeoutSecs = subscribeTimeoutSecs < 1 ? 30 : subscribeTimeoutSecs;
        this.retryWhenHandler = retryWhenHandler;
        objectObservableRequestMap = new HashMap<>();
        observableRequestQueue = new ConcurrentLinkedQueue<>();
        objectSubscriptionPair = null;
    }

    /**
     * Clears the active slot only if it still belongs to this holder, so a late callback from a
     * removed request cannot free a newer one. Holders are matched by identity here but by
     * equals() in the map and in remove().
     */
    private void completed(@NonNull final Object holder) {
        synchronized (this) {
            if (null != objectSubscriptionPair && objectSubscriptionPair.first == holder) {
                objectSubscriptionPair = null;
            }
        }
        processNext();
    }

    @Nullable
    private synchronized ObservableRequest<T> poll() {
        final ObservableRequest<T> next = observableRequestQueue.poll();
        if (null != next) {
            // Once a request starts it leaves the map, so remove finds it only through
            // objectSubscriptionPair.
            objectObservableRequestMap.remove(next.holder);
        }
        return next;
    }

    public void add(@NonNull Object holder, @NonNull Observable.OnSubscribe<T> onSubscribe,
                    @NonNull Subscriber <T> subscriber) {
        synchronized (this) {
            final ObservableRequest<T> request = new ObservableRequest<>(holder, onSubscribe, subscriber);
            synchronized (this) {
                // The map and the queue are updated together under the lock, so poll and remove
                // always see them in step.
                objectObservableRequestMap.put(request.holder, request);
                observableRequestQueue.add(request);
            }
            processNext();
        }
    }

    public void destroy() {
        synchronized (this) {
            // destroy starts nothing afterwards. A later add resumes processing.
            if (null != objectSubscriptionPair) {
                objectSubscriptionPair.second.unsubscribe();
                objectSubscriptionPair = null;
            }
            objectObservableRequestMap.clear();
            observableRequestQueue.clear();
        }
    }

    public synchronized void processNext() {
        // At most one request is active. The next one starts when completed() or remove() frees
        // the slot. The slot is checked under the lock, so two callers cannot both see it free.
        if (null == objectSubscriptionPair) {
            synchronized (this) {
                final ObservableRequest<T> request = poll();
                if (null != request) {
                    // The timeout is applied before retryWhen, so each retry resubscribes through
                    // the timeout and gets the full window again.
                    Observable<T> observable = Observable.create(request.onSubscribe)
                            .timeout(subscribeTimeoutSecs, TimeUnit.SECONDS)
                            .subscribeOn(subscribeScheduler);
                    if (null != retryWhenHandler) {
                        observable = observable.retryWhen(retryWhenHandler);
                    }
                    observable = observable.observeOn(observeScheduler);

                    // Callbacks run on observeScheduler threads. Because completed needs this
                    // object's lock, a job that ends quickly waits until objectSubscriptionPair
                    // below has been stored, so the slot is still freed.
                    final Subscription subscription = observable.subscribe(new Subscriber<T>() {
                        @Override
                        public void onCompleted() {
                            // The slot is freed and the next job started before the caller is told
                            // of the end.
                            completed(request.holder);
                            request.subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            completed(request.holder);
                            request.subscriber.onError(e);
                        }

                        @Override
                        public void onNext(T t) {
                            // Only terminal events free the slot. Values are just passed on.
                            request.subscriber.onNext(t);
                        }
                    });
                    objectSubscriptionPair = new Pair<>(request.holder, subscription);
                }
            }
        }
    }

    public void remove(@NonNull final Object holder) {
        synchronized (this) {
            if (null != objectSubscriptionPair && objectSubscriptionPair.first.equals(holder)) {
                objectSubscriptionPair.second.unsubscribe();
                objectSubscriptionPair = null;
            }
            // For an unknown holder this returns null, and ConcurrentLinkedQueue.remove(null)
            // returns false, so nothing changes.
            final ObservableRequest<T> request = objectObservableRequestMap.remove(holder);
            observableRequestQueue.remove(request);
        }
        // If the running job was cancelled above, this starts the next waiting one.
        processNext();
    }
}

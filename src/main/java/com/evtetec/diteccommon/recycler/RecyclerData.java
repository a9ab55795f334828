/*
 * Loads pages of list items through a RecyclerDataService and sends each page as a RecyclerDataSet
 * to one subscriber. Only one fetch runs at a time. loadView queues a FetchRequest for each offset
 * not already waiting and calls processDataObservableQueue. That method starts the head request
 * only while fetchSubscription is null. When that fetch delivers a page or an error,
 * processDataList or processDataError clears fetchSubscription and starts the next request, so a
 * failed page does not stop later ones. The caller's thread and io threads share the queue and
 * fetchSubscription. reset cancels the active fetch and drops all waiting requests.
 */
package com.evtetec.diteccommon.recycler;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.util.RetryWithDelay;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observers.Subscribers;
import rx.schedulers.Schedulers;

public class RecyclerData<E> {
    /**
     * Pairs a FIFO queue with the set of its offsets so that loadView can reject a second request
     * for an offset that is still waiting.
     */
    private class FetchRequestQueue {
        private final Queue<FetchRequest> fetchRequestQueue;
        private final Set<Integer> queuedOffsets;

        FetchRequestQueue() {
            fetchRequestQueue = new ConcurrentLinkedQueue<>();
            // Added to on the caller's thread and removed from on io threads.
            queuedOffsets = Collections.synchronizedSet(new HashSet<Integer>());
        }

        void add(@NonNull final FetchRequest request) {
            fetchRequestQueue.add(request);
            queuedOffsets.add(request.offset);
        }

        /**
         * Only requests that are still waiting are counted. Once poll hands a request out, its
         * offset can be queued again while that fetch is still running.
         */
        boolean hasBeenQueued(final int offset) {
            return queuedOffsets.contains(offset);
        }

        boolean isEmpty() {
            return fetchRequestQueue.isEmpty();
        }

        @Nullable
        FetchRequest poll() {
            // The result is dereferenced on the next line, so poll must only be called when the
            // queue is not empty; processDataObservableQueue checks isEmpty first.
            FetchRequest request = fetchRequestQueue.poll();
            queuedOffsets.remove(request.offset);
            return request;
        }
    }

    /**
     * Offset and count are the values passed to loadView, and they are echoed back in the
     * RecyclerDataSet built when the page arrives.
     */
    private class FetchRequest {
        private final int offset;
        private final int count;
        private final Observable<List<E>> dataObservable;

        FetchRequest(final int offset, final int count,
                     @NonNull final Observable<List<E>> dataObservable) {
            this.offset = offset;
            this.count = count;
            this.dataObservable = dataObservable;
        }
    }

    public static class Builder<E> {
        private RecyclerDataService<E> assetDataService;
        private Func1<Observable<RecyclerDataSet<E>>, Observable<List<E>>> dataSetMapper;
        private int moduleIndex;
        private List<E> seedData;
        private Subscriber<RecyclerDataSet<E>> subscriber;
        private int totalCount;

        public Builder() {
            // A value of -1 means no module and an unknown total, and either one turns off the
            // end-of-list check in loadView.
            moduleIndex = -1;
            totalCount = -1;
        }

        public RecyclerData<E> build() {
            return new RecyclerData<>(this);
        }

        public Builder<E> dataService(@NonNull final RecyclerDataService<E> service) {
            this.assetDataService = service;
            return this;
        }

        public Builder<E> dataSetMapper(@Nullable final Func1<Observable<RecyclerDataSet<E>>,
                Observable<List<E>>> dataSetMapper) {
            this.dataSetMapper = dataSetMapper;
            return this;
        }

        public Builder<E> moduleIndex(final int moduleIndex) {
            this.moduleIndex = moduleIndex;
            return this;
        }

        public Builder<E> seedData(@Nullable final List<E> seedData) {
            this.seedData = seedData;
            return this;
        }

        public Builder<E> subscriber(@NonNull final Subscriber<RecyclerDataSet<E>> subscriber) {
            this.subscriber = subscriber;
            return this;
        }

        public Builder<E> totalCount(final int totalCount) {
            this.totalCount = totalCount;
            return this;
        }
    }

    private final RecyclerDataService<E> recyclerDataService;
    private final Func1<Observable<RecyclerDataSet<E>>, Observable<List<E>>> dataSetMapper;
    private final int moduleIndex;
    /**
     * Not final because reset swaps in a new empty queue.
     */
    private FetchRequestQueue fetchRequestQueue;
    private final List<E> seedData;
    private final Subscriber<RecyclerDataSet<E>> subscriber;
    /**
     * Null while no fetch is running. This is the gate that keeps fetches to one at a time.
     */
    private Subscription fetchSubscription;
    private final int totalCount;

    private RecyclerData(Builder<E> builder) {
        this.recyclerDataService = builder.assetDataService;
        this.moduleIndex = builder.moduleIndex;
        this.totalCount = builder.totalCount;
        this.dataSetMapper = builder.dataSetMapper;
        this.subscriber = builder.subscriber;
        this.seedData = builder.seedData;
        this.fetchRequestQueue = new FetchRequestQueue();
        this.fetchSubscription = null;
    }

    private void processDataError(final int offset, final int count, @NonNull final Throwable t) {
        if (null != fetchSubscription) {
            fetchSubscription.unsubscribe();
        }
        fetchSubscription = null;
        // The error is passed on, and then the queue moves to the next waiting request.
        subscriber.onError(t);
        processDataObservableQueue();
    }

    private void processDataList(final int offset, final int count, @Nullable final List<E> dataList) {
        if (null != fetchSubscription) {
            fetchSubscription.unsubscribe();
        }
        fetchSubscription = null;
        // The set is rebuilt from the request's own offset and count, whatever the service or
        // dataSetMapper produced in between.
        final RecyclerDataSet<E> dataSet = new RecyclerDataSet.Builder<E>()
                .offset(offset)
                .count(count)
                .data(dataList)
                .build();
        subscriber.onNext(dataSet);
        processDataObservableQueue();
    }

    private void processDataObservableQueue() {
        // Runs from loadView and from each fetch's completion callback. The null check stops a
        // second fetch from starting while one is active.
        if (null == fetchSubscription && ! fetchRequestQueue.isEmpty()) {
            final FetchRequest request = fetchRequestQueue.poll();
            final Subscriber<List<E>> fetchSubscriber = Subscribers.create(new Action1<List<E>>() {
                        @Override
                        public void call(List<E> list) {
                            processDataList(request.offset, request.count, list);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            processDataError(request.offset, request.count, throwable);
                        }
                    });
            // Stored before subscribe(), so a page delivered before it returns clears it.
            fetchSubscription = fetchSubscriber;
            // The timeout sits upstream of retryWhen, so each resubscription gets a fresh
            // 30-second window.
            request.dataObservable
                    .timeout(30L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .retryWhen(new RetryWithDelay(10, 5000, new Func1<Throwable, Boolean> () {
                        @Override
                        public Boolean call(Throwable t) {
                            // Returns false for ConnectivityException and true for any other
                            // error; the predicate is handed to RetryWithDelay along with 10 and
                            // 5000.
                            return !(t instanceof ConnectivityException);
                        }
                    }))
                    .observeOn(Schedulers.io())
                    .subscribe(fetchSubscriber);
        }
    }

    public boolean isModule() {
        // Any index from 0 upward counts as a module. The builder's default of -1 does not.
        return moduleIndex > -1;
    }

    public boolean loadView(final int offset, final int count, final boolean force) {
        // Example: with totalCount 50 and moduleIndex 2, loadView(50, 10, false) returns false and
        // queues nothing. The same call with force set to true goes on to fetch.
        if (!force && totalCount >= 0 && isModule() && offset >= totalCount) {
            return false;
        }
        if (!fetchRequestQueue.hasBeenQueued(offset)) {
            // Seed data replaces the service only for a request with offset and count both at most
            // zero and a non-empty seed list. Example: loadView(0, 0, false) with three seed items
            // emits those three items, and the subscriber gets a set with offset 0 and count 0.
            final Observable<List<E>> dataObservable = offset <= 0 && count <= 0
                    && null != seedData && seedData.size() > 0 ?
                    Observable.just(seedData)
                    :
                    recyclerDataService.fetchAssetDataList(moduleIndex, offset, count, force)
                            .map(new Func1<List<E>, RecyclerDataSet<E>>() {
                                @Override
                                public RecyclerDataSet<E> call(List<E> items) {
                                    return new RecyclerDataSet
                                            .Builder<E>()
                                            .offset(offset)
                                            .count(count)
                                            .data(items)
                                            .build();
                                }
                            })
                            .flatMap(new Func1<RecyclerDataSet<E>, Observable<List<E>>>() {
                                @Override
                                public Observable<List<E>> call(final RecyclerDataSet<E> dataSet) {
                                    // Without a dataSetMapper the page's list passes through
                                    // unchanged. With one, the mapper receives the page as a
                                    // single-item Observable and decides which list is delivered.
                                    return null != dataSetMapper ?
                                            dataSetMapper.call(Observable.just(dataSet))
                                            : Observable.just(dataSet.getData());
                                }
                            });
            final FetchRequest request = new FetchRequest(offset, count, dataObservable);
            fetchRequestQueue.add(request);
            processDataObservableQueue();
        }
        // Also returns true when the offset was already waiting and nothing new was queued.
        return true;
    }

    public void reset() {
        if (null != fetchSubscription) {
            fetchSubscription.unsubscribe();
        }
        // Waiting requests are dropped along with their offsets, so later loadView calls can queue
        // those offsets again.
        fetchRequestQueue = new FetchRequestQueue();
        fetchSubscription = null;
    }
}

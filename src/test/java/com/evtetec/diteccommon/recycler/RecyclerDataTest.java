/*
 * Tests RecyclerData, which answers paged loads for one module through a RecyclerDataService and
 * pushes each result or error to one subscriber as a RecyclerDataSet. The fake service logs every
 * fetch and chooses its result by offset: offset 20 fails, offset 10 emits a page but completes
 * one second later, and any other offset emits one item named after it. The IO and computation
 * schedulers are replaced by a TestScheduler, so queued loads run only when triggerActions is
 * called.
 */
package com.evtetec.diteccommon.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtetec.diteccommon.net.ConnectivityException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class RecyclerDataTest {

    private final TestScheduler rx = new TestScheduler();
    private final List<String> fetches = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private RecyclerData<String> data;

    @Before
    public void setUp() {
        RxJavaHooks.setOnIOScheduler(scheduler -> rx);
        RxJavaHooks.setOnComputationScheduler(scheduler -> rx);
        RecyclerDataService<String> service = (moduleIndex, offset, count, refresh) -> {
            fetches.add(moduleIndex + "/" + offset + "/" + count + "/" + refresh);
            // The delayed empty stream keeps offset 10's fetch open after its page is emitted.
            // delay runs on the computation scheduler, which here is the TestScheduler, so the
            // fetch never completes unless time is advanced.
            return offset == 20 ? Observable.<List<String>>error(new ConnectivityException("offline"))
                    : offset == 10 ? Observable.just(List.of("item10")).concatWith(
                            Observable.<List<String>>empty().delay(1, TimeUnit.SECONDS))
                    : Observable.just(List.of("item" + offset));
        };
        // The total count is 40, so the offsets used in these tests (0 to 40) run up to that
        // limit.
        data = new RecyclerData.Builder<String>()
                .dataService(service)
                .moduleIndex(2)
                .totalCount(40)
                .seedData(List.of("seed"))
                .subscriber(new Subscriber<RecyclerDataSet<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        received.add("error " + e.getMessage());
                    }

                    @Override
                    public void onNext(RecyclerDataSet<String> set) {
                        // Each delivery is recorded as "offset/count data".
                        received.add(set.getOffset() + "/" + set.getCount() + " " + set.getData());
                    }
                })
                .build();
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    @Test
    public void seedAnswersFirstLoadAndLaterLoadsAskTheService() {
        // The first load (0, 0) is answered from the seed list without a fetch; only the load at
        // offset 10 reaches the service.
        assertTrue(data.loadView(0, 0, false));
        rx.triggerActions();
        assertTrue(data.loadView(10, 5, false));
        rx.triggerActions();

        assertEquals(List.of("0/0 [seed]", "10/5 [item10]"), received);
        // The fetch log reads moduleIndex/offset/count/refresh, giving "2/10/5/false".
        assertEquals(List.of("2/10/5/false"), fetches);
    }

    @Test
    public void pageDeliveredInsideSubscribeLetsTheNextStart() {
        // The immediate IO scheduler runs each load inside loadView. Offset 10's fetch stays open
        // because its delay is never advanced, yet the load at 30 still runs, because delivering
        // the page at 10 frees the queue.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());

        data.loadView(0, 0, false);
        // Offset 10's page arrives inside subscribe(); its fetch completes only a second later.
        data.loadView(10, 5, false);
        data.loadView(30, 5, false);

        assertEquals(List.of("0/0 [seed]", "10/5 [item10]", "30/5 [item30]"), received);
    }

    @Test
    public void offsetPastTotalCountIsRefusedUnlessForced() {
        // Offset 40 equals the total count, so the load is refused (false) and nothing is fetched.
        // Passing true overrides this, and the same flag reaches the service as refresh.
        assertFalse(data.loadView(40, 5, false));
        rx.triggerActions();
        assertTrue(fetches.isEmpty());

        assertTrue(data.loadView(40, 5, true));
        rx.triggerActions();
        assertEquals(List.of("2/40/5/true"), fetches);
    }

    @Test
    public void failedFetchReachesSubscriberAndQueueMovesOn() {
        // The failure at 20 reaches onError, and the subscriber still gets the page at 30
        // afterwards, so a failed fetch does not end delivery.
        data.loadView(20, 5, false);
        data.loadView(30, 5, false);
        rx.triggerActions();

        assertEquals(List.of("error offline", "30/5 [item30]"), received);
    }
}

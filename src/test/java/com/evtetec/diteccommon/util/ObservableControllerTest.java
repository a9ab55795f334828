/*
 * Tests ObservableController, which runs keyed observables one at a time in the order they were
 * added. It subscribes on one scheduler and delivers on another; remove cancels a queued or active
 * entry and lets the next entry start. It also tests RetryWithDelay, used with retryWhen. The
 * computation scheduler is replaced by a TestScheduler, so advanceTimeBy drives the retry delays.
 */
package com.evtetec.diteccommon.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class ObservableControllerTest {

    private final TestScheduler rx = new TestScheduler();
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() {
        RxJavaHooks.setOnComputationScheduler(scheduler -> rx);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    private Observable.OnSubscribe<String> emitting(final String value) {
        // Logs "start" when subscribed, before emitting, so the log shows when each entry was
        // started as well as when it delivered.
        return subscriber -> {
            log.add("start " + value);
            subscriber.onNext(value);
            subscriber.onCompleted();
        };
    }

    private Subscriber<String> logging() {
        return new Subscriber<String>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(String value) {
                log.add("got " + value);
            }
        };
    }

    @Test
    public void runsOneAtATimeInOrderAndRemoveCancelsTheActiveOne() {
        // Both schedulers are the TestScheduler, so nothing starts until triggerActions.
        ObservableController<String> controller = new ObservableController.Builder<String>()
                .subscribeScheduler(rx).observeScheduler(rx).build();

        controller.add("a", emitting("a"), logging());
        controller.add("b", emitting("b"), logging());
        controller.add("c", emitting("c"), logging());
        // "a" is removed before it starts, so it never runs. "b" starts, delivers and completes
        // before "c" starts.
        controller.remove("a");
        rx.triggerActions();

        assertEquals(List.of("start b", "got b", "start c", "got c"), log);
    }

    @Test
    public void aCallerThatFindsTheSlotTakenStartsNothing() throws Exception {
        CountDownLatch subscribing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean holdNextStart = new AtomicBoolean();
        // Commands run on the calling thread. Once armed, the executor signals subscribing and
        // holds the next command until release, which freezes the start of "b".
        Scheduler starter = Schedulers.from(command -> {
            if (holdNextStart.getAndSet(false)) {
                subscribing.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            command.run();
        });
        ObservableController<String> controller = new ObservableController.Builder<String>()
                .subscribeScheduler(starter).observeScheduler(rx).build();
        for (String key : new String[] {"a", "b", "c"}) {
            // These subscriptions log and then never complete. "a" starts at once on the adding
            // thread, and "b" and "c" wait behind it.
            controller.add(key, subscriber -> log.add("start " + key), logging());
        }

        // removing "a" starts "b" on one thread; another thread asks for the next request while
        // "b" is still being started
        holdNextStart.set(true);
        // Removing "a" starts "b" on the remover thread, where the armed executor holds it.
        Thread remover = new Thread(() -> controller.remove("a"));
        remover.start();
        subscribing.await(10, TimeUnit.SECONDS);
        // A second thread asks for the next entry while the start of "b" is still held.
        Thread other = new Thread(controller::processNext);
        other.start();
        // Polls for up to 10,000 one-millisecond sleeps until the other thread is BLOCKED, that
        // is, waiting on a monitor.
        for (int i = 0; i < 10_000 && other.getState() != Thread.State.BLOCKED; i++) {
            Thread.sleep(1);
        }
        release.countDown();
        remover.join();
        other.join();

        // "c" never starts: the other thread found the slot taken by "b" and started nothing.
        assertEquals(List.of("start a", "start b"), log);
    }

    @Test
    public void retryWithDelayRetriesAcceptedErrorsUpToItsCount() {
        AtomicInteger attempts = new AtomicInteger();
        Observable<String> failing = Observable.create(subscriber -> {
            attempts.incrementAndGet();
            subscriber.onError(new InterruptedIOException("timeout"));
        });
        TestSubscriber<String> timeouts = new TestSubscriber<>();
        // With 3 retries and a 1000 ms delay, the first attempt happens at once and retries follow
        // at 1000, 2000 and 3000 ms. At 2999 ms there are 3 attempts; at 3000 ms there is a 4th,
        // after which the error passes through.
        failing.retryWhen(new RetryWithDelay(3, 1000, t -> t instanceof InterruptedIOException)).subscribe(timeouts);

        rx.advanceTimeBy(2999, TimeUnit.MILLISECONDS);
        assertEquals(3, attempts.get());
        rx.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(4, attempts.get());
        timeouts.assertError(InterruptedIOException.class);

        AtomicInteger ioAttempts = new AtomicInteger();
        TestSubscriber<String> other = new TestSubscriber<>();
        Observable.<String>create(subscriber -> {
            ioAttempts.incrementAndGet();
            subscriber.onError(new IOException("refused"));
        }).retryWhen(new RetryWithDelay(3, 1000, t -> t instanceof InterruptedIOException)).subscribe(other);
        rx.advanceTimeBy(10, TimeUnit.SECONDS);
        assertEquals(1, ioAttempts.get());
        other.assertError(IOException.class);
    }
}

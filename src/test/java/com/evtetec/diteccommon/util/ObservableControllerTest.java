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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.observers.TestSubscriber;
import rx.plugins.RxJavaHooks;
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
        ObservableController<String> controller = new ObservableController.Builder<String>()
                .subscribeScheduler(rx).observeScheduler(rx).build();

        controller.add("a", emitting("a"), logging());
        controller.add("b", emitting("b"), logging());
        controller.add("c", emitting("c"), logging());
        controller.remove("a");
        rx.triggerActions();

        assertEquals(List.of("start b", "got b", "start c", "got c"), log);
    }

    @Test
    public void retryWithDelayRetriesAcceptedErrorsUpToItsCount() {
        AtomicInteger attempts = new AtomicInteger();
        Observable<String> failing = Observable.create(subscriber -> {
            attempts.incrementAndGet();
            subscriber.onError(new InterruptedIOException("timeout"));
        });
        TestSubscriber<String> timeouts = new TestSubscriber<>();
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

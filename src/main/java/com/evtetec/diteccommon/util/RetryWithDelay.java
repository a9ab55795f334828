package com.evtetec.diteccommon.util;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * Handler for {@code retryWhen}: an error that the predicate accepts is retried after the delay,
 * at most maxRetries times for each subscription; any other error is passed on.
 */
public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int maxRetries;
    private final int delayMillis;
    @NonNull
    private final Func1<Throwable, Boolean> retryPredicate;

    public RetryWithDelay(final int maxRetries, final int delayMillis,
                          @NonNull final Func1<Throwable, Boolean> retryPredicate) {
        this.maxRetries = maxRetries;
        this.delayMillis = delayMillis;
        this.retryPredicate = retryPredicate;
    }

    @Override
    public Observable<?> call(final Observable<? extends Throwable> attempts) {
        // retryWhen calls this once per subscription, so each subscription counts its own retries.
        return attempts.flatMap(new Func1<Throwable, Observable<?>>() {
            private int retryCount;

            @Override
            public Observable<?> call(final Throwable throwable) {
                if (retryCount < maxRetries && Boolean.TRUE.equals(retryPredicate.call(throwable))) {
                    retryCount++;
                    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}

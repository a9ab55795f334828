/*
 * Loads asset bytes through an HttpService, with an optional file cache in cachingDir. The
 * synchronous loadAsset reads a non-empty cache file named by getTargetFile when there is one.
 * Otherwise it downloads the bytes, returns them at once and writes the cache file in the
 * background. The asynchronous loadAsset wraps the synchronous call in an OnSubscribe and hands
 * it, under the caller's key, to an ObservableController that runs one load at a time on io
 * threads. remove and destroy delegate to that controller.
 */
package com.evtetec.diteccommon.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Log;

import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.net.ConnectivityUtil;
import com.evtetec.diteccommon.net.HttpService;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implementation of {@link AssetController}.
 */
public class AssetControllerImpl extends AssetController {

    @NonNull
    private final Context context;
    @NonNull
    private final HttpService httpService;
    @Nullable
    private final File cachingDir;
    @NonNull
    private final ObservableController<Pair<Object, byte[]>> downloadController;

    protected AssetControllerImpl(@NonNull Context context, @NonNull HttpService httpService,
                                  @Nullable File cachingDir) {
        this.context = context;
        this.httpService = httpService;
        this.cachingDir = cachingDir;

        // Each attempt gets a 30-second timeout. RetryWithDelay receives 3, 1000 and a predicate
        // that is true only for InterruptedIOException, which includes socket timeouts. A
        // ConnectivityException is a plain IOException, so the predicate is false for it.
        downloadController = new ObservableController.Builder<Pair<Object, byte[]>>()
                .subscribeScheduler(Schedulers.io())
                .subscribeTimeoutSecs(30)
                .retryWhenHandler(new RetryWithDelay(3, 1000, new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable t) {
                        return t instanceof InterruptedIOException;
                    }
                }))
                .observeScheduler(Schedulers.io())
                .build();
    }

    @Override
    public void destroy() {
        downloadController.destroy();
    }

    @Override
    @Nullable
    public File getTargetFile(@NonNull String assetUrl) {
        File targetFile = null;
        if (null != cachingDir) {
            final int marker = assetUrl.indexOf("://");
            String fileName = assetUrl.substring(assetUrl.indexOf("/", marker) + "/".length())
                    .replace("/", "-");
            // The text after that first slash always begins with the second slash of "://", which
            // turns into a leading dash.
            if (fileName.startsWith("-")) {
                fileName = fileName.substring(1);
            }
            targetFile = new File(cachingDir, fileName);
        }
        return targetFile;
    }

    @Override
    public void loadAsset(@NonNull final Object key, @NonNull final String assetUrl, final boolean enableCache,
                          @NonNull final Subscriber<Pair<Object, byte[]>> controllerSubscriber) {
        final Observable.OnSubscribe<Pair<Object, byte[]>> onSubscribe =
                new Observable.OnSubscribe<Pair<Object, byte[]>>() {
                    @Override
                    public void call(Subscriber<? super Pair<Object, byte[]>> controllerSubscriber) {
                try {
                    Log.d(TAG + ":DL", "Loading asset:" + assetUrl + " key:" + key);
                    controllerSubscriber.onNext(new Pair<>(key, loadAsset(assetUrl, enableCache)));
                    controllerSubscriber.onCompleted();

                } catch(IOException e) {
                    // Connectivity is checked only after an IOException. If no network is active
                    // at that moment, the error is replaced with ConnectivityException; otherwise
                    // the original exception passes through. Exceptions that are not IOExceptions
                    // are not caught here.
                    if (ConnectivityUtil.getConnectivityStatus(context) == ConnectivityUtil.CONNECTION_TYPE.NONE) {
                        controllerSubscriber.onError(new ConnectivityException("Network is not available"));
                    } else {
                        controllerSubscriber.onError(e);
                    }
                }

            }
        };
        // The key is what remove uses later to cancel this load, and it is also paired with the
        // bytes delivered to the subscriber.
        downloadController.add(key, onSubscribe, controllerSubscriber);
    }

    @Override
    @Nullable
    public byte[] loadAsset(@NonNull String assetUrl, boolean enableCache) throws IOException {
        byte[] data;

        // With caching off, the cache file is neither read nor written.
        if (!enableCache) {
            data = httpService.loadAsset(assetUrl);
        } else {
            // Null when no cachingDir is set, and then the code below simply downloads.
            final File targetFile = getTargetFile(assetUrl);
            // A zero-length file counts as a miss. This includes one created below whose
            // background write has not finished or has failed.
            if (null != targetFile && targetFile.exists() && targetFile.length() > 0L) {
                final BufferedSource source = Okio.buffer(Okio.source(targetFile));
                try {
                    data = source.readByteArray();
                } finally {
                    source.close();
                }
            } else {
                // Returns false when an empty file already exists from an earlier call. Either way
                // the download goes ahead.
                if (null != targetFile && ! targetFile.createNewFile()) {
                    // Unable to create the cache file; ignored.
                }
                // If this throws, the empty file is left in place and the next call treats it as a
                // miss.
                data = httpService.loadAsset(assetUrl);
                if (null != targetFile) {
                    // Write the downloaded bytes to the cache file in the background.
                    final byte[] cachedBytes = data;
                    final Observable.OnSubscribe<Void> onSubscribe = new Observable.OnSubscribe<Void>() {
                        @Override
                        public void call(Subscriber<? super Void> subscriber) {
                            // The bytes go to a file of their own that replaces the target only
                            // once complete, so no load reads a partly written or failed write.
                            File partFile = null;
                            try {
                                // The temporary file is created in the target's own directory, so
                                // renameTo only moves it within that directory.
                                partFile = File.createTempFile("download", ".part", targetFile.getParentFile());
                                final BufferedSink sink = Okio.buffer(Okio.sink(partFile));
                                try {
                                    sink.write(cachedBytes);
                                } finally {
                                    sink.close();
                                }
                                if (!partFile.renameTo(targetFile)) {
                                    throw new IOException("Cannot replace " + targetFile);
                                }
                                subscriber.onNext(null);
                                subscriber.onCompleted();
                            } catch (IOException e) {
                                if (partFile != null) {
                                    // The target file stays empty, so it counts as a miss on the
                                    // next load.
                                    partFile.delete();
                                }
                                subscriber.onError(e);
                            }
                        }
                    };
                    Subscriber<Void> subscriber = new Subscriber<Void>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Error caching response for:" + assetUrl + " to:" + targetFile.toURI(), e);
                        }

                        @Override
                        public void onNext(Void aVoid) {
                            Log.d(TAG, "Cached response for:" + assetUrl + " to:" + targetFile.toURI());
                        }
                    };
                    // The write gets 10 seconds. Its outcome is only logged and never reaches the
                    // caller.
                    Observable.create(onSubscribe)
                            .timeout(10L, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(subscriber);
                }
            }
        }

        return data;
    }

    @Override
    public void remove(@NonNull Object key) {
        downloadController.remove(key);
    }

}

package com.evtetec.diteccommon.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.evtetec.diteccommon.net.HttpService;

import java.io.File;
import java.io.IOException;

import rx.Subscriber;

/**
 * Utility functions for loading assets using {@link HttpService}.
 */
public abstract class AssetController {

    /**
     * AssetControllerImpl appends ":DL" to this tag for download log messages.
     */
    static final String TAG = AssetController.class.getName();

    /**
     * Returns a new instance of this interface.
     *
     * @param context         The context within which to create this object.
     * @param httpService     The HTTP service by which to load assets.
     * @param cachingDir      The optional caching directory.
     */
    public static AssetController newInstance(@NonNull Context context, @NonNull HttpService httpService,
                                               @Nullable File cachingDir) {
        // Each call builds a separate controller with its own download queue. remove() and
        // destroy() therefore affect only loads started through that instance.
        return new AssetControllerImpl(context, httpService, cachingDir);
    }

    /**
     * Cancels the running asynchronous load and drops queued ones without notifying their
     * subscribers. Loads can still be added afterwards.
     */
    public abstract void destroy();

    /**
     * Returns the targeted file for the given asset URL, or null if not available.
     *
     * @param assetUrl  The asset URL.
     */
    @Nullable
    public abstract File getTargetFile(@NonNull String assetUrl);

    /**
     * Loads the asset at the given URL and delivers the key and byte data to the subscriber.
     * <p>
     * If caching is enabled and the asset exists in the cache, the value will be fetched instead of making a network
     * request.
     *
     * @param key             Unique key provided upon caller
     * @param assetUrl        The asset URL.
     * @param enableCache     The flag to enable caching.
     * @param subscriber      Subscriber to listen to unique key provided upon caller
     */
    public abstract void loadAsset(@NonNull Object key, @NonNull String assetUrl, boolean enableCache,
                                   @NonNull final Subscriber<Pair<Object, byte[]>> subscriber);

    /**
     * Loads the asset at the given URL and returns the byte data.
     * <p>
     * If caching is enabled and the asset exists in the cache, the value will be fetched instead of making a network
     * request.
     *
     * @param assetUrl        The asset URL.
     * @param enableCache     The flag to enable caching.
     */
    @Nullable
    public abstract byte[] loadAsset(@NonNull String assetUrl, boolean enableCache) throws IOException;

    /**
     * Remove any async action of associated key
     *
     * @param key  unique key of asset load action
     */
    public abstract void remove(@NonNull Object key);
}

/*
 * Lazily creates and remembers a directory named fliksdkcache inside the application's cache
 * directory, returning null when it cannot be used.
 */
package com.evtetec.ditec.fliksdk.internal.service;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FlikAssetCachingUtil {
    private static final String TAG = FlikAssetCachingUtil.class.getSimpleName();

    @Nullable
    private static File cachingDirectory = null;

    /**
     * Synchronized so concurrent first calls create the directory only once; after a success,
     * later calls return the remembered File without touching the file system. If a plain file
     * occupies the path or mkdir fails, the field is reset to null so the next call tries again.
     */
    @Nullable public synchronized static File getCacheDir(final Context context) {
        if (cachingDirectory != null) return cachingDirectory;

        // Access caching directory
        try {
            cachingDirectory = new File(context.getApplicationContext().getCacheDir(),
                    "fliksdkcache");
            if (cachingDirectory.exists()) {
                if (!cachingDirectory.isDirectory()) {
                    throw new IOException("Existing file exists in place of target caching directory");
                }
            } else if (!cachingDirectory.mkdir()) {
                throw new IOException("Error creating caching directory");
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot access caching directory");
            cachingDirectory = null;
        }

        return cachingDirectory;
    }
}

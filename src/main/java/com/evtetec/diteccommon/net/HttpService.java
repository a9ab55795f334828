package com.evtetec.diteccommon.net;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * Service interface providing HTTP functionality.
 */
public abstract class HttpService {

    private static HttpService httpService;

    /**
     * Returns the singleton instance of this service.
     */
    public synchronized static HttpService getInstance() {
        // Lazily creates the default implementation on first call. The method is synchronized, so
        // concurrent first callers share one instance.
        if (null == httpService) {
            httpService = new HttpServiceImpl();
        }
        return httpService;
    }

    /**
     * Loads the file at the given URL.
     *
     * @param assetUrl The URL.
     * @throws IOException The IO Exception
     * @return The file bytes.
     */
    @NonNull
    public abstract byte[] loadAsset(@NonNull String assetUrl) throws IOException;
}

/*
 * Fetches JSON from a Matterhorn server's module.json and page.json endpoints through a Retrofit
 * interface that returns RxJava observables. Each validated response is cached both in an
 * in-memory ContextCacheService and in a per-request file under the app's cache directory. A
 * request goes through mapMHResponse, which builds a cache key from the endpoint and query
 * parameters. It then tries readCachedData (memory first, then a fresh file found by
 * getResponseCacheFile), and otherwise fetches, validates and hands the response to cacheJson
 * before the caller's transformer maps it. The memory cache is one static instance shared by all
 * service instances and keyed by the cache file's absolute path, so a memory entry is reached only
 * while its file exists and is fresh.
 */
package com.evtetec.diteccommon.matterhorn;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtetec.diteccommon.cache.ContextCacheService;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.net.ConnectivityUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Provides a facade for Matterhorn services that provide JSON APIs.
 *
 * Responses are cached in memory and on the file system for one hour.
 */
public class MatterhornDataService implements MatterhornService {

    /**
     * Retrofit template for every request; encoded = true inserts each value without URL-encoding,
     * so slashes inside relativePath stay path separators, and queryParams become the query
     * string.
     */
    private interface MatterhornJsonInterface {

        @GET("{relativePath}/{portal}/{path}")
        Observable<JsonElement> fetch(
                @Path(value = "relativePath", encoded = true) @NonNull String relativePath,
                @Path(value = "portal", encoded = true) @NonNull String portal,
                @Path(value = "path", encoded = true) @NonNull String path,
                @QueryMap() @Nullable Map<String, String> queryParams);
    }

    private static final String TAG = "MatterhornDataService";

    /**
     * Endpoint names fill the {path} segment of the request and also form part of the cache key.
     */
    private static final String MH_ENDPOINT_MODULE = "module.json";
    private static final String MH_ENDPOINT_PAGE = "page.json";

    /**
     * Group 1 captures the scheme, "://" (or ":/") and a host made of lowercase letters, digits,
     * dots and hyphens; the rest must be path characters. A base URL with a port or uppercase host
     * fails the match, so the constructor throws.
     */
    private static final Pattern BASE_URL_PATTERN = Pattern.compile("^([A-Za-z]+?:\\/\\/?[\\da-z\\.-]+)[\\/\\w \\.-]*\\/?$");

    /**
     * One hour in milliseconds
     */
    private static final long CACHE_PERIOD = TimeUnit.HOURS.toMillis(1);

    /**
     * Used both by the Gson converter and by DATA_DATE_FORMAT, so parsed dates and callers'
     * formatting share one pattern; Z expects an offset like +0000.
     */
    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Exposed for callers that need the same format as the Gson converter.
     */
    public static final DateFormat DATA_DATE_FORMAT = new SimpleDateFormat(JSON_DATE_FORMAT);

    /**
     * Singleton
     */
    private static ContextCacheService cacheService = null;

    /**
     * Supplies the cache directory, the connectivity check and the HTTP client.
     */
    private final Context context;

    private final MatterhornJsonInterface matterhornJsonInterface;

    /**
     * Scheme plus host from group 1 of BASE_URL_PATTERN; the Retrofit base URL.
     */
    private final String domain;
    /**
     * Whatever follows the domain in the base URL, passed as the {relativePath} segment and
     * included in cache keys.
     */
    private final String relativePath;
    private final String portal;
    private final String pagePath;

    /**
     * All Builder values are read here; only baseUrl is validated, by the pattern match.
     */
    private MatterhornDataService(Builder builder) {
        Matcher matcher = BASE_URL_PATTERN.matcher(builder.baseUrl);
        if (!matcher.find()){
            throw new RuntimeException("Invalid base url:" + builder.baseUrl);
        }

        this.context = builder.context;

        domain = matcher.group(1);
        // For a base URL of scheme, host and then /a/b, domain is scheme plus host and
        // relativePath is /a/b, because group 1 always starts at index 0.
        relativePath = builder.baseUrl.substring(domain.length());
        portal = builder.portal;
        pagePath = builder.pagePath;

        // Makes every Retrofit call subscribe on the io scheduler, so network work never runs on
        // the subscribing thread.
        RxJavaCallAdapterFactory rxJavaCallAdapterFactory = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io());

        Gson gsonOverride = new GsonBuilder().setDateFormat(JSON_DATE_FORMAT).create();

        // Retrofit requires a base URL ending in "/", hence the appended slash; the per-request
        // path comes from the template.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(domain + "/")
                .client(MatterhornClient.getInstance(context, builder.cellophaneHash))
                .addConverterFactory(GsonConverterFactory.create(gsonOverride))
                .addCallAdapterFactory(rxJavaCallAdapterFactory)
                .build();

        matterhornJsonInterface = restAdapter.create(MatterhornJsonInterface.class);
    }

    /**
     * Called only for responses that passed the validator. The memory entry is written
     * synchronously, and the file write runs asynchronously afterwards. A read that arrives before
     * the file write finishes still finds the data, since readCachedData checks memory first under
     * the same path.
     */
    private Observable<JsonElement> cacheJson(final @NonNull String key, final @NonNull JsonElement json) {
        /*
        Cache the json data and return it...
         */
        final File cacheFile = createResponseCacheFile(key);
        // With no cache file, nothing is cached at all, not even in memory, because the memory key
        // is the file path; the response is still returned.
        if (cacheFile != null) {

            Log.e(TAG, "Caching json to file; key:" + key + " file:" + cacheFile.getAbsolutePath());

            // Memory cache it
            getCacheService().put(cacheFile.getAbsolutePath(), json.toString());

            // Cache it to the file system
            Observable.create(getFileCachingSubscriber(cacheFile, json.toString()))
                    .timeout(30, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            new Action1<String>() {
                                @Override
                                public void call(String s) {
                                    Log.i(TAG, "Cached json to file; key:" + key + " file:" + cacheFile.getAbsolutePath());
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Log.e(TAG, "Error caching json to file; key:" + key + " file:" + cacheFile.getAbsolutePath(), throwable);
                                }
                            }
                    );
        } else {
            Log.e(TAG, "Error creating json cache file; key:" + key);
        }
        // Emitted at once, so the caller never waits for, or sees the failure of, the file write.
        return Observable.just(json);
    }

    /**
     * Creates a json cache file for the file cache key.
     *
     * Cleans up existing response cache file at caching directory for the key.
     *
     * @return A json cache file for the provided key, or null if there were errors and the cache is not created.
     */
    @Nullable
    private File createResponseCacheFile(final @NonNull String key) {
        // Names the file after the current time in milliseconds, which getResponseCacheFile later
        // parses to decide freshness. Two calls in the same millisecond resolve to the same file,
        // and createNewFile then returns false.
        File cacheFile = null;
        File cachingDir = getCachingDir(getSafeKey(key));
        if (cachingDir == null) {
            Log.e(TAG, "Error reading cache directory for creating response cache file; key:" + key);
        } else {
            // Cleanup the caching directory of existing cache files
            File[] files = cachingDir.listFiles();
            // The old file is removed only when it is the sole entry. With several files none are
            // deleted here; getResponseCacheFile clears them on the next read.
            File existing = (files == null || files.length != 1) ? null : files[0];

            if (existing != null && existing.exists()) {
                boolean deleted = existing.delete();
                if (!deleted) {
                    Log.e(TAG, "Cannot delete existing response cache file:" + existing.getAbsolutePath());
                }
            }

            // Create the future cached response file, named after its creation time
            cacheFile = new File(cachingDir, String.valueOf(System.currentTimeMillis()));
            try {
                boolean created = cacheFile.createNewFile();
                if (created) {
                    Log.i(TAG, "Response cache file created:" + cacheFile.getAbsolutePath());
                } else {
                    Log.i(TAG, "Response cache file already exists:" + cacheFile.getAbsolutePath());
                }
            } catch (IOException ioException) {
                Log.e(TAG, "Cannot create response cache file:" + cacheFile.getAbsolutePath(), ioException);
                // Returning null makes cacheJson skip both the memory and file caches.
                cacheFile = null;
            }
        }
        return cacheFile;
    }

    @NonNull
    private synchronized ContextCacheService getCacheService() {
        if (cacheService == null) {
            cacheService = ContextCacheService.getInstance(context, getClass(), 4, 4, 4);
        }
        return cacheService;
    }

    @Nullable
    private File getCachingDir(final @NonNull String keyDir) {
        // Verify cache dir directory, create if necessary
        File cacheDir = new File(context.getCacheDir(), "mh-data-cache");
        File caching = null;
        if (cacheDir.exists() || cacheDir.mkdir()) {
            // we have a caching directory, verify that we can create the cache file
            caching = new File(cacheDir, keyDir);
            if (!caching.exists() && !caching.mkdir()) {
                Log.e(TAG, "Cannot create parent caching key directory:" + keyDir);
                caching = null;
            }
        } else {
            Log.e(TAG, "Cannot create parent caching directory");
        }
        return caching;
    }

    /**
     * Responsible for saving a datastore object to a file cache.
     *
     * Always emits after the respective caching operation.
     */
    private <T> Observable.OnSubscribe<T> getFileCachingSubscriber(final @NonNull File cacheFile, final @NonNull T data) {
        return new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                ObjectOutput out = null;
                try {
                    OutputStream file = new FileOutputStream(cacheFile);
                    OutputStream buffer = new BufferedOutputStream(file);
                    out = new ObjectOutputStream(buffer);
                    out.writeObject(data);
                } catch (IOException ex) {
                    // Write failures are only logged, so the success callback in cacheJson runs
                    // even then; its error callback sees only the 30-second timeout or unchecked
                    // exceptions.
                    Log.e(TAG, "IOException writing cache data to file:" + cacheFile.getAbsolutePath(), ex);
                } finally {
                    if (out != null) {
                        try {
                            // Closing the ObjectOutputStream flushes and closes the buffered and
                            // file streams beneath it.
                            out.close();
                        } catch (IOException ex) {
                            // Nothing to do
                        }
                    }
                }
                // Emits a single null as a completion signal; the value itself is never used.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        };
    }

    /**
     * Returns a cache file for the specified caching key if it hasn't expired.
     *
     * @return the cache file that exists and isn't expired, or null if there is no cache file or the cache file is expired.
     */
    @Nullable
    private File getResponseCacheFile(final @NonNull String key) {
        File cacheFile = null;
        String safeKey = getSafeKey(key);
        File cachingDir = getCachingDir(safeKey);
        if (cachingDir == null) {
            Log.e(TAG, "Error reading cache directory for response cache file; key:" + key);
        } else {
            // Get the cache
            File[] files = cachingDir.listFiles();
            if (files == null) {
                Log.w(TAG, "Cache directory is not a directory:" + cachingDir.getAbsolutePath());
                // Removes the non-directory entry and recreates it as a directory so the next
                // write can succeed.
                cachingDir.delete();
                cachingDir.mkdir();
            } else if (files.length != 1) {
                if (files.length > 1) {
                    Log.w(TAG, "Multiple cache files in cache directory:" + cachingDir.getAbsolutePath());
                    // cleanup so we don't immediately have this error again if the cache expired
                    for (File extraCachedFile : files) {
                        Log.w(TAG, "Cleanup cache files in cache directory:" + extraCachedFile.getAbsolutePath());
                        // All files are deleted, including any fresh one, so this request misses
                        // the cache and the next response repopulates it.
                        extraCachedFile.delete();
                    }
                } else {
                    Log.w(TAG, "No existing cache files in cache directory:" + cachingDir.getAbsolutePath());
                }
            } else {
                File existing = files[0];
                // Wall-clock time, because the time since boot restarts at every reboot and would
                // make a file cached before it look fresh.
                long now = System.currentTimeMillis();
                // Relies on the file name being the currentTimeMillis stamp written by
                // createResponseCacheFile.
                long cached = Long.parseLong(existing.getName());
                long goodTil = cached + CACHE_PERIOD;
                Log.d(TAG, "Query response cache file; key:" + safeKey +
                        " now:"  + now +
                        " goodTil:"     + goodTil +
                        " cachePeriod:" + CACHE_PERIOD +
                        " file:" + existing.getAbsolutePath());
                // Accepts the file only while now lies within one CACHE_PERIOD on either side of
                // its stamp. For example, a file named 10000000 is served for now between 6400000
                // and 13600000, both exclusive.
                if (now > cached - CACHE_PERIOD && now < goodTil) {
                    Log.d(TAG, "Return response cache file:" + safeKey + " " + existing.getAbsolutePath());
                    cacheFile = existing;
                } else {
                    Log.d(TAG, "Expired response cache file:" + existing.getAbsolutePath());
                    // Expired files are deleted on read; expiry otherwise happens only when a new
                    // response replaces the file.
                    boolean deleted = existing.delete();
                    if (!deleted) {
                        Log.e(TAG, "Cannot delete expired response cache file:" + existing.getAbsolutePath());
                    } else {
                        Log.e(TAG, "Delete expired response cache file:" + existing.getAbsolutePath());
                    }
                }
            }
        }
        return cacheFile;
    }

    private MatterhornJsonInterface getRestAdapter() {
        return this.matterhornJsonInterface;
    }

    /**
     * Replaces every character other than letters, digits, dots and hyphens with an underscore;
     * for example "a/b?c=1&" becomes "a_b_c_1_". Keys differing only in replaced characters share
     * one directory.
     */
    private static String getSafeKey(String key){
        return key.replaceAll("[^a-zA-Z0-9.-]","_");
    }

    /**
     * @param mhEndpoint module.json or page.json
     * @param initialValidator A validation function which will either emit the given JsonElement, error, or empty
     * @param dataTransformer A function which handles extracting the data from the Matterhorn response
     * @param <T> Data type of the response to return
     */
    private <T> Observable<T> mapMHResponse(@NonNull final String mhEndpoint, @Nullable Map<String, String> requestParams, boolean refreshCache, @NonNull final Func1<JsonElement, Observable<JsonElement>> initialValidator, @NonNull final Func1<JsonElement, T> dataTransformer) {

        // A caller's non-null map is modified in place by the put below.
        if (requestParams == null){
            requestParams = new HashMap<>();
        }

        // Always added last, so it replaces any "path" entry the caller supplied.
        requestParams.put("path", pagePath);

        StringBuilder queryBuilder = new StringBuilder();
        // Parameter order follows the map's iteration order, and each pair ends with "&". For
        // mod=5 and offset=0 the query is a string like "mod=5&offset=0&path=<pagePath>&" in that
        // order, so identical parameters must iterate the same way to hit the same cache entry.
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            queryBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        String query = queryBuilder.toString();

        final String cacheKey = domain + relativePath + "/" + portal + "/" + mhEndpoint + "?" + query;

        Observable<JsonElement> cacheObs = null;
        // refreshCache skips only the read; the fresh response is still cached below and replaces
        // the old file.
        if (!refreshCache) {
            try {
                cacheObs = readCachedData(cacheKey);
            } catch (IOException e) {
                // An IOException while reading the file is not fatal; the request falls through to
                // the network.
                Log.e(TAG, "Cannot read cached data, falling back to network data", e);
            }
        }

        if (cacheObs == null) {
            Log.e(TAG, "No json cache data exists, retrieving... ; key:" + cacheKey);

            // The offline check runs only after a cache miss, so cached data is still served with
            // no network.
            if (ConnectivityUtil.getConnectivityStatus(context) == ConnectivityUtil.CONNECTION_TYPE.NONE) {
                return Observable.error(new ConnectivityException("Network is not available"));
            }

            // single() errors unless the fetch emits exactly one element. A validator error stops
            // the chain before cacheJson, so rejected responses are never cached.
            cacheObs = getRestAdapter()
                    .fetch(relativePath, portal, mhEndpoint, requestParams)
                    .single()
                    .flatMap(initialValidator).flatMap(new Func1<JsonElement, Observable<JsonElement>>() {
                        @Override
                        public Observable<JsonElement> call(JsonElement jsonElement) {
                            return cacheJson(cacheKey, jsonElement);
                        }
                    });
        }

        Observable<T> obs = cacheObs.map(dataTransformer);

        // Logs and passes the error on unchanged to the subscriber.
        obs = obs.doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(TAG, "fetch error:" + cacheKey + "; " + throwable.getMessage(), throwable);
            }
        });

        return obs;
    }

    /**
     * Expects the response to have a "page" object; without one, moduleJsonObj is null and the get
     * below throws NullPointerException. Each element of page.stack is transformed in order and
     * the resulting lists are concatenated; null or empty lists are skipped, and a missing or
     * non-array stack yields an empty list.
     */
    private <T> List<T> mapPageResponse(JsonElement jsonElement, @NonNull Func1<JsonElement, List<T>> moduleTransformer) {
        JsonObject moduleJsonObj = jsonElement.getAsJsonObject().getAsJsonObject("page");
        final List<T> modulesList = new ArrayList();

        JsonElement stack = moduleJsonObj.get("stack");

        if (stack != null && stack.isJsonArray()) {
            JsonArray row = stack.getAsJsonArray();
            for (int i = 0; i < row.size(); i++) {
                List<T> moduleItems = moduleTransformer.call(row.get(i));
                if (moduleItems != null && moduleItems.size() > 0) {
                    modulesList.addAll(moduleItems);
                }
            }
        }
        return modulesList;
    }

    /**
     * Returns null, not an empty observable, when no fresh file exists or its contents decode to
     * null; the caller treats null as a miss. Errors opening or reading the file propagate as
     * IOException.
     */
    private Observable<JsonElement> readCachedData(@NonNull String key) throws IOException {
        JsonElement data = null;

        // Is there a response cache file for the request?
        File responseCacheFile = getResponseCacheFile(key);
        if (responseCacheFile != null && responseCacheFile.exists()) {
            Log.i(TAG, "Reading cache file data; key:"  + key + " file:" + responseCacheFile.getAbsolutePath());

            // If the data is in the memory cache, return it.
            String dataAsStr = (String) getCacheService().get(responseCacheFile.getAbsolutePath());
            // The value read from the file is not put back into the memory cache here, so later
            // reads of the same file go to disk again.
            if (dataAsStr == null) {
                Log.d(TAG, "Return response data from filesystem cache:" + responseCacheFile.getAbsolutePath() + " size:" + responseCacheFile.length());
                InputStream fileStream = new FileInputStream(responseCacheFile);
                InputStream buffer = new BufferedInputStream(fileStream);
                ObjectInput input = null;
                try {
                    input = new ObjectInputStream(buffer);
                    dataAsStr = (String) input.readObject();
                } catch (ClassNotFoundException ex) {
                    // On ClassNotFoundException dataAsStr stays null; Gson then returns null for
                    // null input, and the request falls back to the network.
                    Log.e(TAG, "Exception reading cached data from file:" + responseCacheFile.getAbsolutePath(), ex);
                } finally {
                    try {
                        // Closing the ObjectInputStream closes the buffer and file streams beneath
                        // it; if it was never built, the buffer is closed directly instead.
                        if (input != null) {
                            input.close();
                        } else {
                            buffer.close();
                        }
                    } catch (IOException ex) {
                        // Nothing to do
                    }
                }
            } else {
                Log.d(TAG, "Return cached data from memory:" + responseCacheFile.getAbsolutePath() + " size:" + responseCacheFile.length());
            }
            data = new Gson().fromJson(dataAsStr, JsonElement.class);
        } else {
            Log.e(TAG, "Error reading cache file data, no file; key:" + key);
        }

        return data != null ? Observable.just(data) : null;
    }

    /**
     * Get the response of a Matterhorn module
     * @param limit maximum number of items to get; not sent when not positive
     */
    @Override
    public <T> Observable<List<T>> getModuleResponse(int id, int offset, int limit, boolean refreshCache, @NonNull Func1<JsonElement, List<T>> moduleTransformer) {

        // The map is new for each call, so the "path" entry added by mapMHResponse stays local to
        // this request.
        Map<String, String> params = new HashMap();
        params.put("mod", String.valueOf(id));
        params.put("offset", String.valueOf(offset));
        // For example, a limit of 0 sends only mod and offset, leaving the count to the server.
        if (limit > 0) {
            params.put("limit", String.valueOf(limit));
        }

        return mapMHResponse(MH_ENDPOINT_MODULE, params, refreshCache, new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement item) {
                        //Returned valid response, do any introspective checks on it
                        JsonElement label = item.getAsJsonObject().get("label");
                        // Requires a non-null, non-empty "label". A missing member makes label
                        // null and throws here, and RxJava turns that into an error emission like
                        // the IOException below.
                        Boolean hasLabel = !label.isJsonNull() && label.getAsString().length() > 0;

                        if (hasLabel) {
                            return Observable.just(item);
                        } else {
                            return Observable.error(new IOException("There was a problem fetching items"));
                        }
                    }
                },
                moduleTransformer);
    }

    /**
     * Transforms the list in one line (transformer) function from the raw json
     */
    @Override
    public <T> Observable<List<T>> getPageResponse(boolean refreshCache, @NonNull Func1<JsonElement, List<T>> moduleTransformer) {
        // Passing null skips preprocessing, so the raw response goes straight to mapPageResponse.
        return getPageResponse(refreshCache, null, moduleTransformer);
    }

    /**
     * Preprocesses with one function (pagePreprocesser) then makes a list out of everything in one function (moduleTransformer Func1) in the returned list.
     */
    @Override
    public <T> Observable<List<T>> getPageResponse(boolean refreshCache, @Nullable final Func1<JsonElement, JsonElement> pagePreprocesser, @NonNull final Func1<JsonElement, List<T>> moduleTransformer) {

        return mapMHResponse(MH_ENDPOINT_PAGE, null, refreshCache, new Func1<JsonElement, Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call(JsonElement item) {
                        //Returned valid response, do any introspective checks on it
                        Boolean success = "ok".equals(item.getAsJsonObject().get("status").getAsString());

                        if (success){
                            return Observable.just(item);
                        } else {
                            return Observable.error(new IOException("There was a problem fetching items"));
                        }
                    }
                }, new Func1<JsonElement, List<T>>() {
                    @Override
                    public List<T> call(JsonElement jsonElement) {
                        //merge the modules together
                        if (pagePreprocesser != null) {
                            // Runs on every emission, cached or fetched, and its result replaces
                            // the whole response before the stack is read.
                            jsonElement = pagePreprocesser.call(jsonElement);
                        }
                        return mapPageResponse(jsonElement, moduleTransformer);
                    }
                });
    }

    public static class Builder {

        private String baseUrl;

        private String pagePath;

        private String portal;

        private Context context;

        private String cellophaneHash;

        public Builder() {
        }

        public Builder baseUrl(@NonNull String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /**
         * Throws RuntimeException from the constructor when baseUrl does not match
         * BASE_URL_PATTERN.
         */
        public MatterhornDataService build() {
            return new MatterhornDataService(this);
        }

        /**
         * May stay null; it is passed as given to MatterhornClient.getInstance.
         */
        public Builder cellophaneHash(@Nullable String cellophaneHash) {
            this.cellophaneHash = cellophaneHash;
            return this;
        }

        public Builder context(@NonNull Context context) {
            this.context = context;
            return this;
        }

        public Builder pagePath(@NonNull String pagePath) {
            this.pagePath = pagePath;
            return this;
        }

        public Builder portal(@NonNull String portal) {
            this.portal = portal;
            return this;
        }
    }
}

/*
 * Tests AssetController, which downloads an asset URL through HttpService, keeps the bytes in a
 * cache directory and delivers a (key, bytes) pair to the caller's subscriber. Loads are queued by
 * key: remove drops a queued load, or the active one, whose key is equal, and destroy drops
 * whatever is still pending. The IO and computation schedulers are replaced by a TestScheduler, so
 * loads wait until triggerActions. That lets a test remove or destroy entries before anything
 * runs.
 */
package com.evtetec.diteccommon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.util.Pair;

import com.evtetec.ditec.fliksdk.FlikHost;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.evtetec.diteccommon.net.HttpService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import rx.Subscriber;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class AssetControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final TestScheduler rx = new TestScheduler();
    private final List<Object> delivered = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();
    private File cacheDir;
    private AssetController controller;

    @Before
    public void setUp() throws IOException {
        server.start();
        RxJavaHooks.setOnIOScheduler(scheduler -> rx);
        RxJavaHooks.setOnComputationScheduler(scheduler -> rx);
        // Each test caches into an "assets" folder under the app cache directory; mkdir leaves an
        // existing folder as it is.
        cacheDir = new File(context.getCacheDir(), "assets");
        cacheDir.mkdir();
        controller = AssetController.newInstance(context, HttpService.getInstance(), cacheDir);
    }

    @After
    public void tearDown() throws IOException {
        RxJavaHooks.reset();
        server.shutdown();
    }

    /**
     * Each delivery adds two entries to the list: the key first, then the bytes decoded as UTF-8.
     */
    private void load(Object key, String path) {
        controller.loadAsset(key, server.url(path).toString(), true, new Subscriber<Pair<Object, byte[]>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                errors.add(e);
            }

            @Override
            public void onNext(Pair<Object, byte[]> pair) {
                delivered.add(pair.first);
                delivered.add(new String(pair.second, StandardCharsets.UTF_8));
            }
        });
    }

    @Test
    public void bytesArriveWithKeyAndAreCachedOnDisk() throws Exception {
        // Only one response is queued. The second load of the same URL still delivers "poster"
        // while the request count stays at 1, so the bytes came from the disk cache.
        server.enqueue(new MockResponse().setBody("poster"));

        load("first", "/media/a1.png");
        rx.triggerActions();
        load("second", "/media/a1.png");
        rx.triggerActions();

        assertEquals(List.of("first", "poster", "second", "poster"), delivered);
        assertEquals(1, server.getRequestCount());
        // The bytes stored in the file that getTargetFile gives for the URL are the same as the
        // response body.
        assertArrayEquals("poster".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(controller.getTargetFile(server.url("/media/a1.png").toString()).toPath()));
    }

    @Test
    public void removedQueuedKeyAndDestroyDeliverNothing() {
        for (int i = 0; i < 3; i++) {
            // One response is queued per load, so every load that runs has a body to receive.
            server.enqueue(new MockResponse().setBody("asset"));
        }

        load("a", "/a.png");
        load("b", "/b.png");
        load("c", "/c.png");
        // "b" is removed while still queued, so only "a" and "c" deliver, in the order they were
        // added.
        controller.remove("b");
        rx.triggerActions();
        assertEquals(List.of("a", "asset", "c", "asset"), delivered);

        load("d", "/d.png");
        // destroy runs after "d" is queued but before the scheduler runs it, so the list keeps its
        // 4 entries from the two earlier deliveries.
        controller.destroy();
        rx.triggerActions();
        assertEquals(4, delivered.size());
    }

    @Test
    public void removingRunningLoadByEqualKeyDeliversNothingAndNextRuns() {
        server.enqueue(new MockResponse().setBody("asset"));

        // new String gives keys that are equal but not the same object, so remove has to match
        // them with equals.
        load(new String("grid"), "/grid.png");
        load("next", "/next.png");
        controller.remove(new String("grid"));
        rx.triggerActions();

        // The single queued response goes to "next"; nothing is delivered for "grid".
        assertEquals(List.of("next", "asset"), delivered);
    }

    @Test
    public void httpFailureReachesOnErrorAsConnectivityExceptionWhenOffline() {
        // The 404 goes to the load made while online; the 500 goes to the load made after the
        // network is reported down.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));

        load("online", "/missing.png");
        rx.triggerActions();
        FlikHost.setNetwork(false);
        load("offline", "/broken.png");
        rx.triggerActions();

        assertEquals(2, errors.size());
        // An HTTP error status while online arrives as a plain IOException. The same kind of
        // failure while offline arrives as a ConnectivityException, and neither load delivers
        // bytes.
        assertTrue(errors.get(0) instanceof IOException && !(errors.get(0) instanceof ConnectivityException));
        assertTrue(errors.get(1) instanceof ConnectivityException);
        assertTrue(delivered.isEmpty());
    }
}

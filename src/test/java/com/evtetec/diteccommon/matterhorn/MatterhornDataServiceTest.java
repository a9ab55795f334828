/*
 * Tests how the CMS client builds requests, checks responses, caches results and handles being
 * offline. Each test queues bodies on the MockWebServer, builds a service through the Builder and
 * reads the observable blocking. It then inspects the recorded requests or the request count.
 * setUp and tearDown both clear MatterhornClient's static client, so every test gets a client
 * built while the current proxy selector is installed.
 */
package com.evtetec.diteccommon.matterhorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtetec.ditec.fliksdk.FlikHost;
import com.evtetec.diteccommon.net.ConnectivityException;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import rx.functions.Func1;

/**
 * The CMS at http://localhost/ is played by a MockWebServer that the client reaches as its proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class MatterhornDataServiceTest {

    /**
     * A page with status ok and a two-module stack. With IDS, each module maps to a one-element
     * list holding its id, so the page yields ["1", "2"].
     */
    private static final String PAGE = "{\"status\":\"ok\",\"page\":{\"stack\":[{\"id\":\"1\"},{\"id\":\"2\"}]}}";
    private static final Func1<JsonElement, List<String>> IDS =
            module -> Collections.singletonList(module.getAsJsonObject().get("id").getAsString());
    /**
     * Module responses carry a label and data instead of an id, so module tests map the label.
     */
    private static final Func1<JsonElement, List<String>> IDS_OF_LABEL =
            module -> Collections.singletonList(module.getAsJsonObject().get("label").getAsString());

    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer cms = new MockWebServer();
    private ProxySelector systemProxySelector;

    @Before
    public void setUp() throws IOException {
        cms.start();
        // The previous default selector is saved so tearDown can restore it; without that, later
        // tests in the same JVM would keep routing to a shut-down server.
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, cms.toProxyAddress().address()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // the client is built once per process; each test builds its own, as a new process would
        ReflectionHelpers.setStaticField(MatterhornClient.class, "client", null);
    }

    @After
    public void tearDown() throws IOException {
        // The selector is restored and the static client is cleared before the server shuts down.
        ProxySelector.setDefault(systemProxySelector);
        ReflectionHelpers.setStaticField(MatterhornClient.class, "client", null);
        cms.shutdown();
    }

    /**
     * Every test uses the same base URL, portal and page path; only the cellophane hash varies.
     */
    private MatterhornDataService service(String cellophaneHash) {
        return new MatterhornDataService.Builder()
                .context(context)
                .baseUrl("http://localhost/matterhorn")
                .portal("flik")
                .pagePath("home")
                .cellophaneHash(cellophaneHash)
                .build();
    }

    @Test
    public void pageResponseIsMappedPerStackModule() throws Exception {
        cms.enqueue(new MockResponse().setBody(PAGE));

        List<String> ids = service("").getPageResponse(false, IDS).toBlocking().single();

        assertEquals(List.of("1", "2"), ids);
        RecordedRequest request = cms.takeRequest();
        // Because the request goes through a proxy, the request line carries the absolute URL. It
        // is split out and parsed so that the path and the query can be read.
        HttpUrl url = HttpUrl.get(request.getRequestLine().split(" ")[1]);
        // The path joins the base path, the portal and "page.json" (/matterhorn + /flik +
        // /page.json), while pagePath goes into the "path" query parameter.
        assertEquals("/matterhorn/flik/page.json", url.encodedPath());
        assertEquals("home", url.queryParameter("path"));
        assertNull(request.getHeader("Authorization"));
    }

    @Test
    public void moduleSendsOffsetAlwaysAndLimitOnlyWhenPositive() throws Exception {
        String module = "{\"label\":\"Adventure\",\"data\":[]}";
        // Two bodies are queued because the two calls differ in their arguments, and each call
        // sends its own request.
        cms.enqueue(new MockResponse().setBody(module));
        cms.enqueue(new MockResponse().setBody(module));
        MatterhornDataService service = service("");

        // Trace: (7, 0, 0) sends mod=7 and offset=0 with no limit; (7, 10, 5) sends offset=10 and
        // limit=5.
        service.getModuleResponse(7, 0, 0, false, IDS_OF_LABEL).toBlocking().single();
        service.getModuleResponse(7, 10, 5, false, IDS_OF_LABEL).toBlocking().single();

        HttpUrl first = HttpUrl.get(cms.takeRequest().getRequestLine().split(" ")[1]);
        assertEquals("/matterhorn/flik/module.json", first.encodedPath());
        assertEquals("7", first.queryParameter("mod"));
        assertEquals("0", first.queryParameter("offset"));
        assertNull(first.queryParameter("limit"));
        HttpUrl second = HttpUrl.get(cms.takeRequest().getRequestLine().split(" ")[1]);
        assertEquals("10", second.queryParameter("offset"));
        assertEquals("5", second.queryParameter("limit"));
    }

    @Test
    public void authorizationHeaderOnlyWithCellophaneHash() throws Exception {
        cms.enqueue(new MockResponse().setBody(PAGE));

        // A non-empty hash adds an Authorization header. Only the header's presence is checked
        // here, not its value.
        service("0x10,0x10,10,10").getPageResponse(false, IDS).toBlocking().single();

        assertNotNull(cms.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void invalidResponsesAreErrors() {
        // The first body is a page whose status is "error"; the second is a module whose label is
        // empty. Both are turned into errors.
        cms.enqueue(new MockResponse().setBody("{\"status\":\"error\",\"page\":{\"stack\":[]}}"));
        cms.enqueue(new MockResponse().setBody("{\"label\":\"\",\"data\":[]}"));
        MatterhornDataService service = service("");

        // The blocking call rethrows the stream's error as a RuntimeException.
        assertThrows(RuntimeException.class, () -> service.getPageResponse(false, IDS).toBlocking().single());
        assertThrows(RuntimeException.class, () -> service.getModuleResponse(3, 0, 0, false, IDS_OF_LABEL).toBlocking().single());
    }

    @Test
    public void secondCallIsServedFromCacheUntilRefreshed() throws Exception {
        cms.enqueue(new MockResponse().setBody(PAGE));
        // The second page differs from the first, so a call served from the cache can be told
        // apart from a new fetch.
        cms.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"page\":{\"stack\":[{\"id\":\"3\"}]}}"));
        MatterhornDataService service = service("");

        service.getPageResponse(false, IDS).toBlocking().single();
        assertEquals(List.of("1", "2"), service.getPageResponse(false, IDS).toBlocking().single());
        assertEquals(1, cms.getRequestCount());

        // Passing true skips the cache and fetches the second page, ["3"].
        assertEquals(List.of("3"), service.getPageResponse(true, IDS).toBlocking().single());
        assertEquals(2, cms.getRequestCount());
    }

    @Test
    public void offlineWithoutCacheIsConnectivityException() {
        // With the network reported as down and nothing cached, the call fails before any request
        // reaches the server, as the request count of 0 confirms.
        FlikHost.setNetwork(false);

        Exception error = assertThrows(RuntimeException.class,
                () -> service("").getPageResponse(false, IDS).toBlocking().single());

        // The blocking call wraps the error, so the test checks its cause.
        assertTrue(error.getCause() instanceof ConnectivityException);
        assertEquals(0, cms.getRequestCount());
    }

    @Test
    public void baseUrlWithPortOrQueryIsRefused() {
        // The Builder refuses a base URL that has a port, or one that has a query string, and
        // throws during the build chain.
        assertThrows(RuntimeException.class, () -> new MatterhornDataService.Builder().context(context)
                .baseUrl("http://localhost:8080/matterhorn").portal("flik").pagePath("home").build());
        assertThrows(RuntimeException.class, () -> new MatterhornDataService.Builder().context(context)
                .baseUrl("http://localhost/matterhorn?x=1").portal("flik").pagePath("home").build());
    }
}

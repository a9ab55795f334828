/*
 * Checks how FlikSdk picks its analytics key and app name (from arguments, from manifest metadata,
 * or from a bundled fallback), how callback request codes derive from the offset, and what the
 * intent started by show carries with and without a background bitmap, including the Unity entry
 * points. The FlikHost rule resets the SDK's static state before each test, and each test gets a
 * freshly resumed host activity.
 */
package com.evtetec.ditec.fliksdk;

import static com.evtetec.ditec.fliksdk.FlikHost.actions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.disneymobile.analytics.DMOAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FlikSdkTest {

    /**
     * The extras are matched by literal key, so renaming a key in the SDK breaks these tests.
     */
    private static final String PATH_EXTRA = "com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_PATH";
    private static final String ORIENTATION_EXTRA = "com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_ORIENTATION";

    @Rule
    public final FlikHost flikHost = new FlikHost();

    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void hostKeysReachAnalyticsUnderHostName() throws Exception {
        FlikSdk.init(host, "host-key", "host-secret", "HostGame");
        FlikSdk.show(host, null);

        // The explicit key reaches the analytics manager, and the app name becomes the context of
        // the experience_open event that show logs.
        assertEquals("host-key", DMOAnalytics.sharedAnalyticsManager().getKey());
        assertEquals("HostGame", FlikHost.lastEvent("experience_open").getString("context"));
    }

    @Test
    public void missingKeyOrSecretUsesBundledAccountAndLabel() throws Exception {
        // An empty key falls back to the key flik-dmo-key and the label FlikSDK, even though a
        // secret and a name are given.
        FlikSdk.init(host, "", "host-secret", "HostGame");
        FlikSdk.show(host, null);

        assertEquals("flik-dmo-key", DMOAnalytics.sharedAnalyticsManager().getKey());
        assertEquals("FlikSDK", FlikHost.lastEvent("experience_open").getString("context"));
    }

    @Test
    public void callbackFiresOnEveryInitAndLaterKeysWaitForShow() {
        AtomicInteger completed = new AtomicInteger();

        FlikSdk.initializeFlik(host, "first-key", "secret", "First", completed::incrementAndGet);
        FlikSdk.initializeFlik(host, "second-key", "secret", "Second", completed::incrementAndGet);

        // Each initializeFlik call runs its callback before it returns, so the count is already 2.
        // The manager still holds first-key because no show has come since the second init.
        assertEquals(2, completed.get());
        assertEquals("first-key", DMOAnalytics.sharedAnalyticsManager().getKey());
    }

    @Test
    public void requestCodeOffsetRules() {
        // A negative offset throws. Repeating the same offset is accepted, but a different offset
        // throws while the first init has not yet been followed by show.
        assertThrows(IllegalStateException.class, () -> FlikSdk.initializeFlik(host, null, null, null, -1));

        FlikSdk.initializeFlik(host, null, null, null, 100);
        FlikSdk.initializeFlik(host, null, null, null, 100);
        assertThrows(IllegalStateException.class, () -> FlikSdk.initializeFlik(host, null, null, null, 200));

        FlikSdk.show(host, null);
        // The request code is the offset plus one: 100 gives 101.
        assertEquals(101, shadowOf(host).getNextStartedActivityForResult().requestCode);
        // After a show, a new offset is accepted, and the next show uses 200 + 1 = 201.
        FlikSdk.initializeFlik(host, null, null, null, 200);
        assertEquals(200, FlikSdk.getCallbackRequestCodeOffset());
        FlikSdk.show(host, null);
        assertEquals(201, shadowOf(host).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void initWithoutKeysTakesThemFromMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString(FlikSdk.APPLICATION_ID_PROPERTY, "meta-key");
        metaData.putString(FlikSdk.CLIENT_TOKEN_PROPERTY, "meta-secret");
        metaData.putString(FlikSdk.APPLICATION_NAME_PROPERTY, "MetaGame");
        // Replaces the metadata that Robolectric's package info hands out, so that init(host) with
        // no keys reads these three entries.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = metaData;

        FlikSdk.init(host);
        FlikSdk.show(host, null);

        assertEquals("meta-key", DMOAnalytics.sharedAnalyticsManager().getKey());
        assertEquals("MetaGame", FlikHost.lastEvent("experience_open").getString("context"));
    }

    @Test
    public void appIdMetaDataMustBeAString() {
        Bundle metaData = new Bundle();
        metaData.putInt(FlikSdk.APPLICATION_ID_PROPERTY, 1234);
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = metaData;

        // An integer under the app id key makes init throw instead of converting the value to a
        // string.
        assertThrows(RuntimeException.class, () -> FlikSdk.init(host));
    }

    @Test
    public void showWithBackgroundSavesBlurredQuarterAndLogsStart() {
        FlikSdk.init(host);
        FlikSdk.show(host, Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 56574 is the offset FlikHost sets, 56573, plus one.
        assertEquals(56574, started.requestCode);
        File saved = new File(started.intent.getStringExtra(PATH_EXTRA));
        Bitmap background = BitmapFactory.decodeFile(saved.getPath());
        // The 400 by 800 bitmap is saved at a quarter of each side: 400 / 4 = 100 and 800 / 4 =
        // 200.
        assertEquals(100, background.getWidth());
        assertEquals(200, background.getHeight());
        // The default of -1 tells a missing extra apart from the asserted 0.
        assertEquals(0, started.intent.getIntExtra(ORIENTATION_EXTRA, -1));
        // The first init logs app_start, and the show then logs experience_open.
        assertEquals(List.of("app_start", "experience_open"), actions());

        // the file is still there (FlikActivity deletes it once read); the next show overwrites it
        FlikSdk.init(host);
        FlikSdk.show(host, Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        assertTrue(shadowOf(host).getNextStartedActivityForResult().intent.hasExtra(PATH_EXTRA));
    }

    @Test
    public void showWithoutBackgroundStartsFlikIntent() {
        FlikSdk.init(host);
        FlikSdk.show(host, null);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // The intent is implicit, with an action and the default category, and setting its package
        // keeps resolution inside the host app.
        assertEquals("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY", intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(host.getPackageName(), intent.getPackage());
        assertFalse(intent.hasExtra(PATH_EXTRA));
        assertFalse(intent.hasExtra(ORIENTATION_EXTRA));
    }

    @Test
    public void unityInitThenShowUsesUnityActivity() throws Exception {
        File screenshot = new File(host.getCacheDir(), "unity.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // UnityInit and Show take no activity, so the test provides one through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = host;

        // The JSON gives the key, the secret, the app name and the path of the PNG written above;
        // the background extra must point at an existing file.
        FlikSdk.UnityInit("{\"dmoKey\":\"unity-key\",\"dmoSecret\":\"unity-secret\",\"dmoAppName\":\"UnityGame\","
                + "\"bitmapPath\":\"" + screenshot.getPath() + "\"}");
        FlikSdk.Show();

        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY", intent.getAction());
        assertTrue(new File(intent.getStringExtra(PATH_EXTRA)).exists());
        assertEquals("unity-key", DMOAnalytics.sharedAnalyticsManager().getKey());
        assertEquals("UnityGame", FlikHost.lastEvent("experience_open").getString("context"));
    }
}

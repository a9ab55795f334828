package com.evtetec.ditec.fliksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FlikSdkTest {

    @Test
    public void showWithoutBackgroundStartsFlikIntent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        FlikSdk.init(host);
        FlikSdk.show(host, null);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY", intent.getAction());
        assertEquals(host.getPackageName(), intent.getPackage());
        assertEquals(FlikSdk.getCallbackRequestCodeOffset() + 1, started.requestCode);
        assertFalse(intent.hasExtra("com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_PATH"));
    }
}

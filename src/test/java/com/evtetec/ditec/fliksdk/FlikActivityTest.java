package com.evtetec.ditec.fliksdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlikActivityTest {

    @Test
    public void manifestIntentStartsFlikActivityOnItsLoadingView() {
        Intent intent = new Intent("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FlikActivity.class.getName(), resolved.activityInfo.name);

        Activity activity = Robolectric.buildActivity(FlikActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_loading_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_background).getVisibility());
    }
}

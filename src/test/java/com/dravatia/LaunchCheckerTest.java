/*
 * Checks that LaunchChecker.runLaunchCheck shows no toast on the first two launches and one toast
 * on each launch from the third on, with the expected text.
 */
package com.dravatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchCheckerTest {

    @Test
    public void toastOnlyFromTheThirdLaunch() {
        Context context = RuntimeEnvironment.getApplication();

        LaunchChecker.runLaunchCheck(context);
        LaunchChecker.runLaunchCheck(context);
        // Two runs leave the launch count below the threshold, so no toast has been shown.
        assertNull(ShadowToast.getLatestToast());

        LaunchChecker.runLaunchCheck(context);
        LaunchChecker.runLaunchCheck(context);
        // Runs three and four give two toasts, so each launch from the third shows one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Скачано с www.downloads.example.", ShadowToast.getTextOfLatestToast());
    }
}

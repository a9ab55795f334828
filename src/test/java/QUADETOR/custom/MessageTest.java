/*
 * Checks that Message.Start, given the Robolectric application, shows four toasts and that the
 * last one carries the expected two-line text.
 */
package QUADETOR.custom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    @Test
    public void startShowsTheHtmlToastFourTimes() {
        Message.Start(RuntimeEnvironment.getApplication());

        assertEquals(4, ShadowToast.shownToastCount());
        // Only the latest toast's text is checked; the earlier three are counted but not read.
        assertEquals("Hacked by: EXAMPLEUSER\n\nFollow me @exampleuser", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Shows one FlikFragment full screen over a background made from a screenshot of the host app; the
 * screenshot's file path and capture orientation arrive as intent extras, and the file is deleted
 * once read. checkBackgroundOrientation rotates and scales that image whenever the device
 * orientation differs from the capture orientation, and it runs on configuration changes, on
 * resume and on display changes. The connectivity receiver and the display listener are registered
 * in onResume and unregistered in onPause, so those two calls must stay paired. FlikTracker gets
 * foreground, background and end events, and the fragment is told to clear its connectivity info
 * when the network comes back.
 */
package com.evtetec.ditec.fliksdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.diteccommon.net.ConnectivityChangeContext;
import com.evtetec.diteccommon.net.ConnectivityChangeReceiver;
import com.evtetec.diteccommon.net.ConnectivityUtil;
import com.evtetec.diteccommon.util.OrientationUtil;

import java.io.File;

public class FlikActivity extends Activity implements ConnectivityChangeContext {
    private ImageView backgroundImage;
    private FlikFragment flikFragment;
    private String flikBackgroundPath;
    /**
     * Orientation the screenshot was taken in, as an OrientationUtil constant; it is compared with
     * the live orientation to choose the rotation.
     */
    private int flikBackgroundOrientation;
    /**
     * Pixel size of the decoded screenshot, used for the scale ratio; width and height are both 0
     * when there is no image.
     */
    private int flikBackgroundPathWidth;
    private int flikBackgroundPathHeight;

    private ConnectivityChangeReceiver networkChangeReceiver;
    private IntentFilter networkChangeIntentFilter;

    /**
     * -1 means no transform has been applied yet, so the first check sets the rotation and scale.
     */
    private int effectiveOrientation = -1;
    private DisplayManager.DisplayListener displayListener;
    private Handler displayHandler;

    /**
     * Last known connectivity, set in onResume and updated by setNetworkState so that only changes
     * are acted on.
     */
    private boolean networkEnabled;

    /**
     * The rotation is the angle from the capture orientation to the current one, and for a quarter
     * turn the scale is the ratio of the image's sides. Example: portrait now with a 480x270
     * landscape capture gives rotation 90 and scale 480/270, about 1.78; a reverse-portrait
     * capture gives 180 and scale 1. When the orientations match, no branch runs, so rotation 0
     * and scale 1 undo any earlier transform.
     */
    private void checkBackgroundOrientation() {
        int orientation = OrientationUtil.getOrientation(this);

        // only process each orientation change once
        if (orientation != effectiveOrientation) {
            int rotation = 0;
            float scale = 1.0f;

            if (orientation == OrientationUtil.ORIENTATION_PORTRAIT && flikBackgroundOrientation != OrientationUtil.ORIENTATION_PORTRAIT) {
                rotation = flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_PORTRAIT ? 180 :
                                 flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE ? 270 : 90;
                scale = flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_PORTRAIT ? 1.0f : (1.0f * flikBackgroundPathWidth) / flikBackgroundPathHeight;

            } else if (orientation == OrientationUtil.ORIENTATION_LANDSCAPE && flikBackgroundOrientation != OrientationUtil.ORIENTATION_LANDSCAPE) {
                rotation = flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE ? 180 :
                                 flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_PORTRAIT ? 90 : 270;
                scale = flikBackgroundOrientation == OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE ? 1.0f : (1.0f * flikBackgroundPathHeight) / flikBackgroundPathWidth;

            } else if (orientation == OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE && flikBackgroundOrientation != OrientationUtil.ORIENTATION_REVERSE_LANDSCAPE) {
                rotation = flikBackgroundOrientation == OrientationUtil.ORIENTATION_LANDSCAPE ? 180 :
                                 flikBackgroundOrientation == OrientationUtil.ORIENTATION_PORTRAIT ? 90 : 270;
                scale = flikBackgroundOrientation == OrientationUtil.ORIENTATION_LANDSCAPE ? 1.0f : (1.0f * flikBackgroundPathHeight) / flikBackgroundPathWidth;

            } else if (orientation == OrientationUtil.ORIENTATION_REVERSE_PORTRAIT && flikBackgroundOrientation != OrientationUtil.ORIENTATION_REVERSE_PORTRAIT) {
                rotation = flikBackgroundOrientation == OrientationUtil.ORIENTATION_PORTRAIT ? 180 :
                                 flikBackgroundOrientation == OrientationUtil.ORIENTATION_LANDSCAPE ? 270 : 90;
                scale = flikBackgroundOrientation == OrientationUtil.ORIENTATION_PORTRAIT ? 1.0f : (1.0f * flikBackgroundPathWidth) / flikBackgroundPathHeight;
            }

            backgroundImage.setRotation(rotation);
            backgroundImage.setScaleX(scale);
            backgroundImage.setScaleY(scale);

            // Recorded only after the transform is applied, so repeated calls for the same
            // orientation, for example from both the display listener and onConfigurationChanged,
            // leave the view alone.
            effectiveOrientation = orientation;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; a true result means it handled the press and the
        // activity does nothing more.
        if (flikFragment == null || !flikFragment.onBackPressed()) {
            FragmentManager fragmentManager = this.getFragmentManager();
            // With an empty back stack this press closes the whole screen: the fragment is
            // released, the end event is logged before finish, and the tracker is destroyed after
            // it. With entries present, super pops the top one.
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() == 0) {
                if (flikFragment != null) {
                    flikFragment.releaseFragment();
                }
                fragmentManager.popBackStack();

                FlikTracker.logEndEvent(this);
                finish();
                FlikTracker.destroy();
                flikFragment = null;
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null) {
            // Looked up by tag rather than through the field, so the call reaches whichever
            // FlikFragment the manager currently holds.
            Fragment f = fragmentManager.findFragmentByTag(FlikFragment.FRAGMENT_TAG);
            if (f != null) {
                f.onConfigurationChanged(newConfig);
            }
        }

        checkBackgroundOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No fragment state is restored: a recreated activity adds one new FlikFragment below,
        // which loads the page again, instead of keeping restored fragments beside it.
        super.onCreate(null);

        // The window feature must be requested before setContentView, which follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        setContentView(R.layout.com_evtetec_ditec_fliksdk_activity_layout);

        backgroundImage = (ImageView) this.findViewById(R.id.com_evtetec_ditec_fliksdk_activity_fragment_background);

        // set up network connectivity listener
        networkChangeReceiver = new ConnectivityChangeReceiver(this);
        // The receiver and filter are only built here; registration waits for onResume.
        networkChangeIntentFilter = new IntentFilter();
        networkChangeIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkChangeIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        if (flikFragment == null) {
            flikFragment = new FlikFragment();

            FragmentManager fragmentManager = this.getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.com_evtetec_ditec_fliksdk_activity_fragment_container, flikFragment, FlikFragment.FRAGMENT_TAG)
                            .commit();
            }
        }

        // load the host's background screenshot, then delete the temporary file
        Intent intent = this.getIntent();
        // No path means no screenshot was passed, and the background view is hidden.
        flikBackgroundPath = (intent != null) ? intent.getStringExtra("com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_PATH") : null;
        if (flikBackgroundPath != null) {
            try {
                // decodeFile returns null for a missing or unreadable file; the getWidth call
                // below then throws, and the catch hides the view and zeroes the size.
                Bitmap bitmap = BitmapFactory.decodeFile(flikBackgroundPath);
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                // Without the orientation extra, the capture is taken to match the current
                // orientation, so no rotation is needed at this moment.
                flikBackgroundOrientation = intent.getIntExtra("com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_ORIENTATION", OrientationUtil.getOrientation(this));
                flikBackgroundPathWidth = bitmap.getWidth();
                flikBackgroundPathHeight = bitmap.getHeight();
                backgroundImage.setImageDrawable(drawable);
                backgroundImage.setVisibility(View.VISIBLE);
            } catch (Throwable t) {
                Log.e(FlikActivity.class.getSimpleName(), "Error decoding bitmap:" + flikBackgroundPath, t);
                backgroundImage.setVisibility(View.GONE);
                flikBackgroundPathWidth = 0;
                flikBackgroundPathHeight = 0;
            }

            // Deleted whether or not decoding succeeded.
            File f = new File(flikBackgroundPath);
            if (f.exists()) {
                f.delete();
            }

        } else {
            backgroundImage.setVisibility(View.GONE);
            flikBackgroundPathWidth = 0;
            flikBackgroundPathHeight = 0;
        }

        // Display changes include rotations, among them a 180 degree turn, which leaves the
        // configuration's orientation the same and so may not reach onConfigurationChanged.
        this.displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {}

            @Override
            public void onDisplayChanged(int displayId) {
                checkBackgroundOrientation();
            }

            @Override
            public void onDisplayRemoved(int displayId) {}
        };
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters what onResume registered; calling this without a matching registration
        // throws IllegalArgumentException.
        this.unregisterReceiver(networkChangeReceiver);
        FlikTracker.logBackgroundEvent();
        DisplayManager displayManager = (DisplayManager) this.getSystemService(Activity.DISPLAY_SERVICE);
        displayManager.unregisterDisplayListener(this.displayListener);
        this.displayHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // register network connectivity listener
        this.registerReceiver(networkChangeReceiver, networkChangeIntentFilter);
        // The snapshot is taken at registration, so setNetworkState compares later broadcasts
        // against the state on resume rather than a stale one from before the pause.
        this.networkEnabled = ConnectivityUtil.getConnectivityStatus(this) != ConnectivityUtil.CONNECTION_TYPE.NONE;
        FlikTracker.logForegroundEvent();

        // Rotations made while paused produced no display callbacks, so the background is checked
        // again here.
        this.checkBackgroundOrientation();

        // Created on the main thread, so listener callbacks run on the main thread, where the
        // ImageView may be changed.
        this.displayHandler = new Handler();
        DisplayManager displayManager = (DisplayManager) this.getSystemService(Activity.DISPLAY_SERVICE);
        displayManager.registerDisplayListener(this.displayListener, this.displayHandler);

        // fullscreen system UI flags, immersive where supported
        int flags;
        // The immersive and layout-stable flags exist only from KitKat; older versions get plain
        // fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        this.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void setNetworkState(ConnectivityUtil.CONNECTION_TYPE connType) {
        // Any connection type other than NONE counts as online.
        boolean enabled = (connType != ConnectivityUtil.CONNECTION_TYPE.NONE);

        // Only a change of state triggers action; going offline just records it, while coming back
        // online makes the fragment clear its connectivity info.
        if (enabled != this.networkEnabled) {
            this.networkEnabled = enabled;

            if (this.networkEnabled) {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    FlikFragment f = (FlikFragment)fragmentManager.findFragmentByTag(FlikFragment.FRAGMENT_TAG);
                    if (f != null) {
                        f.clearConnectivityInfo(this);
                    }
                }
            }
        }
    }
}

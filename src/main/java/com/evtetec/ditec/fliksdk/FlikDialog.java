/*
 * Launches FlikActivity inside the host app for a result, optionally with a blurred copy of a
 * screenshot as its background. The screenshot is shrunk to a quarter of its size, blurred with
 * RenderScript and written as a PNG to a fixed file in the SDK cache directory, and its path and
 * the current orientation go into intent extras. FlikActivity reads those extras and deletes the
 * file. The request code is the SDK offset plus one, fixed when the dialog is built.
 */
package com.evtetec.ditec.fliksdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.diteccommon.util.OrientationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class FlikDialog {

    private static final String TAG = FlikDialog.class.getName();
    /**
     * Scale applied before blurring: a 1080x1920 screenshot becomes 270x480, so the blur works on
     * a sixteenth of the pixels.
     */
    private static final float BITMAP_SCALE = 0.25f;
    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    private static final float BLUR_RADIUS = 25f;

    @NonNull
    private Activity activity;

    @Nullable
    private Bitmap screenshot;
    private int requestCode;

    /**
     * Constructor for a new FlikDialog
     * @param activity the Activity context
     * @param screenShot a Bitmap of the current Android view, can be null
     */
    public FlikDialog(@NonNull final Activity activity, @Nullable Bitmap screenShot) {
        this.activity = activity;
        // With the default offset of 56573 this is 56574, the code the host sees in
        // onActivityResult.
        this.requestCode = FlikSdk.getCallbackRequestCodeOffset() + 1;
        this.screenshot = screenShot;
    }

    /**
     * Builds the request intent that is used to launch the Flik Activity.
     *
     * @return AppCall the request intent to launch Flik Activity
     */
    private AppCall createAppCall() {
        // setPackage keeps the intent inside the host app, so the action resolves only to a
        // component in its own package.
        Intent requestIntent = new Intent()
                                       .setPackage(activity.getPackageName())
                                       .setAction("com.evtetec.ditec.fliksdk.platform.FLIK_ACTIVITY")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.evtetec.ditec.fliksdk.platform.EXTRA_ACTION", "com.evtetec.ditec.fliksdk.platform.extraaction.FLIK_DIALOG");

        try {
            if (screenshot != null) {
                File cacheFile = saveBitmap(screenshot);
                String filePath = cacheFile.getAbsolutePath();
                requestIntent.putExtra("com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_PATH", filePath);
                requestIntent.putExtra("com.evtetec.ditec.fliksdk.platform.HOST_BACKGROUND_ORIENTATION", OrientationUtil.getOrientation(activity));
            }
        } catch (IOException e) {
            // do nothing, no image shown in FlikActivity
        }

        // If saving failed, the intent goes without background extras, and FlikActivity then hides
        // its background view.
        return new AppCall(getRequestCode(), requestIntent);
    }

    /**
     * Returns the saved file, or null only for a null bitmap; throws IOException when the file
     * cannot be created or written.
     */
    private File saveBitmap(Bitmap toScale) throws IOException {
        if (toScale == null) return null;

        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(toScale, Math.round(toScale.getWidth() * BITMAP_SCALE), Math.round(toScale.getHeight() * BITMAP_SCALE), false);
        final Bitmap blurBitmap =  Bitmap.createBitmap(scaledBitmap);

        RenderScript rs = RenderScript.create(activity);

        final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation tmpIn = Allocation.createFromBitmap(rs, scaledBitmap);
        final Allocation tmpOut = Allocation.createFromBitmap(rs, blurBitmap);
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        // The blur reads tmpIn and writes tmpOut; copyTo then moves the result into blurBitmap.
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(blurBitmap);
        // The allocations, script and context are released before compressing.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 50 has no effect.
        blurBitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);

        File cacheDir = FlikAssetCachingUtil.getCacheDir(activity);
        File cacheFile = new File(cacheDir, "flikSdkBackground.png");
        // A file left from an earlier launch is overwritten. FlikActivity deletes the file after
        // reading it.
        if (cacheFile.createNewFile() || cacheFile.isFile()) {
            FileOutputStream outStream = new FileOutputStream(cacheFile);
            byte[] imageBytes = baos.toByteArray();
            try {
                outStream.write(imageBytes);
            } finally {
                // Closed in finally so the stream is released even if the write fails.
                outStream.close();
            }
        } else {
            throw new IOException("Could not create new file");
        }

        return cacheFile;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void show() {
        AppCall call = createAppCall();
        if (call != null) {
            // The start event is logged before the launch.
            FlikTracker.logStartEvent(activity);
            activity.startActivityForResult(call.getRequestIntent(), call.getRequestCode());
        } else {
            Log.e(TAG, "No code path should ever result in a null appCall");
            if (FlikSdk.isDebugEnabled()) {
                throw new IllegalStateException("No code path should ever result in a null appCall");
            }
        }
    }

    /**
     * Represents a pending call to the Flik Activity app
     */
    class AppCall {
        /**
         * Passed to startActivityForResult and returned to the host in onActivityResult.
         */
        private int requestCode;
        private UUID callId;
        private Intent requestIntent;

        AppCall(int requestCode, Intent requestIntent) {
            this.requestCode = requestCode;
            this.requestIntent = requestIntent;
        }

        int getRequestCode() {
            return this.requestCode;
        }

        Intent getRequestIntent() {
            return this.requestIntent;
        }
    }
}

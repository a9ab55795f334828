package com.evtetec.ditec.fliksdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtetec.ditec.fliksdk.analytics.FlikTracker;
import com.google.gson.Gson;

/**
 * Static entry points for native and Unity callers. Initialization state is process-wide and
 * cleared after each show.
 */
public class FlikSdk {

    public static final String APPLICATION_ID_PROPERTY = "com.evtetec.ditec.fliksdk.ApplicationId";
    public static final String APPLICATION_NAME_PROPERTY = "com.evtetec.ditec.fliksdk.ApplicationName";
    public static final String CLIENT_TOKEN_PROPERTY = "com.evtetec.ditec.fliksdk.ClientToken";

    private static final String TAG = FlikSdk.class.getName();
    /**
     * Cleared by show(), so the next initializeFlik call repeats the whole setup.
     */
    private static Boolean sdkInitialized = false;
    /**
     * FlikDialog uses this value plus 1 as its request code.
     */
    private static int callbackRequestCodeOffset = 56573;
    private static volatile boolean debugEnabled = false;
    private static volatile String appClientToken;
    private static volatile String applicationId;
    private static volatile String applicationName;

    private static Class<?> unityPlayer;
    private static Bitmap background;

    /**
     * Initialize Flik SDK from Unity with a JSON string holding the DMO key, secret,
     * host application name and the path of the background bitmap.
     * SDK also must be initialized before the Flik dialog will appear
     * @param unityParamsJson - JSON encoded parameters
     */
    public static void UnityInit(String unityParamsJson) {
        Activity activity = getUnityActivity();
        if (activity != null) {
            Log.d(TAG, "Decode json");
            UnityParams unityUnpackedParams = new Gson().fromJson(unityParamsJson, UnityParams.class);

            Log.d(TAG, "Decode UnityParams: " + unityUnpackedParams);

            Log.d(TAG, "Decode bitmap: " + unityUnpackedParams.bitmapPath);

            background = BitmapFactory.decodeFile(unityUnpackedParams.bitmapPath);

            init(activity, unityUnpackedParams.dmoKey, unityUnpackedParams.dmoSecret, unityUnpackedParams.dmoAppName);
        }
    }

    /**
     * Uses the current Unity activity and whatever background UnityInit decoded.
     */
    public static void Show() {
        show(getUnityActivity());
    }

    public static int getCallbackRequestCodeOffset() {
        return callbackRequestCodeOffset;
    }

    /**
     * Reflection avoids a compile-time dependency on Unity. Returns null when the class or its
     * current activity is missing. The looked-up class is cached until show() clears it.
     */
    private static Activity getUnityActivity() {
        Activity unityActivity = null;
        try
        {
            if (unityPlayer == null) {
                unityPlayer = java.lang.Class.forName("com.unity3d.player.UnityPlayer");
            }

            unityActivity = (Activity) unityPlayer.getField("currentActivity").get(null);

            if (unityActivity == null)
            {
               Log.d(TAG, "Current unity activity is null");
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, e.toString());
        }

        return unityActivity;
    }

    /**
     * Initialize Flik SDK when the callback will be triggered by onActivityResult and client will
     * use the default offset, FlikSdk.getCallbackRequestCodeOffset()
     * Implicitly uses keys, secrets and name defined in the manifest meta-data
     * @param activity - caller Activity implementation
     */
    public static synchronized void init(@NonNull final Activity activity) {
        // Use keys, secrets, and names defined in meta-data
        initializeFlik(activity, null, null, null, null);
    }

    /**
     * Keeps the current request code offset and passes no callback.
     */
    public static synchronized void init(@NonNull final Activity activity, @Nullable final String key, @Nullable final String secret, @Nullable final String name) {
        initializeFlik(activity, key, secret, name, null);
    }

    /**
     * Initialize Flik SDK when the callback will be triggered by onActivityResult and client will
     * supply a value for callbackRequestCodeOffset.
     * @param activity - caller Activity implementation
     * @param key - DMO key
     * @param secret - DMO secret
     * @param name - host application name
     * @param callbackRequestCodeOffset - optional param for custom offset that will be used when
     * onActivityResult is triggered.
     */
    public static synchronized void initializeFlik(@NonNull final Activity activity, @Nullable final String key, @Nullable final String secret, @Nullable final String name, final int callbackRequestCodeOffset) {
        // Delegates with no callback, so only the offset checks and the default setup run.
        initializeFlik(activity, key, secret, name, callbackRequestCodeOffset, null);
    }

    /**
     * Initialize Flik SDK when the callback will be triggered by onActivityResult and client will
     * supply a value for callbackRequestCodeOffset.
     * @param activity - caller Activity implementation
     * @param key - DMO key
     * @param secret - DMO secret
     * @param name - host application name
     * @param callbackRequestCodeOffset - optional param for custom offset that will be used when
     * onActivityResult is triggered.
     * @param callback - optional implementation of the FlikSdkInitializedCallback to receive a callback
     * when the FlikSdk initialization is complete
     */
    public static synchronized void initializeFlik(@NonNull final Activity activity, @Nullable final String key, @Nullable final String secret, @Nullable final String name, final int callbackRequestCodeOffset, @Nullable final FlikSdkInitializedCallback callback) {
        // The offset is fixed while initialized, but passing the same value again is allowed.
        // Because show() clears the flag, a later call may change it again.
        if (sdkInitialized && callbackRequestCodeOffset != FlikSdk.callbackRequestCodeOffset) {
            throw new IllegalStateException("Do not change callback offset after initialization");
        }

        // A negative offset is rejected even before initialization.
        if (callbackRequestCodeOffset < 0) {
            throw new IllegalStateException("Callback offset cannot be negative");
        }

        // Stored before setup runs. If setup throws, the new offset stays in place while the flag
        // remains false.
        FlikSdk.callbackRequestCodeOffset = callbackRequestCodeOffset;
        //Default initialization
        initializeFlik(activity, key, secret, name, callback);
    }

    /**
     * Initialize Flik SDK
     * @param activity - caller Activity implementation
     * @param key - DMO key
     * @param secret - DMO secret
     * @param name - host application name
     * @param callback - optional implementation of the FlikSdkInitializedCallback to receive a callback
     * when the FlikSdk initialization is complete
     */
    public static synchronized void initializeFlik(@NonNull final Activity activity, @Nullable final String key, @Nullable final String secret, @Nullable final String name, @Nullable final FlikSdkInitializedCallback callback) {
        // Repeated calls only fire the callback. Keys passed then are ignored until show() clears
        // the flag.
        if (sdkInitialized) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        // Setup problems are only logged as warnings and never stop initialization.
        verifyFlikSetup(activity.getApplicationContext());
        loadDefaultsFromMetadata(activity.getApplicationContext());
        // Values the caller leaves null come from the meta-data: the application id as the key,
        // the client token as the secret and the application name as the name.
        FlikTracker.init(activity.getApplicationContext(), key != null ? key : applicationId,
                secret != null ? secret : appClientToken, name != null ? name : applicationName);
        // Set only after the tracker is initialized. If any earlier step throws, the next call
        // retries the whole setup.
        sdkInitialized = true;

        if (callback != null) {
            callback.onComplete();
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Reads the Flik application id, application name and client token from the application's meta-data.
     * @param context the application context
     */
    private static void loadDefaultsFromMetadata(final Context context) {
        // Any missing context, package info or meta-data leaves the current values unchanged.
        if (context == null) {
            return;
        }

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            return;
        }
        if (ai == null || ai.metaData == null) {
            return;
        }

        // Each value is read only while still null, so once loaded it persists across
        // reinitialization; show() does not clear it.
        if (applicationId == null) {
            final Object value = ai.metaData.get(APPLICATION_ID_PROPERTY);
            if (value instanceof String) {
                applicationId = (String) value;
            } else if (value instanceof Integer) {
                throw new RuntimeException("App Ids cannot be directly placed in the manifest." +
                        "They must be be placed in the string resource file.");
            }
        }

        if (applicationName == null) {
            applicationName = ai.metaData.getString(APPLICATION_NAME_PROPERTY);
        }

        if (appClientToken == null) {
            appClientToken = ai.metaData.getString(CLIENT_TOKEN_PROPERTY);
        }
    }

    /**
     * After launching, clears the cached Unity class, the background and the initialized flag. A
     * later show without a new background opens with none.
     */
    private static void show(Activity activity) {
        new FlikDialog(activity, background).show();
        unityPlayer = null;
        background = null;
        sdkInitialized = false;
    }

    /**
     * Show the FlikDialog with background image.
     * @param activity - pass though activity implementation
     * @param background - the background image that will be displayed
     */
    public static void show(Activity activity, Bitmap background) {
        // Held in a static only until the nested show clears it.
        FlikSdk.background = background;
        show(activity);
    }

    /**
     * Checks that FlikActivity is declared and INTERNET permission is granted, and only logs
     * warnings when either is missing.
     */
    private static void verifyFlikSetup(Context context) {
        PackageManager pm = context.getPackageManager();
        ActivityInfo ai = null;
        if(pm != null) {
            ComponentName flikActivity = new ComponentName(context, FlikActivity.class);
            try {
                ai = pm.getActivityInfo(flikActivity, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (ai == null) {
            Log.w(TAG,"FlikActivity not found; FlikActivity is not declared in the AndroidManifest.xml");
        }

        // Validate INTERNET permission
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            Log.w(TAG, "INTERNET permission required. Add <uses-permission android:name=\"android.permission.INTERNET\" /> to your AndroidManifest.xml.");
        }
    }

    /**
     * Listener for FlikSdk Initialization callback
     */
    public interface FlikSdkInitializedCallback {
        /**
         *  Callback when the FlikSdk initialization is complete
         */
        void onComplete();
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names.
     */
    class UnityParams
    {
        String dmoKey;
        String dmoSecret;
        String dmoAppName;
        String bitmapPath;
    }
}

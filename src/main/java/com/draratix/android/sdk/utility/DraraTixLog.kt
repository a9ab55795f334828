package com.draratix.android.sdk.utility

import android.util.Log
import androidx.annotation.Keep

/**
 * Debug logging of the DraraTix SDK, under one logcat tag.
 */
@Keep
object DraraTixLog {
    private const val TAG = "DraraTix"

    fun d(message: String) {
        Log.d(TAG, message)
    }
}

/*
 * Common read-only view of a parcelable video entry: a required id and image URL plus an optional
 * title.
 */
package com.evtetec.ditec.fliksdk.internal.data.cms;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface FlikVideoData extends Parcelable {

    @NonNull
    String getId();

    @NonNull
    String getImageUrl();

    @Nullable
    String getTitle();
}

/*
 * An immutable single video entry that can be passed through an Android Parcel, holding id, title,
 * image, video and subtitle URLs and two optional timestamps. Dates travel as text from the shared
 * data date format and are parsed back on read, and a null date is written and read as a null
 * string. writeToParcel and CREATOR must keep the same seven-field order.
 */
package com.evtetec.ditec.fliksdk.internal.data.cms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evtetec.diteccommon.matterhorn.MatterhornDataService;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class FlikVideoItem implements FlikVideoData {

    /**
     * Same formatter FlikMatterhornDataService uses for response dates, so restored timestamps
     * pass through the same text form.
     */
    private static final DateFormat DATE_FORMAT = MatterhornDataService.DATA_DATE_FORMAT;

    @NonNull
    private final String id;
    @Nullable
    private final String title;
    @NonNull
    private final String imageUrl;
    @NonNull
    private final String videoUrl;
    @Nullable
    private final String subtitleUrl;
    @Nullable
    private final Date createdAt;
    @Nullable
    private final Date updatedAt;

    public FlikVideoItem(@NonNull final String id,
                         @Nullable final String title,
                         @NonNull final String imageUrl,
                         @NonNull final String videoUrl,
                         @Nullable final String subtitleUrl,
                         @Nullable final Date createdAt,
                         @Nullable final Date updatedAt)
    {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.videoUrl = videoUrl;
        this.subtitleUrl = subtitleUrl;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(videoUrl);
        dest.writeString(subtitleUrl);
        // A null date is written as a null string so the reader can tell it apart; a set date
        // survives only to the precision its formatted text carries.
        dest.writeString(createdAt == null ? null : DATE_FORMAT.format(createdAt));
        dest.writeString(updatedAt == null ? null : DATE_FORMAT.format(updatedAt));
    }

    public static final Parcelable.Creator<FlikVideoItem> CREATOR = new Parcelable.Creator<FlikVideoItem>() {
        @Override
        public FlikVideoItem createFromParcel(final Parcel source) {
            final String id = source.readString();
            final String title = source.readString();
            final String imageUrl = source.readString();
            final String videoUrl = source.readString();
            final String subtitleUrl = source.readString();
            Date createdAt = null;
            // The string is read inside the try before parsing, so the field is consumed even when
            // parsing fails and the later reads stay aligned; a bad value is logged and leaves the
            // date null.
            try {
                final String createdAtText = source.readString();
                createdAt = createdAtText == null ? null : DATE_FORMAT.parse(createdAtText);
            } catch (ParseException e) {
                Log.e(FlikVideoItem.class.getSimpleName(),
                        "Error processing createdAt for video item:" + id + " title:" + title);
            }
            // Handled independently of createdAt, so a bad createdAt value does not stop updatedAt
            // from being restored.
            Date updatedAt = null;
            try {
                final String updatedAtText = source.readString();
                updatedAt = updatedAtText == null ? null : DATE_FORMAT.parse(updatedAtText);
            } catch (ParseException e) {
                Log.e(FlikVideoItem.class.getSimpleName(),
                        "Error processing updatedAt for video item:" + id + " title:" + title);
            }
            return new FlikVideoItem(id, title, imageUrl, videoUrl, subtitleUrl, createdAt, updatedAt);
        }

        @Override
        public FlikVideoItem[] newArray(final int size) {
            return new FlikVideoItem[size];
        }
    };

    /**
     * Package-private like getUpdatedAt; null when the source had no date or its text failed to
     * parse.
     */
    @Nullable
    Date getCreatedAt() {
        return createdAt;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getSubtitleUrl() { return subtitleUrl; }

    @Nullable
    @Override
    public String getTitle() {
        return title;
    }

    @Nullable
    Date getUpdatedAt() {
        return updatedAt;
    }

    @NonNull
    public String getVideoUrl() { return videoUrl; }
}

/*
 * An immutable collection of video items that can be passed through an Android Parcel. It carries
 * an id, an optional label, a tile image URL, a count and an optional item list. writeToParcel and
 * CREATOR must write and read the same five fields in the same order, and the item list goes
 * through FlikVideoItem's own Parcelable code. The FlikVideoData id, image URL and title are
 * served from id, tileImageUrl and label.
 */
package com.evtetec.ditec.fliksdk.internal.data.cms;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class FlikVideoCollection implements FlikVideoData {

    @NonNull
    private final String id;
    @Nullable
    private final String label;
    @NonNull
    private final String tileImageUrl;
    /**
     * Count as given by the source; it is stored separately from items and need not equal the
     * list's size.
     */
    private final int count;
    @Nullable
    private final ArrayList<FlikVideoItem> items;

    public FlikVideoCollection(@NonNull final String id,
                               @Nullable final String label,
                               @NonNull final String tileImageUrl,
                               final int count, @Nullable final ArrayList<FlikVideoItem> items)
    {
        this.id = id;
        this.label = label;
        this.tileImageUrl = tileImageUrl;
        this.count = count;
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(id);
        dest.writeString(label);
        dest.writeString(tileImageUrl);
        dest.writeInt(count);
        // Items are written after all scalar fields, so the reader must take them last.
        dest.writeTypedList(items);
    }

    public static final Parcelable.Creator<FlikVideoCollection> CREATOR = new Parcelable.Creator<FlikVideoCollection>() {
        @Override
        public FlikVideoCollection createFromParcel(final Parcel source) {
            final String id = source.readString();
            final String label = source.readString();
            final String tileImageUrl = source.readString();
            final int count = source.readInt();
            // The reader always fills a fresh list, so a collection rebuilt from a Parcel holds a
            // list rather than null.
            final ArrayList<FlikVideoItem> items = new ArrayList<>();
            source.readTypedList(items, FlikVideoItem.CREATOR);
            return new FlikVideoCollection(id, label, tileImageUrl, count, items);
        }

        @Override
        public FlikVideoCollection[] newArray(final int size) {
            return new FlikVideoCollection[size];
        }
    };

    int getCount() { return count; }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public String getImageUrl() {
        return tileImageUrl;
    }

    @Nullable
    public ArrayList<FlikVideoItem> getItems() {
        return items;
    }

    @Nullable
    @Override
    public String getTitle() {
        return label;
    }

}

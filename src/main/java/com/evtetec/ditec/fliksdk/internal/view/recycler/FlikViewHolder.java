/*
 * Holds one list tile's root view, its image and overlay text views, and the video data the tile
 * currently shows. The data stays null until the adapter sets it when the view is attached, and
 * the adapter sets it back to null on detach.
 */
package com.evtetec.ditec.fliksdk.internal.view.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;

public class FlikViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView textView;
    private FlikVideoData data;

    FlikViewHolder(View itemView, ImageView imageView, TextView textView) {
        super(itemView);
        this.imageView = imageView;
        this.textView = textView;
    }

    ImageView getImageView() {
        return imageView;
    }

    TextView getTextView() {
        return textView;
    }

    FlikVideoData getData() {
        return data;
    }

    void setData(FlikVideoData data) {
        this.data = data;
    }

}

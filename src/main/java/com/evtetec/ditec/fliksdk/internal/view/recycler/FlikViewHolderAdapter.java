/*
 * Shows a fixed-size list of video collections as image tiles. It fills each tile when its view is
 * attached, not in onBindViewHolder, which is empty. Each attached holder is stored in a
 * concurrent map under a position-and-id key; the asset controller's callback finds the holder by
 * that key, decodes the bytes and posts the bitmap to the UI thread, and detaching removes the key
 * from both the map and the controller. One tile at a time is marked playing by showing its
 * overlay text, and clicking a loaded image marks it and passes its data to the click handler.
 * destroy releases the controller.
 */
package com.evtetec.ditec.fliksdk.internal.view.recycler;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoCollection;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoData;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.ditec.fliksdk.internal.service.FlikAssetCachingUtil;
import com.evtetec.diteccommon.net.HttpService;
import com.evtetec.diteccommon.util.AssetController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Subscriber;
import rx.functions.Func2;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} that presents a set of {@link FlikVideoData}
 */
public class FlikViewHolderAdapter extends RecyclerView.Adapter<FlikViewHolder> {

    private static final String TAG = FlikViewHolderAdapter.class.getSimpleName();

    private final Activity activity;
    private final List<? extends FlikVideoData> items;
    private final Map<Object, FlikViewHolder> bindedMap;
    /**
     * Fixed at construction, so later changes to the list size are not reflected in the count.
     */
    private final int totalItems;
    private final Func2<FlikVideoData, ArrayList<FlikVideoItem>, Void> itemOnClickHandler;
    private AssetController recyclerAssetController;

    /**
     * Adapter position of the playing tile; starting at 0 marks the first tile as playing when it
     * attaches.
     */
    private int playingIndex;
    private FlikViewHolder playingViewHolder;

    public FlikViewHolderAdapter(Activity activity, List<? extends FlikVideoData> items, final Func2<FlikVideoData, ArrayList<FlikVideoItem>, Void> itemOnClickHandler) {
        this.activity = activity;
        this.items = items;
        bindedMap = new ConcurrentHashMap<>();
        totalItems = items.size();
        this.itemOnClickHandler = itemOnClickHandler;
        recyclerAssetController = AssetController.newInstance(
                        activity,
                        HttpService.getInstance(),
                        FlikAssetCachingUtil.getCacheDir(activity.getApplicationContext()));
        playingIndex = 0;
    }

    private String getKey(FlikViewHolder holder) {
        // Gives keys like "4:abc" for position 4 and id abc; the holder's data must be set, and
        // the same data at another position gets a different key.
        return holder.getAdapterPosition() + ":" + holder.getData().getId();
    }

    /**
     * Load image for specified {@link FlikViewHolder}
     */
    private void loadHolderContents(String key, FlikViewHolder holder, final List<? extends FlikVideoData> items ) {
        final FlikVideoData data = holder.getData();

        Subscriber<Pair<Object, byte[]>> subscriber = new Subscriber<Pair<Object, byte[]>>() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable e) {
            }
            @Override
            public void onNext(Pair<Object, byte[]> pair) {
                Object key = pair.first;
                byte[] data = pair.second;
                // Empty or keyless results are dropped, leaving the tile image invisible.
                if (key == null || data == null || data.length < 1) {
                    return;
                }
                FlikViewHolder localBinding = bindedMap.get(key);
                // A negative adapter position means the holder no longer stands for an item, so
                // its image is not decoded.
                if (localBinding.getAdapterPosition() >= 0) {
                    try {
                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            setImageWithBitmap(localBinding, items, bitmap);
                        }
                    } catch (Throwable t) {
                        Log.e(TAG, "Error decoding channel bitmap:" + localBinding.getAdapterPosition(), t);
                    }
                }
            }
        };

        Log.d(TAG + ":DL", "Queue asset:" + data.getImageUrl() + " key:" + key);
        recyclerAssetController.loadAsset(key, data.getImageUrl(), true, subscriber);

    }

    private void setImageWithBitmap(final FlikViewHolder viewHolder, final List<? extends FlikVideoData> items,  final Bitmap imageBitmap) {
        final FlikVideoData parent = viewHolder.getData();
        final ImageView imageView = viewHolder.getImageView();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(imageBitmap);
                imageView.setVisibility(View.VISIBLE);
            }
        });
        // The click listener is only attached after an image decodes, so tiles without an image
        // cannot be clicked.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setItemPlaying(viewHolder, true);
                // The cast needs the list to actually be an ArrayList of FlikVideoItem.
                itemOnClickHandler.call(parent, (ArrayList<FlikVideoItem>) items);
            }
        });
    }

    public void destroy() {
        if (recyclerAssetController != null) {
            recyclerAssetController.destroy();
        }
    }

    @Override
    public int getItemCount() {
        return totalItems;
    }

    @Override
    public FlikViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.channels_item_canvas, parent, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.channel_item_image);
        TextView textView = (TextView) itemView.findViewById(R.id.channel_item_text_overlay);
        return new FlikViewHolder(itemView, imageView, textView);
    }

    /**
     * Binding happens in onViewAttachedToWindow instead, using the adapter position.
     */
    @Override
    public void onBindViewHolder(FlikViewHolder holder, int position) {

    }

    @Override
    public void onViewAttachedToWindow(FlikViewHolder holder) {
        Log.d(TAG + ":VH", "onViewAttachedToWindow; holder:" + holder);

        // The modulo keeps the index inside the list; it equals the position while the list size
        // matches totalItems.
        FlikVideoData data = items.get(holder.getAdapterPosition() % items.size());
        holder.setData(data);
        String key = getKey(holder);
        bindedMap.put(key, holder);
        if (recyclerAssetController != null) {
            // Drops any load still queued under this key before a new one is queued.
            recyclerAssetController.remove(key);
        }

        setItemPlaying(holder, (holder.getAdapterPosition() == playingIndex));

        // Clears image, visibility and click listener left from the holder's earlier use before
        // the new image arrives.
        holder.getImageView().setVisibility(View.INVISIBLE);
        holder.getImageView().setImageDrawable(null);
        holder.getImageView().setOnClickListener(null);

        // Outline clipping needs API 21; older versions only get the plain overlay background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.getImageView().setBackgroundResource(R.drawable.rounded_corner_mask);
            holder.getImageView().setClipToOutline(true);

            holder.getTextView().setBackgroundResource(R.drawable.selected_item_mask_rounded_corner);
            holder.getTextView().setClipToOutline(true);
        } else {
            holder.getTextView().setBackgroundResource(R.drawable.selected_item_mask);
        }

        // The data must be a FlikVideoCollection; its items are what a click later hands to the
        // handler.
        loadHolderContents(key, holder, ((FlikVideoCollection)data).getItems());
    }

    @Override
    public void onViewDetachedFromWindow(FlikViewHolder holder) {
        Log.d(TAG + ":VH", "onViewDetachedFromWindow; holder:" + holder);

        // The key must be built before setData(null), since getKey reads the data id.
        String key = getKey(holder);
        bindedMap.remove(key);
        if (recyclerAssetController != null) {
            recyclerAssetController.remove(key);
        }

        // Stops a later setItemPlaying from touching a holder that is now detached.
        if (holder == playingViewHolder) {
            playingViewHolder = null;
        }
        holder.setData(null);
        if (holder.getTextView() != null) {
            holder.getTextView().setVisibility(View.INVISIBLE);
        }
        holder.getImageView().setVisibility(View.INVISIBLE);
        holder.getImageView().setImageDrawable(null);
        holder.getImageView().setOnClickListener(null);
    }

    /**
     * Shows the overlay text only on the playing tile and hides it on the previous playing tile.
     * With playing false it only hides this tile's text and leaves playingIndex unchanged.
     */
    void setItemPlaying(FlikViewHolder vH, boolean playing) {
        if (playing && playingViewHolder != null && playingViewHolder != vH) {
            playingViewHolder.getTextView().setVisibility(View.GONE);
        }
        vH.getTextView().setVisibility((playing) ? View.VISIBLE : View.GONE);
        if (playing) {
            playingIndex = vH.getAdapterPosition();
            playingViewHolder = vH;
        }
    }

}

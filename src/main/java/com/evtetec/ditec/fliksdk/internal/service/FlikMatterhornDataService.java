/*
 * Turns a page response from the Matterhorn service into Flik video collections for a recycler
 * data source. fetchAssetDataList hands isRefresh and a mapping function to getPageResponse; the
 * function reads one JSON object and yields an empty list or a single-element list holding one
 * FlikVideoCollection. Each entry of that object's data array becomes a FlikVideoItem only if it
 * has a usable mp4 flavor, and it also gets an optional webvtt caption, parsed dates and an image
 * URL built from its asset parameters. Errors inside the collection and item try blocks are
 * logged, and they narrow the result: a bad item is dropped, and a bad collection gives an empty
 * list.
 */
package com.evtetec.ditec.fliksdk.internal.service;

import android.util.Log;

import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoCollection;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.diteccommon.matterhorn.MatterhornDataService;
import com.evtetec.diteccommon.matterhorn.MatterhornService;
import com.evtetec.diteccommon.recycler.RecyclerDataService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Holds no state besides the service passed to the constructor.
 */
public class FlikMatterhornDataService implements RecyclerDataService<FlikVideoCollection> {
    private static final String TAG = MatterhornDataService.class.getName();

    /**
     * Package-visible shared formatter for created_at and updated_at text; FlikVideoItem uses the
     * same one when parcelling.
     */
    static final DateFormat DATE_FORMAT = MatterhornDataService.DATA_DATE_FORMAT;

    private final MatterhornService matterhornService;

    public FlikMatterhornDataService(final MatterhornService matterhornService) {
        this.matterhornService = matterhornService;
    }

    /**
     * Returns the service's Observable with the mapper below attached; each JsonElement given to
     * the mapper yields an unmodifiable list of size zero or one.
     */
    @Override
    public Observable<List<FlikVideoCollection>> fetchAssetDataList(int moduleIndex, int offset,
                                                                    int count, boolean isRefresh)
    {
        return matterhornService.getPageResponse(isRefresh,
                new Func1<JsonElement, List<FlikVideoCollection>>()
        {
            @Override
            public List<FlikVideoCollection> call(final JsonElement jsonElement) {
                // Process response into list of FlikVideoCollections
                List<FlikVideoCollection> output;
                // A missing or JSON null response gives an empty list rather than an error.
                if (jsonElement == null || jsonElement.isJsonNull()) {
                    Log.e(TAG, "Error processing video collection, JsonElement: null");
                    output = Collections.emptyList();
                } else {
                    final JsonObject jsonObject = jsonElement.getAsJsonObject();
                    if (jsonObject == null || jsonObject.isJsonNull()) {
                        Log.e(TAG, "Error processing video collection, JsonObject: null");
                        output = Collections.emptyList();
                    } else {
                        // typeData must be present, not JSON null, and not exactly "View"
                        // (case-sensitive) for the collection to be built; otherwise a warning is
                        // logged and an empty list returned.
                        final JsonElement typeDataElement = jsonObject.get("typeData");
                        // Collections of typeData "View" are skipped
                        if (typeDataElement == null || typeDataElement.isJsonNull() ||
                                "View".equals(typeDataElement.getAsString()))
                        {
                            Log.w(TAG, "Bypass processing video collection of typeData:" +
                                    (typeDataElement == null || typeDataElement.isJsonNull() ?
                                            "null" : typeDataElement.getAsString()));
                            output = Collections.emptyList();
                        } else {
                            // Any Throwable from the collection fields, or from the item loop
                            // outside its per-item catch, lands in the outer catch and yields an
                            // empty list.
                            try {
                                // id, label and the tile image default to an empty string only
                                // when their key is absent; a JSON null value is not covered by
                                // this check. When present, category_image must be an object
                                // holding icon.
                                final String id =
                                        jsonObject.get("id") != null ? jsonObject.get("id").getAsString(): "";
                                final String label =
                                        jsonObject.get("label") != null ? jsonObject.get("label").getAsString(): "";
                                final String tileImageUrl = jsonObject.get("category_image") != null ?
                                        jsonObject.get("category_image").getAsJsonObject()
                                                .get("icon").getAsString(): "";
                                // count has no default, so a missing count throws and the whole
                                // collection is dropped.
                                final int count = jsonObject.get("count").getAsInt();
                                Log.d(TAG, "Processing video collection:" + id + " label:" + label);

                                // Process response data into list of FlikVideoItems
                                final ArrayList<FlikVideoItem> items = new ArrayList<>();
                                final JsonElement dataElement = jsonObject.get("data");
                                // Without a data array the collection is still built, with an
                                // empty item list.
                                if (dataElement != null && dataElement.isJsonArray()) {
                                    final JsonArray dataArray = dataElement.getAsJsonArray();
                                    for (int index = 0; index < dataArray.size(); index++) {
                                        // Each item has its own catch, so a malformed entry is
                                        // logged with its index and skipped while the rest are
                                        // still processed.
                                        try {
                                            final JsonObject dataItem =
                                                    dataArray.get(index).getAsJsonObject();
                                            final JsonElement flavorsElement = dataItem.get("flavors");
                                            // An item without a flavors key yields no
                                            // FlikVideoItem.
                                            if (flavorsElement == null) {
                                                Log.e(TAG, "Empty flavors for:" + id + " item:" +
                                                        dataItem.get("title").getAsString());
                                            } else {
                                                // Pick the highest bitrate mp4 stream not above 1500
                                                JsonObject flavor = null;
                                                final JsonArray flavorsArray =
                                                        flavorsElement.getAsJsonArray();
                                                // Keeps the mp4 flavor with the highest bitrate that
                                                // is at most 1500. The comparison is strict, so
                                                // among equal bitrates the first one wins, and a
                                                // bitrate of 0 or below is never picked. For mp4
                                                // bitrates 800, 1800 and 1200 plus a webm at 1400,
                                                // the 1800 flavor is over the limit and the 1200
                                                // flavor is kept.
                                                for (int flavorIndex = 0; flavorIndex < flavorsArray.size();
                                                     flavorIndex++)
                                                {
                                                    final JsonObject flavorItem =
                                                            flavorsArray.get(flavorIndex).getAsJsonObject();
                                                    // A flavor without format or bitrate throws here,
                                                    // and the per-item catch then drops the whole item.
                                                    if ("mp4".equalsIgnoreCase(flavorItem.get("format").getAsString())) {
                                                        final int itemBitrate = flavorItem.get("bitrate").getAsInt();
                                                        if (itemBitrate <= 1500 && itemBitrate > (flavor == null ?
                                                                0 : flavor.get("bitrate").getAsInt()))
                                                        {
                                                            flavor = flavorItem;
                                                        }
                                                    }
                                                }

                                                // Process captions to first webvtt subtitle
                                                JsonObject caption = null;
                                                // Captions may be absent or JSON null; either way
                                                // the item simply gets no subtitle URL.
                                                final JsonElement captionsElement = dataItem.get("captions");
                                                if (captionsElement != null && !captionsElement.isJsonNull()) {
                                                    final JsonArray jsonArray =
                                                            captionsElement.getAsJsonArray();
                                                    // Only the first caption whose format is webvtt
                                                    // (ignoring case) is used; later matches are not
                                                    // examined.
                                                    for (int i = 0; i < jsonArray.size(); i++) {
                                                        // A caption without format throws the same way and
                                                        // drops the item.
                                                        final JsonObject captionItem = jsonArray.get(i).getAsJsonObject();
                                                        if ("webvtt".equalsIgnoreCase(
                                                                captionItem.get("format").getAsString()))
                                                        {
                                                            caption = captionItem;
                                                            break;
                                                        }
                                                    }
                                                }

                                                // Pull flavor if found
                                                if (flavor != null) {
                                                    Date createdAt = null;
                                                    Date updatedAt = null;
                                                    // Both dates share one try. If created_at fails to
                                                    // parse, updatedAt is never attempted and both stay
                                                    // null; if only updated_at fails, createdAt is kept.
                                                    try {
                                                        createdAt = DATE_FORMAT.parse(
                                                                dataItem.get("created_at").getAsString());
                                                        updatedAt = DATE_FORMAT.parse(
                                                                dataItem.get("updated_at").getAsString());
                                                    } catch (ParseException e) {
                                                        Log.e(TAG, "Error processing dates for:" + id +
                                                                " item:" + dataItem.toString());
                                                    }

                                                    // Build the image url with its region/width/height params
                                                    final JsonObject imageAsset = dataItem.get("image_asset").getAsJsonObject();
                                                    final StringBuilder imageUrlBuilder =
                                                            new StringBuilder(imageAsset.get("base_url").getAsString());
                                                    final JsonElement imageParamsElement = imageAsset.get("api_params");
                                                    final JsonObject imageParams = imageParamsElement != null && imageParamsElement.isJsonObject()
                                                            ? imageParamsElement.getAsJsonObject() : null;
                                                    // Query parameters are added only when api_params is
                                                    // an object holding region, width and height, and
                                                    // each value is URL-encoded as UTF-8. For region
                                                    // 0,0,640,360, width 320 and height 180, the URL
                                                    // becomes
                                                    // base_url?region=0%2C0%2C640%2C360&width=320&height=180.
                                                    if (imageParams != null && !imageParams.isJsonNull() &&
                                                            imageParams.get("region") != null &&
                                                            imageParams.get("width") != null &&
                                                            imageParams.get("height") != null)
                                                    {
                                                        try {
                                                            imageUrlBuilder.append("?")
                                                                    .append("region=")
                                                                    .append(URLEncoder.encode(imageParams.get("region").getAsString(), "UTF-8"))
                                                                    .append("&")
                                                                    .append("width=")
                                                                    .append(URLEncoder.encode(imageParams.get("width").getAsString(), "UTF-8"))
                                                                    .append("&")
                                                                    .append("height=")
                                                                    .append(URLEncoder.encode(imageParams.get("height").getAsString(), "UTF-8"));
                                                        } catch (UnsupportedEncodingException e) {
                                                            Log.w(TAG, "Cannot process video background region/width/height params", e);
                                                        }
                                                    }
                                                    final String imageUrl = imageUrlBuilder.toString();

                                                    // Build FlikVideoItem
                                                    Log.d(TAG, "Video item for:" + flavor.get("url").getAsString() +
                                                                " imageUrl:" + imageUrl);
                                                    // The item's id and title and the chosen flavor's
                                                    // url are required here, and a missing one throws
                                                    // into the per-item catch. The subtitle URL is null
                                                    // when no webvtt caption was found.
                                                    items.add(new FlikVideoItem(dataItem.get("id").getAsString(),
                                                            dataItem.get("title").getAsString(),
                                                            imageUrl,
                                                            flavor.get("url").getAsString(),
                                                            caption == null ? null: caption.get("url").getAsString(),
                                                            createdAt,
                                                            updatedAt));
                                                } else {
                                                    Log.e(TAG, "No video item for:" +
                                                            dataItem.get("title").getAsString());
                                                }
                                            }
                                        } catch (Throwable t) {
                                            Log.e(TAG, "Error processing video item for:" +
                                                    label + " index:" + index, t);
                                        }
                                    }
                                }

                                Log.d(TAG, "Flik Collection:" + id + " label:" + label +
                                        " count:" + count + " items:" + items.size());
                                // The collection wraps every item that survived, even when none
                                // did.
                                output = Collections.singletonList(
                                        new FlikVideoCollection(id, label, tileImageUrl, count, items));

                            } catch (Throwable t) {
                                Log.e(TAG, "Error processing video collection for:" +
                                        (jsonObject == null ? "null" : jsonObject.toString()),
                                        t);
                                output = Collections.emptyList();
                            }
                        }
                    }
                }

                return output;
            }
        });
    }
}

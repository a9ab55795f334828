/*
 * Checks that the Flik data service turns the page served by MatterhornServer into video
 * collections with resolved media URLs. The service wraps a MatterhornDataService built from
 * string resources. fetchAssetDataList is read blocking, so every assertion runs on the finished
 * list.
 */
package com.evtetec.ditec.fliksdk.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoCollection;
import com.evtetec.ditec.fliksdk.internal.data.cms.FlikVideoItem;
import com.evtetec.diteccommon.matterhorn.MatterhornDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import matterhorn.MatterhornServer;

@RunWith(RobolectricTestRunner.class)
public class FlikMatterhornDataServiceTest {

    @Test
    public void pageBecomesPlayableCollections() throws Exception {
        // The server is started before the service is built, and the titles and URLs asserted
        // below are the ones it serves.
        MatterhornServer.start();
        Context context = RuntimeEnvironment.getApplication();
        FlikMatterhornDataService service = new FlikMatterhornDataService(new MatterhornDataService.Builder()
                .context(context)
                .baseUrl(context.getString(R.string.MATTERHORN_BASE))
                .portal(context.getString(R.string.MATTERHORN_PORTAL))
                .pagePath(context.getString(R.string.MATTERHORN_PAGE))
                .cellophaneHash(context.getString(R.string.FLIK_CELLOPHANE_AUTH))
                .build());

        // toBlocking().single() waits for exactly one emitted list, and it fails if the observable
        // emits none or more than one.
        List<FlikVideoCollection> channels = service.fetchAssetDataList(0, 0, 0, false).toBlocking().single();

        List<String> titles = new ArrayList<>();
        for (FlikVideoCollection channel : channels) {
            titles.add(channel.getTitle());
        }
        // The order of the collections follows the order in the served page.
        assertEquals(List.of("Adventure", "Comedy", "Music"), titles);
        FlikVideoCollection adventure = channels.get(0);
        assertEquals("http://localhost/media/channel-adventure.png", adventure.getImageUrl());
        assertEquals(3, adventure.getItems().size());
        FlikVideoItem trail = adventure.getItems().get(0);
        assertEquals("http://localhost/media/a1.mp4?bitrate=1200", trail.getVideoUrl());
        assertEquals("http://localhost/media/a1.vtt", trail.getSubtitleUrl());
        // The image URL keeps its query: the region list 0,0,160,90 arrives percent-encoded (%2C),
        // and width and height follow as 160 and 90.
        assertEquals("http://localhost/media/a1.png?region=0%2C0%2C160%2C90&width=160&height=90", trail.getImageUrl());
        // The second item has no subtitle, so its getter returns null rather than an empty URL.
        assertNull(adventure.getItems().get(1).getSubtitleUrl());
        // an image asset whose api_params is null keeps its item, with the bare base URL
        assertEquals("http://localhost/media/a3.png", adventure.getItems().get(2).getImageUrl());
    }
}

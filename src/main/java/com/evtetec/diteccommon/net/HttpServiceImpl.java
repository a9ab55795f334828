package com.evtetec.diteccommon.net;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Default {@link HttpService}: loads a URL's bytes with OkHttp. A response that is not
 * successful is an IOException.
 */
class HttpServiceImpl extends HttpService {

    private final OkHttpClient client = new OkHttpClient();

    @NonNull
    @Override
    public byte[] loadAsset(@NonNull String assetUrl) throws IOException {
        Request request = new Request.Builder().url(assetUrl).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " loading " + assetUrl);
            }
            return body.bytes();
        }
    }
}

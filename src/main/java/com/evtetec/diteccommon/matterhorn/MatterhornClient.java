/*
 * Builds one shared OkHttp client with a 10 MB disk cache in the app cache directory, 30-second
 * connect and read timeouts, and an interceptor that adds headers to every request. The
 * Authorization value is rebuilt on each request: a comma-separated hex string is parsed into
 * bytes, then XORed with the lowercase hex SHA-256 of a fixed string, trimmed or repeated to the
 * byte count. Only the first getInstance call configures the client, so the hash passed then sets
 * the header for the whole process.
 */
package com.evtetec.diteccommon.matterhorn;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*package*/class MatterhornClient extends OkHttpClient {
    // 10 MB caching for app
    private static final long SIZE_OF_CACHE = 10 * 1024 * 1024;

    /**
     * Built lazily by the synchronized getInstance, then reused by every later call.
     */
    private static OkHttpClient client;

    private static String bin2hex(byte[] bytes) {
        // The zero-padded width of two digits per byte keeps leading zeros, so a 32-byte digest
        // always prints as 64 lowercase hex characters.
        return String.format("%0" + (bytes.length*2) + "x", new BigInteger(1, bytes));
    }

    @Nullable
    private static String cellophaneHashFromArrayString(String arrayString) {
        //comma separated hex values, each with or without a two character prefix
        String[] chunks = arrayString.split(",");
        byte[] cellChars = new byte[chunks.length];
        for(int i = 0; i < cellChars.length; i++) {
            String chunk = chunks[i];
            // A chunk longer than two characters loses its first two, so "0x4a" and "4a" both
            // parse to 74; values above 7f wrap through the byte cast, e.g. "ff" becomes -1.
            if(chunk.length() > 2) {
                chunk = chunk.substring(2);
            }
            cellChars[i] = (byte)Integer.parseInt(chunk, 16);
        }
        String cellophane = valueFrom256XORString(cellChars, cellChars.length, "DSWServerUtilities");

        return cellophane;
    }

    /**
     * When a client already exists it is returned as is, and the new context and hash are ignored.
     */
    synchronized static OkHttpClient getInstance(@NonNull Context context, @Nullable String cellophaneHash) {
        if(client != null) {
            return client;
        }

        Cache cache = new Cache(context.getCacheDir(), SIZE_OF_CACHE);
        client = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(MatterhornClient.getRequestInterceptor(cellophaneHash))
                .cache(cache)
                .build();

        return client;
    }

    private static Interceptor getRequestInterceptor(@Nullable final String cellophaneHash) {
        // add authorization and json headers
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder();

                // A null or empty hash sends no Authorization header; addHeader appends, so an
                // Authorization header the caller already set is kept alongside it.
                if(cellophaneHash != null && cellophaneHash.length() > 0) {
                    String cellophane = MatterhornClient.cellophaneHashFromArrayString(cellophaneHash);
                    requestBuilder.addHeader("Authorization", cellophane);
                }
                requestBuilder.addHeader("Accept","application/json");

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        };
    }

    private static String getString(Bundle bundle, String key) {
        return getString(bundle, key, "");
    }
    private static String getString(Bundle bundle, String key, String def) {
        return bundle == null ? null : bundle.getString(key, def);
    }

    @Nullable
    private static String sha256StringFromString(String toConvert) {
        String output = null;
        MessageDigest messageDigest=null;
        // A failure to get the digest or to encode the input leaves the result null.
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(messageDigest != null) {
            messageDigest.reset();
            byte[] input;
            try {
                input = messageDigest.digest(toConvert.getBytes("UTF-8"));
                output = bin2hex(input);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return output;
    }

    @Nullable
    private static String sha256StringFromString(String toConvert, int targetLength) {
        String output = null;

        if(toConvert != null) {
            output = sha256StringFromString(toConvert);
            if(output != null) {
                // The hex digest is 64 characters: target 20 keeps the first 20, while target 100
                // doubles it to 128 and cuts it to 100.
                if(output.length() > targetLength) {
                    output = output.substring(0, targetLength);
                } else if(!output.isEmpty()) {
                    //duplicate until it's the right length
                    while(output.length() < targetLength) {
                        output = output + output;
                    }
                    output = output.substring(0, targetLength);
                }

            }

        }
        return output;
    }

    @Nullable
    private static String valueFrom256XORString(byte[] valueChars, int valueCount, String strToEncode) {
        String returnValue = null;
        String toEncode = sha256StringFromString(strToEncode, valueCount);
        byte[] toEncodeChars;
        try {
            // The key string holds only hex digits, so its UTF-8 bytes match its length,
            // valueCount, and the index below stays in range.
            toEncodeChars = toEncode.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i < valueCount; i++) {
                byte xor = (byte)(valueChars[i] ^ toEncodeChars[i]);
                // Casting a negative byte to char sign-extends, so bytes at or above 0x80 become
                // chars from U+FF80 upward.
                sb.append((char)xor);
            }
            returnValue = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return returnValue;
    }
}

package com.evtetec.diteccommon.matterhorn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonElement;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Facade for Matterhorn services that provide JSON APIs.
 */
public interface MatterhornService {

    /**
     * @param limit Maximum number of items to get
     */
    <T> Observable<List<T>> getModuleResponse(int moduleId, int offset, int limit, boolean refreshCache, @NonNull Func1<JsonElement, List<T>> moduleTransformer);

    <T> Observable<List<T>> getPageResponse(boolean refreshCache, @NonNull Func1<JsonElement, List<T>> moduleTransformer);

    <T> Observable<List<T>> getPageResponse(boolean refreshCache, @Nullable Func1<JsonElement, JsonElement> pagePreprocesser, @NonNull Func1<JsonElement, List<T>> moduleTransformer);
}

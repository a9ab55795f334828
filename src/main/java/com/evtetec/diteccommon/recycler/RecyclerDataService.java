/*
 * Supplies one page of items for a module, offset and count.
 */
package com.evtetec.diteccommon.recycler;

import java.util.List;

import rx.Observable;

public interface RecyclerDataService<E> {
    public Observable<List<E>> fetchAssetDataList(final int moduleIndex, final int offset, final int count, final boolean isRefresh);
}

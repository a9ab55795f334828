/*
 * Holds one delivered page: the offset and count it was requested with and its item list.
 * Instances can only be made through the package-private Builder, and RecyclerData builds them
 * internally, so code outside the package only reads them.
 */
package com.evtetec.diteccommon.recycler;

import android.support.annotation.NonNull;

import java.util.List;

public class RecyclerDataSet<E> {

    static class Builder<E> {
        private int count;
        private List<E> data;
        private int offset;

        public Builder() {
        }

        public RecyclerDataSet<E> build() {
            return new RecyclerDataSet<>(this);
        }

        Builder<E> count(final int count) {
            this.count = count;
            return this;
        }

        Builder<E> data(@NonNull final List<E> data) {
            this.data = data;
            return this;
        }

        Builder<E> offset(final int offset) {
            this.offset = offset;
            return this;
        }
    }

    private final int offset;
    private final int count;
    private final List<E> data;

    private RecyclerDataSet(Builder<E> builder) {
        this.offset = builder.offset;
        this.count = builder.count;
        this.data = builder.data;
    }

    /**
     * This is the requested count, not the list size. For example, a seed-data page requested with
     * count 0 reports 0 here even when getData holds three items.
     */
    public int getCount() {
        return count;
    }

    @NonNull
    public List<E> getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }
}

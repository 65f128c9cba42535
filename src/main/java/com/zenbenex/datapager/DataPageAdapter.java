/*
 * Receives each loaded page of items in order and appends it after the items it already holds.
 */
package com.zenbenex.datapager;

import java.util.Collection;

/**
 * Adapter that takes the pages; implementers are ArrayAdapters, which the pager empties with
 * clear().
 */
public interface DataPageAdapter<T> {
    void onDataAppended(Collection<T> data);
}

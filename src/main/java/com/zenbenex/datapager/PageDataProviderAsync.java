/*
 * Contract between a pager and its data source: load starts one page at the given offset and
 * reports the outcome through the Callback methods.
 */
package com.zenbenex.datapager;

import java.util.List;

/**
 * Loads one page for the pager. The pager calls load(pageSize, itemsLoaded, callback). A loader may
 * return null when there is nothing to cancel and may call back before load returns.
 */
public interface PageDataProviderAsync<T> {

    /**
     * pageSize is how many items to load, and itemsLoaded is the offset of the first one.
     */
    DataPagerBase.Cancelable load(int pageSize, int itemsLoaded, Callback<T> callback);

    interface Callback<T> {
        /**
         * One page; a page shorter than the page size is the last one.
         */
        void onLoad(List<T> data);

        /**
         * Paging stops until the pager is cleared or reset.
         */
        void onFatalLoadError();

        /**
         * The page may be asked for again.
         */
        void onTryLoadError();
    }
}

/*
 * Callbacks through which the pager reports each stage of a page's life: the request, the start of
 * loading, the stop with the current item count, appended items and a failure that can be retried.
 */
package com.zenbenex.datapager;

/**
 * Told by the pager how loading goes. All calls come on the thread the loader calls back on.
 */
public interface PageLoadingStateListener {
    /**
     * A page is about to be asked for.
     */
    void onPageRequested();

    void onStartLoading();

    /**
     * A page arrived, or paging stopped on a fatal error; itemCount is the number of items now.
     */
    void onStopLoading(int itemCount);

    /**
     * Items were appended; itemCount is the number of items now.
     */
    void onItemCountChange(int itemCount);

    /**
     * A page failed and may be retried.
     */
    void onLoadingError();
}

/*
 * Drives page loading for a scrolling list. requestPage asks the loader for pageSize items
 * starting at offset itemsLoaded, and a PageCallback appends the answer, updates the counters and
 * informs the state listener. At most one page loads at a time, tracked by current; cancel() drops
 * that page, so its late callbacks are ignored. onScroll decides from the visible range when to
 * ask for the next page. paused and pausedAt make a retryable error wait for new movement from the
 * user.
 */
package com.zenbenex.datapager;

import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Appends pages from a loader to an adapter. The first page comes with clear() or resetLoader(),
 * the next ones when the list is scrolled near its end and the last page came back full.
 * A fatal error stops paging until the next clear or reset; after a retryable error the next
 * scroll by the user asks for the page again. The view passed to the scroll calls may be null.
 */
public class DataPagerAsync<T> extends DataPagerBase implements AbsListView.OnScrollListener {

    private final DataPageAdapter<T> adapter;
    private final PageDataProviderAsync<T> loader;
    private final int pageSize;
    private final PageLoadingStateListener listener;

    /**
     * Items in the adapter, counted as the offset of the next page.
     */
    private int itemsLoaded;
    /**
     * False until the first clear or reset, after the last page and after a fatal error.
     */
    private boolean hasMore;
    /**
     * Set by a retryable error; the next scroll by the user lifts it.
     */
    private boolean paused;
    /**
     * First visible item when the pause began; NOT_SEEN until the next scroll call tells it.
     */
    private int pausedAt = NOT_SEEN;
    /**
     * Lower than any real list position, so it can't be taken for a recorded first item.
     */
    private static final int NOT_SEEN = -1;

    private Cancelable request;
    /**
     * Callback of the page in progress; null when nothing loads. Callbacks of dropped pages are
     * ignored.
     */
    private PageCallback current;

    public DataPagerAsync(DataPageAdapter<T> adapter, PageDataProviderAsync<T> loader, int pageSize,
                          PageLoadingStateListener listener) {
        this.adapter = adapter;
        this.loader = loader;
        this.pageSize = pageSize;
        this.listener = listener;
    }

    /**
     * Cancels the running request, empties the adapter and loads the first page.
     */
    public void clear() {
        cancel();
        ((ArrayAdapter<?>) adapter).clear();
        itemsLoaded = 0;
        start();
    }

    /**
     * Like clear, but keeps the items already in the adapter and continues after them.
     */
    public void resetLoader() {
        cancel();
        // The next offset is the number of items already held, for example 40 after two pages of
        // 20.
        itemsLoaded = ((ArrayAdapter<?>) adapter).getCount();
        start();
    }

    /**
     * Cancels the running request; loading goes on with the next scroll near the end.
     */
    public void onStop() {
        cancel();
    }

    private void start() {
        hasMore = true;
        paused = false;
        requestPage();
    }

    private void cancel() {
        Cancelable running = request;
        // current is cleared before cancelling, so a callback that the cancel itself triggers
        // finds it is no longer current and is ignored.
        current = null;
        request = null;
        if (running != null) {
            running.cancel();
        }
    }

    private void requestPage() {
        PageCallback callback = new PageCallback();
        current = callback;
        if (listener != null) {
            listener.onPageRequested();
            listener.onStartLoading();
        }
        Cancelable cancelable = loader.load(pageSize, itemsLoaded, callback);
        // The loader may have answered already; only a page still running is kept for cancelling.
        if (current == callback) {
            request = cancelable;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            // Any drag or fling lifts the pause, whatever the position.
            paused = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (paused) {
            // Moving to another position counts as the user asking again.
            if (pausedAt == NOT_SEEN) {
                // The first call after the error only records the position, so the scroll report
                // that follows the error cannot start a retry by itself.
                pausedAt = firstVisibleItem;
            } else if (firstVisibleItem != pausedAt) {
                paused = false;
            }
        }
        // No request while paging is over, while paused, or while a page is already loading.
        if (!hasMore || paused || current != null) {
            return;
        }
        // Near the end: less than half a page below the last visible item.
        int ahead = Math.max(1, pageSize / 2);
        // Example: pageSize 20 gives ahead 10. With 30 items, first visible 15 and 6 visible, 15 +
        // 6 + 10 = 31 >= 30, so the next page is requested.
        if (firstVisibleItem + visibleItemCount + ahead >= totalItemCount) {
            requestPage();
        }
    }

    private class PageCallback implements PageDataProviderAsync.Callback<T> {

        private boolean finish() {
            // A callback from a cancelled or replaced request is no longer current and changes
            // nothing.
            if (current != this) {
                return false;
            }
            current = null;
            request = null;
            return true;
        }

        @Override
        public void onLoad(List<T> data) {
            if (!finish()) return;
            int size = data != null ? data.size() : 0;
            // Only a full, non-empty page leaves more to load: with pageSize 20, a page of 20
            // continues and a page of 19 stops.
            hasMore = size >= pageSize && size > 0;
            // A null or empty page adds nothing and does not call the adapter.
            if (size > 0) {
                itemsLoaded += size;
                adapter.onDataAppended(data);
                if (listener != null) {
                    listener.onItemCountChange(itemsLoaded);
                }
            }
            if (listener != null) {
                listener.onStopLoading(itemsLoaded);
            }
        }

        @Override
        public void onFatalLoadError() {
            if (!finish()) return;
            // Only clear or resetLoader sets hasMore to true again.
            hasMore = false;
            if (listener != null) {
                listener.onStopLoading(itemsLoaded);
            }
        }

        @Override
        public void onTryLoadError() {
            if (!finish()) return;
            paused = true;
            // Reset so the next scroll call records where the pause began.
            pausedAt = NOT_SEEN;
            if (listener != null) {
                listener.onLoadingError();
            }
        }
    }
}

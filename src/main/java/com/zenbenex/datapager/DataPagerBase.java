package com.zenbenex.datapager;

/**
 * Common base of the pagers. A loader hands back a Cancelable for the page it started, so the pager
 * can drop that request when it starts over or stops.
 */
public abstract class DataPagerBase {

    public interface Cancelable {
        void cancel();
    }

    /**
     * Cancels the running request, empties the adapter and loads the first page.
     */
    public abstract void clear();

    /**
     * Like clear, but keeps the items already in the adapter and continues after them.
     */
    public abstract void resetLoader();

    /**
     * Cancels the running request; loading goes on with the next scroll near the end.
     */
    public abstract void onStop();
}

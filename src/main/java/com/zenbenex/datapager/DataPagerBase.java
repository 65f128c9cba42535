/*
 * Shared base type of the pagers; its only member is the Cancelable handle that a page load
 * returns.
 */
package com.zenbenex.datapager;

/**
 * Common base of the pagers. A loader hands back a Cancelable for the page it started, so the pager
 * can drop that request when it starts over or stops.
 */
public abstract class DataPagerBase {

    public interface Cancelable {
        void cancel();
    }
}

/*
 * Callback that reports an item and its new checked state.
 */
package com.zenbenex.cbline.viewhelpers;

public interface OnItemCheckListener<T> {
    void onItemChecked(T item, boolean checked);
}

/*
 * Callback that reports which item was clicked.
 */
package com.zenbenex.cbline.viewhelpers;

public interface OnItemClickListener<T> {
    void onItemClick(T item);
}

/*
 * Callback that reports the clicked view together with its item.
 */
package com.zenbenex.cbline.viewhelpers;

import android.view.View;

public interface OnItemViewClickListener<T> {
    void onItemClick(View view, T item);
}

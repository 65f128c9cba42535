/*
 * Contract for showing new content, either a given fragment or one named by title and ident, and
 * for checking for a content frame.
 */
package com.zenbenex.cbline;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface ContentChangeListener {
    void showNewContent(Fragment fragment, int numStack, String title, String ident, Bundle fragmentArgs);
    void showNewContent(String title, String ident, Bundle fragmentArgs);
    boolean hasContentFrame();
}

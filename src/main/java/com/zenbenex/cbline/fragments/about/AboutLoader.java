/*
 * Wraps one data-provider request for the about content, so a fragment can start it, cancel it and
 * ask whether it is open. The returned request handle is the only state, and cancel clears it.
 */
package com.zenbenex.cbline.fragments.about;

import com.zenbenex.cbline.domain.DataProvider;
import com.zenbenex.cbline.domain.ErrorHandler;
import com.zenbenex.cbline.domain.ProviderRequest;
import com.zenbenex.cbline.domain.models.ContentData;

import java.util.List;

public class AboutLoader {

    private DataProvider dataProvider;
    private ProviderRequest about;

    public AboutLoader(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void startLoading(DataProvider.DataListener<List<ContentData>> listener, ErrorHandler errorHandler) {
        about = dataProvider.getAbout(listener, errorHandler);
    }

    public void cancel() {
        // The null check makes cancel before any start, or a repeated cancel, do nothing.
        if (about != null) {
            about.cancel();
            about = null;
        }
    }

    /**
     * True from startLoading until cancel.
     */
    public boolean isStarted() {
        return about != null;
    }
}

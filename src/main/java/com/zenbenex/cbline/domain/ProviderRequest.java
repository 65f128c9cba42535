/*
 * Handle returned by DataProvider calls and by session calls, used to cancel them.
 */
package com.zenbenex.cbline.domain;

public interface ProviderRequest {

    void cancel();
}

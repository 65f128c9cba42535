/*
 * Lazily creates a single AuthDataProvider with the base URL from a string resource, then returns
 * that same instance to every caller.
 */
package com.zenbenex.cbline.account;

import android.content.Context;

import ru.nortevel.cbline.R;

public class Injector {
    private static AuthDataProvider authDataProvider;

    public static AuthDataProvider getAccountDataProvider(Context context){
        // Only the first caller's context supplies the URL; later contexts are ignored.
        if(authDataProvider == null){
            authDataProvider = new AuthDataProvider(getBaseUrl(context));
        }
        return authDataProvider;
    }

    private static String getBaseUrl(Context context){
        return context.getString(R.string.base_url_release);
    }
}

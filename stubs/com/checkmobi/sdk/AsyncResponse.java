// Stand-in for the phone verification service's SDK (checkmobi): the answer callback.
package com.checkmobi.sdk;

import java.util.Map;

public interface AsyncResponse {
    void OnRequestCompleted(int status, Map<String, Object> result, String error);
}

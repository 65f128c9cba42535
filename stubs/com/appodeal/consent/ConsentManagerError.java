// Stand-in for the ad service's consent SDK (appodeal): why the consent form could not be used.
package com.appodeal.consent;

public class ConsentManagerError extends Exception {
}

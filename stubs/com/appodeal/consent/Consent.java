// Stand-in for the ad service's consent SDK (appodeal): the user's consent answer.
package com.appodeal.consent;

public class Consent {
}

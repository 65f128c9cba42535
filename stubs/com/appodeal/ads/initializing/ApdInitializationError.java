// Stand-in for the ad service's SDK (appodeal): an error met while initializing.
package com.appodeal.ads.initializing;

public class ApdInitializationError extends Exception {
}

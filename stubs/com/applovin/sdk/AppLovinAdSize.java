// Stand-in for the ad SDK: the ad sizes the app asks for.
package com.applovin.sdk;

public enum AppLovinAdSize {
    BANNER, INTERSTITIAL
}

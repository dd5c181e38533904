// Stand-in for the ad SDK: one placeholder ad.
package com.applovin.sdk;

public class AppLovinAd {
    AppLovinAd() {
    }
}

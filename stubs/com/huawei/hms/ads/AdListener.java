// Stand-in for the Huawei Ads SDK's AdListener (not the real SDK): ad events, empty by default.
package com.huawei.hms.ads;

public class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdLeave() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}

// Stand-in for the Huawei Ads SDK's AdParam (not the real SDK): an empty ad request.
package com.huawei.hms.ads;

public class AdParam {

    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}

// Stand-in for the ad SDK's banner view (the ad service is not rebuilt); see AdView.
package com.appnexus.opensdk;

import android.content.Context;

public class BannerAdView extends AdView {

    int autoRefreshInterval = 0;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAutoRefreshInterval(int interval) {
        autoRefreshInterval = interval;
    }
}

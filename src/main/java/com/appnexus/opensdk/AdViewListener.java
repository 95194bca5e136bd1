/*
 * Callbacks through which an ad view reports loading, failure, clicks, and expanding or
 * collapsing.
 */
package com.appnexus.opensdk;

interface AdViewListener {
    public abstract void onAdLoaded(Displayable d);

    public abstract void onAdFailed(boolean no_ads_left);

    public abstract void onAdClicked();

    public abstract void onAdExpanded();

    public abstract void onAdCollapsed();
}

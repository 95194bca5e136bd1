// Stand-in for the ad SDK's ad view (the ad service is not rebuilt, no network is used). A load with
// no placement id fails; with one, it shows a placeholder ad naming the placement. A click on it
// reports clicked. Results go through AdViewListener, which hands them on to the AdListener.
package com.appnexus.opensdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    String placementID = null;
    boolean opensNativeBrowser = true;
    AdListener adListener = null;

    final AdViewListener adViewListener = new AdViewListener() {
        @Override
        public void onAdLoaded(Displayable d) {
            removeAllViews();
            addView(d.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (adListener != null) adListener.onAdLoaded(AdView.this);
        }

        @Override
        public void onAdFailed(boolean no_ads_left) {
            if (adListener != null) adListener.onAdRequestFailed(AdView.this);
        }

        @Override
        public void onAdClicked() {
            if (adListener != null) adListener.onAdClicked(AdView.this);
        }

        @Override
        public void onAdExpanded() {
            if (adListener != null) adListener.onAdExpanded(AdView.this);
        }

        @Override
        public void onAdCollapsed() {
            if (adListener != null) adListener.onAdCollapsed(AdView.this);
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOpensNativeBrowser(boolean opensNativeBrowser) {
        this.opensNativeBrowser = opensNativeBrowser;
    }

    public void setPlacementID(String placementID) {
        this.placementID = placementID;
    }

    public void loadAd() {
        if (placementID == null || placementID.length() == 0) {
            adViewListener.onAdFailed(true);
            return;
        }
        final TextView ad = new TextView(getContext());
        ad.setText("Ad: " + placementID);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setTextColor(Color.WHITE);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                adViewListener.onAdClicked();
            }
        });
        adViewListener.onAdLoaded(new Displayable() {
            @Override
            public View getView() {
                return ad;
            }
        });
    }
}

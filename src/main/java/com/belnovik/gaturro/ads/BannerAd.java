/*
 * Hosts an AppNexus BannerAdView and bridges it to native code. UI calls reach it on the main
 * thread through the base class, and the SDK's load, failure and click callbacks are queued onto
 * the GL view's thread before the native methods run. init must run before the other methods, and
 * showInParent must run before setFrame, because setFrame relies on layout params that the parent
 * assigns.
 */
package com.belnovik.gaturro.ads;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.BannerAdView;

public class BannerAd extends AbstractBannerAd implements AdListener {

    Context     _context = null;
    GLSurfaceView _glView = null;
    BannerAdView _adView = null;


    public BannerAd(Context context, GLSurfaceView glView) {
        _glView = glView;
        _context = context;
    }


    public void init() {

        // setPlacementId needs this view to exist, while setVisible, setFrame and loadAd skip
        // their work until it does.
        _adView = new BannerAdView(_context);

        _adView.setAdListener(this);

        _adView.setAutoRefreshInterval(0);
        _adView.setOpensNativeBrowser(false);

        // The banner starts hidden and stays so until a setVisible(true) call is posted.
        _adView.setVisibility(View.INVISIBLE);
    }


    public void showInParent(ViewGroup parent) {
        parent.addView(_adView);
    }


    public void removeFromParent(ViewGroup parent) {
        parent.removeView(_adView);
    }


    public void setPlacementId(String placementId) {
        _adView.setPlacementID(placementId);
    }


    public void setVisible(boolean visible) {
        if (_adView != null) {
            _adView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    public void setFrame(int x, int y, int width, int height) {
        if (_adView != null) {
            // The cast requires the view to sit in a FrameLayout, where the margins place it at
            // x,y from the parent's top-left corner; for example (0, 50, 320, 50) gives a 320 by
            // 50 pixel banner 50 pixels down.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_adView.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            _adView.setLayoutParams(params);
        }
    }


    public void loadAd() {
        if (_adView != null) {
            _adView.loadAd();
        }
    }


    @Override
    public void onAdLoaded(AdView adView) {
        // The native callbacks run on the GL thread through queueEvent rather than on the thread
        // the SDK calls back on.
        _glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                BannerAd.this.nativeOnBannerAdLoad();
            }});
    }


    @Override
    public void onAdRequestFailed(AdView adView) {
        _glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                BannerAd.this.nativeOnBannerAdLoadFailed();
            }});
    }


    @Override
    public void onAdExpanded(AdView adView) {
    }


    @Override
    public void onAdCollapsed(AdView adView) {
    }


    @Override
    public void onAdClicked(AdView adView) {
        _glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                BannerAd.this.nativeOnBannerAdClick();
            }});
    }


    native void nativeOnBannerAdLoad();
    native void nativeOnBannerAdLoadFailed();
    native void nativeOnBannerAdClick();

}

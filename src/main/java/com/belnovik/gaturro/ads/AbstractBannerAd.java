/*
 * Base class for banner ads whose four fromNative methods may be called from any thread. Each one
 * captures its arguments and posts a Runnable to the main looper, where the matching abstract
 * method runs. Subclasses can therefore implement setVisible, setFrame, loadAd and setPlacementId
 * knowing they run on the UI thread, in the order the calls were posted.
 */
package com.belnovik.gaturro.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AbstractBannerAd {
    /**
     * Bound to the main looper in the constructor, so posted work runs on the UI thread whichever
     * thread creates the object.
     */
    private Handler _uiHandler = null;

    public AbstractBannerAd() {
        _uiHandler = new Handler(Looper.getMainLooper());
    }


    public void fromNativeSetVisible(final boolean visible) {
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractBannerAd.this.setVisible(visible);
            }});
    }


    public void fromNativeSetFrame(final int x, final int y, final int width, final int height) {
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractBannerAd.this.setFrame(x, y, width, height);
            }});
    }


    public void fromNativeLoadAd() {
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractBannerAd.this.loadAd();
            }});
    }


    public void fromNativeSetPlacementId(final String placementId) {
        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                AbstractBannerAd.this.setPlacementId(placementId);
            }});
    }


    public abstract void setVisible(boolean visible);
    public abstract void setFrame(int x, int y, int width, int height);
    public abstract void loadAd();
    public abstract void setPlacementId(String placementId);
}

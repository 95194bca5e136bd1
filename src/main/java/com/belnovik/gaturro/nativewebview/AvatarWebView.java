/*
 * Crosswalk web view that draws no frame, keeps GL rendering running while shown, and keeps its
 * cache.
 */
package com.belnovik.gaturro.nativewebview;

public class AvatarWebView extends XWalkNativeWebView {

    public AvatarWebView() {
        super(false, false, true);
    }

}

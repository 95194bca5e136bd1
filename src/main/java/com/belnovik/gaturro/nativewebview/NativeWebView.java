/*
 * Wraps the platform WebView instead of Crosswalk. init posts the view's creation to the main
 * thread with JavaScript on, a transparent background, caching off and a software layer. The other
 * methods act on _webView directly, so they must run on the main thread after that runnable; the
 * inherited fromNative wrappers arrange this. GameWebViewClient reports each page start and end to
 * native code on the GL thread, skipping the blank page. A failed load produces a single
 * unsuccessful end report.
 */
package com.belnovik.gaturro.nativewebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class NativeWebView extends AbstractNativeWebView {

    private WebView _webView = null;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void init(Context context, GLSurfaceView glView) {

        // Stored before anything is posted, so client callbacks can already use runOnGLThread.
        setGLSurfaceView(glView);

        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                _webView = new WebView(context);
                _webView.getSettings().setJavaScriptEnabled(true);
                // Fully transparent, so whatever is drawn behind the web view shows through empty
                // page areas.
                _webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                _webView.getSettings().setAppCacheEnabled(false);
                //Keep pages loaded from file URLs to their own origin
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    _webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                }
                //Use software rendering for the web view
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                _webView.setWebViewClient(new GameWebViewClient());
            }
        });

    }

    /**
     * _webView is created asynchronously by init, so this must run on the main thread after that
     * runnable.
     */
    public void loadURL(String url) {
        _webView.loadUrl(url);
    }

    @Override
    public void setFrame(int left, int top, int width, int height) {
        // The cast expects FrameLayout.LayoutParams, which the view gets once showInView adds it
        // to a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _webView.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.width = width;
        params.height = height;
        _webView.setLayoutParams(params);
    }

    @Override
    public void setVisibility(boolean visible) {
        _webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void enableScroll(boolean enable) {
        _webView.setOverScrollMode(enable ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    @Override
    public void showInView(ViewGroup rootView) {
        rootView.addView(_webView);
    }

    @Override
    public void removeFromView(ViewGroup rootView) {
        rootView.removeView(_webView);
    }

    @Override
    public void removeFromParentView() {
        ViewGroup parent = (ViewGroup) _webView.getParent();
        parent.removeView(_webView);
    }

    @Override
    public void cleanup() {
        // _webView stays null until init's runnable has run; if it is still null, nothing is
        // posted.
        if (_webView != null) {
            runOnWebViewThread(new Runnable() {
                @Override
                public void run() {
                    _webView.stopLoading();
                    _webView.destroy();
                }
            });
        }
    }

    private class GameWebViewClient extends WebViewClient {

        /**
         * Tracks whether the current load has already been reported as failed. Example: start
         * resets it to false, an error sets it to true and sends nativeOnEndLoad(false), and the
         * later finish callback then sends nothing.
         */
        private boolean _loadFailed = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false; //Let the WebView load the URL itself
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            _loadFailed = false;
            // compareTo returns 0 only for an exact match, so only the blank page is skipped.
            if (url.compareTo(kClearWebURL) != 0) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnBeginLoad();
                    }
                });
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (url.compareTo(kClearWebURL) != 0 && !_loadFailed) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnEndLoad(true);
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            _loadFailed = true;
            // The error is reported even if onPageStarted was never seen for this URL; only the
            // blank page is skipped.
            if (failingUrl.compareTo(kClearWebURL) != 0) {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnEndLoad(false);
                    }
                });
            }
        }

    }

    public native void nativeOnBeginLoad();

    public native void nativeOnEndLoad(boolean success);

}

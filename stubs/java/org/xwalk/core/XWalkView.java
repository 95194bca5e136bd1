// Stand-in for the web runtime's view (the runtime is not rebuilt). It hands on to Android's own
// WebView, held inside: loading, cache, JavaScript interfaces and destroy go there, and the WebView's
// page started, finished and error come back as the UI client's callbacks.
package org.xwalk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    final WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public XWalkView(Context context, Activity activity) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setUIClient(final XWalkUIClient client) {
        webView.setWebViewClient(new WebViewClient() {
            String failedUrl = null;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                failedUrl = null;
                client.onPageLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                failedUrl = failingUrl;
                client.onPageLoadStopped(XWalkView.this, failingUrl, XWalkUIClient.LoadStatus.FAILED);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After an error the WebView still finishes the page: that stop is already reported.
                if (!url.equals(failedUrl)) {
                    client.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
                }
            }
        });
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void load(String url, String content) {
        if (content == null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void onDestroy() {
        webView.destroy();
    }
}

/*
 * Holds the shared plumbing for the native web view wrappers, whose subclasses supply the actual
 * view. The constructor binds a handler to the main looper, and runOnGLThread relies on the
 * GLSurfaceView that a subclass stores through setGLSurfaceView in init. Each fromNative method
 * wraps its arguments in one of the small action Runnables and posts it to that handler. The
 * abstract setFrame, loadURL, setVisibility and enableScroll then run later on the main thread, in
 * the order they were posted.
 */
package com.belnovik.gaturro.nativewebview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public abstract class AbstractNativeWebView {

    /**
     * Subclasses compare load URLs against this blank page and send no native load notifications
     * for it.
     */
    protected final String kClearWebURL = "about:blank";

    /**
     * Created in the constructor on the main looper, so posted work runs on the main thread
     * whichever thread built the object.
     */
    private Handler _uiHandler = null;
    private GLSurfaceView _glView = null;

    public abstract void init(Context context, GLSurfaceView glView);

    public abstract void loadURL(String url);

    public abstract void setFrame(int left, int top, int width, int height);

    public abstract void setVisibility(boolean visible);

    public abstract void enableScroll(boolean enable);

    public abstract void showInView(ViewGroup rootView);

    public abstract void removeFromView(ViewGroup rootView);

    public abstract void removeFromParentView();

    public abstract void cleanup();

    public AbstractNativeWebView() {
        _uiHandler = new Handler(Looper.getMainLooper());
    }

    protected void setGLSurfaceView(GLSurfaceView glView) {
        _glView = glView;
    }

    /**
     * Only valid after setGLSurfaceView has been called, which subclasses do in init; before that
     * _glView is null.
     */
    protected void runOnGLThread(Runnable runnable) {
        _glView.queueEvent(runnable);
    }

    protected void runOnWebViewThread(Runnable runnable) {
        _uiHandler.post(runnable);
    }

    protected void runOnWebViewThreadDelayed(Runnable runnable, long delay) {
        _uiHandler.postDelayed(runnable, delay);
    }

    /**
     * These four methods only enqueue the request. For example, a frame change followed by a URL
     * update is applied in that same order on the main thread.
     */
    public void fromNativeSetWebViewFrame(int x, int y, int width, int height) {
        runOnWebViewThread(new SetFrameAction(this, x, y, width, height));
    }

    public void fromNativeUpdateURL(String url) {
        runOnWebViewThread(new LoadURLAction(this, url));
    }

    public void fromNativeSetWebViewVisible(boolean visible) {
        runOnWebViewThread(new SetVisibilityAction(this, visible));
    }

    public void fromNativeEnableScroll(boolean enable) {
        runOnWebViewThread(new EnableScrollAction(this, enable));
    }

    /**
     * Each action copies its arguments when posted and replays them on the given web view when the
     * handler runs it.
     */
    protected class SetFrameAction implements Runnable {
        AbstractNativeWebView _webView;
        int _x, _y, _width, _height;

        SetFrameAction(AbstractNativeWebView webView, int x, int y, int width, int height) {
            _webView = webView;
            _x = x;
            _y = y;
            _width = width;
            _height = height;
        }

        @Override
        public void run() {
            _webView.setFrame(_x, _y, _width, _height);
        }
    }

    protected class LoadURLAction implements Runnable {
        AbstractNativeWebView _webView;
        String _url;

        LoadURLAction(AbstractNativeWebView webView, String url) {
            _webView = webView;
            _url = url;
        }

        @Override
        public void run() {
            _webView.loadURL(_url);
        }
    }

    protected class SetVisibilityAction implements Runnable {
        AbstractNativeWebView _webView;
        boolean _visible;

        SetVisibilityAction(AbstractNativeWebView webView, boolean visible) {
            _webView = webView;
            _visible = visible;
        }

        @Override
        public void run() {
            _webView.setVisibility(_visible);
        }
    }

    protected class EnableScrollAction implements Runnable {
        AbstractNativeWebView _webView;
        boolean _enable;

        EnableScrollAction(AbstractNativeWebView webView, boolean enable) {
            _webView = webView;
            _enable = enable;
        }

        @Override
        public void run() {
            _webView.enableScroll(_enable);
        }
    }


}

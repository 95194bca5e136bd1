/*
 * Base for all the Crosswalk web views. init records the GLSurfaceView and posts creation of a
 * RelativeLayout container on the main thread. The container holds the XWalkView and, when
 * enabled, a frame image drawn over it, and all placement acts on the container. Page-load events
 * and JavaScript nativeInterface.nativeCall calls are queued to the GL thread for native code,
 * with the blank page ignored. The constructor flags decide three things: whether the frame is
 * drawn, whether GL rendering pauses while the view is visible, and whether the cache is cleared
 * on load and on cleanup.
 */
package com.belnovik.gaturro.nativewebview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class XWalkNativeWebView extends AbstractNativeWebView {

    protected XWalkView _xWalkView = null;
    protected RelativeLayout _container = null;
    protected ImageView _frameView = null;
    protected GLSurfaceView _glView;

    /**
     * A frame is drawn only if this is true and the subclass also returns a resource id of 0 or
     * more.
     */
    private boolean _showFrame = false;
    /**
     * When true, showing the view sets GL to render only when dirty and hiding it restores
     * continuous rendering.
     */
    private boolean _disableGLOnVisible = false;
    /**
     * When false, the cache is cleared before every load and again on cleanup.
     */
    private boolean _useXWalkCache = true;

    public XWalkNativeWebView(boolean showFrame, boolean disableGLOnVisible, boolean useCache) {
        _showFrame = showFrame;
        _disableGLOnVisible = disableGLOnVisible;
        _useXWalkCache = useCache;
    }

    @Override
    public void init(final Context context, final GLSurfaceView glView) {

        _glView = glView;

        setGLSurfaceView(glView);

        // Read on the calling thread, before the runnable is posted.
        final int frameResId = getFrameImageResourceId();

        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {

                _container = new RelativeLayout(context);

                // The cast requires the context passed to init to be an Activity.
                _xWalkView = new XWalkView(context, (Activity) context);
                // Page scripts reach nativeCall through the global name nativeInterface.
                _xWalkView.addJavascriptInterface(new JSGameInterface(glView), "nativeInterface");
                _xWalkView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                _xWalkView.setUIClient(new UIClient(_xWalkView, glView));
                _container.addView(_xWalkView);

                // The frame is added after the web view, so it draws on top; padding in setFrame
                // keeps the page inside its border.
                if (_showFrame && frameResId >= 0) {
                    _frameView = new ImageView(context);
                    _frameView.setImageResource(frameResId);
                    _frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    _container.addView(_frameView, params);
                }

            }
        });

    }

    /**
     * -1 means no frame; subclasses return a raw resource id to get one.
     */
    protected int getFrameImageResourceId() {
        return -1;
    }

    protected Point getFrameImageOffset() {
        return new Point(0, 0);
    }

    public void loadURL(String url) {
        // Called on the main thread once init's runnable has created _xWalkView.
        if (!_useXWalkCache) {
            _xWalkView.clearCache(true);
        }
        _xWalkView.load(url, null);
    }

    @Override
    public void setFrame(int left, int top, int width, int height) {

        // Expects the container to hold FrameLayout.LayoutParams already, as when it was added to
        // a FrameLayout or set up as in MMOWebView.init.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) _container.getLayoutParams();
        params.leftMargin = left;
        params.topMargin = top;
        params.width = width;
        params.height = height;
        _container.setLayoutParams(params);

        // Without a frame view the offset is ignored, so the page fills the whole container.
        Point offset = getFrameImageOffset();
        if (_frameView == null) {
            offset = new Point(0, 0);
        }

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _xWalkView.setLayoutParams(webViewParams);

        _xWalkView.setPadding(offset.x, offset.y, offset.x, offset.y);

    }

    @Override
    public void setVisibility(boolean visible) {
        _container.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void enableScroll(boolean enable) {
        _xWalkView.setOverScrollMode(enable ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    @Override
    public void showInView(ViewGroup rootView) {
        rootView.addView(_container);
    }

    @Override
    public void removeFromView(ViewGroup rootView) {
        rootView.removeView(_container);
    }

    @Override
    public void removeFromParentView() {
        ViewGroup parent = (ViewGroup) _container.getParent();
        parent.removeView(_container);
    }

    @Override
    public void cleanup() {

        // Restores continuous rendering so GL does not stay paused after a visible view is
        // destroyed.
        if (_disableGLOnVisible) {
            enableGLRendering();
        }

        if (_xWalkView != null) {
            runOnWebViewThread(new Runnable() {
                @Override
                public void run() {
                    if (!_useXWalkCache) {
                        _xWalkView.clearCache(true);
                    }
                    _xWalkView.onDestroy();
                }
            });
        }
    }

    private void disableGLRendering() {
        if (_glView != null) {
            // Posted 200 ms later on the main thread, so the visibility change queued just before
            // is applied before rendering mode changes.
            runOnWebViewThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    _glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
            }, 200);
        }
    }

    private void enableGLRendering() {
        if (_glView != null) {
            runOnWebViewThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    _glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                }
            }, 200);
        }
    }

    /**
     * The visibility change is posted right away, and the render-mode change follows 200 ms later.
     */
    @Override
    public void fromNativeSetWebViewVisible(boolean visible) {
        super.fromNativeSetWebViewVisible(visible);
        if (_disableGLOnVisible) {
            if (visible) {
                disableGLRendering();
            } else {
                enableGLRendering();
            }
        }
    }

    private class JSGameInterface {

        GLSurfaceView _glView;

        JSGameInterface(GLSurfaceView glView) {
            _glView = glView;
        }

        /**
         * Called from page script; the call is forwarded on the GL thread and dropped if no
         * GLSurfaceView was given.
         */
        @JavascriptInterface
        public void nativeCall(final String id, final String jsonParams) {
            if (_glView != null) {
                _glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnNativeCall(id, jsonParams);
                    }
                });
            }
        }

    }

    private class UIClient extends XWalkUIClient {

        GLSurfaceView _glView;

        public UIClient(XWalkView xWalkView, GLSurfaceView glView) {
            super(xWalkView);
            _glView = glView;
        }

        @Override
        public void onPageLoadStarted(XWalkView view, String url) {
            super.onPageLoadStarted(view, url);
            if (url.compareTo(kClearWebURL) != 0 && _glView != null) {
                _glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnBeginLoad();
                    }
                });
            }
        }

        @Override
        public void onPageLoadStopped(XWalkView view, String url, final LoadStatus status) {
            super.onPageLoadStopped(view, url, status);
            // Success is reported only for LoadStatus.FINISHED; any other status reports false.
            if (url.compareTo(kClearWebURL) != 0 && _glView != null) {
                _glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnEndLoad(status == LoadStatus.FINISHED);
                    }
                });
            }
        }
    }

    public native void nativeOnNativeCall(String id, String params);

    public native void nativeOnBeginLoad();

    public native void nativeOnEndLoad(boolean success);

}

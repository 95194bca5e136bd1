/*
 * Base class for the purchase handler that moves work between threads. The public start, consume
 * and dispose methods post to the main looper and call the matching abstract do method there. The
 * callNative helpers queue results onto the GL view's thread and invoke the private native
 * callbacks. setGLView must be called before any result is produced, because the helpers drop
 * events while no view is set. Subclasses supply the store logic and report outcomes through the
 * callNative helpers.
 */
package com.belnovik.gaturro.iap;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public abstract class IAPHandlerBase {

    /**
     * Created on the main looper, so the do methods run on the UI thread whatever thread calls the
     * public methods.
     */
    Handler _uiHandler = null;
    /**
     * The thread on which native callbacks run; it stays null until setGLView is called.
     */
    GLSurfaceView _glView = null;

    IAPHandlerBase() {
        _uiHandler = new Handler(Looper.getMainLooper());
    }


    public void setGLView(GLSurfaceView glView) {
        _glView = glView;
    }


    /**
     * Each purchase starter posts to the UI thread, because the subclass launches an
     * activity-based purchase flow from there.
     */
    public void startPurchaseGems500() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchaseGems500();
            }});
    }


    public void startPurchaseGems2000() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchaseGems2000();
            }});
    }


    public void startPurchaseGems5000() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchaseGems5000();
            }});
    }


    public void startPurchasePassport1Month() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchasePassport1Month();
            }});
    }


    public void startPurchasePassport3Months() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchasePassport3Months();
            }});
    }


    public void startPurchasePassport6Months() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doStartPurchasePassport6Months();
            }});
    }


    /**
     * Both values pass through unchanged; the subclass decides how to rebuild the purchase from
     * transactionInfo and when to fall back to transactionId.
     */
    public void consumeAsync(final String transactionId, final String transactionInfo) {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doConsumeAsync(transactionId, transactionInfo);
            }});
    }


    public void consume(final String transactionId, final String transactionInfo) {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doConsume(transactionId, transactionInfo);
            }});
    }


    /**
     * Posted like the other calls, so it runs after any start or consume already queued on the
     * main thread.
     */
    public void dispose() {

        _uiHandler.post(new Runnable() {
            @Override
            public void run() {
                IAPHandlerBase.this.doDispose();
            }});
    }


    protected abstract void doStartPurchaseGems500();
    protected abstract void doStartPurchaseGems2000();
    protected abstract void doStartPurchaseGems5000();
    protected abstract void doStartPurchasePassport1Month();
    protected abstract void doStartPurchasePassport3Months();
    protected abstract void doStartPurchasePassport6Months();
    protected abstract void doConsumeAsync(String transactionId, String transactionInfo);
    protected abstract void doConsume(String transactionId, String transactionInfo);
    protected abstract void doDispose();


    /**
     * The arguments are captured as finals for the GL-thread Runnable. With no GL view the result
     * is discarded, and nothing retries it.
     */
    protected final void callNativeOnIAPPurchaseFinished(final String transactionId, final String transactionInfo, final int productType) {

        if (_glView != null) {
            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIAPPurchaseFinished(transactionId, transactionInfo, productType);
                }
            });
        }
    }

    protected final void callNativeOnIAPPurchaseFailed(final int productType) {

        if (_glView != null) {
            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIAPPurchaseFailed(productType);
                }
            });
        }
    }

    protected final void callNativeOnIAPConsumeFinished(final String transactionId) {

        if (_glView != null) {
            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIAPConsumeFinished(transactionId);
                }
            });
        }
    }

    protected final void callNativeOnIAPConsumeFailed(final String transactionId) {

        if (_glView != null) {
            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnIAPConsumeFailed(transactionId);
                }
            });
        }
    }


    /**
     * Implemented in native code and reached only from the callNative helpers, so these always run
     * on the GL thread.
     */
    private native void nativeOnIAPPurchaseFinished(String transactionId, String transactionInfo, int productType);
    private native void nativeOnIAPPurchaseFailed(int productType);
    private native void nativeOnIAPConsumeFinished(String transactionId);
    private native void nativeOnIAPConsumeFailed(String transactionId);

}

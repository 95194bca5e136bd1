/*
 * Full-screen Crosswalk web view that pauses GL rendering while visible and keeps its cache. init
 * makes the container match its parent, and the overridden setFrame keeps it that way. init also
 * registers a receiver for the local back-key broadcast on the main thread. When that broadcast
 * arrives, the receiver asks the user to confirm leaving. A confirmed exit is reported to native
 * code on the GL thread, and cleanup unregisters the receiver.
 */
package com.belnovik.gaturro.nativewebview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belnovik.gaturro.Gaturro;

public class MMOWebView extends XWalkNativeWebView {

    BackKeyBroadcastReceiver _broadcastReceiver = null;

    public MMOWebView() {
        super(false, true, true); //Disable GL when shown
    }

    @Override
    protected int getFrameImageResourceId() {
        // -1 fails the frameResId >= 0 check in XWalkNativeWebView.init, so no frame image is ever
        // created here.
        return -1;
    }

    @Override
    public void init(Context context, GLSurfaceView glView) {
        super.init(context, glView);
        _broadcastReceiver = new BackKeyBroadcastReceiver(context);
        // This is posted to the same main-thread handler after super.init's runnable, so
        // _container already exists when it runs.
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                _container.setLayoutParams(params);
                _broadcastReceiver.register();
            }
        });
    }

    @Override
    public void setFrame(int x, int y, int width, int height) {

        // The position and size arguments are ignored. The container keeps its match-parent params
        // from init, and because _frameView is always null here the padding is 0 on every side.
        Point offset = getFrameImageOffset();
        if (_frameView == null) {
            offset = new Point(0, 0);
        }

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _xWalkView.setLayoutParams(webViewParams);

        _xWalkView.setPadding(offset.x, offset.y, offset.x, offset.y);

    }

    @Override
    public void cleanup() {
        super.cleanup();
        // The receiver is still null if init was never called.
        if (_broadcastReceiver != null) {
            _broadcastReceiver.unregister();
        }
    }

    public native void nativeOnCloseMMO();

    /**
     * Turns each BackKeyBroadcast into a leave-confirmation dialog built on the context that was
     * passed to init.
     */
    private class BackKeyBroadcastReceiver extends BroadcastReceiver {

        Context _context = null;

        BackKeyBroadcastReceiver(Context context) {
            _context = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String title = Gaturro.getAndroidUtils().getLocalizedString("¿Estás seguro que deseas salir?");
            String positive = Gaturro.getAndroidUtils().getLocalizedString("Salir");
            String negative = Gaturro.getAndroidUtils().getLocalizedString("Volver");

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle(title);

            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog callback runs on the main thread, so the native exit call is
                    // queued to the GL thread where native code runs.
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            nativeOnCloseMMO();
                        }
                    });
                }
            });

            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Stay in the game
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }

        /**
         * Receives only local broadcasts whose action is BackKeyBroadcast, sent through
         * LocalBroadcastManager.
         */
        public void register() {
            IntentFilter filter = new IntentFilter("BackKeyBroadcast");
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(_context);
            broadcastManager.registerReceiver(this, filter);
        }

        public void unregister() {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(_context);
            broadcastManager.unregisterReceiver(this);
        }

    }

}

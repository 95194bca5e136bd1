/*
 * Crosswalk web view for minigames. It pauses GL rendering while visible and clears the cache
 * before every load, and its frame image is drawn only when the showFrame constructor is used.
 * init adds a pause button in the container's top-right corner. Pressing it pauses the page
 * script, hides the view, restarts continuous GL rendering and tells native code on the GL thread.
 * The fromNative game methods post fixed javascript: URLs that call the page's start, finish,
 * pause and resume functions.
 */
package com.belnovik.gaturro.nativewebview;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belnovik.gaturro.R;

public class MinigameWebView extends XWalkNativeWebView implements View.OnClickListener {

    Button _pauseButton = null;

    public MinigameWebView() {
        // No frame, GL paused while shown, cache cleared on each load.
        super(false, true, false);
    }

    public MinigameWebView(boolean showFrame) {
        super(showFrame, true, false);
    }

    @Override
    public void init(final Context context, GLSurfaceView glView) {
        super.init(context, glView);

        // This is posted after super.init's runnable on the same handler, so _container exists
        // before the button is added to it.
        runOnWebViewThread(new Runnable() {
            @Override
            public void run() {
                _pauseButton = new Button(context);
                _pauseButton.setBackgroundResource(R.raw.pause_idle);

                _pauseButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            _pauseButton.setBackgroundResource(R.raw.pause_selected);
                        } else if(event.getAction() == MotionEvent.ACTION_UP) {
                            _pauseButton.setBackgroundResource(R.raw.pause_idle);
                        }
                        // Returning false leaves the touch unconsumed, so the click listener still
                        // fires after the pressed-image swap.
                        return false;
                    }
                });

                _pauseButton.setOnClickListener(MinigameWebView.this);
                RelativeLayout.LayoutParams positionRules = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                positionRules.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                positionRules.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                _pauseButton.setLayoutParams(positionRules);

                _container.addView(_pauseButton);

            }
        });

    }

    /**
     * Runs on the main thread as a click listener, so it calls loadURL and setVisibility directly
     * instead of posting them.
     */
    public void onClick(View button) {
        if (button.equals(_pauseButton)) {
            loadURL("javascript:jsPause();");
            setVisibility(false);

            // Hiding the view this way does not go through fromNativeSetWebViewVisible, so
            // continuous GL rendering is restored here instead.
            _glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            _glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    nativeOnPauseMinigame();
                }
            });
        }
    }

    @Override
    protected int getFrameImageResourceId() {
        return R.raw.frame_minigames;
    }

    @Override
    protected Point getFrameImageOffset() {
        return new Point(40, 25);
    }

    /**
     * A javascript: URL loaded through the view runs that script in the current page.
     */
    void runJSMethod(String jsMethod) {
        runOnWebViewThread(new LoadURLAction(this, jsMethod));
    }

    public void fromNativeStartGame() {
        runJSMethod("javascript:jsStart();");
    }

    public void fromNativeFinishGame() {
        runJSMethod("javascript:jsFinish();");
    }

    public void fromNativePauseGame() {
        runJSMethod("javascript:jsPause();");
    }

    public void fromNativeResumeGame() {
        runJSMethod("javascript:jsResume();");
    }

    public native void nativeOnPauseMinigame();

}

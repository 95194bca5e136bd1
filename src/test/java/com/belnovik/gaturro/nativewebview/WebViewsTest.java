/*
 * Robolectric tests that drive the game's web view wrappers through their fromNative* methods, as
 * the engine would. Each test then checks three things: the Android WebView's shadow state, the
 * GLSurfaceView's render mode and the entries NativeEngine.calls() records. JUnit builds a new
 * instance for each test, so each test gets a freshly set-up Gaturro activity, its content root
 * and the GL view read from Gaturro. Most wrappers are prepared by show(), which calls init, runs
 * the main looper's due tasks and only then attaches the view; visibility changes need idleFor(200
 * ms) because plain idle() does not advance the looper clock.
 */
package com.belnovik.gaturro.nativewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belnovik.gaturro.Gaturro;
import com.belnovik.gaturro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {

    Gaturro activity = Robolectric.buildActivity(Gaturro.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    /**
     * Field initializers run in order, so this is read after the activity is set up; every
     * render-mode assertion below uses this one view.
     */
    GLSurfaceView glView = Gaturro.getGLView();

    static void idle() {
        // Runs each task that is due on the paused main looper without moving its clock, so
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FrameLayout.LayoutParams frame(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    static void assertFrame(View view, int left, int top, int width, int height) {
        FrameLayout.LayoutParams params = frame(view);
        // Comparing two lists in left, top, width, height order makes a failure print all four
        // values at once.
        assertEquals(List.of(left, top, width, height), List.of(params.leftMargin, params.topMargin, params.width, params.height));
    }

    <T extends XWalkNativeWebView> T show(T view) {
        // The idle() between init and showInView lets the work init queued on the main thread
        // finish before the view is attached; the first test repeats this sequence by hand.
        view.init(activity, glView);
        idle();
        view.showInView(content);
        return view;
    }

    static WebView webViewOf(XWalkNativeWebView view) {
        // XWalkView adds its Android WebView as its only child, so index 0 is that WebView.
        return (WebView) view._xWalkView.getChildAt(0);
    }

    @Test
    public void nativeWebViewLoadsAndReportsPagesToTheEngine() {
        NativeWebView view = new NativeWebView();
        view.init(activity, glView);
        idle();
        view.showInView(content);
        // NativeWebView attaches its WebView straight to content, so the last child is taken as
        // that WebView.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        ShadowWebView shadow = shadowOf(webView);
        shadow.performSuccessfulPageLoadClientCallbacks();
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // The four values become left margin 5, top margin 6, width 300 and height 200, as
        // assertFrame reads them.
        view.fromNativeSetWebViewFrame(5, 6, 300, 200);
        view.fromNativeUpdateURL("about:blank");
        view.fromNativeUpdateURL("http://game.test/news");
        NativeEngine.await("NativeWebView.nativeOnEndLoad(true)");
        // The recorded calls must be exactly one begin and one successful end, and here they carry
        // the NativeWebView. prefix.
        assertEquals(List.of("NativeWebView.nativeOnBeginLoad()", "NativeWebView.nativeOnEndLoad(true)"), NativeEngine.calls());
        assertEquals("http://game.test/news", shadow.getLastLoadedUrl());
        assertFrame(webView, 5, 6, 300, 200);

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the failure must reach the engine as a
        // second end-of-load with false.
        shadow.getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://game.test/news");
        NativeEngine.await("NativeWebView.nativeOnEndLoad(false)");

        view.fromNativeSetWebViewVisible(false);
        view.fromNativeEnableScroll(false);
        idle();
        // Hiding gives INVISIBLE rather than GONE, and disabling scroll shows up as
        // OVER_SCROLL_NEVER; both need the idle() above first.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        view.cleanup();
        idle();
        // Once cleanup has run, removeFromView detaches the WebView from content, leaving it with
        // no parent.
        view.removeFromView(content);
        assertNull(webView.getParent());
    }

    @Test
    public void runtimeViewsLoadBridgeAndPauseGLWhileShown() throws Exception {
        // The three arrays are parallel: only MinigameWebView clears the cache when loading, and
        // each view but AvatarWebView puts the GL view in RENDERMODE_WHEN_DIRTY while shown.
        XWalkNativeWebView[] views = {new AvatarWebView(), new ProfileWebView(), new MMOWebView(), new MinigameWebView()};
        boolean[] clearsCache = {false, false, false, true};
        boolean[] pausesGL = {false, true, true, true};
        for (int i = 0; i < views.length; i++) {
            XWalkNativeWebView view = show(views[i]);
            ShadowWebView web = shadowOf(webViewOf(view));
            web.performSuccessfulPageLoadClientCallbacks();

            view.fromNativeUpdateURL("http://game.test/" + i);
            // Engine call names for these views carry no class prefix, unlike NativeWebView's in
            // the test above.
            NativeEngine.await("nativeOnEndLoad(true)");
            assertEquals("http://game.test/" + i, web.getLastLoadedUrl());
            assertEquals(clearsCache[i], web.wasClearCacheCalled());
            web.getWebViewClient().onReceivedError(webViewOf(view), -2, "unreachable", "http://game.test/" + i);
            NativeEngine.await("nativeOnEndLoad(false)");

            Object bridge = web.getJavascriptInterface("nativeInterface");
            // The bridge is found under the JavaScript name nativeInterface; setAccessible lets
            // the call through even if the bridge's class is not public, and invoking
            // nativeCall(name, json) imitates a page calling it.
            Method nativeCall = bridge.getClass().getMethod("nativeCall", String.class, String.class);
            nativeCall.setAccessible(true);
            nativeCall.invoke(bridge, "buy" + i, "{\"item\":" + i + "}");
            NativeEngine.await("nativeOnNativeCall(buy" + i + ", {\"item\":" + i + "})");
            // The whole list is compared on each pass, so the ShadowLog.reset() that ends a pass
            // has to leave the next view starting with no recorded calls.
            assertEquals("[nativeOnBeginLoad(), nativeOnEndLoad(true), nativeOnEndLoad(false), nativeOnNativeCall(buy" + i + ", {\"item\":" + i + "})]",
                    NativeEngine.calls().toString());

            view.fromNativeSetWebViewVisible(true);
            // idleFor moves the looper clock 200 ms so delayed visibility work runs, which idle()
            // alone would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.VISIBLE, view._container.getVisibility());
            assertEquals(pausesGL[i] ? GLSurfaceView.RENDERMODE_WHEN_DIRTY : GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
            view.fromNativeSetWebViewVisible(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(View.INVISIBLE, view._container.getVisibility());
            // Hiding restores continuous rendering for the views that paused GL and for the one
            // that did not.
            assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());

            view.fromNativeSetWebViewVisible(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Cleanup of a view that is still shown must also restore continuous rendering and
            // destroy the WebView.
            view.cleanup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
            assertTrue(web.wasDestroyCalled());
            view.removeFromParentView();
            org.robolectric.shadows.ShadowLog.reset();
        }
    }

    /**
     * Avatar frames are applied as given, with no frame image, while the MMO view ignores the
     * frame and fills its parent.
     */
    @Test
    public void framesAreAppliedAndTheProfileSnapsToA4x3Height() {
        AvatarWebView avatar = show(new AvatarWebView());
        avatar.setFrame(5, 6, 300, 200);
        assertFrame(avatar._container, 5, 6, 300, 200);
        assertNull(avatar._frameView);

        MMOWebView mmo = show(new MMOWebView());
        mmo.setFrame(5, 6, 300, 200);
        // MMOWebView keeps its container at MATCH_PARENT with zero margins whatever frame is set.
        assertFrame(mmo._container, 0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The back key receiver is registered with a process-wide broadcast manager.
        mmo.cleanup();

        ProfileWebView profile = show(new ProfileWebView());
        assertEquals(R.raw.frame_profile, shadowOf(profile._frameView.getDrawable()).getCreatedFromResId());
        profile.setFrame(100, 50, 1000, 700);
        // The container reaches 11 px past the inner area on each side: origin 100−11=89 and
        // 50−11=39, and 822×622 is an 800×600 area plus 22 on each axis, matching the 11 px
        // padding on the runtime view.
        assertFrame(profile._container, 89, 39, 822, 622);
        assertEquals(11, profile._xWalkView.getPaddingLeft());
        assertEquals(11, profile._xWalkView.getPaddingTop());
        profile.setFrame(100, 50, 1000, 600);
        // Each case snaps to a 4:3 area: height 600 gives 640×480 rather than 800×600, height 2000
        // gives 1024×768 even though 1046 passes the requested width of 1000, and height 288 keeps
        // 384×288 even though 310 passes that height.
        assertFrame(profile._container, 89, 39, 662, 502);
        profile.setFrame(100, 50, 1000, 2000);
        assertFrame(profile._container, 89, 39, 1046, 790);
        profile.setFrame(100, 50, 1000, 288);
        assertFrame(profile._container, 89, 39, 406, 310);
    }

    @Test
    public void minigameControlsRunThePageScriptsAndThePauseButtonPauses() {
        MinigameWebView minigame = show(new MinigameWebView());
        ShadowWebView web = shadowOf(webViewOf(minigame));
        String[] scripts = {"jsStart", "jsFinish", "jsPause", "jsResume"};
        Runnable[] calls = {minigame::fromNativeStartGame, minigame::fromNativeFinishGame,
                minigame::fromNativePauseGame, minigame::fromNativeResumeGame};
        // Start, finish, pause and resume each load javascript:<name>(); with jsStart, jsFinish,
        // jsPause and jsResume in that order.
        for (int i = 0; i < calls.length; i++) {
            calls[i].run();
            idle();
            assertEquals("javascript:" + scripts[i] + "();", web.getLastLoadedUrl());
        }

        View pause = minigame._pauseButton;
        assertEquals(R.raw.pause_idle, shadowOf(pause.getBackground()).getCreatedFromResId());
        // Touch down swaps the pause button's background to the selected image, and touch up swaps
        // it back.
        pause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.raw.pause_selected, shadowOf(pause.getBackground()).getCreatedFromResId());
        pause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.raw.pause_idle, shadowOf(pause.getBackground()).getCreatedFromResId());

        minigame.fromNativeSetWebViewVisible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A click while the minigame is shown reports the pause to the engine, runs jsPause, hides
        // the container and returns GL to continuous rendering.
        pause.performClick();
        NativeEngine.await("nativeOnPauseMinigame()");
        assertEquals("javascript:jsPause();", web.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, minigame._container.getVisibility());
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.getRenderMode());
    }

    AlertDialog pressBack() {
        // Sends only a key-down for back, and idle() runs whatever the press queued;
        // getLatestAlertDialog returns the last dialog shown, which is the earlier one if this
        // press showed none.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backKeyInTheMMOAsksBeforeLeaving() throws InterruptedException {
        MMOWebView mmo = show(new MMOWebView());

        AlertDialog dialog = pressBack();
        // The title is the text passed to the engine through nativeGetLocalizedString, and the
        // assertions show it comes back unchanged.
        assertEquals("¿Estás seguro que deseas salir?", shadowOf(dialog).getTitle().toString());
        assertTrue(NativeEngine.calls().contains("nativeGetLocalizedString(¿Estás seguro que deseas salir?)"));
        assertEquals("Volver", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The sleep gives a close call, if one were sent, time to be recorded before the test
        // asserts that none was.
        Thread.sleep(100);
        assertFalse(NativeEngine.calls().contains("nativeOnCloseMMO()"));

        dialog = pressBack();
        assertEquals("Salir", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NativeEngine.await("nativeOnCloseMMO()");

        mmo.cleanup();
        // After cleanup a back press opens no new dialog, so the latest dialog is still the one
        // clicked above.
        assertSame(dialog, pressBack());
    }
}

// Stand-in for the native (C++) game engine, which is not part of this project. One Robolectric
// shadow per class that declares native methods answers them: each call is logged as one line,
// method name and arguments, under the tag "NativeEngine". nativeGetLocalizedString gives back the
// text it is given (the code's own source language); the renderer draws nothing.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.belnovik.gaturro.Analytics;
import com.belnovik.gaturro.AndroidUtils;
import com.belnovik.gaturro.CompassReader;
import com.belnovik.gaturro.Gaturro;
import com.belnovik.gaturro.ads.BannerAd;
import com.belnovik.gaturro.iap.IAPHandlerBase;
import com.belnovik.gaturro.nativewebview.MMOWebView;
import com.belnovik.gaturro.nativewebview.MinigameWebView;
import com.belnovik.gaturro.nativewebview.NativeWebView;
import com.belnovik.gaturro.nativewebview.XWalkNativeWebView;
import com.belnovik.gaturro.radioplayer.RadioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each shadowed method is declared native, so under plain Java it runs only through a loaded JNI
 * library and otherwise throws UnsatisfiedLinkError; these shadows instead only log each call
 * through received, and return no engine result apart from the echoed string, so a test reads the
 * calls back with calls, logged or await.
 */
public class NativeEngine {

    public static final String TAG = "NativeEngine";

    static void received(String method, Object... args) {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i > 0 ? ", " : "").append(args[i]);
        }
        Log.i(TAG, line.append(')').toString());
    }

    /** The calls the engine has received, in order. */
    public static List<String> calls() {
        return logged(TAG);
    }

    /** The lines logged under a tag, in order. */
    public static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Runs the main looper until the engine has received the call, for up to five seconds. */
    public static void await(String call) {
        for (int i = 0; i < 500 && !calls().contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!calls().contains(call)) {
            throw new AssertionError("engine never received " + call + "; it received " + calls());
        }
    }

    @Implements(Gaturro.GameRenderer.class)
    public static class ShadowGameRenderer {
        @Implementation
        protected void nativeOnSurfaceCreated() {
            received("nativeOnSurfaceCreated");
        }

        @Implementation
        protected void nativeOnSurfaceChanged(int width, int height) {
            received("nativeOnSurfaceChanged", width, height);
        }

        @Implementation
        protected void nativeOnDrawFrame() {
        }
    }

    @Implements(AndroidUtils.class)
    public static class ShadowAndroidUtils {
        @Implementation
        protected String nativeGetLocalizedString(String string) {
            received("nativeGetLocalizedString", string);
            return string;
        }
    }

    @Implements(CompassReader.class)
    public static class ShadowCompassReader {
        @Implementation
        protected void nativeOnCompassUpdate(float degrees) {
            received("nativeOnCompassUpdate", degrees);
        }
    }

    @Implements(Analytics.class)
    public static class ShadowAnalytics {
        @Implementation
        protected void nativeOnPurchaseFinished(String sku, String orderId, int what) {
            received("nativeOnPurchaseFinished", sku, orderId, what);
        }

        @Implementation
        protected void nativeOnPurchaseFailed() {
            received("nativeOnPurchaseFailed");
        }
    }

    @Implements(IAPHandlerBase.class)
    public static class ShadowIAPHandlerBase {
        @Implementation
        protected void nativeOnIAPPurchaseFinished(String transactionId, String transactionInfo, int productType) {
            received("nativeOnIAPPurchaseFinished", transactionId, transactionInfo, productType);
        }

        @Implementation
        protected void nativeOnIAPPurchaseFailed(int productType) {
            received("nativeOnIAPPurchaseFailed", productType);
        }

        @Implementation
        protected void nativeOnIAPConsumeFinished(String transactionId) {
            received("nativeOnIAPConsumeFinished", transactionId);
        }

        @Implementation
        protected void nativeOnIAPConsumeFailed(String transactionId) {
            received("nativeOnIAPConsumeFailed", transactionId);
        }
    }

    @Implements(BannerAd.class)
    public static class ShadowBannerAd {
        @Implementation
        protected void nativeOnBannerAdLoad() {
            received("nativeOnBannerAdLoad");
        }

        @Implementation
        protected void nativeOnBannerAdLoadFailed() {
            received("nativeOnBannerAdLoadFailed");
        }

        @Implementation
        protected void nativeOnBannerAdClick() {
            received("nativeOnBannerAdClick");
        }
    }

    @Implements(NativeWebView.class)
    public static class ShadowNativeWebView {
        @Implementation
        protected void nativeOnBeginLoad() {
            received("NativeWebView.nativeOnBeginLoad");
        }

        @Implementation
        protected void nativeOnEndLoad(boolean success) {
            received("NativeWebView.nativeOnEndLoad", success);
        }
    }

    @Implements(XWalkNativeWebView.class)
    public static class ShadowXWalkNativeWebView {
        @Implementation
        protected void nativeOnNativeCall(String id, String params) {
            received("nativeOnNativeCall", id, params);
        }

        @Implementation
        protected void nativeOnBeginLoad() {
            received("nativeOnBeginLoad");
        }

        @Implementation
        protected void nativeOnEndLoad(boolean success) {
            received("nativeOnEndLoad", success);
        }
    }

    @Implements(MMOWebView.class)
    public static class ShadowMMOWebView extends ShadowXWalkNativeWebView {
        @Implementation
        protected void nativeOnCloseMMO() {
            received("nativeOnCloseMMO");
        }
    }

    @Implements(MinigameWebView.class)
    public static class ShadowMinigameWebView extends ShadowXWalkNativeWebView {
        @Implementation
        protected void nativeOnPauseMinigame() {
            received("nativeOnPauseMinigame");
        }
    }

    @Implements(RadioPlayer.class)
    public static class ShadowRadioPlayer {
        @Implementation
        protected void nativeOnReadyToPlay() {
            received("nativeOnReadyToPlay");
        }

        @Implementation
        protected void nativeOnBufferingBegan() {
            received("nativeOnBufferingBegan");
        }

        @Implementation
        protected void nativeOnBufferingEnded() {
            received("nativeOnBufferingEnded");
        }

        @Implementation
        protected void nativeOnLoadError() {
            received("nativeOnLoadError");
        }

        @Implementation
        protected void nativeOnMetadataReceived(String metadata) {
            received("nativeOnMetadataReceived", metadata);
        }
    }
}

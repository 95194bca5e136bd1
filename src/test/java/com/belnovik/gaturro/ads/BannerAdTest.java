/*
 * Robolectric test of BannerAd driven the way native code drives it. A load with no placement id
 * fails; then the id, frame and visibility are set and a load succeeds. The test then checks the
 * layout, click reporting, hiding and removal, with NativeEngine.await waiting for each expected
 * native callback.
 */
package com.belnovik.gaturro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnovik.gaturro.Gaturro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    @Test
    public void bannerLoadsShowsAndReportsClicksToTheEngine() {
        Gaturro activity = Robolectric.buildActivity(Gaturro.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        BannerAd banner = new BannerAd(activity, Gaturro.getGLView());
        banner.init();
        banner.showInParent(content);

        // No placement id has been set yet, so this load is expected to fail.
        banner.fromNativeLoadAd();
        NativeEngine.await("nativeOnBannerAdLoadFailed()");

        banner.fromNativeSetPlacementId("1234");
        banner.fromNativeSetFrame(10, 20, 320, 50);
        banner.fromNativeSetVisible(true);
        banner.fromNativeLoadAd();
        NativeEngine.await("nativeOnBannerAdLoad()");

        // The frame's x and y become the left and top margins, and its width and height the layout
        // size.
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) banner._adView.getLayoutParams();
        assertEquals(10, frame.leftMargin);
        assertEquals(20, frame.topMargin);
        assertEquals(320, frame.width);
        assertEquals(50, frame.height);
        assertEquals(View.VISIBLE, banner._adView.getVisibility());

        TextView ad = (TextView) banner._adView.getChildAt(0);
        assertEquals("Ad: 1234", ad.getText().toString());
        ad.performClick();
        NativeEngine.await("nativeOnBannerAdClick()");

        banner.fromNativeSetVisible(false);
        // The hide is checked only after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, banner._adView.getVisibility());
        banner.removeFromParent(content);
        assertNull(banner._adView.getParent());
    }
}

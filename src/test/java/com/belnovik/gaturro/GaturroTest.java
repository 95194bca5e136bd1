/*
 * Robolectric tests of the helpers the activity creates: app info, localized strings, wallpaper
 * sizing, the comic share round trip and the compass. Each test sets up a fresh activity in the
 * field initializers and reaches the helpers through the static getters, which then return that
 * test's objects. Native calls are checked through NativeEngine.
 */
package com.belnovik.gaturro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import standin.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class GaturroTest {

    /**
     * JUnit makes a new instance for each test, so these initializers build a new activity each
     * time; utils must be read after setup has run onCreate.
     */
    ActivityController<Gaturro> controller = Robolectric.buildActivity(Gaturro.class).setup();
    Gaturro activity = controller.get();
    AndroidUtils utils = Gaturro.getAndroidUtils();

    @Test
    public void appInfoComesFromTheManifestAndDisplay() throws Exception {
        // The version name and code come from the test build's manifest, and the density must
        // equal the display metrics exactly.
        assertEquals("1.0", utils.getAppVersion());
        assertEquals("1", utils.getBuildVersion());
        assertEquals(activity.getResources().getDisplayMetrics().density, utils.getDensity(), 0);
        try (InputStream asset = utils.getAssetManager().open("wallpaper.png")) {
            assertTrue(asset.read() >= 0);
        }
    }

    @Test
    public void localizedStringsGoThroughTheEngine() {
        // The key comes back unchanged, and the lookup is expected to go through exactly one
        // native call.
        assertEquals("Volver", utils.getLocalizedString("Volver"));
        assertEquals("[nativeGetLocalizedString(Volver)]", NativeEngine.calls().toString());
    }

    @Test
    public void wallpaperIsSetFromAnAssetAndAMissingAssetChangesNothing() {
        // With the default shadow the 320x480 image is set at its own size; the missing asset must
        // leave the very same bitmap in place.
        utils.setWallpaper("wallpaper.png");
        ShadowWallpaperManager wallpaper = shadowOf(WallpaperManager.getInstance(activity));
        Bitmap set = wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(320, set.getWidth());
        assertEquals(480, set.getHeight());

        utils.setWallpaper("missing.png");
        assertSame(set, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    /**
     * Reports a desired wallpaper size of 400x500, larger than the image in both directions.
     */
    @Implements(WallpaperManager.class)
    public static class DesiredSizeWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        protected int getDesiredMinimumWidth() {
            return 400;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 500;
        }
    }

    @Test
    @Config(shadows = DesiredSizeWallpaperManager.class)
    public void wallpaperIsCentredOnTheDesiredSize() {
        utils.setWallpaper("wallpaper.png");
        Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // Centring gives offsets of (400 - 320) / 2 = 40 and (500 - 480) / 2 = 10; pixels outside
        // that area stay transparent, with alpha 0.
        assertEquals(400, set.getWidth());
        assertEquals(500, set.getHeight());
        // The 320x480 image lies at x 40..359, y 10..489.
        assertEquals(0, Color.alpha(set.getPixel(39, 250)));
        assertEquals(255, Color.alpha(set.getPixel(40, 250)));
        assertEquals(255, Color.alpha(set.getPixel(359, 489)));
        assertEquals(0, Color.alpha(set.getPixel(360, 250)));
        assertEquals(0, Color.alpha(set.getPixel(200, 9)));
    }

    @Test
    public void sharedComicIsAJpegHandedToAChooserAndDeletedWhenTheShareReturns() throws Exception {
        int[] pixels = new int[8 * 6];
        java.util.Arrays.fill(pixels, Color.RED);
        // An 8x6 all-red image is written out as the shared comic file.
        utils.shareImage(pixels, 8, 6);

        File comic = new File(Environment.getExternalStorageDirectory(), "gaturro_comic.jpg");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(comic)) {
            assertEquals(2, in.read(head));
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file really is a JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head);

        // The chooser is started for a result, wrapping an image/jpeg intent whose stream extra
        // points at the comic file.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Compartir historieta", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(comic), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Returning the result goes through onActivityResult with the share request code, which
        // must delete the file.
        shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
        assertFalse(comic.exists());
    }

    @Test
    public void compassSendsHeadingsWhileRunningAndStopsOnPause() {
        CompassReader compass = Gaturro.getCompassReader();
        // With no sensors registered the compass is unavailable and cannot start; it needs both an
        // accelerometer and a magnetic sensor, as the next asserts show.
        assertFalse(compass.isAvailable());
        assertFalse(compass.startCompass());

        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        assertFalse(compass.isAvailable());
        shadowOf(sensors).addSensor(magnetic);
        assertTrue(compass.isAvailable());
        assertTrue(compass.startCompass());

        // Flat, with the magnetic field pointing north along the device's +y: azimuth 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).build(), accelerometer);
        // One accelerometer reading alone must not produce a heading.
        assertTrue(NativeEngine.calls().isEmpty());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] {0, 30, -40}).build(), magnetic);
        // Once both sensors have reported, exactly one update reaches the engine, carrying 90.0
        // for this pose.
        assertEquals("[nativeOnCompassUpdate(90.0)]", NativeEngine.calls().toString());

        // Pausing the activity runs onPause, which must unregister the compass as a sensor
        // listener.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(compass));
    }
}

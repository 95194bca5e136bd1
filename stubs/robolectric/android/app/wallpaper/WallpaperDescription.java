// Stand-in for an Android 15 class that Robolectric's WallpaperManager shadow names but its
// android-all jar lacks; without it, WallpaperManager fails to load on the test host.
package android.app.wallpaper;

public class WallpaperDescription {
}

/*
 * Gives native game code access to Android services: package version info, display density,
 * bundled assets, the wallpaper and image sharing. Sharing runs through one fixed file on external
 * storage. shareImage writes a JPEG there and hands a chooser Intent to the AndroidUtilsInterface
 * callback, and shareImageFinished deletes the file afterwards. So shares must not overlap, and
 * the finish call must follow the share.
 */
package com.belnovik.gaturro;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class AndroidUtils
{
  /**
   * Lets the host start the share chooser, because this class never starts an activity itself.
   */
  public interface AndroidUtilsInterface
  {
    void startShareActivity(final Intent intent);
  }

  private static final String kShareComicImageName = "gaturro_comic.jpg";

  WeakReference<ContextWrapper> _context = null;
  AndroidUtilsInterface _interface       = null;

  AndroidUtils(ContextWrapper context, AndroidUtilsInterface intf)
  {
    _context   = new WeakReference<ContextWrapper>(context);
    _interface = intf;
  }

  public AssetManager getAssetManager()
  {
    return _context.get().getAssets();
  }

  /********************
   * Application info *
   ********************/

  private PackageInfo getPackageInfo()
  {
    // Looks up this app's own package with no extra flags. A NameNotFoundException leaves pInfo
    // null, which getAppVersion and getBuildVersion turn into an empty string.
    PackageManager packman = _context.get().getPackageManager();
    String name = _context.get().getPackageName();
    PackageInfo pInfo = null;
    try
    {
      pInfo = packman.getPackageInfo(name, 0);
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    return pInfo;
  }

  public String getAppVersion()
  {
    PackageInfo packageInfo = getPackageInfo();
    return packageInfo != null ? packageInfo.versionName : "";
  }

  public String getBuildVersion()
  {
    PackageInfo packageInfo = getPackageInfo();
    return packageInfo != null ? String.valueOf(packageInfo.versionCode) : "";
  }

  public float getDensity()
  {
    WindowManager wm = (WindowManager) _context.get().getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    return metrics.density;
  }

  public void setWallpaper(String imageName)
  {
    WallpaperManager wallpaperManager = WallpaperManager.getInstance(_context.get());
    InputStream ins;
    try
    {
      // Failures opening the asset or setting the wallpaper end in the empty catch below, and the
      // method returns without notice.
      ins = getAssetManager().open(imageName);
      Bitmap wallpaperBitmap = BitmapFactory.decodeStream(ins);
      ins.close();
      // With a positive desired size, the image is centered on a blank canvas of that size using
      // integer halves. A 1080-wide target and an 800-wide image give x = 540 - 400 = 140, while
      // an image wider than the target gets a negative offset and is cropped on both sides.
      if (wallpaperManager.getDesiredMinimumWidth() > 0 && wallpaperManager.getDesiredMinimumHeight() > 0)
      {
        // Center the image in the background
        Bitmap backgroundBitmap = Bitmap.createBitmap(wallpaperManager.getDesiredMinimumWidth(), wallpaperManager.getDesiredMinimumHeight(), Bitmap.Config.ARGB_8888);
        Bitmap compoundBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), backgroundBitmap.getConfig());
        Canvas comboImage = new Canvas(compoundBitmap);
        comboImage.drawBitmap(backgroundBitmap, new Matrix(), null);
        comboImage.drawBitmap(wallpaperBitmap, backgroundBitmap.getWidth() / 2 - wallpaperBitmap.getWidth() / 2, backgroundBitmap.getHeight() / 2 - wallpaperBitmap.getHeight() / 2, null);
        wallpaperManager.setBitmap(compoundBitmap);
      }
      else
      {
        // When either desired dimension is zero or less, the decoded image is set unchanged.
        wallpaperManager.setBitmap(wallpaperBitmap);
      }
    }
    catch (IOException e)
    {
    }
  }

  public void shareImage(int[] pixels, int width, int height)
  {
    // pixels must hold at least width*height ARGB values in row order, as Bitmap.createBitmap
    // reads them.
    Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    if (bitmap != null)
    {
      File messagefile = comicImageFile();
      FileOutputStream imageStream = null;
      try
      {
        // Passing false truncates any earlier image, and if the file cannot be opened the share is
        // dropped silently.
        imageStream = new FileOutputStream(messagefile, false);
      }
      catch (FileNotFoundException fe)
      {
        return;
      }

      boolean result;
      try
      {
        result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
        imageStream.flush();
        imageStream.close();
      }
      catch (Exception e)
      {
        // A failed write closes and removes the file so no partial image is left behind.
        try
        {
          imageStream.close();
        }
        catch (IOException ce)
        {
        }
        messagefile.delete();
        return;
      }

      // compress returns false when encoding fails, and the file is removed so no broken image is
      // shared.
      if (!result)
      {
        messagefile.delete();
        return;
      }

      Uri imageUri = Uri.fromFile(messagefile);

      Intent sharingIntent = new Intent();
      sharingIntent.setAction(Intent.ACTION_SEND);
      sharingIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
      sharingIntent.setType("image/jpeg");

      // The chooser title is looked up through the native localization call.
      String title = getLocalizedString("Compartir historieta");
      Intent chooserIntent = Intent.createChooser(sharingIntent, title);
      _interface.startShareActivity(chooserIntent);
    }
  }

  public void shareImageFinished()
  {
    // Call only after the share activity has returned, since the chooser Intent refers to this
    // file by Uri.
    comicImageFile().delete();
  }

  private File comicImageFile()
  {
    File extDir = Environment.getExternalStorageDirectory();
    return new File(extDir, kShareComicImageName);
  }

  /***********
   * Strings *
   ***********/

  public String getLocalizedString(String string)
  {
    return nativeGetLocalizedString(string);
  }

  native String nativeGetLocalizedString(String string);
}

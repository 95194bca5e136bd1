/*
 * Hosts the game in an Android activity with a GLES 2 GLSurfaceView, whose renderer forwards every
 * surface and frame callback to native code. The activity also creates helper objects for
 * utilities, analytics, compass and in-app purchases. onCreate builds them all into static fields,
 * and the static getters hand them out, so the getters return null until the first onCreate.
 * Activity results are routed by request code: the share code goes to the utilities, and any other
 * code is offered to the IAP handler and only then to the superclass.
 */
package com.belnovik.gaturro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.belnovik.gaturro.iap.IAPHandler;
import com.google.android.gms.analytics.GoogleAnalytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main activity. The native engine draws into the GL view and reaches the Java helpers through the
 * static getters below.
 */
public class Gaturro extends Activity implements AndroidUtils.AndroidUtilsInterface
{
  // IAPHandler uses request code 0 for its purchase flow.
  private static final int kShareRequestCode = 1;

  /**
   * Runs when the class is first used, so the native methods are linked before any renderer
   * callback; a missing library fails class initialisation with UnsatisfiedLinkError.
   */
  static
  {
    System.loadLibrary("gaturro");
  }

  /**
   * Static, so the getters below need no activity instance; each onCreate replaces them with new
   * instances.
   */
  static GLSurfaceView _glView        = null;
  static AndroidUtils _androidUtils   = null;
  static Analytics _analytics         = null;
  static CompassReader _compassReader = null;
  static IAPHandler _iapHandler       = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    _glView = new GLSurfaceView(this);
    // The client version must be set before setRenderer, which starts the render thread;
    // GLSurfaceView rejects the call afterwards.
    _glView.setEGLContextClientVersion(2);
    _glView.setRenderer(new GameRenderer());
    setContentView(_glView);

    _androidUtils = new AndroidUtils(this, this);
    _analytics = new Analytics(GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
    _compassReader = new CompassReader((SensorManager) getSystemService(Context.SENSOR_SERVICE));
    _iapHandler = new IAPHandler(this, _analytics);
    _iapHandler.setGLView(_glView);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // GLSurfaceView needs the activity's pause and resume forwarded to it, and the compass reader
    // is paused alongside so it stops listening to sensors.
    _glView.onPause();
    _compassReader.onAppPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    _glView.onResume();
    _compassReader.onAppResume();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Returning true consumes the key, so the activity is not finished by default; the local
      // broadcast reaches only receivers in this process.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BackKeyBroadcast"));
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void startShareActivity(final Intent intent)
  {
    startActivityForResult(intent, kShareRequestCode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == kShareRequestCode)
    {
      _androidUtils.shareImageFinished();
    }
    else if (!_iapHandler.handleIABActivityResult(requestCode, resultCode, data))
    {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  public static GLSurfaceView getGLView()
  {
    return _glView;
  }

  public static AndroidUtils getAndroidUtils()
  {
    return _androidUtils;
  }

  public static Analytics getAnalytics()
  {
    return _analytics;
  }

  public static CompassReader getCompassReader()
  {
    return _compassReader;
  }

  public static IAPHandler getIAPHandler()
  {
    return _iapHandler;
  }

  /**
   * Hands the GL surface and each frame to the engine, which does all the drawing.
   */
  public static class GameRenderer implements GLSurfaceView.Renderer
  {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
      nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
      nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
      nativeOnDrawFrame();
    }

    native void nativeOnSurfaceCreated();
    native void nativeOnSurfaceChanged(int width, int height);
    native void nativeOnDrawFrame();
  }
}

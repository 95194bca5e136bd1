// Stand-in for Google Analytics' entry point, which no registry serves: it hands out trackers that
// log their hits (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
  private static GoogleAnalytics _instance = null;

  public static synchronized GoogleAnalytics getInstance(Context context)
  {
    if (_instance == null)
    {
      _instance = new GoogleAnalytics();
    }
    return _instance;
  }

  public Tracker newTracker(String trackingId)
  {
    return new Tracker(trackingId);
  }
}

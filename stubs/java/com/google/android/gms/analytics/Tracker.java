// Stand-in for Google Analytics' tracker, which no registry serves. In place of the analytics server,
// each hit sent is logged as one line under the tag "AnalyticsHit": tracking id, current screen and
// the hit's parameters.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
  public static final String TAG = "AnalyticsHit";

  private final String _trackingId;
  private String _screenName = null;

  Tracker(String trackingId)
  {
    _trackingId = trackingId;
  }

  public void setScreenName(String screenName)
  {
    _screenName = screenName;
  }

  public void send(Map<String, String> params)
  {
    Log.i(TAG, _trackingId + " screen=" + _screenName + " " + new TreeMap<String, String>(params));
  }
}

// Stand-in for the ad SDK's loaded ad (the ad service is not rebuilt): the view that shows it.
package com.appnexus.opensdk;

import android.view.View;

interface Displayable {
    View getView();
}

/*
 * Crosswalk web view for the profile page that draws a frame image, pauses GL rendering while
 * shown and keeps its cache. setFrame snaps the requested height to a fixed list of sizes and sets
 * the width to 4:3 of that height. It then grows the box by the frame offset on every side.
 */
package com.belnovik.gaturro.nativewebview;

import android.graphics.Point;

import com.belnovik.gaturro.R;

public class ProfileWebView extends XWalkNativeWebView {

    public ProfileWebView() {
        super(true, true, true); // Disable GL when shown
    }

    @Override
    protected int getFrameImageResourceId() {
        return R.raw.frame_profile;
    }

    @Override
    protected Point getFrameImageOffset() {
        return new Point(11, 11);
    }

    @Override
    public void setFrame(int left, int top, int width, int height) {

        //Pick the largest supported height below the requested one (else the smallest), keeping a 4:3 ratio
        float[] scalingHeights = {288, 384, 480, 600, 720, 768};

        // Example: a height of 500 passes 288, 384 and 480 and stops at 600, giving 480 × 640.
        // With the 11-pixel offset, the frame moves 11 up and left and measures 662 × 502. A
        // height of 288 or less keeps 288.
        float newHeight = scalingHeights[0];

        for (int i = 0; i < scalingHeights.length; i++) {
            float scaleHeight = scalingHeights[i];
            if (scaleHeight < height) {
                newHeight = scaleHeight;
            } else {
                break;
            }
        }

        float newWidth = (newHeight * 4) / 3;

        Point offset = getFrameImageOffset();
        super.setFrame(left - offset.x, top - offset.y, (int) newWidth + offset.x * 2, (int) newHeight + offset.y * 2);

    }

}

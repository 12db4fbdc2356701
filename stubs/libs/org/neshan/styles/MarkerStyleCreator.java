// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.styles;

import org.neshan.graphics.Bitmap;

public class MarkerStyleCreator {

    private Bitmap bitmap;
    private float size = 20f;
    private AnimationStyle animationStyle;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Marker size in dp. */
    public void setSize(float size) {
        this.size = size;
    }

    public void setAnimationStyle(AnimationStyle animationStyle) {
        this.animationStyle = animationStyle;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(bitmap, size, animationStyle);
    }
}

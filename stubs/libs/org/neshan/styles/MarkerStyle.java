// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.styles;

import org.neshan.graphics.Bitmap;

/**
 * A marker's look; built by MarkerStyleCreator.
 */
public class MarkerStyle {

    private final Bitmap bitmap;
    private final float size;
    private final AnimationStyle animationStyle;

    MarkerStyle(Bitmap bitmap, float size, AnimationStyle animationStyle) {
        this.bitmap = bitmap;
        this.size = size;
        this.animationStyle = animationStyle;
    }

    /** Marker size in dp. */
    public float getSize() {
        return size;
    }
}

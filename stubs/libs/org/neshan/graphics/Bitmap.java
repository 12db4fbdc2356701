// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.graphics;

/**
 * The SDK's bitmap type, wrapping an Android bitmap.
 */
public class Bitmap {

    private final android.graphics.Bitmap androidBitmap;

    public Bitmap(android.graphics.Bitmap androidBitmap) {
        this.androidBitmap = androidBitmap;
    }

    public android.graphics.Bitmap getAndroidBitmap() {
        return androidBitmap;
    }
}

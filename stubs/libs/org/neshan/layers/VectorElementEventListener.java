// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.layers;

import org.neshan.ui.ElementClickData;

/**
 * Told when an element of a VectorElementLayer is tapped.
 */
public class VectorElementEventListener {

    /** Returns true when the click was handled. */
    public boolean onVectorElementClicked(ElementClickData clickData) {
        return false;
    }
}

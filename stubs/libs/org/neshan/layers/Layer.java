// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.layers;

/**
 * A map layer. A plain Layer (such as the base map) draws nothing in this stand-in.
 */
public class Layer {

    private volatile Runnable onChange;

    /** Set by the Layers list the layer joins; run whenever the layer's content changes. */
    void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    void notifyChanged() {
        Runnable r = onChange;
        if (r != null) {
            r.run();
        }
    }
}

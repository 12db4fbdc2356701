// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.services;

import org.neshan.layers.Layer;
import org.neshan.layers.VectorElementLayer;

public class NeshanServices {

    public static VectorElementLayer createVectorElementLayer() {
        return new VectorElementLayer();
    }

    /**
     * The base map tiles layer. No tiles are fetched or cached in this stand-in, so the layer is
     * plain and draws nothing.
     */
    public static Layer createBaseMap(NeshanMapStyle style, String cacheDir, int cacheSize) {
        return new Layer();
    }
}

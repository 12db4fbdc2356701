// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.vectorelements;

import org.neshan.core.LngLat;
import org.neshan.styles.MarkerStyle;

/**
 * A point marker.
 */
public class Marker extends VectorElement {

    private final LngLat pos;
    private final MarkerStyle style;

    public Marker(LngLat pos, MarkerStyle style) {
        this.pos = pos;
        this.style = style;
    }

    public LngLat getPos() {
        return pos;
    }

    public MarkerStyle getStyle() {
        return style;
    }
}

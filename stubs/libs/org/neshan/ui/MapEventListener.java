// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.ui;

/**
 * Told about map events; subclasses override what they need.
 */
public class MapEventListener {

    /** Called when the map has stopped moving. */
    public void onMapStable() {
    }
}

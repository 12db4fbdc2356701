// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.ui;

import org.neshan.vectorelements.VectorElement;

/**
 * What a tap on a vector element hit.
 */
public class ElementClickData {

    private final VectorElement vectorElement;

    ElementClickData(VectorElement vectorElement) {
        this.vectorElement = vectorElement;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }
}

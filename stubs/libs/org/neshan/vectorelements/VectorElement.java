// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.vectorelements;

import org.neshan.core.Variant;

import java.util.HashMap;
import java.util.Map;

/**
 * Something drawn on the map, carrying metadata values by key.
 */
public class VectorElement {

    private final Map<String, Variant> metaData = new HashMap<>();

    public void setMetaDataElement(String key, Variant element) {
        metaData.put(key, element);
    }

    /** The value stored under key, or null. */
    public Variant getMetaDataElement(String key) {
        // The SDK gives an empty Variant here, not null.
        return metaData.get(key);
    }
}

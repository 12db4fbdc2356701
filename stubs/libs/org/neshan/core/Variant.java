// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.core;

/**
 * A metadata value; this app stores only whole numbers.
 */
public class Variant {

    private final long value;

    public Variant(long value) {
        this.value = value;
    }

    public long getLong() {
        return value;
    }
}

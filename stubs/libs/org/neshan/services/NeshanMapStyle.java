// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.services;

public enum NeshanMapStyle {
    STANDARD_DAY
}

// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.styles;

/**
 * How a marker fades and grows in and out; built by AnimationStyleBuilder. The stand-in map view
 * draws markers without animation.
 */
public class AnimationStyle {

    private final AnimationType fadeAnimationType;
    private final AnimationType sizeAnimationType;
    private final float phaseInDuration;
    private final float phaseOutDuration;

    AnimationStyle(AnimationType fadeAnimationType, AnimationType sizeAnimationType,
                   float phaseInDuration, float phaseOutDuration) {
        this.fadeAnimationType = fadeAnimationType;
        this.sizeAnimationType = sizeAnimationType;
        this.phaseInDuration = phaseInDuration;
        this.phaseOutDuration = phaseOutDuration;
    }
}

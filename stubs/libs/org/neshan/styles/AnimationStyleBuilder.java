// A small stand-in for the Neshan map SDK (neshan-android-sdk:mobile-sdk, org.neshan.*), written
// from this app's calls.
package org.neshan.styles;

public class AnimationStyleBuilder {

    private AnimationType fadeAnimationType;
    private AnimationType sizeAnimationType;
    private float phaseInDuration;
    private float phaseOutDuration;

    public void setFadeAnimationType(AnimationType fadeAnimationType) {
        this.fadeAnimationType = fadeAnimationType;
    }

    public void setSizeAnimationType(AnimationType sizeAnimationType) {
        this.sizeAnimationType = sizeAnimationType;
    }

    /** Seconds. */
    public void setPhaseInDuration(float phaseInDuration) {
        this.phaseInDuration = phaseInDuration;
    }

    /** Seconds. */
    public void setPhaseOutDuration(float phaseOutDuration) {
        this.phaseOutDuration = phaseOutDuration;
    }

    public AnimationStyle buildStyle() {
        return new AnimationStyle(fadeAnimationType, sizeAnimationType, phaseInDuration, phaseOutDuration);
    }
}

// A small stand-in for CardStackView (com.yuyakaido.android:card-stack-view 2.x), written from this
// app's calls.
package com.yuyakaido.android.cardstackview;

/**
 * The side the cards under the top card peek out from.
 */
public enum StackFrom {
    /**
     * The library's StackFrom also has corner and side values.
     */
    None,
    Top,
    Bottom
}

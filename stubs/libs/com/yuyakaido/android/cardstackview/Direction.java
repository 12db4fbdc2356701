// A small stand-in for CardStackView (com.yuyakaido.android:card-stack-view 2.x), written from this
// app's calls.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.List;

/**
 * The directions a card can leave the stack in.
 */
public enum Direction {
    Left,
    Right,
    Top,
    Bottom;

    /** Every direction: a card may leave either way. */
    public static final List<Direction> FREEDOM = Arrays.asList(values());
}

// A small stand-in for CardStackView (com.yuyakaido.android:card-stack-view 2.x), written from this
// app's calls.
package com.yuyakaido.android.cardstackview;

import android.view.View;

/**
 * Callbacks of CardStackLayoutManager as the stack moves.
 */
public interface CardStackListener {

    void onCardDragging(Direction direction, float ratio);

    void onCardSwiped(Direction direction);

    void onCardRewound();

    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}

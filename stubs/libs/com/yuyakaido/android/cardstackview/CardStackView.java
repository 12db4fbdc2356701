// A small stand-in for CardStackView (com.yuyakaido.android:card-stack-view 2.x), written from this
// app's calls.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView laid out by a CardStackLayoutManager.
 */
public class CardStackView extends RecyclerView {

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Swipes the top card away; the layout manager reports it to its listener.
     */
    public void swipe() {
        ((CardStackLayoutManager) getLayoutManager()).swipe();
    }
}

// A small stand-in for CardStackView (com.yuyakaido.android:card-stack-view 2.x), written from this
// app's calls. Cards leave only through swipe(); dragging a card by hand is not supported.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lays the adapter's items out as a stack: every visible card fills the view, the card at the
 * top position is drawn last (on top) and the ones under it are shrunk and shifted towards the
 * stackFrom side.
 */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {

    private static final long SWIPE_DURATION = 200;
    private static final float TRANSLATION_INTERVAL_DP = 8f;
    private static final float SCALE_INTERVAL = 0.05f;

    private final Context context;
    private final CardStackListener listener;
    private StackFrom stackFrom = StackFrom.None;
    private int visibleCount = 3;
    private float maxDegree = 20f;
    private List<Direction> directions = Direction.FREEDOM;

    private int topPosition = 0;
    private boolean swiping = false;

    public CardStackLayoutManager(Context context, CardStackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setStackFrom(StackFrom stackFrom) {
        this.stackFrom = stackFrom;
        requestLayout();
    }

    public void setVisibleCount(int visibleCount) {
        // No check here, while the library throws IllegalArgumentException below 1. A count of 0
        // lays out no cards.
        this.visibleCount = visibleCount;
        requestLayout();
    }

    /** The tilt of a card as it leaves the stack. */
    public void setMaxDegree(float maxDegree) {
        // No check here, while the library throws IllegalArgumentException outside -90 to 90.
        this.maxDegree = maxDegree;
    }

    /** Where swipe() sends a card: Right when allowed, else the first allowed direction. */
    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    /** Governs dragging by hand, which this stand-in does not offer. */
    public void setCanScrollVertical(boolean canScrollVertical) {
    }

    /** Governs dragging by hand, which this stand-in does not offer. */
    public void setCanScrollHorizontal(boolean canScrollHorizontal) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * A data set change starts the stack again from its first item, as the library does.
     */
    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        topPosition = 0;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int last = Math.min(topPosition + visibleCount, state.getItemCount()) - 1;
        float interval = TRANSLATION_INTERVAL_DP * context.getResources().getDisplayMetrics().density;

        // Bottom card first, so the top card is added last and drawn over the others
        for (int position = last; position >= topPosition; position--) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            layoutDecoratedWithMargins(view, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            int depth = position - topPosition;
            float offset = 0f;
            if (stackFrom == StackFrom.Top) {
                offset = -depth * interval;
            } else if (stackFrom == StackFrom.Bottom) {
                offset = depth * interval;
            }
            view.setTranslationX(0f);
            view.setTranslationY(offset);
            view.setRotation(0f);
            view.setScaleX(1f - depth * SCALE_INTERVAL);
            view.setScaleY(1f - depth * SCALE_INTERVAL);
        }
    }

    /**
     * Animates the top card out of the view. The listener hears onCardDisappeared at the start,
     * then onCardSwiped and onCardAppeared for the new top card once it has left.
     */
    void swipe() {
        final View topView = findViewByPosition(topPosition);
        if (swiping || topView == null) {
            return;
        }
        swiping = true;
        final Direction direction = directions.contains(Direction.Right) ? Direction.Right : directions.get(0);
        listener.onCardDisappeared(topView, topPosition);

        float dx = 0f;
        float dy = 0f;
        float rotation = 0f;
        switch (direction) {
            case Left:
                dx = -getWidth() * 2;
                rotation = -maxDegree;
                break;
            case Right:
                dx = getWidth() * 2;
                rotation = maxDegree;
                break;
            case Top:
                dy = -getHeight() * 2;
                break;
            case Bottom:
                dy = getHeight() * 2;
                break;
        }

        topView.animate()
                .translationXBy(dx)
                .translationYBy(dy)
                .rotation(rotation)
                .setDuration(SWIPE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        topView.animate().setListener(null);
                        swiping = false;
                        topPosition++;
                        listener.onCardSwiped(direction);
                        View next = findViewByPosition(topPosition);
                        if (next != null) {
                            listener.onCardAppeared(next, topPosition);
                        }
                        requestLayout();
                    }
                });
    }
}

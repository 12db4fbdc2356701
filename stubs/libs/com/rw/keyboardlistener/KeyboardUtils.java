// A small stand-in for android-keyboardlistener (com.github.ravindu1024:android-keyboardlistener),
// written from this app's calls.
package com.rw.keyboardlistener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the activity's layout and reports when the soft keyboard opens or closes: the keyboard
 * counts as open when the visible part of the window is more than 150dp shorter than the root view.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final int KEYBOARD_MIN_HEIGHT_DP = 150;
    private static final Map<SoftKeyboardToggleListener, KeyboardUtils> watchers = new HashMap<>();

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private final View rootView;
    private final SoftKeyboardToggleListener callback;
    private final float density;
    private boolean visible = false;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        rootView = activity.findViewById(android.R.id.content);
        callback = listener;
        density = activity.getResources().getDisplayMetrics().density;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        watchers.put(listener, new KeyboardUtils(activity, listener));
    }

    /** Stops reporting to this listener; one that was never added is ignored. */
    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        KeyboardUtils watcher = watchers.remove(listener);
        if (watcher != null)
            watcher.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
    }

    /**
     * Calls back only when the keyboard state differs from the last one seen (hidden at first).
     */
    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        rootView.getWindowVisibleDisplayFrame(frame);
        int heightDiff = rootView.getRootView().getHeight() - frame.height();
        boolean isVisible = heightDiff / density > KEYBOARD_MIN_HEIGHT_DP;
        if (isVisible != visible) {
            visible = isVisible;
            callback.onToggleSoftKeyboard(isVisible);
        }
    }
}

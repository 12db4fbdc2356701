/*
 * Static helpers that work through G.currentActivity: they show or hide the soft keyboard through
 * the InputMethodManager and read the default display's size in pixels. The no-argument variants
 * act on whichever view currently has focus and do nothing when none has it. The View variants act
 * on the given view and ignore null. Every method dereferences G.currentActivity, so it must be
 * set before any call.
 */
package ir.oblenix.clubico.helper;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ir.oblenix.clubico.app.G;

public class HelperScreen {

    /**
     * Hides the keyboard through the focused view's window token; with nothing focused there is no
     * token, so the call does nothing.
     */
    public static void hideSoftKeyboard() {
        View view = G.currentActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) G.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Same as the focus-based version, but uses the caller's view; a null view is ignored.
     */
    public static void hideSoftKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) G.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Requests the keyboard for the focused view. SHOW_IMPLICIT marks the request as implicit
     * rather than user-initiated, so the system may decline it.
     */
    public static void showSoftKeyboard() {
        View view = G.currentActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) G.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) G.currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Display.getSize fills the Point passed in, and its x is returned as the width in pixels.
     */
    public static int getScreenWidth(){
        Display display = G.currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Height counterpart of getScreenWidth, taken from the y of the same Point.
     */
    public static int getScreenHeight(){
        Display display = G.currentActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }
}

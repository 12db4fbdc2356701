/*
 * Base class for the app's fragments. It registers each newly created fragment as the global
 * current fragment, keeps the host activity and context from attach, and calls the subclass's
 * setOnClicks once its view exists. Shared helpers set up a toolbar with a custom title and an
 * optional back arrow, gate actions on a registered user read from preferences, and route back
 * presses to ActivityMain. Others build styled snackbars and run two-step animations on the view's
 * shared property animator. On destroy it hides the keyboard and then clears the app-wide Picasso
 * memory cache.
 */
package ir.oblenix.clubico;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.dialog.DialogProfile;
import ir.oblenix.clubico.enums.ToolbarMode;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.model.User;

public abstract class FragmentBase extends Fragment {

    /**
     * Set in onAttach(Activity). isLogin casts it to ActivityMain, so a fragment that calls
     * isLogin must be hosted by that activity.
     */
    protected Activity activity;
    protected Context context;
    /**
     * Nothing in this class assigns a view here. onDestroy passes it to the keyboard helper before
     * freeMemory sets it to null.
     */
    protected View view;
    /**
     * Holds the last toolbar passed to setToolbar and is null until then.
     */
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each newly created fragment overwrites the global pointer. It therefore names the most
        // recently created fragment, which is not necessarily the visible one.
        G.currentFragment = this;
    }


    /**
     * Returns true when the user saved under the key user is registered. Otherwise it shows a
     * toast, opens the profile dialog on the activity's fragment manager and returns false, so the
     * caller can stop the action.
     */
    public boolean isLogin() {
        User user = AppPreferences.getUser("user");
        if(!user.isRegistered()){
            ((ActivityMain) activity).showToast("لطفا ابتدا اطلاعات حساب خود را تکمیل کنید");
            DialogProfile dlg = new DialogProfile();
            dlg.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogProfile");
            return false;
        }
        else
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the super call, so the view hierarchy exists when subclasses wire their click
        // listeners.
        setOnClicks();
    }

    public abstract void setOnClicks();

    public void setToolbar(Toolbar toolbar, String title, int mode) {
        // The built-in title is blanked so that only the custom txtTitle view shows the text.
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.menu_main);
        // Every item falls to the default branch and returns false, so no menu item is consumed
        // here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    default:
                        return false;
                }
            }
        });
        // NONE removes the navigation icon and BACK sets the back arrow. Any other mode leaves
        // whatever icon the toolbar already has.
        if (mode == ToolbarMode.NONE)
            toolbar.setNavigationIcon(null);
        else if (mode == ToolbarMode.BACK)
            toolbar.setNavigationIcon(R.drawable.ic_back_18dp);
        // The click goes back only in BACK mode. In any other mode a tap on the navigation icon
        // does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == ToolbarMode.BACK)
                    handleBack();
            }
        });
        setToolbarTitle(toolbar, title);
        this.toolbar = toolbar;
        // Called last, after this.toolbar is assigned, so an override can update a badge on the
        // toolbar that was just set up.
        notificationBadgeChanged();
    }


    /**
     * Empty hook for subclasses, called by setToolbar on each setup.
     */
    public void notificationBadgeChanged() {

    }

    public void setToolbarTitle(Toolbar toolbar, String title) {
        // Requires the toolbar layout to contain a TextView with id txtTitle. If it does not,
        // findViewById returns null and setText throws.
        TextView txtTitle = toolbar.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
    }

    public void handleBackAll() {
        // The count is read once, so every entry is popped even when each call pops at once.
        for (int i = 0, count = ActivityMain.fragmentManager.getBackStackEntryCount(); i < count; i++) {
            ActivityMain.backPressed();
        }
    }

    /**
     * Empty here, and nothing in this class calls it.
     */
    public void backPressed() {

    }

    public void handleBack() {
        // Delegates to ActivityMain's static back handler. The toolbar's back arrow reaches it
        // through this method.
        ActivityMain.backPressed();
    }

    /**
     * Returns a long snackbar that has not been shown yet. Its message and action use the app
     * typeface and the action text is white. On any exception it logs and returns null, so callers
     * must check the result before calling show.
     */
    public static Snackbar getSnack(View view, String message) {
        try {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            TextView txtMessage = snackbar.getView().findViewById(R.id.snackbar_text);
            TextView txtAction = snackbar.getView().findViewById(R.id.snackbar_action);
            txtMessage.setTypeface(G.typeface);
            txtAction.setTypeface(G.typeface);
            snackbar.setActionTextColor(G.resources.getColor(R.color.colorWhite));
            return snackbar;
        } catch (Exception e) {
            Logger.Log("Exception: " + e.toString());
            return null;
        }
    }

    public static void showSnack(View view, String message) {
        try {
            // Same styling as getSnack but for the message only, and the snackbar is shown at
            // once. Any exception is swallowed, so the caller gets no snackbar and no signal.
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            TextView txtMessage = snackbar.getView().findViewById(R.id.snackbar_text);
            txtMessage.setTypeface(G.typeface);
            snackbar.show();
        } catch (Exception e) {
        }

    }

    /**
     * Slides the view by its own height over 150 ms after startDelay, upward when goTop is true.
     * For a 120 px view, goTop gives translationY -120. getHeight is read now, so a view that has
     * not been laid out yet gives 0 and does not move.
     */
    public void startYExitAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean goTop) {
        v.animate().translationY(goTop ? -1 * v.getHeight() : 1 * v.getHeight()).setDuration(150).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
    }

    /**
     * A zero-duration step first snaps visibility and alpha, and its end callback then flips
     * visibility and fades alpha the other way over 150 ms. With inverse false the view is made
     * VISIBLE at alpha 1, then set GONE and faded to 0. With inverse true it is made GONE at alpha
     * 0, then set VISIBLE and faded to 1.
     */
    public void startFadeAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean inverse) {
        if (inverse)
            v.setVisibility(View.GONE);
        else
            v.setVisibility(View.VISIBLE);
        v.animate().alpha(inverse ? 0 : 1).setDuration(0).setStartDelay(0).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (inverse)
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
                // Passing the caller's listener replaces this inner one on the view's shared
                // animator. This end callback therefore does not fire again when the fade ends,
                // and the caller's listener receives the fade's callbacks.
                v.animate().alpha(inverse ? 1 : 0).setDuration(150).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Uses the same two-step pattern with scale. With inverse true the view is hidden at scale 0,
     * then shown and bounced on both axes to 1 over 1000 ms. With inverse false it is shown at
     * scale 1, then hidden and bounced to 0.
     */
    public void startScaleEnterAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean inverse) {
        if (inverse)
            v.setVisibility(View.GONE);
        else
            v.setVisibility(View.VISIBLE);
        // This step sets no start delay, so it reuses whatever delay the view's animator kept from
        // an earlier call on the same view.
        v.animate().scaleX(inverse ? 0 : 1).scaleY(inverse ? 0 : 1).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (inverse)
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
                v.animate().scaleX(inverse ? 1 : 0).scaleY(inverse ? 1 : 0).setDuration(1000).setStartDelay(startDelay).setInterpolator(new BounceInterpolator()).setListener(animatorListener).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Hides the view, jumps it off by multFactor times its height, then shows it and slides it
     * back to 0 over 150 ms. With height 100, multFactor 2 and goTop, the view starts at -200. The
     * jump step keeps any start delay left on the view's animator.
     */
    public void startYEnterAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean goTop, final int multFactor) {
        v.setVisibility(View.GONE);
        v.animate().translationY(goTop ? -1 * multFactor * v.getHeight() : multFactor * v.getHeight()).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.VISIBLE);
                v.animate().translationY(0).setDuration(150).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }


    /**
     * Like startYExitAnimation, but the caller supplies the distance, so the result does not
     * depend on the view's measured height.
     */
    public void startYAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean goTop, final int height) {
        v.animate().translationY(goTop ? -1 * height : 1 * height).setDuration(150).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
    }

    /**
     * Hides the view, jumps it a full width to the left when fromLeft is true and to the right
     * otherwise, then shows it and slides it to 0 over 150 ms.
     */
    public void startXEnterAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean fromLeft) {
        v.setVisibility(View.GONE);
        v.animate().translationX(fromLeft ? -1 * v.getWidth() : v.getWidth()).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.VISIBLE);
                v.animate().translationX(0).setDuration(150).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Starts the view transparent at 20 percent of its width to one side, then slides it in and
     * fades it to alpha 1 over 200 ms. A 500 px wide view starts at -100 when fromLeft is true.
     */
    public void startXFadeEnterAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean fromLeft) {
        v.setVisibility(View.GONE);
        v.animate().translationX(fromLeft ? -0.2f * v.getWidth() : 0.2f * v.getWidth()).alpha(0).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(View.VISIBLE);
                v.animate().translationX(0).alpha(1).setDuration(200).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(animatorListener).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Resets the view to position 0 and alpha 1, then slides it 20 percent of its width to one
     * side while fading it out over 200 ms. It then makes the view INVISIBLE and restores alpha 1
     * in a final zero-duration step.
     */
    public void startXFadeExitAnimation(final int startDelay, final View v, final Animator.AnimatorListener animatorListener, final boolean fromLeft) {
        v.setVisibility(View.VISIBLE);
        v.animate().translationX(0).alpha(1).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.animate().translationX(fromLeft ? -0.2f * v.getWidth() : 0.2f * v.getWidth()).alpha(0).setDuration(200).setStartDelay(startDelay).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        v.setVisibility(View.INVISIBLE);
                        // Only this last step carries the caller's listener, so its end callback
                        // runs after the view is invisible with alpha back at 1. translationX
                        // stays at the offset.
                        v.animate().alpha(1).setDuration(0).setStartDelay(0).setListener(animatorListener).start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * This hook and the next one are empty here and add no behavior.
     */
    protected void setParamsForCollapseByKeyboard(View view, View collapseView) {

    }

    protected void onFocusChangeListener(CustomEditText editText, View collapseView) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs before freeMemory, because freeMemory sets to null the view this call is given.
        HelperScreen.hideSoftKeyboard(view);
        freeMemory();
    }

    public void freeMemory() {
        view = null;
        // Empties the app-wide Picasso memory cache held in G, so destroying any fragment drops
        // the cached images for every screen.
        G.lruCache.clear();
    }
}

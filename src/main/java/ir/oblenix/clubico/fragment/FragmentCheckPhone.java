/*
 * Asks for the user's mobile number and prefills the last number that passed the check. Once laid
 * out, the top section, logo and input animate in. A keyboard listener registered in init shifts
 * the root by the top section's height while the keyboard shows, and onDestroy removes it.
 * Submitting runs isValid, then checkPhone sends the number. On success the number is saved, the
 * input animates out and FragmentVerification opens; any failure restores the button and shows a
 * toast.
 */
package ir.oblenix.clubico.fragment;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.rw.keyboardlistener.KeyboardUtils;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCheckPhone extends FragmentBase {

    private UI ui;
    private KeyboardUtils.SoftKeyboardToggleListener keyboardListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_check_phone, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        ui.imgLogo.setVisibility(View.INVISIBLE);
        ui.layoutTop.setVisibility(View.INVISIBLE);
        ui.layoutInput.setVisibility(View.INVISIBLE);

        // Posted so the animations start after the views have been laid out and sized; until then
        // all three stay invisible.
        ui.imgLogo.post(new Runnable() {
            @Override
            public void run() {
                startYEnterAnimation(0, ui.layoutTop, null, true, 1);
                startFadeAnimation(200, ui.imgLogo, null, true);
                startXFadeEnterAnimation(300, ui.layoutInput, null, true);
            }
        });

        // Prefilled with the number saved after the last successful check, or left empty.
        ui.edtNumber.setText(AppPreferences.get("mobile_number", ""));

        // The listener is kept in a field so onDestroy can unregister the same instance.
        KeyboardUtils.addKeyboardToggleListener(activity, keyboardListener = new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                Logger.Log("IS VISIBLE : " + ui.layoutRoot.getHeight());
                // The shift starts only from rest (Y of 0), so repeated keyboard events do not
                // stack offsets. In every other case a root sitting above 0 is animated back to 0,
                // even if the keyboard is reported visible.
                if (isVisible && ui.layoutRoot.getY() == 0) {
                    startYAnimation(0, ui.layoutRoot, null, true, ui.layoutTop.getHeight());
                } else if (ui.layoutRoot.getY() < 0) {
                    startYAnimation(0, ui.layoutRoot, null, false, 0);
                }
            }
        });
    }

    private void checkPhone() {
        // Read once, so the number saved on success is the one that was sent even if the field is
        // edited during the request.
        final String number = ui.edtNumber.getText().toString();

        HelperScreen.hideSoftKeyboard(ui.edtNumber);

        // Disabling the button stops a second request from being sent before the first answers.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);

        WebModule.checkPhone(number, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                boolean result = WebModule.getValue(jsonObject, "result", false);
                // A false result goes to onError, which restores the button and shows the message.
                if (result) {
                    JSONArray data = WebModule.getValue(jsonObject, "data", new JSONArray());
                    JSONObject firstNode = WebModule.getValue(data, 0, new JSONObject());

                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);

                    // Saved only on success, so a rejected number is not prefilled next time.
                    AppPreferences.set("mobile_number", number);

                    startXFadeExitAnimation(0, ui.layoutInput, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ui.layoutInput.setVisibility(View.INVISIBLE);
                            // Opened only when the exit animation ends, after the input has
                            // finished leaving the screen.
                            ActivityMain.openFragment(new FragmentVerification(), false, "fragment_verification", null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }, false);
                } else {
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String errorText, String requestUrl) {
                ((ActivityMain) activity).showToast(errorText);

                ui.frameSubmit.setEnabled(true);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.progressSubmit.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    checkPhone();
                }
            }
        });
    }

    /**
     * Returns false with one toast at the first failed check: first an empty field, then a number
     * HelperString.isMobile rejects.
     */
    private boolean isValid() {
        if (ui.edtNumber.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast(getString(R.string.error_message_enter_your_number));
            return false;
        }

        if (!HelperString.isMobile(ui.edtNumber.getText().toString())) {
            ((ActivityMain) activity).showToast(getString(R.string.error_message_wrong_number));
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added in init so it stops acting on this fragment's views after
        // destruction.
        KeyboardUtils.removeKeyboardToggleListener(keyboardListener);
        super.onDestroy();
    }

    /**
     * Holds the views this fragment uses; the constructor passes the inflated root to UIHelper.
     */
    public class UI extends UIHelper {
        public LinearLayout layoutRoot, layoutTop, layoutInput;
        public View viewTopSpace;
        public ImageView imgLogo;
        public CustomEditText edtNumber;
        public CustomTextView txtSubmit;
        public FrameLayout frameSubmit;
        public SpinKitView progressSubmit;

        public UI(View view) {
            super(view);
        }
    }
}

/*
 * Lets the user enter an organization code, or skip. The submit button checks the code with
 * WebModule.checkDiscount and stores the returned discount in fields. showSubmitDialog then reads
 * those fields to show the payable amount in a confirmation dialog. Confirming, or tapping skip,
 * calls selectOrganization. Its response either carries a paymentUrl that is opened through
 * IntentManager, or leads to getUserInfo and then FragmentWelcome. A soft-keyboard listener, added
 * in init and removed in onDestroy, moves the root layout while the keyboard is shown.
 */
package ir.oblenix.clubico.fragment;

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
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogMessage;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentRegisterOrganization extends FragmentBase {

    public class UI extends UIHelper {
        public ImageView imgBack;
        public LinearLayout layoutTop, layoutInput;
        public LinearLayout layoutRoot;
        public CustomEditText edtCode;
        public SpinKitView progressSkip, progressSubmit;
        public CustomTextView txtSkip, txtSubmit;
        public FrameLayout frameSkip, frameSubmit;

        public UI(View view) {
            super(view);
        }
    }

    private UI ui;
    /**
     * Kept in a field so onDestroy can unregister the same instance. Otherwise the activity-level
     * listener would keep firing against this fragment's views.
     */
    private KeyboardUtils.SoftKeyboardToggleListener keyboardListener;
    /**
     * These are filled from the checkDiscount response and read by showSubmitDialog. onError
     * resets them to 0 and an empty name, so a failed check leaves no stale discount behind.
     */
    private double percentDiscount = 0;
    private String organizationName = "";
    private long amount = 0, constantDiscount = 0;
    private boolean isDiscountSet = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_organization, container, false);
        ui = new UI(view);

        init();

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // The back arrow shows only when a "from" argument is present. With no arguments at all,
        // its visibility is left as the layout sets it.
        if (getArguments() != null) {
            if (getArguments().getSerializable("from") != null) {
                ui.imgBack.setVisibility(View.VISIBLE);
            } else {
                ui.imgBack.setVisibility(View.GONE);
            }
        }

        // The input block is hidden first and the fade is posted. This way the animation starts
        // after the view has been laid out, instead of flashing in fully visible.
        ui.layoutInput.setVisibility(View.INVISIBLE);
        ui.layoutInput.post(new Runnable() {
            @Override
            public void run() {
                startXFadeEnterAnimation(300, ui.layoutInput, null, true);
            }
        });

        KeyboardUtils.addKeyboardToggleListener(activity, keyboardListener = new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                Logger.Log("IS VISIBLE : " + ui.layoutRoot.getHeight());
                // When the keyboard opens and the root is still at y 0, the root is animated using
                // layoutTop's height as the offset. Any later toggle with the root above 0
                // animates it back with offset 0. The y check keeps repeated toggles from stacking
                // offsets.
                if (isVisible && ui.layoutRoot.getY() == 0) {
                    startYAnimation(0, ui.layoutRoot, null, true, ui.layoutTop.getHeight());
                } else if (ui.layoutRoot.getY() < 0) {
                    startYAnimation(0, ui.layoutRoot, null, false, 0);
                }
            }
        });
    }

    private void checkDiscount(final String code) {
        // The keyboard is hidden, and both buttons are locked, so no second check or skip can
        // start while this request is pending.
        HelperScreen.hideSoftKeyboard(ui.edtCode);
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);
        ui.frameSkip.setEnabled(false);

        WebModule.checkDiscount(code, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                boolean result = WebModule.getValue(response, "result", false);
                // On result false onError restores the buttons and clears the discount.
                if (result) {
                    // The values are read from the first element of data, and its discount object,
                    // with 0 or empty defaults. A response missing any key therefore yields a zero
                    // discount rather than an exception.
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject item = WebModule.getValue(data, 0, new JSONObject());
                    JSONObject discount = WebModule.getValue(item, "discount", new JSONObject());
                    constantDiscount = WebModule.getValue(discount, "constant", (long) 0);
                    percentDiscount = WebModule.getValue(discount, "percent", (double) 0);
                    organizationName = WebModule.getValue(item, "organization", "");
                    amount = WebModule.getValue(discount, "amount", (long) 0);
                    isDiscountSet = true;
                    // The dialog is shown before the buttons are restored, so the fragment's
                    // buttons are usable again behind it.
                    showSubmitDialog(code);
                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);
                    ui.frameSkip.setEnabled(true);
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ((ActivityMain) activity).showToast(message);
                constantDiscount = 0;
                percentDiscount = 0;
                amount = 0;
                organizationName = "";
                isDiscountSet = false;
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameSkip.setEnabled(true);
            }
        });
    }

    private void showSubmitDialog(final String code) {
        final DialogMessage dialogMessage = new DialogMessage();
        Bundle dialogBundle = new Bundle();
        // amount left to pay after the percent and constant discounts
        float discount = amount - (float) (amount * percentDiscount) / 100 - constantDiscount;
        // When the discounts cover the whole amount (for example percent 100 and constant 0 give
        // 0), the title shows only the organization. Otherwise it also shows the amount and the
        // payable value.
        if (discount == 0) {
            dialogBundle.putSerializable("title", "کد تخفیف عضویت در باشگاه " + organizationName);
        } else {
            dialogBundle
                    .putSerializable("title", "کد تخفیف عضویت در باشگاه " + organizationName + " با مبلغ " + amount + "\n" + "قابل پرداخت: " + discount);
        }
        dialogBundle.putSerializable("submit", "تایید");
        dialogBundle.putSerializable("cancel", "انصراف");
        // The colours are passed as resource ids, not resolved colour values.
        dialogBundle.putSerializable("submitColor", R.color.colorRed);
        dialogBundle.putSerializable("cancelColor", R.color.textColorPrimary);
        dialogMessage.setArguments(dialogBundle);
        dialogMessage.setOnResultListener(new DialogMessage.OnResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // On confirm the dialog stays open in its loading state. selectOrganization
                    // dismisses it on success or clears its loading on error.
                    dialogMessage.setLoading(true);
                    selectOrganization(dialogMessage, code);
                } else {
                    dialogMessage.dismiss();
                }
            }
        });
        dialogMessage.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogMessage");
    }

    /**
     * dialogMessage is null on the skip path, which is why each use is null-checked. code is the
     * confirmed discount code, or empty when skipping.
     */
    private void selectOrganization(final DialogMessage dialogMessage, String code) {
        WebModule.selectOrganization(code, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                boolean result = WebModule.getValue(response, "result", false);
                if (result) {
                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.progressSkip.setVisibility(View.INVISIBLE);
                    ui.txtSkip.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);
                    ui.frameSkip.setEnabled(true);
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject item = WebModule.getValue(data, 0, new JSONObject());
                    // A paymentUrl means the membership still needs payment, so it is opened
                    // externally. Without one, the user info is reloaded and the welcome screen
                    // follows.
                    if (item.has("paymentUrl")) {
                        String paymentUrl = WebModule.getValue(item, "paymentUrl", "");
                        IntentManager.newInstance(activity).urlIntent(paymentUrl);
                    } else {
                        getUserInfo();
                    }
                    if (dialogMessage != null) {
                        dialogMessage.dismiss();
                    }
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ((ActivityMain) activity).showToast(message);
                if (dialogMessage != null) {
                    // On failure the dialog is left open with loading cleared, so the user can
                    // confirm again or cancel.
                    dialogMessage.setLoading(false);
                }
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.progressSkip.setVisibility(View.INVISIBLE);
                ui.txtSkip.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameSkip.setEnabled(true);
            }
        });
    }

    /**
     * This is reached only after a successful selectOrganization response with no paymentUrl.
     */
    private void getUserInfo() {
        ((ActivityMain) activity).getUserInfo(new ActivityMain.OnUserInfoGetListener() {
            @Override
            public void onGet(boolean hasOrganization) {
                // On success the buttons are locked again with spinners shown while the welcome
                // screen replaces this one. The hasOrganization flag is not checked.
                ui.progressSkip.setVisibility(View.VISIBLE);
                ui.progressSubmit.setVisibility(View.VISIBLE);
                ui.txtSkip.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.INVISIBLE);
                ui.frameSubmit.setEnabled(false);
                ui.frameSkip.setEnabled(false);
                ActivityMain.openFragment(new FragmentWelcome(), false, "fragment_welcome", null);
            }

            @Override
            public void onError(String message) {
                ((ActivityMain) activity).showToast(message);
                // On failure both spinners are cleared and both buttons are re-enabled, so either
                // action can be retried.
                ui.progressSkip.setVisibility(View.INVISIBLE);
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSkip.setVisibility(View.VISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameSkip.setEnabled(true);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    // The code text is passed as typed. The server decides whether it matches an
                    // organization.
                    checkDiscount(ui.edtCode.getText().toString());
                }
            }
        });

        ui.frameSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the skip spinner is shown, but both buttons are disabled until
                // selectOrganization reports back.
                ui.progressSkip.setVisibility(View.VISIBLE);
                ui.txtSkip.setVisibility(View.INVISIBLE);
                ui.frameSubmit.setEnabled(false);
                ui.frameSkip.setEnabled(false);
                // Skipping sends an empty code with no dialog.
                selectOrganization(null, "");
            }
        });
    }

    private boolean isValid() {
        // Only emptiness is checked, so a code made of spaces passes and reaches the server.
        if (ui.edtCode.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast(getString(R.string.error_message_enter_code));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the base teardown, so keyboard toggles after this point
        // no longer touch ui.
        KeyboardUtils.removeKeyboardToggleListener(keyboardListener);
        super.onDestroy();
    }
}

/*
 * Lets the user add a bank card under one of their organizations. init fills the organization
 * field from the stored selected organization and watches the card field; once the field holds six
 * characters, checkBankCard shows the bank's logo. The submit button runs isValid, hides the
 * keyboard and calls addBankCard. addBankCard disables the button until the server answers, then
 * on success goes back and notifies OnCardAddListener. Picking an organization in
 * DialogSelectOrganization changes selectedOrg for this card only; the stored preference is not
 * written here.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogSelectOrganization;
import ir.oblenix.clubico.enums.PreferencesKey;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAddBankCard extends FragmentBase {

    private UI ui;
    private OnCardAddListener onCardAddListener;
    /**
     * The organization the card is added under: -1 until it is read from preferences or chosen in
     * the dialog.
     */
    private int selectedOrg = -1;

    public void setOnCardAddListener(OnCardAddListener onCardAddListener) {
        this.onCardAddListener = onCardAddListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_bank_card, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);
        // If none of the user's organizations has the stored id, txtOrganization stays empty and
        // isValid blocks submission until the user picks one.
        selectedOrg = AppPreferences.get(PreferencesKey.SELECTED_ORG, -1);
        User user = AppPreferences.getUser(PreferencesKey.USER);
        ui.switchOrg.setTypeface(G.typeface);
        if (user.getOrganizations().size() > 0) {
            for (Organization organization : user.getOrganizations())
                if (organization.getId() == AppPreferences.get(PreferencesKey.SELECTED_ORG, -1)) {
                    ui.txtOrganization.setText(organization.getName());
                    break;
                }
        }
        ui.edtCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // This runs after every edit, so the lookup fires each time the text is exactly six
            // characters long, including when the user deletes back down to six.
            @Override
            public void afterTextChanged(Editable s) {
                // the first six digits identify the bank
                if (s.toString().length() == 6)
                    checkBankCard();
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
                // Validation comes first; the keyboard is hidden and the request sent only when
                // the form is valid.
                if (isValid()) {
                    HelperScreen.hideSoftKeyboard(ui.edtCard);
                    addBankCard();
                }
            }
        });

        ui.txtOrganization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the current selectedOrg. The user's choice updates both
                // selectedOrg and the field's text.
                DialogSelectOrganization dialogSelectOrganization = new DialogSelectOrganization();
                dialogSelectOrganization.setSelectedOrg(selectedOrg);
                dialogSelectOrganization.setOnShopSelectedListener(new DialogSelectOrganization.OnShopSelectedListener() {
                    @Override
                    public void onSelected(Organization organization) {
                        selectedOrg = organization.getId();
                        ui.txtOrganization.setText(organization.getName());
                    }
                });
                dialogSelectOrganization.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogSelectClub");
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, each with its own toast: organization
     * chosen, card not empty, then length 16 or 20. For example, a 19-character number passes the
     * first two checks and fails the third.
     */
    private boolean isValid() {
        if (ui.txtOrganization.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا باشگاه خود را انتخاب کنید");
            return false;
        }
        if (ui.edtCard.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا شماره کارت بانکی خود را وارد کنید");
            return false;
        }
        if (ui.edtCard.getText().toString().length() != 16 && ui.edtCard.getText().toString().length() != 20) {
            ((ActivityMain) activity).showToast("شماره کارت صحیح نیست");
            return false;
        }
        return true;
    }

    private void checkBankCard() {
        // The raw field text is sent; when the watcher triggers this, it is the six characters
        // just typed.
        WebModule.checkBankCard(ui.edtCard.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // A false result goes to onError. An empty bankLogo means no bank matched those
                // six digits.
                if (WebModule.getValue(response, "result", false)) {
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject card = WebModule.getValue(data, 0, new JSONObject());
                    String bankLogo = WebModule.getValue(card, "bankLogo", "");
                    if (bankLogo.isEmpty())
                        ((ActivityMain) activity).showToast("شماره کارت صحیح نیست");
                    else
                        ImageHelper.loadImage(Url.BASE_URL_IMAGE + bankLogo, ui.imgBank, R.drawable.transparent);
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    private void addBankCard() {
        // The spinner replaces the label and the button is disabled, so a second tap cannot send
        // the card again while the request runs.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);
        // Sends the card number, selectedOrg and the state of switchOrg.
        WebModule.addBankCard(ui.edtCard.getText().toString(), selectedOrg, ui.switchOrg.isChecked(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (WebModule.getValue(response, "result", false)) {
                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);
                    // The button is restored before leaving. The listener is called after
                    // handleBack, so the caller learns of the new card only after this screen has
                    // gone back.
                    handleBack();
                    if (onCardAddListener != null)
                        onCardAddListener.onAdd();
                } else {
                    // A false result takes the error path, which restores the button and shows the
                    // server's message.
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard attached to the card field before the fragment is torn down.
        HelperScreen.hideSoftKeyboard(ui.edtCard);
        super.onDestroy();
    }

    public class UI extends UIHelper {

        public ImageView imgBack, imgBank;
        public CustomTextView txtSubmit, txtOrganization;
        public FrameLayout frameSubmit;
        public CustomEditText edtCard;
        public SpinKitView progressSubmit;
        public SwitchCompat switchOrg;

        public UI(View view) {
            super(view);
        }
    }

    /**
     * Called only after a successful add; it carries no details about the card.
     */
    public interface OnCardAddListener {
        void onAdd();
    }
}

/*
 * Lets the user pay a chosen club. It shows the club's logo, name and area and takes an amount. It
 * then asks the web service for a payment and, after the user confirms the discounted total, opens
 * the returned payment link. setClub writes into the views, so it must only be called once
 * onCreateView has built them. The submit button is disabled while the request runs and re-enabled
 * on either answer.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogMessage;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPayment extends FragmentBase {

    private UI ui;

    private Club club;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_payment, container, false);

        ui = new UI(view);

        init();

        return view;
    }

    /**
     * A null club is stored but leaves the views unchanged. Without its own logo the club's
     * default logo is loaded into a separate view and the main logo view is hidden; otherwise it
     * is the other way round.
     */
    public void setClub(Club club){
        this.club = club;

        if(club != null){
            if(club.getLogo().isEmpty()){
                ui.imgDefaultLogo.setVisibility(View.VISIBLE);
                ui.imgLogo.setVisibility(View.INVISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + this.club.getDefaultLogo(), ui.imgDefaultLogo, R.drawable.transparent);
            }else {
                ui.imgDefaultLogo.setVisibility(View.INVISIBLE);
                ui.imgLogo.setVisibility(View.VISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + this.club.getLogo(), ui.imgLogo, R.drawable.transparent);
            }
            ui.txtName.setText(this.club.getName());
            ui.txtAddress.setText(this.club.getArea());
        }
    }

    private void init(){
        ui.switchWallet.setTypeface(G.typeface);
    }

    @Override
    public void setOnClicks() {
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isValid()){
                    requestPayment();
                }
            }
        });
    }

    /**
     * Only checks that some amount was typed; the text is sent without trimming or range checks.
     */
    private boolean isValid(){
        if(ui.edtPrice.getText().toString().isEmpty()){
            ((ActivityMain) activity).showToast("لطفا مبلغ پرداختی را وارد نمایید");
            return false;
        }
        return true;
    }

    private void requestPayment(){
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.frameSubmit.setEnabled(false);
        // The organisation id comes from preferences and is -1 when none is stored.
        WebModule.paymentRequest(club.getId(), AppPreferences.get("selected_org", -1), ui.edtPrice.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.frameSubmit.setEnabled(true);
                boolean result = WebModule.getValue(response, "result", false);
                // A false result only restores the button and shows no message.
                if(result) {
                    // Payment details sit in the first element of the data array; missing fields
                    // become empty strings.
                    JSONObject object = WebModule.getValue(WebModule.getValue(response, "data", new JSONArray()), 0, new JSONObject());
                    showSubmitDialog(WebModule.getValue(object, "discountAmount", ""),
                                     WebModule.getValue(object, "amount", ""),
                                     WebModule.getValue(object, "paymentUrl", ""));
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.frameSubmit.setEnabled(true);
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    /**
     * Confirmation dialog whose title gives the discount and the amount due on two lines, each
     * formatted by HelperString.formatPrice in rials. Confirming opens paymentUrl through
     * IntentManager; either answer closes the dialog and then calls handleBack.
     */
    private void showSubmitDialog(final String discountAmount, String amount, final String paymentUrl){
        final DialogMessage dialog = new DialogMessage();
        Bundle bundle = new Bundle();
        bundle.putSerializable("title", "خرید از فروشگاه " + club.getName() + " با " + HelperString.formatPrice(discountAmount) + " ریال" + System.getProperty("line.separator") + "قابل پرداخت: " + HelperString.formatPrice(amount) + " ریال");
        bundle.putSerializable("submit", "پرداخت");
        bundle.putSerializable("cancel", "انصراف");
        bundle.putSerializable("submitColor", R.color.colorRed);
        bundle.putSerializable("cancelColor", R.color.textColorPrimary);
        dialog.setArguments(bundle);
        dialog.setOnResultListener(new DialogMessage.OnResultListener() {
            @Override
            public void onResult(boolean result) {
                if(result){
                    IntentManager.newInstance(activity).urlIntent(paymentUrl);
                }
                dialog.dismiss();
                handleBack();
            }
        });
        dialog.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogMessage");
    }

    public class UI extends UIHelper {
        public SwitchCompat switchWallet;
        public LinearLayout layoutItems;
        public ImageView imgDefaultLogo;
        public ImageView imgLogo;
        public CustomTextView txtName;
        public CustomTextView txtAddress;
        public CustomEditText edtPrice;

        public FrameLayout frameSubmit;
        public CustomTextView txtSubmit;
        public SpinKitView progressSubmit;

        public UI(View view) {
            super(view);
        }
    }
}

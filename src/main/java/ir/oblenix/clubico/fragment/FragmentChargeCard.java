/*
 * Lets the user pick one of their installment bank cards, enter an amount and start a card charge
 * that continues on a payment web page. Creating the view binds the widgets through UI and
 * requests the user's cards; the success callback parses them into bankCards and copies the
 * installment ones into bankCardList, which feeds the card drop-down. Picking a row sets
 * selectedCardId, which isValid and payment then read. Submitting validates the input, hides the
 * keyboard and sends the charge; on success the screen goes back and opens the returned payment
 * URL.
 */
package ir.oblenix.clubico.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.BankCard;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentChargeCard extends FragmentBase {

    private UI ui;
    /**
     * Every card parsed from the latest successful response, installment or not; it is cleared and
     * refilled on each successful fetch.
     */
    private ArrayList<BankCard> bankCards = new ArrayList<>();
    /**
     * Adapter rows with keys "id" and "text", holding installment cards only and in the same order
     * as bankCards.
     */
    private ArrayList<HashMap<String, Object>> bankCardList = new ArrayList<>();
    /**
     * -1 means no card has been chosen, and isValid blocks submission while it stays -1. A card
     * parsed without an "id" also gets -1, so choosing it still fails validation.
     */
    private int selectedCardId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated before UI is built, since UI is constructed from this root.
        view = inflater.inflate(R.layout.fragment_charge_card, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);
        // The form stays hidden behind a progress spinner until this request returns.
        getBankCards();
    }

    /**
     * Clearing first keeps repeated fetches from duplicating rows. For example, three cards of
     * which only the second is an installment card give a single row.
     */
    private void setBankCardList() {
        bankCardList.clear();
        for (BankCard bankCard : bankCards) {
            if (bankCard.isInstallment()) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("id", bankCard.getId());
                hashMap.put("text", bankCard.getCardNumber());
                bankCardList.add(hashMap);
            }
        }
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { handleBack(); }
        });

        ui.txtCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is also empty while the fetch is still running or after it failed, so
                // the user gets this toast instead of a popup.
                if(bankCardList.size() == 0){
                    ((ActivityMain)activity).showToast("هنوز کارت سازمانی ثبت نکرده اید");
                }
                else {
                    final SimpleAdapter simpleAdapter = new SimpleAdapter(G.context, bankCardList,
                            R.layout.layout_item_popup_menu_window_white, new String[]{"text"}, new int[]{R.id.txtTitle});
                    View popupView = G.inflater.inflate(R.layout.layout_popup_menu_window_white, null);
                    // The popup is as wide as the card field, so the drop-down lines up under it.
                    final PopupWindow menu = new PopupWindow(popupView, /*width*/ ui.txtCard.getWidth(), /*height*/ ViewGroup.LayoutParams.WRAP_CONTENT);
                    ListView listView = popupView.findViewById(R.id.listView);
                    listView.setAdapter(simpleAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            // Positions match bankCardList order because the adapter is built on
                            // that same list, so the stored id belongs to the tapped row.
                            selectedCardId = (int) bankCardList.get(position).get("id");
                            // The field shows the card number, while the id is kept only in
                            // selectedCardId.
                            ui.txtCard.setText((String) bankCardList.get(position).get("text"));
                            menu.dismiss();
                        }
                    });

                    //configuration
                    menu.setFocusable(true);
                    // Outside touches are handled here and again in the interceptor below; the
                    // background drawable goes with this setting, since PopupWindow uses one for
                    // outside-touch handling.
                    menu.setOutsideTouchable(true);
                    menu.setBackgroundDrawable(new BitmapDrawable());
                    menu.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            final int x = (int) motionEvent.getX();
                            final int y = (int) motionEvent.getY();

                            // Coordinates are relative to the popup content, so a press at y = -20
                            // (above the list) or at x equal to the popup width counts as outside.
                            // It closes the menu and consumes the event.
                            if ((motionEvent.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= popupView.getWidth()) || (y < 0) || (y >= popupView.getHeight()))) {
                                menu.dismiss();
                                return true;
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                menu.dismiss();
                                return true;
                            }
                            // Returning false lets touches inside the bounds reach the list rows,
                            // so item clicks still work.
                            return false;
                        }
                    });
                    // Elevation is only available from Lollipop on, so older devices show the
                    // popup flat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        menu.setElevation(.5f);
                    }
                    menu.showAsDropDown(ui.txtCard);
                }
            }
        });

        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isValid()){
                    HelperScreen.hideSoftKeyboard(ui.edtPrice);
                    payment();
                }
            }
        });
    }

    /**
     * The card is checked before the amount. Only an empty amount is rejected, and the text is
     * sent unchanged.
     */
    private boolean isValid() {
        if(selectedCardId == -1){
            ((ActivityMain)activity).showToast("لطفا کارت سازمانی خود را انتخاب کنید");
            return false;
        }
        else if(ui.edtPrice.getText().toString().isEmpty()){
            ((ActivityMain)activity).showToast("لطفا مبلغ پرداختی را وارد نمایید");
            return false;
        }
        return true;
    }

    private void getBankCards() {
        // Only the spinner is shown while loading; the callbacks below decide between the form and
        // the message panel.
        ui.layoutMessage.setVisibility(View.GONE);
        ui.scrollView.setVisibility(View.GONE);
        ui.progress.setVisibility(View.VISIBLE);

        WebModule.getBankCards(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonResponse, String requestUrl) {
                ui.scrollView.setVisibility(View.VISIBLE);
                ui.progress.setVisibility(View.GONE);
                // A false result goes to onError, which hides the form again and shows the message.
                if(WebModule.getValue(jsonResponse, "result", false)){
                    // "data" is an array whose first element holds the payload; the empty defaults
                    // mean a missing field yields an empty card list instead of an exception.
                    JSONObject jsonData = WebModule.getValue(WebModule.getValue(jsonResponse, "data", new JSONArray()), 0, new JSONObject());
                    bankCards.clear();
                    JSONArray bankCardsArray = WebModule.getValue(jsonData, "bankCards", new JSONArray());
                    for(int i = 0; i < bankCardsArray.length(); i++){
                        JSONObject object = WebModule.getValue(bankCardsArray, i, new JSONObject());
                        BankCard bankCard = new BankCard();
                        bankCard.setId(WebModule.getValue(object, "id", -1));
                        bankCard.setBankLogo(WebModule.getValue(object, "bankLogo", ""));
                        bankCard.setBankName(WebModule.getValue(object, "bankName", ""));
                        bankCard.setCardNumber(WebModule.getValue(object, "bankCardNumber", ""));
                        bankCard.setOrganization(WebModule.getValue(object, "organization", ""));
                        // Only the integer 1 marks an installment card; any other value or a
                        // missing key gives false, and such cards never appear in the drop-down.
                        bankCard.setInstallment(WebModule.getValue(object, "isInstallmentCard", 0) == 1);
                        bankCards.add(bankCard);
                    }
                    setBankCardList();
                } else {
                    onError(WebModule.getMessage(jsonResponse), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ui.scrollView.setVisibility(View.GONE);
                ui.progress.setVisibility(View.GONE);
                ui.layoutMessage.setVisibility(View.VISIBLE);
                ui.txtMessage.setText(error);
            }
        });
    }

    private void payment(){
        // The button is disabled and its label swapped for a spinner until a callback restores it,
        // so it cannot be tapped again while the request is running.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);


        WebModule.chargeCard(selectedCardId, ui.edtPrice.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonResponse, String requestUrl) {
                if(WebModule.getValue(jsonResponse, "result", false)){
                    JSONObject jsonData = WebModule.getValue(WebModule.getValue(jsonResponse, "data", new JSONArray()), 0, new JSONObject());
                    // The button is restored before leaving, in case the fragment is shown again.
                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);
                    // The screen goes back before the payment URL is opened; an empty URL is
                    // passed on if the response lacks one.
                    handleBack();
                    IntentManager.newInstance(activity).urlIntent(WebModule.getValue(jsonData, "paymentUrl", ""));
                } else {
                    onError(WebModule.getMessage(jsonResponse), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                // A failed charge keeps the form filled in and the card selected, so the user can
                // simply submit again.
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ((ActivityMain)activity).showToast(error);
            }
        });
    }


    @Override
    public void onDestroy() {
        // The keyboard opened for the amount field could otherwise stay open after the screen is
        // gone.
        HelperScreen.hideSoftKeyboard(ui.edtPrice);
        super.onDestroy();
    }

    /**
     * Holds the widgets this screen uses; the constructor hands the inflated root to UIHelper.
     */
    public class UI extends UIHelper {
        public ImageView imgBack;
        public CustomTextView txtCard, txtPrice, txtSubmit, txtMessage;
        public FrameLayout frameSubmit;
        public CustomEditText edtPrice;
        public SpinKitView progress, progressSubmit;
        public ScrollView scrollView;
        public LinearLayout layoutMessage;

        public UI(View view) {
            super(view);
        }
    }
}

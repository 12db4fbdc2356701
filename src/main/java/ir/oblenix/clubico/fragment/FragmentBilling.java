/*
 * Pays a utility bill through a chosen bank gateway. getChargeList loads the gateways and the bill
 * types; the user then picks a type from a popup list, types a bill id and a payment id, and taps
 * a gateway logo. Submit validates these and calls payment, which on success closes the screen and
 * opens the payment URL the server returns. selectedProduct and selectedGid use -1 for "nothing
 * chosen". They are set by the popup and the logo clicks, checked by isValid and sent by payment.
 * The popup and the logo row stay empty until a load has succeeded.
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
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.Bank;
import ir.oblenix.clubico.model.OperatorProduct;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBilling extends FragmentBase {

     private UI ui;

    /**
     * Gateways parsed from the last successful load; setupBanks builds one logo per entry.
     */
    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<OperatorProduct> products = new ArrayList<>();
    /**
     * Holds products as maps with keys id and text, in the same order, because the popup's
     * SimpleAdapter reads them from there.
     */
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();
    /**
     * Stays -1 until a logo is tapped, or is set automatically when exactly one gateway comes
     * back.
     */
    private int selectedGid = -1;
    private int selectedProduct = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_billing, container, false);

        ui = new UI(view);

        init();

        return view;
    }

    private void init() {

        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        getChargeList();
    }

    /**
     * Rebuilt from products in order, so a popup row position maps to the same product index.
     */
    private void setProductList() {

        productList.clear();
        for (OperatorProduct product : products) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", product.getId());
            map.put("text", product.getTitle());
            productList.add(map);
        }
    }

    @Override
    public void setOnClicks() {

        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        ui.txtProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new adapter and popup are built on every tap from the current productList, so
                // an empty load gives an empty popup.
                SimpleAdapter adapter = new SimpleAdapter(G.context, productList, R.layout.layout_item_popup_menu_window_white, new String[]{"text"}, new int[]{R.id.txtTitle});
                final View dropdownView = G.inflater.inflate(R.layout.layout_popup_menu_window_white, null);
                // The popup takes the product field's width and grows only as tall as its content.
                final PopupWindow menu = new PopupWindow(dropdownView, ui.txtProduct.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                ListView listView = dropdownView.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Stores the product id, not the row position; the boxed value put in
                        // setProductList is cast back to int.
                        selectedProduct = (int) productList.get(position).get("id");

                        ui.txtProduct.setText((String) productList.get(position).get("text"));

                        // The price is found by id in products; if several entries share an id,
                        // the last match sets the text.
                        for (OperatorProduct product : products) {
                            if (product.getId() == selectedProduct) {
                                ui.txtPrice.setText(HelperString.formatPrice(product.getPrice()));
                            }
                        }

                        menu.dismiss();
                    }
                });
                // Focusable, outside-touchable and a background drawable are set together so that
                // touches outside the popup reach it and can dismiss it.
                menu.setFocusable(true);
                menu.setOutsideTouchable(true);
                menu.setBackgroundDrawable(new BitmapDrawable());
                // Dismiss the popup on any touch outside its bounds
                menu.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Coordinates are relative to the popup content. For example X = -5, or Y
                        // equal to the content height, counts as outside on ACTION_DOWN.
                        int X = (int) event.getX();
                        int Y = (int) event.getY();

                        if (event.getAction() == MotionEvent.ACTION_DOWN && (X < 0 || X >= dropdownView.getWidth() || Y < 0 || Y >= dropdownView.getHeight()))
                            menu.dismiss();

                        else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                            menu.dismiss();

                        else return false;

                        // Only dismissing touches are consumed; inside touches return false above
                        // so list clicks still reach the ListView.
                        return true;
                    }
                });
                // setElevation exists only from API 21, so older devices get no elevation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    menu.setElevation(0.5f);

                menu.showAsDropDown(ui.txtProduct);
            }
        });

        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keyboard is hidden and the request sent only after every check passes.
                if (isValid()) {
                    HelperScreen.hideSoftKeyboard(ui.edtBillId);
                    HelperScreen.hideSoftKeyboard(ui.edtPaymentId);
                    payment();
                }
            }
        });
    }

    /**
     * Checks run in this order: type, bill id, payment id, gateway. Only the first failure shows
     * its toast. The text fields are checked only for emptiness, so a value of spaces passes.
     */
    private boolean isValid() {

        if (selectedProduct == -1) {
            ((ActivityMain) activity).showToast("لطفا نوع قبض را انتخاب کنید");
            return false;
        } else if (ui.edtBillId.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا شناسه قبض خود وارد کنید");
            return false;
        } else if (ui.edtPaymentId.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا شناسه پرداخت خود وارد کنید");
            return false;
        } else if (selectedGid == -1) {
            ((ActivityMain) activity).showToast("لطفا درگاه بانکی را انتخاب کنید");
            return false;
        } else
            return true;
    }

    private void getChargeList() {

        // Before the request, the form and message are hidden and only the spinner shows.
        ui.layoutMessage.setVisibility(View.GONE);
        ui.scrollView.setVisibility(View.GONE);
        ui.progress.setVisibility(View.VISIBLE);

        WebModule.getChargeList(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject object, String requestUrl) {

                // The form is shown and the spinner hidden before result is checked; a false result
                // goes to onError, which hides the form again and shows the message.
                ui.scrollView.setVisibility(View.VISIBLE);
                ui.progress.setVisibility(View.GONE);

                if (WebModule.getValue(object, "result", false)) {
                    // The gateways and bill types both sit in data[0]; a missing level falls back
                    // to an empty array or object.
                    object = WebModule.getValue(WebModule.getValue(object, "data", new JSONArray()), 0, new JSONObject());

                    JSONArray jsonArray = WebModule.getValue(object, "banks", new JSONArray());
                    banks.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = WebModule.getValue(jsonArray, i, new JSONObject());

                        Bank bank = new Bank();
                        bank.setGid(WebModule.getValue(jsonObject, "gid", -1));
                        bank.setName(WebModule.getValue(jsonObject, "name", ""));
                        bank.setLogo(WebModule.getValue(jsonObject, "logo", ""));

                        banks.add(bank);
                    }

                    // Bill types are read from the pins array, and only id and title are parsed
                    // into each product.
                    jsonArray = WebModule.getValue(object, "pins", new JSONArray());
                    products.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = WebModule.getValue(jsonArray, i, new JSONObject());

                        OperatorProduct product = new OperatorProduct();
                        product.setId(WebModule.getValue(jsonObject, "id", -1));
                        product.setTitle(WebModule.getValue(jsonObject, "title", ""));

                        products.add(product);
                    }

                    // Banks and products are pushed into the UI only after a true result.
                    setupData();
                } else {
                    // A false result goes to onError, which hides the form again that was just
                    // shown above.
                    onError(WebModule.getMessage(object), requestUrl);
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

    private void setupData() {

        setupBanks();
        setProductList();
    }

    /**
     * Rebuilds the whole logo row on each call. With gateways 3 and 7 and selectedGid 7, logo 7 is
     * drawn at alpha 1 and logo 3 at 0.4.
     */
    private void setupBanks() {

        ui.layoutBanks.removeAllViews();
        for (final Bank bank : banks) {
            ImageView imageView = (ImageView) G.inflater.inflate(R.layout.layout_item_bank, ui.layoutBanks, false);

            // The logo value is used as the full image address, with no base prefix added.
            ImageHelper.loadImage(bank.getLogo(), imageView, R.drawable.transparent);

            imageView.setAlpha(0.4f);
            if (bank.getGid() == selectedGid)
                imageView.setAlpha(1f);

            // A single gateway is selected automatically, so the user never has to tap it.
            if (banks.size() == 1) {
                selectedGid = bank.getGid();
                imageView.setAlpha(1f);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap stores the gid and redraws the row so that only the tapped logo is
                    // fully opaque.
                    selectedGid = bank.getGid();
                    setupBanks();
                }
            });

            ui.layoutBanks.addView(imageView);
        }
    }

    private void payment() {

        // The submit frame is disabled while the request runs, so a second tap cannot send it
        // twice.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);

        // The field texts are sent exactly as typed, with no trimming.
        WebModule.bill(selectedGid, selectedProduct, ui.edtBillId.getText().toString(), ui.edtPaymentId.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject object, String requestUrl) {

                if (WebModule.getValue(object, "result", false)) {
                    object = WebModule.getValue(WebModule.getValue(object, "data", new JSONArray()), 0, new JSONObject());

                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);

                    // The screen is closed first, then the returned paymentUrl is opened; an empty
                    // string is passed if the key is missing.
                    handleBack();
                    IntentManager.newInstance(activity).urlIntent(WebModule.getValue(object, "paymentUrl", ""));
                } else {
                    onError(WebModule.getMessage(object), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {

                // Re-enables submit so the user can correct the input and retry.
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);

                ((ActivityMain) activity).showToast(error);
            }
        });
    }

    @Override
    public void onDestroy() {

        // Hides the keyboard from both fields so it does not stay open after the screen goes away.
        HelperScreen.hideSoftKeyboard(ui.edtBillId);
        HelperScreen.hideSoftKeyboard(ui.edtPaymentId);

        super.onDestroy();
    }

    public class UI extends UIHelper {

        public ImageView imgBack;
        public SpinKitView progress;
        public LinearLayout layoutMessage;
        public CustomTextView txtMessage;

        public ScrollView scrollView;
        public LinearLayout layoutBanks;
        public CustomTextView txtProduct;
        public CustomTextView txtPrice;
        public CustomEditText edtBillId;
        public CustomEditText edtPaymentId;
        public FrameLayout frameSubmit;
        public SpinKitView progressSubmit;
        public CustomTextView txtSubmit;

        public UI(View view) {
            super(view);
        }
    }
}

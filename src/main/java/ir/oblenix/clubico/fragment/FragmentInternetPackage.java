/*
 * Lets the user buy a product for a mobile number. It loads operators, their products and the
 * payment gateways from the web service. As the number is typed, it works out the operator from
 * the number's prefix and offers that operator's products in a drop-down. The chosen product id
 * and gateway gid sit in fields shared by the text watcher, the pop-up, the bank row and the
 * submit handler. Submitting checks the form, sends the gid, product id and number to buyCharge,
 * and on success goes back and opens the returned payment URL.
 */
package ir.oblenix.clubico.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import ir.oblenix.clubico.model.Operator;
import ir.oblenix.clubico.model.OperatorProduct;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentInternetPackage extends FragmentBase {

    /**
     * Both lists are cleared and refilled on each successful load and stay empty until then, so a
     * number typed before the response finds no operator.
     */
    private ArrayList<Operator>         operators = new ArrayList<>();
    private ArrayList<Bank>             banks = new ArrayList<>();

    private Operator                    selectedOperator;
    /**
     * Each map holds "id" (the product id) and "text" (its title). The adapter shows "text", and
     * an item click reads both by the same position.
     */
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();

    /**
     * The value -1 means nothing is chosen. isValid rejects a gid of -1, and selectedProduct goes
     * back to -1 whenever the operator changes.
     */
    private int                         selectedGid = -1;
    private int                         selectedProduct = -1;

    /**
     * Holds the views this fragment touches and is built from the inflated root view.
     */
    private UI                          ui;
    public class UI extends UIHelper {
        public ImageView imgBack;
        public SpinKitView progress;
        public LinearLayout layoutMessage;
        public CustomTextView txtMessage;
        public ScrollView scrollView;

        public CustomEditText edtMobile;
        public ImageView imgOperator;
        public CustomTextView txtProduct;

        public CustomTextView txtPrice;
        public LinearLayout layoutBanks;

        public FrameLayout frameSubmit;
        public CustomTextView txtSubmit;
        public SpinKitView progressSubmit;

        public UI(View view) {
            super(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_charge_mobile, container, false);

        ui = new UI(view);

        // init reads ui fields, so it must run after ui is assigned.
        init();

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // Starts the load before the watcher is attached, so the operators list may still be empty
        // when the first characters arrive.
        getChargeList();

        ui.edtMobile.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Empty text skips the operator update, so clearing the field keeps the last
                // operator, logo and product list.
                if (!arg0.toString().isEmpty()) {
                    // This is a reference comparison. selectOperator hands back the same object
                    // from operators for the same oid, so typing more digits of the same prefix
                    // keeps the chosen product.
                    Operator previous = selectedOperator;
                    setupOperator(arg0.toString());

                    // A product chosen for another operator, or for none, is no longer chosen.
                    if (selectedOperator != previous) {
                        selectedProduct = -1;
                        ui.txtProduct.setText("");
                        ui.txtPrice.setText("");
                    }

                    if (selectedOperator != null)
                        ImageHelper.loadImage(selectedOperator.getLogo(), ui.imgOperator, R.drawable.transparent);
                    else
                        ui.imgOperator.setImageResource(R.drawable.ic_sim);

                    // Rebuilt on every non-empty change, so the drop-down always follows the
                    // current operator.
                    setProductList();
                }

                // Runs even for empty text and closes the keyboard once the number reaches 11
                // characters.
                if (arg0.toString().length() == 11)
                    HelperScreen.hideSoftKeyboard(ui.edtMobile);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
        });
    }

    private void setProductList() {
        // Cleared first, so with no operator the drop-down opens empty.
        productList.clear();

        if (selectedOperator == null)
            return;

        // Keeps the order of getProducts, so drop-down position i matches productList index i.
        for (OperatorProduct oProduct : selectedOperator.getProducts()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", oProduct.getId());
            map.put("text", oProduct.getTitle());
            productList.add(map);
        }
    }

    // Picks the operator from the mobile number prefix
    private void setupOperator(String mobileNumber) {
        // The order of the tests matters: "0932…" reaches the TALIYA test before the broader "093"
        // MTN test, while "0935…" falls through to MTN. A prefix matching none of the tests clears
        // the selection.
        if (mobileNumber.startsWith("091") || mobileNumber.startsWith("099") || mobileNumber.startsWith("099"))
            selectOperator("MCI");
        else if (mobileNumber.startsWith("0932"))
            selectOperator("TALIYA");
        else if (mobileNumber.startsWith("093") || mobileNumber.startsWith("090") || mobileNumber.startsWith("0941"))
            selectOperator("MTN");
        else if (mobileNumber.startsWith("092"))
            selectOperator("RIGHTEL");
        else
            selectedOperator = null;
    }

    /**
     * Selects no operator when none with this oid was loaded; the match ignores case and the last
     * matching entry wins.
     */
    private void selectOperator(String oid) {
        // Reset first, so an oid missing from the loaded list leaves no operator rather than the
        // previous one.
        selectedOperator = null;
        for (Operator operator : operators)
            if (operator.getOid().equalsIgnoreCase(oid))
                selectedOperator = operator;
    }

    @Override
    public void setOnClicks() {
        // imgBack
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        // frameSubmit
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // payment runs only after every check in isValid passes.
                if (isValid()) {
                    HelperScreen.hideSoftKeyboard(ui.edtMobile);
                    payment();
                }
            }
        });

        // txtProduct
        ui.txtProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new adapter is built on each click from the current productList, so it shows
                // the latest operator's products.
                SimpleAdapter adapter = new SimpleAdapter(G.context, productList,
                        R.layout.layout_item_popup_menu_window_white,
                        new String[] {"text"},
                        new int[] {R.id.txtTitle});

                final View popupView = G.inflater.inflate(R.layout.layout_popup_menu_window_white, null);
                // The pop-up is as wide as txtProduct and tall enough for its list.
                final PopupWindow menu = new PopupWindow(popupView, ui.txtProduct.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                ListView listView = popupView.findViewById(R.id.listView);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The cast relies on the "id" value that setProductList stored from getId.
                        selectedProduct = (int) productList.get(i).get("id");
                        ui.txtProduct.setText((String) productList.get(i).get("text"));

                        // Looks the price up by id. If several products share an id, the last
                        // match sets the text.
                        for (OperatorProduct oProduct : selectedOperator.getProducts()) {
                            if (oProduct.getId() == selectedProduct)
                                ui.txtPrice.setText(HelperString.formatPrice(oProduct.getPrice()));
                        }

                        menu.dismiss();
                    }
                });

                // Focusable, outside-touchable and a background drawable together let a touch
                // outside the pop-up close it.
                menu.setFocusable(true);
                menu.setOutsideTouchable(true);
                menu.setBackgroundDrawable(new BitmapDrawable());
                menu.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int x = (int)event.getX();
                        int y = (int)event.getY();
                        // Touch coordinates are relative to the pop-up. A press outside its
                        // bounds, or an ACTION_OUTSIDE event, dismisses it and consumes the touch,
                        // while touches inside go on to the list.
                        if (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= popupView.getWidth() || y < 0 || y >= popupView.getHeight()))
                        {
                            menu.dismiss();
                            return true;
                        }
                        else if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                        {
                            menu.dismiss();
                            return true;
                        }
                        else
                            return false;
                    }
                });

                // setElevation exists only from Lollipop on, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    menu.setElevation(0.5f);

                menu.showAsDropDown(ui.txtProduct);
            }
        });
    }

    /**
     * Runs the checks in order. The first failure shows its toast and returns false, so only one
     * message appears per tap.
     */
    private boolean isValid() {
        if (ui.edtMobile.getText().toString().isEmpty()) {
            ((ActivityMain)activity).showToast("لطفا شماره موبایل برای شارژ را وارد کنید");
            return false;
        }

        if (!HelperString.isMobile(ui.edtMobile.getText().toString())) {
            ((ActivityMain)activity).showToast("شماره موبایل صحبح نیست");
            return false;
        }

        // The product is judged by txtProduct's text, which the watcher clears whenever the
        // operator changes.
        if (ui.txtProduct.getText().toString().isEmpty()) {
            ((ActivityMain)activity).showToast("لطفا نوع شارژ را انتخاب کنید");
            return false;
        }

        // Fails until a bank image has been tapped, since selectedGid starts at -1.
        if (selectedGid == -1) {
            ((ActivityMain)activity).showToast("لطفا درگاه بانکی را انتخاب کنید");
            return false;
        }

        return true;
    }

    private void getChargeList() {
        // Loading state: the message and the form are hidden and only the spinner shows.
        ui.layoutMessage.setVisibility(View.GONE);
        ui.scrollView.setVisibility(View.GONE);
        ui.progress.setVisibility(View.VISIBLE);

        WebModule.getChargeList(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // The form is shown before "result" is checked. The else branch hides it again.
                ui.scrollView.setVisibility(View.VISIBLE);
                ui.progress.setVisibility(View.GONE);

                // A response without a true "result" goes to onError, which hides the scroll view
                // again and shows the message.
                if (WebModule.getValue(response, "result", false)) {
                    // Only the first element of "data" is read. Missing keys fall back to empty
                    // arrays or objects, so the loops below just run zero times.
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject section = WebModule.getValue(data, 0, new JSONObject());

                    JSONArray operators = WebModule.getValue(section, "operators", new JSONArray());
                    // Cleared before the refill, so a repeated load replaces the entries rather
                    // than adding duplicates.
                    FragmentInternetPackage.this.operators.clear();
                    for (int j = 0; j < operators.length(); j++) {
                        JSONObject operator = WebModule.getValue(operators, j, new JSONObject());

                        Operator mOperator = new Operator();
                        // Missing fields default to -1 for ids and to "" for text.
                        mOperator.setId     (WebModule.getValue(operator, "id", -1));
                        mOperator.setOid    (WebModule.getValue(operator, "oid", ""));
                        mOperator.setDoid   (WebModule.getValue(operator, "doid", ""));
                        mOperator.setName   (WebModule.getValue(operator, "name", ""));
                        mOperator.setLogo   (WebModule.getValue(operator, "logo", ""));

                        JSONArray products = WebModule.getValue(operator, "products", new JSONArray());
                        ArrayList<OperatorProduct> operatorProducts = new ArrayList<>();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = WebModule.getValue(products, i, new JSONObject());

                            OperatorProduct operatorProduct = new OperatorProduct();
                            operatorProduct.setId   (WebModule.getValue(product, "id", -1));
                            operatorProduct.setOid  (WebModule.getValue(product, "oid", ""));
                            operatorProduct.setTitle(WebModule.getValue(product, "title", ""));
                            operatorProduct.setPrice(WebModule.getValue(product, "price", ""));
                            operatorProducts.add(operatorProduct);
                        }
                        mOperator.setProducts(operatorProducts);

                        FragmentInternetPackage.this.operators.add(mOperator);
                    }

                    JSONArray banks = WebModule.getValue(section, "banks", new JSONArray());
                    FragmentInternetPackage.this.banks.clear();
                    for (int j = 0; j < banks.length(); j++) {
                        JSONObject bank = WebModule.getValue(banks, j, new JSONObject());

                        Bank mBank = new Bank();
                        mBank.setGid    (WebModule.getValue(bank, "gid", -1));
                        mBank.setName   (WebModule.getValue(bank, "name", ""));
                        mBank.setLogo   (WebModule.getValue(bank, "logo", ""));
                        FragmentInternetPackage.this.banks.add(mBank);
                    }

                    // Only the bank row is drawn here. The product list is built later from the
                    // watcher.
                    setupData();
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String errMessage, String requestUrl) {
                // Shared by transport errors and by false results, and it shows the server's
                // message in place of the form.
                ui.scrollView.setVisibility(View.GONE);
                ui.progress.setVisibility(View.GONE);
                ui.layoutMessage.setVisibility(View.VISIBLE);
                ui.txtMessage.setText(errMessage);
            }
        });
    }

    private void setupData() {
        setupBanks();
    }

    private void setupBanks() {
        // The whole row is rebuilt on every call. For example, after gid 3 is tapped, bank 3's
        // image shows at full alpha and the others at 0.4.
        ui.layoutBanks.removeAllViews();

        for (final Bank bank : banks) {
            ImageView imgBank = (ImageView) G.inflater.inflate(R.layout.layout_item_bank, ui.layoutBanks, false);
            ImageHelper.loadImage(bank.getLogo(), imgBank, R.drawable.transparent);
            imgBank.setAlpha(0.4f);

            if (bank.getGid() == selectedGid)
                imgBank.setAlpha(1f);

            imgBank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped gid and then redraws the row, so the highlight moves to
                    // that bank.
                    selectedGid = bank.getGid();
                    setupBanks();
                }
            });

            ui.layoutBanks.addView(imgBank);
        }
    }

    private void payment()
    {
        // Shows the spinner and disables the button while the request runs, so a second tap cannot
        // send a second purchase.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);

        WebModule.buyCharge(selectedGid, selectedProduct, ui.edtMobile.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (WebModule.getValue(response, "result", false)) {
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject section = WebModule.getValue(data, 0, new JSONObject());

                    // The button is restored before leaving the screen.
                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);

                    // Goes back before opening the URL, so the browser opens over the previous
                    // screen.
                    handleBack();

                    // Falls back to "" when the response has no paymentUrl.
                    IntentManager.newInstance(activity).urlIntent(WebModule.getValue(section, "paymentUrl", ""));
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String errMessage, String requestUrl) {
                // Restores the button so the user can retry after the toast.
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ((ActivityMain) activity).showToast(errMessage);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes the keyboard while ui.edtMobile still exists, before the base class tears down.
        HelperScreen.hideSoftKeyboard(ui.edtMobile);

        super.onDestroy();
    }
}

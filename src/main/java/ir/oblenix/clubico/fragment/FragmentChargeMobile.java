/*
 * Lets the user top up a mobile number. On creation it fetches operators with their products,
 * along with the payment banks. Each typed number's prefix is matched to an operator, whose
 * products fill a dropdown. The steps share state: operators and banks come from the fetch,
 * selectedOperator from the text watcher, productList from setProductList, selectedProduct from
 * the dropdown and selectedGid from the bank row. On submit, isValid checks the number, product
 * and bank, then payment sends selectedGid, selectedProduct and the number and opens the returned
 * payment URL. Until the fetch succeeds the operator list is empty, so no number matches an
 * operator.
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

public class FragmentChargeMobile extends FragmentBase {

    private UI ui;
    private ArrayList<Operator> operators = new ArrayList<>();
    private Operator selectedOperator;
    private ArrayList<Bank> banks = new ArrayList<>();
    /**
     * Dropdown rows for the current operator, each a map with "id" (the product id) and "text"
     * (its title); the SimpleAdapter shows only "text".
     */
    private ArrayList<HashMap<String, Object>> productList = new ArrayList<>();

    /**
     * -1 means no bank gateway is chosen, and isValid refuses to submit while it stays -1;
     * setupBanks sets it on its own when exactly one bank is returned.
     */
    private int selectedGid = -1;
    /**
     * Id of the chosen product, -1 when none; it is sent with the purchase and reset to -1
     * whenever the matched operator changes.
     */
    private int selectedProduct = -1;

    public FragmentChargeMobile() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_charge_mobile, container, false);
        ui = new UI(view);
        // init runs only after ui is built, since it reads the views ui holds.
        init();
        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // Started before the watcher is attached; the request is asynchronous, so the operator
        // list may still be empty when the first text arrives.
        getChargeList();

        ui.edtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text leaves the operator, logo and product list as they were.
                if (!s.toString().isEmpty()) {
                    // Kept to detect an operator change, compared by reference below.
                    Operator previous = selectedOperator;
                    setupOperator(s.toString());

                    // A product chosen for another operator, or for none, is no longer chosen.
                    if (selectedOperator != previous) {
                        selectedProduct = -1;
                        ui.txtProduct.setText("");
                        ui.txtPrice.setText("");
                    }

                    if (selectedOperator != null) {
                        ImageHelper.loadImage(selectedOperator.getLogo(), ui.imgOperator, R.drawable.transparent);
                    } else {
                        // No prefix match, or an operator list not yet loaded, shows the generic
                        // SIM icon.
                        ui.imgOperator.setImageResource(R.drawable.ic_sim);
                    }

                    setProductList();
                }

                // At 11 characters, a full number such as 0912 followed by seven digits, the
                // keyboard is hidden.
                if (s.toString().length() == 11) {
                    HelperScreen.hideSoftKeyboard(ui.edtMobile);
                }
            }
        });

    }

    /**
     * The list is rebuilt on every text change; the product chosen is cleared by the text watcher
     * when the operator changes.
     */
    private void setProductList() {
        // Cleared first, so with no operator the dropdown is empty, which the product click
        // handler reports with a toast.
        productList.clear();

        if (selectedOperator == null) {
            return;
        }

        for (OperatorProduct product : selectedOperator.getProducts()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("id", product.getId());
            item.put("text", product.getTitle());
            productList.add(item);
        }
    }

    // Picks the operator from the number's prefix
    private void setupOperator(String number) {
        // Tests run in order and the first matching prefix wins: 0932 is tested before the broader
        // 093, so 0932... picks TALIYA while 0935... falls through to MTN.
        if (number.startsWith("091") || number.startsWith("099") || number.startsWith("099")) {
            selectOperator("MCI");
        } else if (number.startsWith("0932")) {
            selectOperator("TALIYA");
        } else if (number.startsWith("093") || number.startsWith("090") || number.startsWith("0941")) {
            selectOperator("MTN");
        } else if (number.startsWith("092")) {
            selectOperator("RIGHTEL");
        } else {
            // An unknown prefix clears the operator rather than keeping the previous one.
            selectedOperator = null;
        }
    }

    /**
     * The last operator whose oid matches, ignoring case, wins. If nothing matches, as while the
     * operator list is still empty before getChargeList returns, no operator is selected.
     */
    private void selectOperator(String oid) {
        selectedOperator = null;
        for (Operator operator : operators) {
            if (operator.getOid().equalsIgnoreCase(oid)) {
                selectedOperator = operator;
            }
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

        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until every check passes; a failed check shows only its toast.
                if (isValid()) {
                    HelperScreen.hideSoftKeyboard(ui.edtMobile);

                    payment();
                }
            }
        });

        ui.txtProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list means no operator is matched or it has no products.
                if (productList.size() == 0) {
                    ((ActivityMain) activity).showToast("شارژی موجود نیست");
                    return;
                }

                // Only the "text" key is displayed; "id" is read back by position when an item is
                // clicked.
                SimpleAdapter adapter = new SimpleAdapter(G.context, productList, R.layout.layout_item_popup_menu_window_white, new String[]{"text"}, new int[]{R.id.txtTitle});

                final View popupView = G.inflater.inflate(R.layout.layout_popup_menu_window_white, null);
                // The popup is as wide as the product field and as tall as its content.
                final PopupWindow menu = new PopupWindow(popupView, ui.txtProduct.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                ListView listView = popupView.findViewById(R.id.listView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows in the popup list keep productList's order, so the clicked position
                        // gives both the id and the title.
                        selectedProduct = (int) productList.get(position).get("id");

                        ui.txtProduct.setText((String) productList.get(position).get("text"));

                        // The price is found by id among the operator's products; if several share
                        // the id, the last one's price is what stays shown.
                        for (OperatorProduct product: selectedOperator.getProducts()) {
                            if (product.getId() == selectedProduct) {
                                ui.txtPrice.setText(HelperString.formatPrice(product.getPrice()));
                            }
                        }
                        menu.dismiss();
                    }
                });
                // Focusable, with outside touches enabled and a background set, so touches outside
                // the popup are delivered to it.
                menu.setFocusable(true);
                menu.setOutsideTouchable(true);
                menu.setBackgroundDrawable(new BitmapDrawable());
                menu.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // A press outside the popup's bounds, or an ACTION_OUTSIDE event,
                        // dismisses the menu and consumes the touch; anything else passes on to
                        // the list.
                        if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= popupView.getWidth()) || (y < 0) || (y >= popupView.getHeight()))) {
                            menu.dismiss();
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            menu.dismiss();
                            return true;
                        }

                        return false;
                    }
                });
                // Elevation is only available from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    menu.setElevation(0.5f);
                }
                menu.showAsDropDown(ui.txtProduct);
            }
        });
    }

    private boolean isValid() {
        // Checks run in screen order and stop at the first failure, so only one toast is shown.
        if (ui.edtMobile.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا شماره موبایل برای شارژ را وارد کنید");
            return false;
        }

        if (!HelperString.isMobile(ui.edtMobile.getText().toString())) {
            ((ActivityMain) activity).showToast("شماره موبایل صحبح نیست");
            return false;
        }

        // The product is checked through its displayed title, which the text watcher clears
        // whenever the operator changes.
        if (ui.txtProduct.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا نوع شارژ را انتخاب کنید");
            return false;
        }

        if (selectedGid == -1) {
            ((ActivityMain) activity).showToast("لطفا درگاه بانکی را انتخاب کنید");
            return false;
        }

        return true;
    }

    /**
     * While the list is loading, only the progress view is shown. A false "result" goes to onError,
     * which hides the content again and shows the message.
     */
    private void getChargeList () {
        ui.layoutMessage.setVisibility(View.GONE);
        ui.scrollView.setVisibility(View.GONE);
        ui.progress.setVisibility(View.VISIBLE);

        WebModule.getChargeList(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                ui.scrollView.setVisibility(View.VISIBLE);
                ui.progress.setVisibility(View.GONE);

                // A missing "result" counts as false.
                boolean result = WebModule.getValue(jsonObject, "result", false);


                if (result) {
                    JSONArray data = WebModule.getValue(jsonObject, "data", new JSONArray());
                    // Operators and banks both sit in the first element of "data"; missing keys
                    // fall back to the defaults given here.
                    JSONObject firstNode = WebModule.getValue(data, 0, new JSONObject());

                    JSONArray operatorsArray = WebModule.getValue(firstNode, "operators", new JSONArray());

                    // Replaced, not appended, so a repeated load does not duplicate operators.
                    operators.clear();

                    for (int i = 0; i < operatorsArray.length(); i++) {
                        JSONObject node = WebModule.getValue(operatorsArray, i, new JSONObject());
                        Operator operator = new Operator();
                        // A missing numeric id becomes -1 and a missing string becomes empty.
                        operator.setId(WebModule.getValue(node, "id", -1));
                        operator.setOid(WebModule.getValue(node, "oid", ""));
                        operator.setDoid(WebModule.getValue(node, "doid", ""));
                        operator.setName(WebModule.getValue(node, "name", ""));
                        operator.setLogo(WebModule.getValue(node, "logo", ""));

                        JSONArray products = WebModule.getValue(node, "products", new JSONArray());
                        ArrayList<OperatorProduct> operatorProducts = new ArrayList<>();
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject item = WebModule.getValue(products, j, new JSONObject());

                            OperatorProduct product = new OperatorProduct();
                            product.setId(WebModule.getValue(item, "id", -1));
                            product.setOid(WebModule.getValue(item, "oid", ""));
                            product.setTitle(WebModule.getValue(item, "title", ""));
                            product.setPrice(WebModule.getValue(item, "price", ""));
                            operatorProducts.add(product);
                        }
                        operator.setProducts(operatorProducts);

                        operators.add(operator);
                    }

                    JSONArray banksArray = WebModule.getValue(firstNode, "banks", new JSONArray());

                    banks.clear();

                    for (int i = 0; i < banksArray.length(); i++) {
                        JSONObject node = WebModule.getValue(banksArray, i, new JSONObject());
                        Bank bank = new Bank();
                        bank.setGid(WebModule.getValue(node, "gid", -1));
                        bank.setName(WebModule.getValue(node, "name", ""));
                        bank.setLogo(WebModule.getValue(node, "logo", ""));

                        banks.add(bank);
                    }

                    // Only the banks are drawn here. A number typed before this point is matched
                    // to an operator only when its text changes again.
                    setupData();
                } else {
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String errorText, String requestUrl) {
                ui.scrollView.setVisibility(View.GONE);
                ui.progress.setVisibility(View.GONE);
                ui.layoutMessage.setVisibility(View.VISIBLE);
                ui.txtMessage.setText(errorText);
            }
        });
    }

    private void setupData() {
        setupBanks();
    }

    /**
     * Rebuilds the whole bank row; each bank tap calls it again to redraw which bank is selected.
     */
    private void setupBanks() {
        ui.layoutBanks.removeAllViews();

        for (Bank bank : banks) {
            ImageView imageView = (ImageView) G.inflater.inflate(R.layout.layout_item_bank, ui.layoutBanks, false);
            ImageHelper.loadImage(bank.getLogo(), imageView, R.drawable.transparent);
            // Unselected banks are drawn at 40% opacity and the selected one fully opaque.
            imageView.setAlpha(0.4f);

            if (bank.getGid() == selectedGid) {
                imageView.setAlpha(1f);
            }

            // With exactly one bank it is chosen automatically, so no tap is needed.
            if (banks.size() == 1) {
                selectedGid = bank.getGid();
                imageView.setAlpha(1f);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redrawing after storing the gid moves the full-opacity highlight to this
                    // bank.
                    selectedGid = bank.getGid();
                    setupBanks();
                }
            });

            ui.layoutBanks.addView(imageView);
        }
    }

    private void payment() {
        // The button stays disabled while the request runs, so repeated taps cannot send a second
        // purchase.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);

        WebModule.buyCharge(selectedGid, selectedProduct, ui.edtMobile.getText().toString(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                boolean result = WebModule.getValue(jsonObject, "result", false);

                if (result) {
                    JSONArray data = WebModule.getValue(jsonObject, "data", new JSONArray());
                    JSONObject firstNode = WebModule.getValue(data, 0, new JSONObject());

                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);

                    // The screen is left before the payment page opens; the URL comes from the
                    // first element of "data", or is empty if absent.
                    handleBack();

                    IntentManager.newInstance(activity).urlIntent(WebModule.getValue(firstNode, "paymentUrl", ""));
                } else {
                    // Routing through onError restores the button for a refused purchase the same
                    // way as for a failed request.
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String errorText, String requestUrl) {
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);

                ((ActivityMain) activity).showToast(errorText);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Closes any keyboard the number field opened.
        HelperScreen.hideSoftKeyboard(ui.edtMobile);

        super.onDestroy();
    }

    /**
     * Holds the views this fragment uses; the constructor passes the inflated root to UIHelper.
     */
    public class UI extends UIHelper {
        public ImageView imgBack, imgOperator;
        public CustomTextView txtProduct, txtPrice, txtSubmit, txtMessage;
        public LinearLayout layoutMessage, layoutBanks;
        public FrameLayout frameSubmit;
        public CustomEditText edtMobile;
        public ScrollView scrollView;
        public SpinKitView progress, progressSubmit;

        public UI(View view) {
            super(view);
        }
    }
}

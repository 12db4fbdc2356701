/*
 * Shows a bottom sheet of the products passed in its arguments, lets the user change each quantity
 * within stock, and pays the total to a club. onCreateView inflates the layout; initialize reads
 * the "products" and "club" arguments, builds one row per product and shows the total; then
 * setOnClicks wires the payment button. The plus and minus handlers change the Product objects in
 * place, refresh the total and call OnSelectedProductChangeListener so the caller can react. A
 * product whose count stays at zero is removed after a delay, and the sheet closes when none
 * remain. Payment sends the total and opens the URL the server returns.
 */
package ir.oblenix.clubico.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperNumber;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.model.Product;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogShoppingBag extends BottomSheetDialogFragment {

    private UI ui;
    private View view;
    private Activity activity;
    /**
     * Starts empty, so when no "products" argument is given there are no rows and the total is
     * zero; the row handlers edit these Product objects' counts directly and remove entries from
     * this list.
     */
    private ArrayList<Product> selectedProducts = new ArrayList<>();
    /** The club whose products are in the bag, from the "club" argument; payment goes to it. */
    private Club club;
    /**
     * Optional: every change is reported behind a null check, so the dialog also works with no
     * listener set.
     */
    private OnSelectedProductChangeListener onSelectedProductChangeListener;

    public void setOnSelectedProductChangeListener(OnSelectedProductChangeListener listener) {
        onSelectedProductChangeListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.dialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_shopping_bag, container, false);
        // initialize must run before setOnClicks, because it creates the ui holder that
        // setOnClicks uses.
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(G.context, view);
        if (getArguments() != null) {
            // Without a "products" key the list stays empty. "club" is read with no such check, so
            // it is null when the argument is absent.
            if (getArguments().containsKey("products"))
                selectedProducts = (ArrayList<Product>) getArguments().getSerializable("products");
            club = (Club) getArguments().getSerializable("club");
        }
        ui.switchWallet.setTypeface(G.typeface);
        setupProducts();
        // The total is shown once here; after that only the plus and minus handlers refresh it.
        updatePrice();

        // expand the sheet to the full height of the card once it is shown
        getDialog().setOnShowListener(dialog -> G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                CoordinatorLayout bottomSheet = d.findViewById(R.id.layoutRoot);
                final CardView cardView = d.findViewById(R.id.cardView);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(cardView);
                // The peek height is set to the card's measured height on both the sheet container
                // (the parent of layoutRoot) and the card, so even the collapsed state shows the
                // whole card. The zero-delay post makes this run after the show callback returns.
                BottomSheetBehavior.from((View) (bottomSheet.getParent())).setPeekHeight(cardView.getHeight());
                behavior.setPeekHeight(cardView.getHeight());
                bottomSheet.getParent().requestLayout();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, 0));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the toasts and the payment intent; the casts elsewhere require the host to be
        // ActivityMain.
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setOnClicks() {
        ui.layoutPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPayment();
            }
        });
    }

    /**
     * Pays the bag's total to the club the way FragmentPayment pays an amount: the button shows a
     * spinner and stays disabled until the server answers; a true result opens the payment URL
     * and closes the bag.
     */
    private void requestPayment() {
        ui.imgPayment.setVisibility(View.GONE);
        ui.progressPayment.setVisibility(View.VISIBLE);
        ui.layoutPayment.setEnabled(false);
        // The organization comes from the "selected_org" preference, the same key as
        // PreferencesKey.SELECTED_ORG, and defaults to -1. The amount is sent as the decimal
        // string of getTotal().
        WebModule.paymentRequest(club.getId(), AppPreferences.get("selected_org", -1), "" + getTotal(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (WebModule.getValue(response, "result", false)) {
                    // The payment URL is read from the first element of the "data" array; a
                    // missing array, object or field falls back to an empty array, object or
                    // string.
                    JSONObject object = WebModule.getValue(WebModule.getValue(response, "data", new JSONArray()), 0, new JSONObject());
                    IntentManager.newInstance(activity).urlIntent(WebModule.getValue(object, "paymentUrl", ""));
                    dismiss();
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                // On an error the icon and the enabled button come back, so the user can try
                // again.
                ui.imgPayment.setVisibility(View.VISIBLE);
                ui.progressPayment.setVisibility(View.GONE);
                ui.layoutPayment.setEnabled(true);
                ((ActivityMain) activity).showToast(error);
            }
        });
    }

    private void updatePrice() {
        long price = getTotal();

        // A zero total shows blank text instead of a formatted zero.
        if (price == 0)
            ui.txtPrice.setText("");
        else
            ui.txtPrice.setText(HelperString.formatPrice("" + price) + " تومان");
    }

    private long getTotal() {
        long price = 0;
        // Each price string is converted with HelperNumber.getLong and multiplied by its count.
        // For example, "12000" with count 2 and "5000" with count 1 give 29000. Products at count
        // zero add nothing.
        for (Product product : selectedProducts)
            price += (HelperNumber.getLong(product.getPrice()) * product.getCount());
        return price;
    }

    private void setupProducts() {
        // Old rows are cleared first, so calling this again does not duplicate them.
        ui.layoutProducts.removeAllViews();

        for (Product product : selectedProducts) {
            final View productView = G.inflater.inflate(R.layout.layout_item_shopping_bag, ui.layoutProducts, false);
            final CustomTextView txtProduct = productView.findViewById(R.id.txtProduct);
            final CustomTextView txtPrice = productView.findViewById(R.id.txtPrice);
            final CustomTextView txtCount = productView.findViewById(R.id.txtCount);
            final ImageView imgProduct = productView.findViewById(R.id.imgProduct);
            final ImageView imgMinus = productView.findViewById(R.id.imgMinus);
            final ImageView imgPlus = productView.findViewById(R.id.imgPlus);

            txtProduct.setText(product.getName());
            txtPrice.setText(HelperString.formatPrice(product.getPrice()));
            txtCount.setText("" + product.getCount());

            imgMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count never goes below zero; at zero a tap does nothing.
                    if (product.getCount() > 0) {
                        product.setCount(product.getCount() - 1);
                        txtCount.setText("" + product.getCount());
                        updatePrice();
                        if (onSelectedProductChangeListener != null)
                            onSelectedProductChangeListener.onChanged();

                        // remove the item shortly after its count drops to zero
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The count is checked again when the 500 ms delay ends. If the
                                // user taps plus in the meantime (count 1 → 0 → 1), the row stays.
                                // Otherwise the product is removed from both the list and the
                                // layout, and the sheet closes once the list is empty.
                                if (product.getCount() == 0) {
                                    selectedProducts.remove(product);
                                    ui.layoutProducts.removeView(productView);
                                    if (onSelectedProductChangeListener != null)
                                        onSelectedProductChangeListener.onChanged();
                                    if (selectedProducts.size() == 0)
                                        dismiss();
                                }
                            }
                        }, 500);
                    }
                }
            });

            imgPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is capped at the product's stock. With stock 3 and count 3, a tap
                    // shows a toast that includes the stock number instead of adding one.
                    if (product.getCount() < product.getStock()) {
                        product.setCount(product.getCount() + 1);
                        txtCount.setText("" + product.getCount());
                        updatePrice();
                        if (onSelectedProductChangeListener != null)
                            onSelectedProductChangeListener.onChanged();
                    } else
                        ((ActivityMain) activity).showToast("حداکثر " + product.getStock() + " کالا قابل انتخاب است");
                }
            });

            ui.layoutProducts.addView(productView);
        }
    }

    /**
     * Holds the sheet's views: the product row container, the total, the payment button with its
     * icon and spinner, and the wallet switch.
     */
    public class UI extends UIHelper {

        public LinearLayout layoutProducts, layoutPayment;
        public CustomTextView txtPrice;
        public ImageView imgPayment;
        public SpinKitView progressPayment;
        public SwitchCompat switchWallet;

        public UI(Context context, View view) {
            super(view);
        }
    }

    /**
     * Called after every count change and every row removal, with no details passed; the receiver
     * reads the Product objects itself.
     */
    public interface OnSelectedProductChangeListener {
        public void onChanged();
    }
}

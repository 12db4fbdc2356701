/*
 * Shows the subscription packages from the server as pages of an endlessly cycling pager, lets the
 * user apply a discount code, and subscribes to the package whose page is tapped. init animates
 * the header parts in and loads packages half a second later. getPackages fills the shared plans
 * list, and updatePlans rebuilds the adapter over it. A successful checkDiscount stores the
 * constant and percent amounts and rebuilds the adapter so every page recomputes its final price.
 * Tapping a page sends the package id with the accepted code, refreshes the user info through the
 * host activity, and then opens the welcome fragment.
 */
package ir.oblenix.clubico.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.PagerAdapter;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.Plan;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSelectPlan extends FragmentBase {
    private UI ui;
    private PlanAdapter adapter;
    /**
     * The same list instance is handed to each PlanAdapter, so the adapter reads whatever
     * getPackages last put here.
     */
    private ArrayList<Plan> plans = new ArrayList<>();
    /**
     * A percentage on a 0 to 100 scale, since the price formula divides it by 100; 0 means no
     * percentage discount.
     */
    private double percentDiscount = 0;
    /**
     * An amount subtracted after the percentage is applied; 0 means none.
     */
    private long constantDiscount = 0;
    /**
     * Set only after the server accepts a code and cleared when a check fails; choosePackage sends
     * discountCode only while this is true.
     */
    private boolean isDiscountSet = false;
    /**
     * The code as typed when the check succeeded; later edits to the field do not change it.
     */
    private String discountCode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_select_plan, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    public class UI extends UIHelper {
        public FrameLayout framePlans, frameSubmit;
        public HorizontalInfiniteCycleViewPager viewPager;
        public LinearLayout layoutHeader, layoutTop, layoutDiscount;
        public SpinKitView progress, progressSubmit;
        public ImageView imgPrev, imgNext, imgDone;
        public CustomEditText edtCode;
        public CustomTextView txtSubmit;

        public UI(View view) {
            super(view);
        }
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBlue);
        // Everything starts hidden and the spinner shows; the header parts are animated in on the
        // next UI pass, and the pager and arrows appear only once packages load.
        ui.layoutTop.setVisibility(View.INVISIBLE);
        ui.layoutHeader.setVisibility(View.INVISIBLE);
        ui.layoutDiscount.setVisibility(View.INVISIBLE);
        ui.viewPager.setVisibility(View.INVISIBLE);
        ui.imgPrev.setVisibility(View.INVISIBLE);
        ui.imgNext.setVisibility(View.INVISIBLE);
        ui.progress.setVisibility(View.VISIBLE);

        ui.layoutTop.post(new Runnable() {
            @Override
            public void run() {
                startYEnterAnimation(0, ui.layoutTop, null, true, 1);
                startFadeAnimation(200, ui.layoutHeader, null, true);
                startXFadeEnterAnimation(300, ui.layoutDiscount, null, true);
            }
        });

        // getPackages runs 500 ms later on the shared handler, after the header animations have
        // started.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getPackages();
            }
        }, 500);

        updateCodeUI(0);
    }

    /**
     * A new adapter is built each time rather than notifying the old one, so every page is
     * inflated again with the current plans and discount values.
     */
    private void updatePlans() {
        adapter = new PlanAdapter(G.context, plans);
        ui.viewPager.setAdapter(adapter);
        ui.viewPager.setOffscreenPageLimit(3);
        ui.viewPager.setInterpolator(new LinearOutSlowInInterpolator());
    }

    /**
     * Each page is a fresh view built from one Plan, and that view itself is the key object the
     * pager tracks.
     */
    public class PlanAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        ArrayList<Plan> plans;

        public PlanAdapter(Context context, ArrayList<Plan> plans) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.plans = plans;
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The view is inflated without a parent and added to the container by hand below; with
            // a null root the layout's own root layout parameters are not applied.
            View itemView = mLayoutInflater.inflate(R.layout.layout_item_plan, null);

            ImageView imgLogo = itemView.findViewById(R.id.imgLogo);
            ImageView imgPlan = itemView.findViewById(R.id.imgPlan);
            ImageView imgWallet = itemView.findViewById(R.id.imgWallet);
            LinearLayout layoutRoot = itemView.findViewById(R.id.layoutRoot);

            CustomTextView txtPlan = itemView.findViewById(R.id.txtPlan);
            CustomTextView txtPrice = itemView.findViewById(R.id.txtPrice);
            CustomTextView txtFinalPrice = itemView.findViewById(R.id.txtFinalPrice);
            SpinKitView progressSubmit = itemView.findViewById(R.id.progressSubmit);

            ImageHelper.loadImage(Url.BASE_URL_IMAGE + plans.get(position).getIcon(), imgLogo, R.drawable.transparent);
            try {
                // Color.parseColor throws on a string it cannot read, such as an empty one, so a
                // bad colour falls back to white.
                imgPlan.setColorFilter(Color.parseColor(plans.get(position).getColor()), PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
                imgPlan.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
            }

            txtPlan.setText(plans.get(position).getTitle());

            // Clears the paint flags so that only the discounted branch below draws the price
            // struck through.
            txtPrice.setPaintFlags(0);
            // A price of 0 shows the same free label in both fields and ignores any discount.
            if (plans.get(position).getPrice() == 0) {
                txtPrice.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");
                txtFinalPrice.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");
            } else {
                txtPrice.setText(HelperString.formatPrice("" + plans.get(position).getPrice()) + " \u0631\u06cc\u0627\u0644");

                if (constantDiscount == 0 && percentDiscount == 0) {
                    txtFinalPrice.setText(HelperString.formatPrice("" + plans.get(position).getPrice()) + " \u0631\u06cc\u0627\u0644");
                } else {
                    txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // The final price is price × (1 − percent/100) − constant; with price 100000,
                    // percent 10 and constant 5000 it is 100000 × 0.9 − 5000 = 85000.0, and that
                    // double text is what formatPrice receives.
                    txtFinalPrice.setText(HelperString.formatPrice("" + (plans.get(position).getPrice() * (1 - (percentDiscount / 100)) - constantDiscount) + "") + " \u0631\u06cc\u0627\u0644");
                }
            }

            layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per page, and this page's own views are passed, so only
                    // the tapped page shows the spinner and is disabled.
                    choosePackage(plans.get(position).getId(), layoutRoot, imgWallet, progressSubmit);
                }
            });

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so on a data change the pager drops and
            // recreates the pages instead of keeping old views.
            return PagerAdapter.POSITION_NONE;
        }
    }

    private void getPackages() {
        // Resets the pager and arrows to the loading state before the request is sent.
        ui.viewPager.setVisibility(View.INVISIBLE);
        ui.imgPrev.setVisibility(View.INVISIBLE);
        ui.imgNext.setVisibility(View.INVISIBLE);
        ui.progress.setVisibility(View.VISIBLE);

        WebModule.getPackages(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (WebModule.getValue(response, "result", false)) {
                    ui.progress.setVisibility(View.INVISIBLE);
                    // The pager and arrows are revealed before the list is parsed; updatePlans at
                    // the end gives the pager its content.
                    startXFadeEnterAnimation(0, ui.viewPager, null, true);
                    startFadeAnimation(0, ui.imgNext, null, true);
                    startFadeAnimation(0, ui.imgPrev, null, true);

                    // Clearing first keeps a repeated load from appending duplicates to the list
                    // the adapter shares.
                    plans.clear();

                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject items = WebModule.getValue(data, 0, new JSONObject());
                    JSONArray packages = WebModule.getValue(items, "packages", new JSONArray());

                    for (int i = 0; i < packages.length(); i++) {
                        JSONObject pack = WebModule.getValue(packages, i, new JSONObject());
                        Plan plan = new Plan();

                        plan.setId(WebModule.getValue(pack, "id", -1));
                        plan.setColor(WebModule.getValue(pack, "color", "#ffffff"));
                        plan.setIcon(WebModule.getValue(pack, "icon", ""));
                        plan.setPrice(WebModule.getValue(pack, "price", 0L));
                        plan.setTitle(WebModule.getValue(pack, "title", ""));
                        String propertiesDescription = WebModule.getValue(pack, "propertiesDescription", "");
                        // Splits on commas without trimming: "a, b" gives "a" and " b", and an
                        // empty description gives one empty feature.
                        String[] features = propertiesDescription.split(",");
                        plan.setFeatures(new ArrayList<String>(Arrays.asList(features)));

                        plans.add(plan);
                    }

                    updatePlans();
                } else {
                    // A false result is handled like a transport error and shows the server
                    // message.
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String msg, String requestUrl) {
                ((ActivityMain) activity).showToast(msg);
                ui.progress.setVisibility(View.INVISIBLE);
                // Hides the whole plans area on failure; nothing in this class shows it again.
                ui.framePlans.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void checkDiscount() {
        String code = ui.edtCode.getText().toString();

        // The keyboard is hidden, and state 2 disables the submit control and shows a spinner, so
        // a second check cannot start while this one runs.
        HelperScreen.hideSoftKeyboard(ui.edtCode);
        updateCodeUI(2);

        WebModule.checkDiscount(code, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // A false result goes to onError, which restores state 0.
                if (WebModule.getValue(response, "result", false)) {
                    updateCodeUI(1);

                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject items = WebModule.getValue(data, 0, new JSONObject());
                    JSONObject discount = WebModule.getValue(items, "discount", new JSONObject());
                    // Missing fields fall back to 0, so a response with no discount object still
                    // sets isDiscountSet but leaves prices unchanged, because both amounts are
                    // zero.
                    constantDiscount = WebModule.getValue(discount, "constant", 0L);
                    percentDiscount = WebModule.getValue(discount, "percent", 0.0);
                    isDiscountSet = true;
                    discountCode = code;

                    // Rebuilding the adapter is what makes the existing pages show the discounted
                    // prices.
                    updatePlans();

                    ((ActivityMain) activity).showToast("\u062a\u062e\u0641\u06cc\u0641 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0639\u0645\u0627\u0644 \u0634\u062f!");
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String msg, String requestUrl) {
                ((ActivityMain) activity).showToast(msg);
                // Resets the amounts and the flag; discountCode keeps its old text but is not sent
                // while isDiscountSet is false.
                updateCodeUI(0);
                constantDiscount = 0;
                percentDiscount = 0;
                isDiscountSet = false;
            }
        });
    }

    private void choosePackage(final int packageId, final LinearLayout layout, final ImageView image, final SpinKitView progress) {
        // Disables the tapped page and swaps its icon for a spinner; the error path and both user
        // info callbacks restore all three.
        progress.setVisibility(View.VISIBLE);
        image.setVisibility(View.INVISIBLE);
        layout.setEnabled(false);

        // Only the code the server accepted is sent; typed but unchecked text is not.
        WebModule.choosePackage(packageId, (isDiscountSet ? discountCode : ""), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // A false result goes to onError, which enables this page again.
                if (WebModule.getValue(response, "result", false)) {
                    getUserInfo(layout, image, progress);
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String msg, String requestUrl) {
                ((ActivityMain) activity).showToast(msg);

                layout.setEnabled(true);
                image.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void getUserInfo(final LinearLayout layout, final ImageView image, final SpinKitView progress) {
        ((ActivityMain) activity).getUserInfo(new ActivityMain.OnUserInfoGetListener() {
            @Override
            public void onGet(boolean hasPackage) {
                // hasPackage is not read, so any successful user info response opens the welcome
                // fragment.
                progress.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                layout.setEnabled(true);

                ActivityMain.openFragment(new FragmentWelcome(), false, "fragment_welcome", null);
            }

            @Override
            public void onError(String error) {
                ((ActivityMain) activity).showToast(error);
                progress.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                layout.setEnabled(true);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRealItem gives the index within plans rather than the pager's internal
                // cycling position.
                int position = ui.viewPager.getRealItem();

                // This arrow moves to the next index and wraps from the last to the first: with 3
                // plans, 2 goes to 0.
                if (position < plans.size() - 1) {
                    ui.viewPager.setCurrentItem(position + 1);
                } else {
                    ui.viewPager.setCurrentItem(0);
                }
            }
        });

        ui.imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = ui.viewPager.getRealItem();

                // This arrow moves to the previous index and wraps from the first to the last:
                // with 3 plans, 0 goes to 2.
                if (position > 0) {
                    ui.viewPager.setCurrentItem(position - 1);
                } else {
                    ui.viewPager.setCurrentItem(plans.size() - 1);
                }
            }
        });

        ui.txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    checkDiscount();
                }
            }
        });
    }

    // 0: ready to submit, 1: discount applied, 2: checking
    private void updateCodeUI(int type) {
        // In state 2 the submit text keeps its place while hidden (INVISIBLE), but in state 1 it
        // gives that place up (GONE); any other value leaves the controls unchanged.
        if (type == 0) {
            ui.txtSubmit.setVisibility(View.VISIBLE);
            ui.imgDone.setVisibility(View.INVISIBLE);
            ui.progressSubmit.setVisibility(View.INVISIBLE);
            ui.txtSubmit.setEnabled(true);
        } else if (type == 1) {
            ui.txtSubmit.setVisibility(View.GONE);
            ui.imgDone.setVisibility(View.VISIBLE);
            ui.progressSubmit.setVisibility(View.INVISIBLE);
            ui.txtSubmit.setEnabled(true);
        } else if (type == 2) {
            ui.txtSubmit.setVisibility(View.INVISIBLE);
            ui.imgDone.setVisibility(View.INVISIBLE);
            ui.progressSubmit.setVisibility(View.VISIBLE);
            ui.txtSubmit.setEnabled(false);
        }
    }

    private boolean isValid() {
        // Only an empty field fails; spaces pass through to the server.
        if (ui.edtCode.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast(getString(R.string.error_message_enter_code));
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG3);
        super.onDestroy();
    }
}

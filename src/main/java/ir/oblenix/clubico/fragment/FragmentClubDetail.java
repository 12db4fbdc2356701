/*
 * Shows one club's details from a Club passed in the fragment arguments under "club": its logo,
 * name, area, a static map image and a list of loyalty-program descriptions. onCreateView inflates
 * the layout, binds views into UI and then runs init, so every view is bound before init touches
 * it. init fills the views from the club and hands non-empty program lists to
 * setupLoyaltyPrograms. setOnClicks wires back, navigation and my-shop actions, all of which read
 * the club field that init set.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.model.LoyaltyProgram;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.Url;

public class FragmentClubDetail extends FragmentBase {
    /**
     * Holds the bound views; it is null until onCreateView runs.
     */
    private UI ui;
    /**
     * Set only when the arguments contain "club"; the click handlers read it later.
     */
    private Club club;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_club_detail, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    /**
     * If there are no arguments or no "club" key, the views keep their layout defaults, apart from
     * the hidden shop card and the status bar color.
     */
    private void init(){
        ui.cardMyShop.setVisibility(View.GONE);
        ((ActivityMain)activity).updateStatusBarColor(R.color.colorBG);
        if (getArguments() != null) {
            if(getArguments().containsKey("club")) {
                club = (Club) getArguments().getSerializable("club");
                // Only one of the two logo views is visible. The default logo is used when the
                // club has an empty logo path. INVISIBLE rather than GONE keeps the hidden view's
                // space in the layout.
                if(club.getLogo().isEmpty()){
                    ui.imgDefaultLogo.setVisibility(View.VISIBLE);
                    ui.imgLogo.setVisibility(View.INVISIBLE);
                    ImageHelper.loadImage(Url.BASE_URL_IMAGE+club.getDefaultLogo(), ui.imgDefaultLogo, R.drawable.transparent);
                }else {
                    ui.imgDefaultLogo.setVisibility(View.INVISIBLE);
                    ui.imgLogo.setVisibility(View.VISIBLE);
                    ImageHelper.loadImage(Url.BASE_URL_IMAGE+club.getLogo(), ui.imgLogo, R.drawable.transparent);
                }
                ui.txtName.setText(club.getName());
                ui.txtAddress.setText(club.getArea());
                // A latitude or longitude of exactly 0 counts as no location, and the map frame is
                // removed. For example, (35.7, 0) hides the map.
                if(club.getLatitude() != 0 && club.getLongitude() != 0){
                    ui.frameMap.setVisibility(View.VISIBLE);
                    // The static image is centered on the club at zoom 16 and is 400x160 with a
                    // red marker.
                    String imageStaticUrl= "https://api.neshan.org/v2/static?key=YOUR_NESHAN_API_KEY&type=neshan&zoom=16&center="
                            +club.getLatitude()+","+club.getLongitude()+
                            "&width=400&height=160&marker=red";
                    ImageHelper.loadImage(imageStaticUrl, ui.imgMap, R.drawable.transparent);
                }else {
                    ui.frameMap.setVisibility(View.GONE);
                }
                // With no programs, a single row shows the club's overall discount, for example
                // "%15" followed by the discount word.
                if(club.getLoyaltyPrograms().size()==0){
                    ui.layoutPrograms.removeAllViews();
                    // This local view shadows the fragment's root view field only inside this
                    // block.
                    View view = G.inflater.inflate(R.layout.layout_item_program, ui.layoutPrograms, false);
                    CustomTextView txtDescription = view.findViewById(R.id.txtDescription);
                    txtDescription.setText("تا %"+club.getDiscount()+" تخفیف");
                    ui.layoutPrograms.addView(view);
                }else {
                    setupLoyaltyPrograms();
                }
            }
        }
    }

    private void setupLoyaltyPrograms(){
        // Clearing first means a second call replaces the rows instead of adding more of them.
        ui.layoutPrograms.removeAllViews();
        for(LoyaltyProgram program:club.getLoyaltyPrograms()){
            View view = G.inflater.inflate(R.layout.layout_item_program, ui.layoutPrograms, false);
            CustomTextView txtDescription = view.findViewById(R.id.txtDescription);
            String text="";
            // The rates are compared as strings, so only the exact text "0" counts as absent, and
            // "0.0" would still be shown. With discount "10" and points "5" the text gets the
            // discount part and then the points part. With discount "0" the points part stands
            // alone.
            if(!program.getDiscountRate().equals("0")){
                text+=" %"+program.getDiscountRate()+" تخفیف";
                if(!program.getPointRate().equals("0")){
                    text+=" و "+program.getPointRate()+" امتیاز";
                }
            }else if(!program.getPointRate().equals("0")){
                text+=program.getPointRate()+" امتیاز";
            }
            // The discount type is always appended, so when both rates are "0" the text starts
            // with this phrase.
            text+=" برای "+program.getDiscountType();
            // An end date, time or upper bound appears only together with its own start or lower
            // value, as the nesting shows for times and B values.
            if(!program.getDiscountBeginDate().isEmpty()){
                text+=" از تاریخ "+program.getDiscountBeginDate();
                if(!program.getDiscountBeginTime().isEmpty()){
                    text+=" ساعت "+program.getDiscountBeginTime();
                }
            }
            if(!program.getDiscountEndDate().isEmpty()){
                text+=" تا تاریخ "+program.getDiscountEndDate();
                if(!program.getDiscountEndTime().isEmpty()){
                    text+=" ساعت "+program.getDiscountEndTime();
                }
            }
            // The amount range gets the rial unit. For example, A "1000" and B "5000" give "from
            // 1000 rial to 5000 rial".
            if(!program.getTrnVolAmountA().isEmpty()){
                text+=" برای خرید از "+program.getTrnVolAmountA()+" ریال";
                if(!program.getTrnVolAmountB().isEmpty()){
                    text+=" تا "+program.getTrnVolAmountB()+" ریال";
                }
            }
            if(!program.getTrnCountA().isEmpty()){
                text+=" برای "+program.getTrnCountA()+" خرید";
                if(!program.getTrnCountB().isEmpty()){
                    text+=" تا "+program.getTrnCountB()+" خرید";
                }
            }
            if(!program.getDiscountDesc().isEmpty()){
                text+=" ("+program.getDiscountDesc()+")";
            }
            txtDescription.setText(text);
            ui.layoutPrograms.addView(view);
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

        ui.txtNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The club's coordinates are handed to IntentManager even when they are 0 and the
                // map is hidden.
                IntentManager.newInstance(activity).navigationIntent(club.getLatitude(), club.getLongitude());
            }
        });

        ui.cardMyShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The same Club object is passed on, so FragmentMyShop receives it under the same
                // "club" key.
                bundle.putSerializable("club",club);
                ActivityMain.openFragment(new FragmentMyShop(), true, "fragment_my_shop", bundle);
            }
        });
    }

    // Views are bound by UIHelper using the field names.
    public class UI extends UIHelper {
        /**
         * UIHelper binds views by these field names, so renaming a field breaks the lookup of its
         * view.
         */
        public ImageView imgDefaultLogo, imgLogo, imgBack, imgMap;
        public CustomTextView txtName, txtAddress, txtNavigation;
        public FrameLayout frameMap;
        public LinearLayout layoutPrograms;
        public CardView cardMyShop;
        public UI(View rootView) {
            super(rootView);
        }
    }
}

/*
 * Shows the details of one club passed in the fragment arguments under the key club: its logo,
 * name, area, a static map image, wage and profit percentages, installment count and two optional
 * description cards. init fills every view once from that Club object. The click handlers set in
 * setOnClicks reuse the same stored club for navigation and for opening FragmentMyShop.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.IntentManager;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.Url;

public class FragmentInClubDetail extends FragmentBase {

    private UI ui;
    /**
     * Club read from the arguments in init; it stays null when the arguments lack the club key.
     */
    private Club club;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_in_club_detail, container, false);

        ui = new UI(view);

        init();

        return view;
    }

    private void init() {
        // The my-shop card starts hidden, and GONE removes it from the layout.
        ui.cardMyShop.setVisibility(View.GONE);
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        if (getArguments() != null && getArguments().containsKey("club")) {
            club = (Club) getArguments().getSerializable("club");

            // An empty logo path falls back to the club's default logo. Only one of the two image
            // views is visible at a time; the other is INVISIBLE, so it still keeps its layout
            // space.
            if (club.getLogo().isEmpty()) {
                ui.imgDefaultLogo.setVisibility(View.VISIBLE);
                ui.imgLogo.setVisibility(View.INVISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getDefaultLogo(), ui.imgDefaultLogo, R.drawable.transparent);
            } else {
                ui.imgDefaultLogo.setVisibility(View.INVISIBLE);
                ui.imgLogo.setVisibility(View.VISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getLogo(), ui.imgLogo, R.drawable.transparent);
            }
            ui.txtName.setText(club.getName());
            ui.txtAddress.setText(club.getArea());

            // The map is requested only when both coordinates are nonzero, so a club with latitude
            // or longitude exactly 0 is treated as having no location and its map frame is
            // removed. The coordinates become the center and marker of a 400 by 160 image at zoom
            // 16.
            if (club.getLatitude() != 0 && club.getLongitude() != 0) {
                ui.frameMap.setVisibility(View.VISIBLE);
                ImageHelper.loadImage("https://api.neshan.org/v2/static?key=YOUR_NESHAN_API_KEY&type=neshan&zoom=16&center=" + club.getLatitude() + "," + club.getLongitude() + "&width=400&height=160&marker=red", ui.imgMap, R.drawable.transparent);
            } else {
                ui.frameMap.setVisibility(View.GONE);
            }
            // Wage and profit get a percent sign, so 5 becomes 5%, and concatenating with an empty
            // string turns the installment count into a String.
            ui.txtWage.setText(club.getWage() + "%");
            ui.txtProfit.setText(club.getProfit() + "%");
            ui.txtCount.setText("" + club.getInstallmentCount());

            // Each description card is shown only when its text is non-empty.
            if (club.getDescription().isEmpty()) {
                ui.cardDescription.setVisibility(View.GONE);
            } else {
                ui.cardDescription.setVisibility(View.VISIBLE);
                ui.txtDescription.setText(club.getDescription());
            }
            if (club.getSpecialDescription().isEmpty()) {
                ui.cardSpecialDescription.setVisibility(View.GONE);
            } else {
                ui.cardSpecialDescription.setVisibility(View.VISIBLE);
                ui.txtSpecialDescription.setText(club.getSpecialDescription());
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
        ui.txtNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the stored club's latitude and longitude to IntentManager to start
                // navigation.
                IntentManager.newInstance(activity).navigationIntent(club.getLatitude(), club.getLongitude());
            }
        });
        ui.cardMyShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("club", club);
                // Opens FragmentMyShop with the same club object passed under the club key.
                ActivityMain.openFragment(new FragmentMyShop(), true, "fragment_my_shop", bundle);
            }
        });
    }

    public class UI extends UIHelper {

        public ImageView imgBack, imgDefaultLogo, imgLogo, imgMap;
        public CardView cardDescription, cardSpecialDescription, cardMyShop;
        public FrameLayout frameMap;
        public CustomTextView txtName, txtAddress, txtWage, txtProfit, txtCount, txtDescription, txtSpecialDescription, txtNavigation;

        public UI(View view) {
            super(view);
        }
    }
}

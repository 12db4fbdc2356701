/*
 * Hosts a two-page pager where scanning a QR code picks the club that the payment page then bills.
 * The scan page is shown first; when it reports a club, that club is handed to the payment page
 * and the pager slides to it. Swiping is turned off, so only a scan result moves between pages.
 * Activity results are passed on to the scan page, and on destroy the status bar colour is set
 * back.
 */
package ir.oblenix.clubico.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.custom_view.CustomViewPager;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentOnlinePayment extends FragmentBase {

    private UI ui;
    private ViewPagerAdapter adapter;
    /**
     * These instances are created once per host and handed to the pager; when the pages are
     * restored with the screen, setupViewPager takes the restored ones instead, so the scan
     * callback and setClub always act on the fragments the pager shows.
     */
    private FragmentScanQRCode fragmentScanQRCode = new FragmentScanQRCode();
    private FragmentPayment fragmentPayment = new FragmentPayment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_online_payment, container, false);

        ui = new UI(view);
        init();

        return view;
    }

    public void init(){
        setupViewPagerAndTabs();
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    private void setupViewPagerAndTabs() {
        setupViewPager();
        // Index 1 is the scan page, because setupViewPager adds the payment page first.
        ui.viewPager.setCurrentItem(1);
        // A limit of 2 keeps both pages created, so the payment page's views exist when setClub is
        // called on it.
        ui.viewPager.setOffscreenPageLimit(2);
        ui.viewPager.setPagingEnabled(false);
    }

    private void setupViewPager() {
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof FragmentScanQRCode)
                fragmentScanQRCode = (FragmentScanQRCode) page;
            else if (page instanceof FragmentPayment)
                fragmentPayment = (FragmentPayment) page;
        }
        // Registered before the adapter is attached, so a scan result always reaches the payment
        // page kept in the field.
        fragmentScanQRCode.setOnResultListener(new FragmentScanQRCode.OnResultListener() {
            @Override
            public void onResult(Club club) {
                fragmentPayment.setClub(club);
                ui.viewPager.setCurrentItem(0, true);
            }
        });
        adapter.addFragment(fragmentPayment);
        adapter.addFragment(fragmentScanQRCode);
        ui.viewPager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);
        super.onDestroy();
    }

    /**
     * Results coming back to this fragment are forwarded to the scan page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        if (fragmentScanQRCode != null) {
            fragmentScanQRCode.onActivityResult(requestCode, resultCode, result);
        }
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        @Override
        public float getPageWidth(int position) {
            return (super.getPageWidth(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever it rechecks
            // positions.
            return POSITION_NONE;
        }


    }

    public class UI extends UIHelper {
        public ImageView imgBack;
        public CustomViewPager viewPager;

        public UI(View view) {
            super(view);
        }
    }
}

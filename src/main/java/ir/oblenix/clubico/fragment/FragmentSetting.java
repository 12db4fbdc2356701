/*
 * Builds the settings menu from the stored user and lists it in a RecyclerView through the inner
 * SettingAdapter, which opens a dialog, screen or toast depending on the tapped row's code. The
 * fragment's settings list and the adapter share one ArrayList, so rebuilding it in setupItems and
 * then calling updateUI refreshes what is shown. init publishes this fragment through a static
 * instance and switches the status bar to colorBG3. onDestroy restores colorBG and clears the
 * instance, so getInstance returns null outside that window.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogProfile;
import ir.oblenix.clubico.dialog.DialogSelectOrganization;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.model.Setting;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.UIHelper;

import java.util.ArrayList;

public class FragmentSetting extends FragmentBase {

    /* Class Members */
    private ArrayList<Setting> settings = new ArrayList<>();

    /* Class Objects */
    private UI ui;
    /**
     * Set in init and nulled in onDestroy, so callers of getInstance must handle null both before
     * the view is created and after the fragment is destroyed.
     */
    private static FragmentSetting instance;
    private SettingAdapter adapter;

    public static FragmentSetting getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    /**
     * Order matters: setupItems fills the list before setupRecycler hands it to the adapter.
     */
    private void init(){
        instance = this;
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG3);
    setupItems();
    setupRecycler();
    }

    private void setupItems(){
        User user = AppPreferences.getUser("user");
        AppPreferences.getPlan("plan");
        String planName = G.resources.getString(R.string.vakil_card);
        String organizationName = "";
        if (user.getOrganizations().size() > 0){
            for(Organization organization : user.getOrganizations()){
                if (organization.getId() == AppPreferences.get("selected_org", -1)){
                    organizationName = organization.getName();
                    break;
                }
            }
        }
        // A user with an empty first name gets a fixed Persian prompt as the profile row's
        // subtitle instead of "first last".
        String userName = !user.getFirstName().isEmpty()? user.getFirstName() + " " + user.getLastName() :
                "ویرایش اطلاعات شخصی";
        // The list is a field that outlives the view, so clearing it keeps a recreated view from
        // showing each row twice.
        settings.clear();
       // The first argument is the code that the adapter's click switch dispatches on: profile is
       // 1, bank cards 2 and wallet 4.
       Setting settingProfile = new Setting(1, R.drawable.img_profile,
                "حساب کاربری", userName);
        settings.add(settingProfile);

        Setting settingBankCards = new Setting(2, R.drawable.img_bank_cards,
                "کارت های بانکی", "افزودن کارت ها برای خرید");
        settings.add(settingBankCards);

        Setting settingWallet = new Setting(4, R.drawable.img_wallet
                , "اعتبار من", "مشاهده مانده اعتبار");
        settings.add(settingWallet);
    }

    /**
     * Only redraws the existing list; it does not rebuild rows, so text changes need setupItems
     * first.
     */
    public void updateUI(){
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    private void setupRecycler(){
        // Passes the same list object rather than a copy, so later edits to settings reach the
        // adapter.
        adapter = new SettingAdapter(settings);
        // Allowed because the list's own size does not depend on how many rows the adapter holds.
        ui.recyclerItem.setHasFixedSize(true);
        ui.recyclerItem.setLayoutManager(new LinearLayoutManager(G.context));
        ui.recyclerItem.setAdapter(adapter);
        adapter.notifyDataSetChanged();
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

    @Override
    public void onDestroy() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);
        instance = null;
         super.onDestroy();
    }

    ////////////////////////////////////////////// Class UI Item ///////////////////////////////////////////
    // Views are bound by UIHelper through the public field names
    public class UI extends UIHelper{
        public ImageView imgBack;
        public RecyclerView recyclerItem;

        public UI(View view){
            super(view);
        }
    }

    /**
     * Binds each Setting to a card and turns taps into actions keyed by the setting's code.
     */
    public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {

        /* Class Members */
        private ArrayList<Setting> data;

        /**
         * Keeps the caller's list reference, so its contents are shared with the fragment.
         */
        SettingAdapter(ArrayList<Setting> data){
            this.data = data;
        }

        @Override
        public SettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = G.inflater.inflate(R.layout.layout_item_setting, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SettingAdapter.ViewHolder holder, int position) {
            // Captured final for the click listener; because holders are recycled, the listener is
            // replaced on every bind so the tap always matches the row now shown.
            final Setting setting = data.get(position);
            holder.imgSetting.setImageResource(setting.getImage());
            holder.txtTitle.setText(setting.getTitle());
            holder.txtDescription.setText(setting.getDescription());

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Codes with no case here do nothing when tapped.
                    switch (setting.getCode()){
                        case 1:
                            DialogProfile dialog = new DialogProfile();
                            dialog.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogProfile");
                            break;
                        case 0:
                            ActivityMain.openFragment(new FragmentSelectPlan(), true, "fragment_select_plan", null);
                            break;
                        case 3:
                            // The dialog is preselected with the stored "selected_org", which
                            // defaults to -1 when none is saved.
                            DialogSelectOrganization selectOrganization = new DialogSelectOrganization();
                            selectOrganization.setSelectedOrg(AppPreferences.get("selected_org", -1));
                            selectOrganization.setOnShopSelectedListener(new DialogSelectOrganization.OnShopSelectedListener() {
                                @Override
                                public void onSelected(Organization selectedOrg) {
                                    // Saves the new id first, updates this row's subtitle at once,
                                    // then asks the activity to refresh.
                                    AppPreferences.set("selected_org", selectedOrg.getId());
                                    holder.txtDescription.setText(selectedOrg.getName());
                                    ((ActivityMain) activity).refreshApp();
                                }
                            });
                            selectOrganization.show(((ActivityMain)activity).getSupportFragmentManager(), "dialogSelectClub");
                            break;
                        case 2:
                            // The bank cards screen opens only when isLogin() is true; otherwise
                            // the tap has no effect in this method.
                            if (isLogin()){
                                ActivityMain.openFragment(new FragmentBankCards(), true, "fragment_bank_cards", null);
                            }
                            break;
                        case 4:
                            ((ActivityMain) activity).showToast("این ویژگی بزودی فعال خواهد شد");
                            break;
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CardView cardView;
            public ImageView imgSetting;
            public CustomTextView txtTitle, txtDescription;

            ViewHolder(View view){
                super(view);
                cardView = view.findViewById(R.id.cardView);
                imgSetting = view.findViewById(R.id.imgSetting);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtDescription = view.findViewById(R.id.txtDescription);
            }
        }
    }
}

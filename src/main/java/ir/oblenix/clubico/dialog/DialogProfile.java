/*
 * Shows the stored user's name and mobile number with an edit button, and closes either way.
 * onCreateView inflates the layout, fills the fields in initialize and then wires the two buttons
 * in setOnClicks. The user and the number are read from AppPreferences once, when the view is
 * created, so changes made while the card is open are not shown until it is opened again.
 */
package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.fragment.FragmentProfile;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * Account card: the stored user's name and mobile number, and a button that opens the profile
 * form (FragmentProfile) to complete or edit the personal information.
 */
public class DialogProfile extends DialogBase {

    /**
     * Built in initialize and used by setOnClicks, so it must exist before any listener is
     * attached.
     */
    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_profile, container, false);
        // Must run before setOnClicks, which dereferences the fields of ui that this call creates.
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // A missing first name shows a fixed placeholder message in place of the name.
        User user = AppPreferences.getUser("user");
        // Same rule as the settings screen: the full name once a first name exists.
        if (!user.getFirstName().isEmpty())
            ui.txtName.setText(user.getFirstName() + " " + user.getLastName());
        else
            ui.txtName.setText("اطلاعات شخصی ثبت نشده است");
        // An empty string is shown when no mobile number has been stored.
        ui.txtMobile.setText(AppPreferences.get("mobile_number", ""));
        // The button reads as editing for a registered user and as completing the information
        // otherwise.
        ui.txtEdit.setText(user.isRegistered() ? "ویرایش اطلاعات" : "تکمیل اطلاعات");
    }

    @Override
    public void setOnClicks() {
        ui.frameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the card first, then opens the profile form from the bottom under the tag
                // "fragment_profile".
                dismiss();
                ActivityMain.openFragmentFromBottom(new FragmentProfile(), true, "fragment_profile", null);
            }
        });
        ui.frameClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Field names match the views of dialog_profile that the card reads and wires.
     */
    public class UI extends UIHelper {

        public CustomTextView txtName, txtMobile, txtEdit;
        public FrameLayout frameEdit, frameClose;

        public UI(View view) {
            super(view);
        }
    }
}

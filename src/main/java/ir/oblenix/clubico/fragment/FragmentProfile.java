/*
 * Lets the user sign up or edit a profile. init loads the stored user and, for a registered one,
 * fills the form from it. The submit button runs isValid and then sends a User built from the
 * fields through WebModule.update. The birth date is kept in selectedDate, which is set either
 * from the stored user or from DialogSelectDate, and the request takes the date from there rather
 * than from the label. On success the activity receives the response, the settings screen is
 * refreshed if it exists, and the screen goes back.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogSelectDate;
import ir.oblenix.clubico.enums.GenderType;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONObject;

public class FragmentProfile extends FragmentBase {
    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The views must be bound before init runs, because init and updateUI write straight into
        // ui.
        ui = new UI(view);

        init();

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // The registered flag decides both the title and whether the form is prefilled. For a user
        // who is not yet registered, the fields keep their layout defaults.
        User user = AppPreferences.getUser("user");
        if (!user.isRegistered()) {
            ui.txtTitle.setText(R.string.signup);
        } else {
            ui.txtTitle.setText(G.resources.getString(R.string.edit_information));
            updateUI(user);
        }
        ui.radioFemale.setTypeface(G.typeface);
        ui.radioMale.setTypeface(G.typeface);
    }

    private void updateUI(User user) {
        ui.edtFirstNameFa.setText(user.getFirstName());
        ui.edtLastNameFa.setText(user.getLastName());
        ui.edtFirstNameEn.setText(user.getFirstNameEn());
        ui.edtLastNameEn.setText(user.getLastNameEn());
        ui.edtFather.setText(user.getFather());
        ui.edtNationalCode.setText(user.getNationalCode());
        ui.edtAddress.setText(user.getAddress());
        // Only radioMale is set here, so any gender other than MALE just leaves it unchecked.
        ui.radioMale.setChecked(user.getGender() == GenderType.MALE);
        ui.txtBirthDate.setText(user.getBirthDate());
        // The stored date is copied into selectedDate so that submitting without opening the date
        // dialog still sends the existing birth date.
        selectedDate = user.getBirthDate();
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // The father's name is sent but never validated, so it may be empty.
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    User user = new User();
                    user.setFirstName(ui.edtFirstNameFa.getText().toString());
                    user.setFirstNameEn(ui.edtFirstNameEn.getText().toString());
                    user.setLastName(ui.edtLastNameFa.getText().toString());
                    user.setLastNameEn(ui.edtLastNameEn.getText().toString());
                    user.setFather(ui.edtFather.getText().toString());
                    user.setNationalCode(ui.edtNationalCode.getText().toString());
                    user.setAddress(ui.edtAddress.getText().toString());
                    // 1 = male, 2 = female
                    user.setGender(ui.radioMale.isChecked() ? GenderType.MALE : GenderType.FEMALE);
                    user.setBirthDate(selectedDate);
                    addMember(user);
                }
            }
        });
        ui.txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogSelectDate dialogSelectDate = new DialogSelectDate();
                // The dialog is seeded with the current date. This is null until a date is loaded
                // or picked.
                dialogSelectDate.setSelectedDate(selectedDate);
                dialogSelectDate.setOnSelectDate(new DialogSelectDate.OnSelectDate() {
                    @Override
                    public void onSelect(String date, String selectedYear, String selectedMonth) {
                        ui.txtBirthDate.setText(date);
                        // The label and selectedDate are updated together. The label is what
                        // isValid checks, and selectedDate is what gets submitted.
                        selectedDate = date;
                    }

                    // Deselecting does nothing, so the previously chosen date stays in both the
                    // label and selectedDate.
                    @Override
                    public void onDeselect() {

                    }
                });
                dialogSelectDate.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogSelectDate");
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, so only one toast shows per tap. The
     * national code is checked for emptiness before HelperString.isNationalCode checks its format.
     * The birth date is validated through the label text, not selectedDate.
     */
    private boolean isValid() {
        if (ui.edtFirstNameFa.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا نام (فارسی) خود را وارد کنید");
            return false;
        } else if (ui.edtLastNameFa.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا نام خانوادگی (فارسی) خود را وارد کنید");
            return false;
        } else if (ui.edtFirstNameEn.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا نام (انگلیسی) خود را وارد کنید");
            return false;
        } else if (ui.edtLastNameEn.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا نام خانوادگی (انگلیسی) خود را وارد کنید");
            return false;
        } else if (ui.edtNationalCode.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا کد ملی خود را وارد کنید");
            return false;
        } else if (!HelperString.isNationalCode(ui.edtNationalCode.getText().toString())) {
            ((ActivityMain) activity).showToast("کد ملی صحیح نیست");
            return false;
        } else if (ui.edtAddress.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا آدرس خود را وارد کنید");
            return false;
        } else if (ui.txtBirthDate.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("لطفا تاریخ تولد خود را وارد کنید");
            return false;
        } else {
            return true;
        }
    }

    private void addMember(User user) {
        // Disabling frameSubmit while the spinner shows stops a second tap from sending a
        // duplicate update. On success it is not re-enabled, because handleBack leaves the screen.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);
        WebModule.update(user, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                boolean result = WebModule.getValue(response, "result", false);
                // A response with result false goes to onError, which restores the button.
                if (result) {
                    ((ActivityMain) activity).getUserInfoResponse(response);
                    ((ActivityMain) activity).showToast("اطلاعات شما با موفقیت ثبت شد");
                    // The settings screen is refreshed only when it currently exists, so its
                    // displayed data matches the new profile.
                    if (FragmentSetting.getInstance() != null) {
                        FragmentSetting.getInstance().updateUI();
                    }
                    handleBack();
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                // The order of these steps mirrors addMember's lock in reverse, so the button
                // becomes usable again before the message appears.
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    @Override
    public void onDestroy() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG3);
        super.onDestroy();
    }

    public class UI extends UIHelper {
        public ImageView imgBack;
        public CustomTextView txtTitle;
        public CustomEditText edtFirstNameFa, edtLastNameFa,
                edtFirstNameEn, edtLastNameEn, edtNationalCode, edtAddress, edtFather;
        public CustomTextView txtBirthDate;
        public RadioButton radioFemale, radioMale;
        public FrameLayout frameSubmit;
        public SpinKitView progressSubmit;
        public CustomTextView txtSubmit;

        public UI(View view) {
            super(view);
        }
    }

    /**
     * Holds the birth date that is sent on submit. It is shared between updateUI, the date dialog
     * callback and the submit handler.
     */
    private String selectedDate;
}

/*
 * Walks the settings screen through the profile dialog into the profile form, submits it to the
 * server and checks the stored member and the screens that depend on it. The helper row reaches a
 * settings row by its child position, and type fills a form field by ID. A second test submits the
 * form repeatedly to confirm each missing field is refused in turn before anything is sent. A
 * third calls HelperString.isNationalCode on chosen digit strings.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.fragment.FragmentBankCards;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentOnlinePayment;
import ir.oblenix.clubico.fragment.FragmentProfile;
import ir.oblenix.clubico.fragment.FragmentSetting;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Settings, the account dialog and the profile form. */
public class SettingsTest extends AppTestBase {

    /**
     * Toast text expected when a row that needs a completed profile is tapped before the profile
     * is complete.
     */
    private static final String NOT_REGISTERED = "لطفا ابتدا اطلاعات حساب خود را تکمیل کنید";

    /**
     * getChildAt counts laid-out children, so a position is valid only for rows on screen; the
     * settings list has three, all of them visible.
     */
    private View row(FragmentSetting setting, int position) {
        return ((RecyclerView) setting.getView().findViewById(R.id.recyclerItem)).getChildAt(position);
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void profileFromSettingsUpdatesTheMember() throws Exception {
        // Signing in with FREE1403 reaches home with a member whose profile is not yet complete,
        // as the refused tap below shows.
        signInToHome("FREE1403").getView().findViewById(R.id.layoutSetting).performClick();
        FragmentSetting setting = waitForScreen(FragmentSetting.class);
        // Three rows: the clicks below show that 0 opens the account dialog, 1 bank cards and 2
        // the wallet.
        assertEquals(3, ((RecyclerView) setting.getView().findViewById(R.id.recyclerItem)).getChildCount());

        // Bank cards need a completed profile; wallet is not ready yet.
        row(setting, 1).performClick();
        assertEquals(NOT_REGISTERED, ShadowToast.getTextOfLatestToast());
        // The refused tap also opens the profile dialog, which is closed again before the next row
        // is tried.
        dialogView("dialogProfile");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_bank_cards"));
        activity.getSupportFragmentManager().findFragmentByTag("dialogProfile").getView().findViewById(R.id.frameClose).performClick();
        row(setting, 2).performClick();
        assertEquals("این ویژگی بزودی فعال خواهد شد", ShadowToast.getTextOfLatestToast());

        row(setting, 0).performClick();
        View account = dialogView("dialogProfile");
        // An incomplete member gets the complete-profile label here; after registering the same
        // button reads edit.
        assertEquals("تکمیل اطلاعات", text(account, R.id.txtEdit));
        account.findViewById(R.id.frameEdit).performClick();
        View form = waitForScreen(FragmentProfile.class).getView();
        assertEquals(activity.getString(R.string.signup), text(form, R.id.txtTitle));
        type(form, R.id.edtFirstNameFa, "علی");
        type(form, R.id.edtLastNameFa, "رضایی");
        type(form, R.id.edtFirstNameEn, "Ali");
        type(form, R.id.edtLastNameEn, "Rezaei");
        type(form, R.id.edtNationalCode, "0499370899");
        type(form, R.id.edtAddress, "تهران");
        form.findViewById(R.id.txtBirthDate).performClick();
        // The date comes from a dialog of three pickers, not from typing.
        View date = dialogView("dialogSelectDate");
        ((NumberPicker) date.findViewById(R.id.npYear)).setValue(1365);
        ((NumberPicker) date.findViewById(R.id.npMonth)).setValue(5);
        ((NumberPicker) date.findViewById(R.id.npDay)).setValue(12);
        date.findViewById(R.id.frameSubmit).performClick();
        // Year 1365, month 5 and day 12 come back as 1365/05/12, with month and day padded to two
        // digits.
        assertEquals("1365/05/12", text(form, R.id.txtBirthDate));
        form.findViewById(R.id.frameSubmit).performClick();

        // The server's answer (it decides isRegistered) is stored, and settings come back with the name.
        setting = waitForScreen(FragmentSetting.class);
        assertEquals("اطلاعات شما با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        User user = AppPreferences.getUser("user");
        assertTrue(user.isRegistered());
        assertEquals("Rezaei", user.getLastNameEn());
        assertEquals("1365/05/12", user.getBirthDate());
        // The organization is not on the form, so it shows the whole member returned by the server
        // was stored.
        assertEquals(2, user.getOrganizations().get(0).getId());
        // The name row is refreshed after the screen returns, so the settle lets that update run
        // before it is read.
        settle(500);
        assertEquals("علی رضایی", text(row(setting, 0), R.id.txtDescription));

        // Editing again starts from the stored member.
        row(setting, 0).performClick();
        account = dialogView("dialogProfile");
        assertEquals("ویرایش اطلاعات", text(account, R.id.txtEdit));
        account.findViewById(R.id.frameEdit).performClick();
        form = waitForScreen(FragmentProfile.class).getView();
        assertEquals(activity.getString(R.string.edit_information), text(form, R.id.txtTitle));
        // The national code and the birth date are refilled from the stored member.
        assertEquals("0499370899", text(form, R.id.edtNationalCode));
        assertEquals("1365/05/12", text(form, R.id.txtBirthDate));
        // Going back without submitting leaves the stored member unchanged.
        form.findViewById(R.id.imgBack).performClick();

        // Now the login check lets the member through to bank cards and online payment.
        setting = waitForScreen(FragmentSetting.class);
        // The row refused at the start now opens bank cards.
        row(setting, 1).performClick();
        waitForScreen(FragmentBankCards.class);
        ActivityMain.backPressed();
        waitForScreen(FragmentSetting.class).getView().findViewById(R.id.imgBack).performClick();
        // Home's payment button goes through the same check and now opens online payment.
        waitForScreen(FragmentHome.class).getView().findViewById(R.id.layoutPayment).performClick();
        waitForScreen(FragmentOnlinePayment.class);
    }

    @Test
    public void profileFormRefusesOneMissingFieldAtATimeInItsOrder() throws Exception {
        // Payment from home is refused for the incomplete member and opens the profile dialog,
        // whose edit button leads to the form.
        signInToHome("FREE1403").getView().findViewById(R.id.layoutPayment).performClick();
        dialogView("dialogProfile").findViewById(R.id.frameEdit).performClick();
        View form = waitForScreen(FragmentProfile.class).getView();
        // fields and values pair up by index; the national code appears twice, first with a wrong
        // check digit, then with the valid one.
        int[] fields = {R.id.edtFirstNameFa, R.id.edtLastNameFa, R.id.edtFirstNameEn, R.id.edtLastNameEn, R.id.edtNationalCode,
                R.id.edtNationalCode, R.id.edtAddress};
        String[] values = {"علی", "رضایی", "Ali", "Rezaei", "0499370898", "0499370899", "تهران"};
        // One message more than fields: the last, for the birth date, has no text box, so nothing
        // is typed after it.
        String[] messages = {"لطفا نام (فارسی) خود را وارد کنید", "لطفا نام خانوادگی (فارسی) خود را وارد کنید",
                "لطفا نام (انگلیسی) خود را وارد کنید", "لطفا نام خانوادگی (انگلیسی) خود را وارد کنید",
                "لطفا کد ملی خود را وارد کنید", "کد ملی صحیح نیست", "لطفا آدرس خود را وارد کنید",
                "لطفا تاریخ تولد خود را وارد کنید"};
        // Each pass submits, expects the message for the first field still wrong, then fills that
        // field, so the messages must follow the form's checking order. At i = 4 the code is
        // empty; at i = 5 it holds 0499370898 and fails the checksum; at i = 6 the valid code is
        // in and the address comes next.
        for (int i = 0; i < messages.length; i++) {
            // Cleared so the latest toast comes from this pass's submit, not from the one before.
            ShadowToast.reset();
            form.findViewById(R.id.frameSubmit).performClick();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length)
                type(form, fields[i], values[i]);
        }
        // Nothing was sent: the submit button is still there and the member is still unregistered.
        settle(1000);
        assertEquals(View.VISIBLE, form.findViewById(R.id.txtSubmit).getVisibility());
        assertFalse(AppPreferences.getUser("user").isRegistered());

        // A complete form that the server refuses can be sent again.
        form.findViewById(R.id.txtBirthDate).performClick();
        // Submitting the date dialog untouched takes its default date, which fills the last
        // missing field.
        dialogView("dialogSelectDate").findViewById(R.id.frameSubmit).performClick();
        refusedSubmit(form);
        // The same form, submitted a second time, must still reach the server and register the
        // member.
        form.findViewById(R.id.frameSubmit).performClick();
        waitFor("the update", () -> AppPreferences.getUser("user").isRegistered());
    }

    @Test
    public void nationalCodeIsTenDigitsWithTheCheckDigit() {
        // remainder 2..10: check digit 11 - remainder; remainder 0 or 1: the remainder itself
        assertTrue(HelperString.isNationalCode("0499370899"));
        // 1234567891 sums to 210, and 210 mod 11 = 1, so the check digit is 1.
        assertTrue(HelperString.isNationalCode("1234567891"));
        // 9876543210 sums to 330, and 330 mod 11 = 0, so the check digit is 0.
        assertTrue(HelperString.isNationalCode("9876543210"));
        // wrong check digit
        assertFalse(HelperString.isNationalCode("0499370898"));
        assertFalse(HelperString.isNationalCode("1234567890"));
        assertFalse(HelperString.isNationalCode("9876543211"));
        // wrong length
        assertFalse(HelperString.isNationalCode("049937089"));
        assertFalse(HelperString.isNationalCode("04993708990"));
        // The empty string counts as a wrong length.
        assertFalse(HelperString.isNationalCode(""));
        // a non-digit among the first nine
        assertFalse(HelperString.isNationalCode("04993a0899"));
        // or as the last, the check digit
        assertFalse(HelperString.isNationalCode("049937089a"));
        // All-same digits pass the checksum, and the method checks nothing else.
        assertTrue(HelperString.isNationalCode("1111111111"));
        // The weights 10 to 2 total 54, and 54 mod 11 = 10, so 1111111111 needs check digit 11 -
        // 10 = 1; all zeros sum to 0 and need 0.
        assertTrue(HelperString.isNationalCode("0000000000"));
    }
}

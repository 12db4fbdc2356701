/*
 * Covers joining an organization after sign-in: entering a discount code on the register screen,
 * confirming the dialog that describes it, repricing plans in the select-plan pager, and moving
 * from the welcome screen to home. Results are checked through the screen reached, the values
 * AppPreferences holds, and the payment intent the activity starts. Some tests switch the server
 * into failure with server.failWith and must restore it with failWith(-1); the select-plan test
 * does this in a finally block so later tests are unaffected.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.dialog.DialogMessage;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentSelectPlan;
import ir.oblenix.clubico.fragment.FragmentWelcome;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.webservice.WebModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Register organization, select plan and welcome, by use after a sign-in. */
public class JoinOrganizationTest extends AppTestBase {

    /**
     * Signs in a fresh mobile number, types the code and submits it. The wait requires
     * dialogMessage to be both found and resumed, so callers read the views of a dialog that has
     * gone through its lifecycle, not one that is only added.
     */
    private DialogMessage submitCode(String code) throws Exception {
        Fragment register = signIn(newMobile());
        SignInTest.type(register, R.id.edtCode, code);
        SignInTest.click(register, R.id.frameSubmit);
        waitFor("dialogMessage", () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialogMessage");
            return dialog != null && dialog.isResumed();
        });
        return (DialogMessage) activity.getSupportFragmentManager().findFragmentByTag("dialogMessage");
    }

    @Test
    public void aCodeWithNothingToPayJoinsAndOpensWelcome() throws Exception {
        launch();
        DialogMessage dialog = submitCode("FREE1403");
        assertEquals("کد تخفیف عضویت در باشگاه کانون وکلای دادگستری مرکز", text(dialog.getView(), R.id.txtTitle));
        SignInTest.click(dialog, R.id.frameSubmit);
        waitForScreen(FragmentWelcome.class);
        // The -1 default tells "nothing stored" apart from the organization id 2 that this free
        // code joins. The plan stored for this code also has id 2.
        assertEquals(2, AppPreferences.get("selected_org", -1));
        assertEquals(2, AppPreferences.getPlan("plan").getId());
    }

    @Test
    public void aCodeWithPaymentDueOpensThePaymentUrl() throws Exception {
        launch();
        DialogMessage dialog = submitCode("PAY1403");
        // The title text is matched exactly, including the full price and the payable amount
        // written as 2500000.0.
        assertEquals("کد تخفیف عضویت در باشگاه کارکنان دانشگاه تهران با مبلغ 3000000\nقابل پرداخت: 2500000.0", text(dialog.getView(), R.id.txtTitle));
        SignInTest.click(dialog, R.id.frameSubmit);
        // peekNextStartedActivity polls without consuming the intent, so the following
        // getNextStartedActivity call still returns it.
        waitFor("payment intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(server.baseUrl() + "/gateway/"));
    }

    @Test
    public void selectPlanRepricesWithACodeAndChoosingOpensWelcome() throws Exception {
        launch();
        signIn(newMobile());
        // Opens the select-plan screen directly, without going through the register screen.
        ActivityMain.openFragment(new FragmentSelectPlan(), true, "fragment_select_plan", null);
        FragmentSelectPlan plans = waitForScreen(FragmentSelectPlan.class);
        ViewPager pager = plans.getView().findViewById(R.id.viewPager);
        // The pager is ready only when it has an adapter and all three plan pages exist as
        // children.
        waitFor("packages", () -> pager.getAdapter() != null && pager.getChildCount() == 3);
        SignInTest.click(plans, R.id.imgPrev);
        assertEquals(1, pager.getCurrentItem());
        // Two clicks on next from item 1 end at item 2, the last of three pages, so the second
        // click has no further page to move to.
        SignInTest.click(plans, R.id.imgNext);
        SignInTest.click(plans, R.id.imgNext);
        assertEquals(2, pager.getCurrentItem());
        // Pages are found by their txtPlan title, not by child index. The price uses Persian
        // digits with grouping separators.
        assertEquals("۱٬۵۰۰٬۰۰۰ ریال", text(page(pager, "نقره‌ای"), R.id.txtFinalPrice));

        SignInTest.type(plans, R.id.edtCode, "OFF20");
        SignInTest.click(plans, R.id.txtSubmit);
        // The OFF20 code takes the silver price from 1,500,000 to 1,200,000 rial, a fifth off. The
        // free bronze plan stays free after repricing.
        waitFor("repriced", () -> text(page(pager, "نقره‌ای"), R.id.txtFinalPrice).equals("۱٬۲۰۰٬۰۰۰ ریال"));
        assertEquals("۲٬۴۰۰٬۰۰۰ ریال", text(page(pager, "طلایی"), R.id.txtFinalPrice));
        assertEquals("رایگان", text(page(pager, "برنزی"), R.id.txtFinalPrice));
        // performClick returns true only when a click listener handled the tap. Choosing silver
        // stores plan id 2.
        assertTrue(page(pager, "نقره‌ای").findViewById(R.id.layoutRoot).performClick());
        waitForScreen(FragmentWelcome.class);
        assertEquals(2, AppPreferences.getPlan("plan").getId());
    }

    @Test
    public void falseResultsOnRegisterAndWelcomeLetTheUserTryAgain() throws Exception {
        launch();
        Fragment register = signIn(newMobile());
        SignInTest.type(register, R.id.edtCode, "FREE1403");
        // refusedSubmit runs on each of the three steps: register, the code dialog and welcome.
        // After each one, the same control is clicked again and must move on, which shows a
        // refusal leaves the step usable.
        refusedSubmit(register.getView());
        assertTrue(register.getView().findViewById(R.id.frameSkip).isEnabled());
        SignInTest.click(register, R.id.frameSubmit);
        View dialog = dialogView("dialogMessage");
        refusedSubmit(dialog);
        assertTrue(dialog.findViewById(R.id.frameSubmit).performClick());
        FragmentWelcome welcome = waitForScreen(FragmentWelcome.class);
        refusedSubmit(welcome.getView());
        SignInTest.click(welcome, R.id.frameSubmit);
        waitForScreen(FragmentHome.class);
    }

    @Test
    public void selectPlanRecoversFromFalseResults() throws Exception {
        launch();
        signIn(newMobile());
        try {
            // The first load of packages is refused. The screen must show the error toast and hide
            // its progress view as INVISIBLE.
            server.failWith(200);
            ActivityMain.openFragment(new FragmentSelectPlan(), true, "fragment_select_plan", null);
            FragmentSelectPlan plans = waitForScreen(FragmentSelectPlan.class);
            SignInTest.toastIs(this, "خطای آزمایشی");
            assertEquals(View.INVISIBLE, plans.getView().findViewById(R.id.progress).getVisibility());
            server.failWith(-1);
            ActivityMain.backPressed();
            ActivityMain.openFragment(new FragmentSelectPlan(), true, "fragment_select_plan", null);
            // The screen is reopened after the server is restored. settle gives the back
            // navigation and the new transaction time to run before the wait.
            settle(500);
            plans = waitForScreen(FragmentSelectPlan.class);
            ViewPager pager = plans.getView().findViewById(R.id.viewPager);
            waitFor("packages", () -> pager.getAdapter() != null && pager.getChildCount() == 3);

            SignInTest.type(plans, R.id.edtCode, "OFF20");
            // A refused repricing must leave txtSubmit enabled, and a refused plan choice must
            // leave that plan's layoutRoot enabled. Both are retried, and the plan tap succeeds
            // once the server is restored.
            server.failWith(200);
            // The toast record is reset before each refusal, so toastIs sees the new toast and not
            // the one from the refused load.
            ShadowToast.reset();
            SignInTest.click(plans, R.id.txtSubmit);
            SignInTest.toastIs(this, "خطای آزمایشی");
            assertTrue(plans.getView().findViewById(R.id.txtSubmit).isEnabled());
            View silver = page(pager, "نقره‌ای");
            ShadowToast.reset();
            assertTrue(silver.findViewById(R.id.layoutRoot).performClick());
            SignInTest.toastIs(this, "خطای آزمایشی");
            assertTrue(silver.findViewById(R.id.layoutRoot).isEnabled());
            server.failWith(-1);
            assertTrue(silver.findViewById(R.id.layoutRoot).performClick());
            waitForScreen(FragmentWelcome.class);
        } finally {
            // The server is restored even when an assertion fails, so later tests get normal
            // replies.
            server.failWith(-1);
        }
    }

    /**
     * Searches the pager's children by their txtPlan text. When no child matches, it throws an
     * AssertionError naming the title.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.txtPlan).equals(title))
                return pager.getChildAt(i);
        throw new AssertionError("no page " + title);
    }

    @Test
    public void welcomeGreetsWithTheLastOrganizationAndOpensHome() throws Exception {
        launch();
        Fragment register = signIn(newMobile());
        // The first name is set on the server through WebModule, and the welcome greeting built
        // from it is checked below.
        User user = AppPreferences.getUser("user");
        user.setFirstName("سارا");
        assertEquals("success", SignInTest.errorOf(this, l -> WebModule.update(user, l)));
        // FREE1403 joins organization 2 first. This lets the test show that welcome names the
        // organization joined last, through skip, whose id is 1.
        assertEquals("success", SignInTest.errorOf(this, l -> WebModule.selectOrganization("FREE1403", l)));
        // skip joins the general organization last
        SignInTest.click(register, R.id.frameSkip);
        FragmentWelcome welcome = waitForScreen(FragmentWelcome.class);
        assertEquals("سارا عزیز", text(welcome.getView(), R.id.txtUser));
        // The expected text is built from the same string resource the screen formats, with the
        // organization name as its argument.
        assertEquals(G.resources.getString(R.string.welcome_message, "باشگاه عمومی کلابیکو"), text(welcome.getView(), R.id.txtWelcome));
        SignInTest.click(welcome, R.id.frameSubmit);
        waitForScreen(FragmentHome.class);
        assertEquals(1, G.selectedOrg.getId());
        assertEquals(1, AppPreferences.get("selected_org", -1));
    }
}

/*
 * Drives sign-in, session renewal and logout end to end through the app's screens, the server
 * field and direct WebModule calls, and checks the pure helpers those flows rely on. The static
 * helpers type into and click views of the fragment on show, wait for a toast, and turn a
 * WebModule request into the error text its listener receives, with "success" standing for a
 * successful answer. Tests that set a failure with failWith reset it with failWith(-1) in a
 * finally block, so the reset runs even when an assertion fails.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.fragment.FragmentCheckPhone;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentRegisterOrganization;
import ir.oblenix.clubico.fragment.FragmentSplash;
import ir.oblenix.clubico.fragment.FragmentVerification;
import ir.oblenix.clubico.fragment.FragmentWelcome;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.webservice.NetworkUtil;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in and session by use on the stand-in, and the rules they rest on. */
public class SignInTest extends AppTestBase {

    /**
     * Finds the view in the fragment's current view, so the fragment must be showing; the cast
     * fails at once if the id is not an EditText.
     */
    static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    static void click(Fragment screen, int id) {
        // performClick returns false when no click listener is attached, so this assertion also
        // catches a button that was never wired up.
        assertTrue(screen.getView().findViewById(id).performClick());
    }

    static void toastIs(AppTestBase test, String expected) throws InterruptedException {
        // Polls until the latest toast has the expected text; an earlier toast with the same text
        // already satisfies it, which is why ShadowToast is reset before a relaunch further down.
        test.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Sends a request through WebModule and returns the message its listener gets as an error. */
    static String errorOf(AppTestBase test, Consumer<OnResultListener> request) throws InterruptedException {
        String[] error = send(request);
        // error[0] stays null until one of the listener methods runs, so a non-null value marks
        // that the request was answered either way.
        test.waitFor("an answer", () -> error[0] != null);
        return error[0];
    }

    /** Sends a request; the holder gets the error message its listener is given, or "success". */
    static String[] send(Consumer<OnResultListener> request) {
        // A one-element array is the mutable holder because the anonymous listener can only
        // capture effectively final locals; callers poll its single slot.
        String[] error = new String[1];
        request.accept(new OnResultListener() {
            @Override
            public void onError(String message, String url) {
                error[0] = message;
            }

            @Override
            public void onSuccessfullyResponse(JSONObject response, String url) {
                // The fixed word lets callers compare both outcomes as one string, e.g.
                // assertEquals("success", errorOf(...)).
                error[0] = "success";
            }
        });
        return error;
    }

    @Test
    public void startWithoutNetworkShowsToastAndTryAgain() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the same network can be put back before try again is clicked.
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, NetworkUtil must report NOT_CONNECT, which the next assertion
        // confirms before the app starts.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("NOT_CONNECT", NetworkUtil.getConnectivityStatusString(G.context));
        launch();
        FragmentSplash splash = waitForScreen(FragmentSplash.class);
        toastIs(this, G.resources.getString(R.string.rm_no_internet_connection));
        View tryAgain = splash.getView().findViewById(R.id.txtTryAgain);
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
        assertEquals("نسخه 1.0", ((TextView) splash.getView().findViewById(R.id.txtVersion)).getText().toString());

        // Connectivity comes back before the click, so try again can pass the check and move on to
        // the phone screen.
        shadowOf(manager).setActiveNetworkInfo(network);
        assertTrue(tryAgain.performClick());
        waitForScreen(FragmentCheckPhone.class);
    }

    @Test
    public void signInRefusesBadInputThenStoresTheSession() throws Exception {
        launch();
        FragmentCheckPhone phone = waitForScreen(FragmentCheckPhone.class);
        // With the field still empty, the enter-your-number message appears before any format
        // check.
        click(phone, R.id.frameSubmit);
        toastIs(this, G.resources.getString(R.string.error_message_enter_your_number));
        // Seven digits fail the eleven-digit rule checked in
        // isMobileTakesElevenAsciiDigitsStartingWith09, so the wrong-number message appears
        // instead.
        type(phone, R.id.edtNumber, "0912345");
        click(phone, R.id.frameSubmit);
        toastIs(this, G.resources.getString(R.string.error_message_wrong_number));

        String mobile = newMobile();
        type(phone, R.id.edtNumber, mobile);
        click(phone, R.id.frameSubmit);
        FragmentVerification verification = waitForScreen(FragmentVerification.class);
        click(verification, R.id.frameSubmit);
        toastIs(this, G.resources.getString(R.string.error_message_enter_verification_code));
        String code = server.lastCode(mobile);
        // Picks a code sure to differ from the real one: if the server's last code is 11111 the
        // test types 22222, otherwise 11111.
        type(verification, R.id.edtCode, code.equals("11111") ? "22222" : "11111");
        click(verification, R.id.frameSubmit);
        toastIs(this, G.resources.getString(R.string.verification_code_is_wrong));

        type(verification, R.id.edtCode, code);
        click(verification, R.id.frameSubmit);
        waitForScreen(FragmentRegisterOrganization.class);
        // A correct code leaves both tokens, the number and a user object stored in
        // AppPreferences.
        assertFalse(AppPreferences.get("access_token", "").isEmpty());
        assertFalse(AppPreferences.get("refresh_token", "").isEmpty());
        assertEquals(mobile, AppPreferences.get("mobile_number", ""));
        assertNotNull(AppPreferences.getUser("user"));

        // a member who has an organization goes on to home
        assertEquals("success", errorOf(this, l -> WebModule.selectOrganization("FREE1403", l)));
        activity.logout();
        assertTrue(signIn(mobile) instanceof FragmentHome);
        assertEquals(2, G.selectedOrg.getId());
        assertEquals(2, AppPreferences.getPlan("plan").getId());
    }

    @Test
    public void a401RefreshesAndReplaysAndARestartResumesTheSession() throws Exception {
        launch();
        // signIn returns the screen reached after verification; skipping from it leads to the
        // welcome screen.
        click(signIn(newMobile()), R.id.frameSkip);
        FragmentWelcome welcome = waitForScreen(FragmentWelcome.class);
        String first = AppPreferences.get("access_token", "");
        server.expireTokens();
        // the organization request gets 401, the token is refreshed and the request replayed
        click(welcome, R.id.frameSubmit);
        waitForScreen(FragmentHome.class);
        String second = AppPreferences.get("access_token", "");
        // The replayed request can only have succeeded after a refresh, so the stored access token
        // must have changed.
        assertNotEquals(first, second);

        controller.pause().stop().destroy();
        // Clearing the static selection means the id checks below pass only if the restart loads
        // the organization again.
        G.selectedOrg = null;
        launch();
        waitForScreen(FragmentHome.class);
        // The restart renews the session once more, so the token differs again from the one stored
        // before it.
        assertNotEquals(second, AppPreferences.get("access_token", ""));
        assertEquals(1, G.selectedOrg.getId());
        assertEquals(2, G.selectedOrg.getNews().size());
    }

    @Test
    public void aRefreshThatFailsOrIsRefusedAgainEndsInTheCallersError() throws Exception {
        launch();
        signIn(newMobile());
        // the refresh answers result false, or fails: the request's own listener gets the error
        try {
            server.failWith(200);
            // With failWith(200) the refresh's own message reaches the request's listener; with
            // 500 that listener gets the generic server error text instead.
            assertEquals("خطای آزمایشی", errorOf(this, l -> WebModule.refreshToken(Request.Method.GET, Url.GET_PACKAGES, null, l)));
            server.failWith(500);
            assertEquals(G.resources.getString(R.string.rm_server_error),
                    errorOf(this, l -> WebModule.refreshToken(Request.Method.GET, Url.GET_PACKAGES, null, l)));
        } finally {
            server.failWith(-1);
        }
        // the server refuses the refreshed token too: the replay ends in an error, not another refresh
        String first = AppPreferences.get("access_token", "");
        server.expireTokens();
        String[] answer = send(WebModule::getPackages);
        // Waits until the first refresh has stored a new token before expiring tokens again, so it
        // is the replayed request that gets refused.
        waitFor("the refresh", () -> !first.equals(AppPreferences.get("access_token", "")));
        server.expireTokens();
        waitFor("an answer", () -> answer[0] != null);
        assertEquals(G.resources.getString(R.string.rm_unknown_error), answer[0]);
    }

    @Test
    public void aFailedRefreshAtStartLogsOut() throws Exception {
        // Seeds a number and the literal tokens "old" and "stale" before launch, so the start
        // takes the path of a stored session.
        AppPreferences.set("mobile_number", newMobile());
        AppPreferences.set("access_token", "old");
        AppPreferences.set("refresh_token", "stale");
        launch();
        waitForScreen(FragmentCheckPhone.class);
        // With default "x", each assertion passes only when get returns the empty string rather
        // than its fallback.
        assertEquals("", AppPreferences.get("access_token", "x"));
        assertEquals("", AppPreferences.get("refresh_token", "x"));
        assertEquals("", AppPreferences.get("mobile_number", "x"));
    }

    @Test
    public void aStoredNumberOpensVerificationAndA401OnLogoutLogsOut() throws Exception {
        String mobile = newMobile();
        AppPreferences.set("mobile_number", mobile);
        // A stored number with no tokens reopens verification, and its message names that number.
        launch();
        FragmentVerification verification = waitForScreen(FragmentVerification.class);
        assertTrue(((TextView) verification.getView().findViewById(R.id.txtVerificationMessage)).getText().toString().contains(mobile));

        AppPreferences.set("refresh_token", "stale");
        // logout gets a null listener; with the stale refresh token stored, the test expects the
        // phone screen and a cleared number.
        WebModule.logout(null);
        waitForScreen(FragmentCheckPhone.class);
        assertEquals("", AppPreferences.get("mobile_number", "x"));
    }

    @Test
    public void resendSendsANewCodeThatVerifiesAndAFailedResendCanBeRetried() throws Exception {
        String mobile = newMobile();
        AppPreferences.set("mobile_number", mobile);
        launch();
        FragmentVerification verification = waitForScreen(FragmentVerification.class);
        View resend = verification.getView().findViewById(R.id.frameResend);
        try {
            server.failWith(500);
            click(verification, R.id.frameResend);
            // Right after the click, while the resend is pending, submit is disabled; the failure
            // then shows the server error and enables resend again.
            assertFalse(verification.getView().findViewById(R.id.frameSubmit).isEnabled());
            toastIs(this, G.resources.getString(R.string.rm_server_error));
            assertTrue(resend.isEnabled());
        } finally {
            server.failWith(-1);
        }
        // The failed resend left no code for this number, so the code verified below must come
        // from the retry.
        assertEquals(null, server.lastCode(mobile));

        click(verification, R.id.frameResend);
        // The spinner shows at once; resend being enabled again marks the end, after which the
        // resend label is back in view.
        assertEquals(View.VISIBLE, verification.getView().findViewById(R.id.progressResend).getVisibility());
        waitFor("the resend to finish", resend::isEnabled);
        assertEquals(View.VISIBLE, verification.getView().findViewById(R.id.txtResend).getVisibility());
        type(verification, R.id.edtCode, server.lastCode(mobile));
        click(verification, R.id.frameSubmit);
        waitForScreen(FragmentRegisterOrganization.class);
    }

    @Test
    public void aFalseResultOnCheckOrVerificationLetsTheUserTryAgain() throws Exception {
        launch();
        FragmentCheckPhone phone = waitForScreen(FragmentCheckPhone.class);
        String mobile = newMobile();
        type(phone, R.id.edtNumber, mobile);
        // refusedSubmit takes the filled-in screen through a refused submit; the plain click after
        // it shows the same input still goes through.
        refusedSubmit(phone.getView());
        click(phone, R.id.frameSubmit);
        FragmentVerification verification = waitForScreen(FragmentVerification.class);
        type(verification, R.id.edtCode, server.lastCode(mobile));
        refusedSubmit(verification.getView());
        click(verification, R.id.frameSubmit);
        waitForScreen(FragmentRegisterOrganization.class);
    }

    @Test
    public void aFalseResultForTheOrganizationOrTheRefreshDoesNotStrandTheUser() throws Exception {
        launch();
        String mobile = newMobile();
        signIn(mobile);
        assertEquals("success", errorOf(this, l -> WebModule.selectOrganization("FREE1403", l)));
        activity.logout();
        try {
            // after verification: the member loads, the organization is refused
            server.failWith(200, "/organization/base");
            FragmentCheckPhone phone = waitForScreen(FragmentCheckPhone.class);
            type(phone, R.id.edtNumber, mobile);
            click(phone, R.id.frameSubmit);
            FragmentVerification verification = waitForScreen(FragmentVerification.class);
            type(verification, R.id.edtCode, server.lastCode(mobile));
            click(verification, R.id.frameSubmit);
            toastIs(this, "خطای آزمایشی");
            // Submit is enabled again after the refusal, so the user can retry from the same
            // screen.
            assertTrue(verification.getView().findViewById(R.id.frameSubmit).isEnabled());

            // at start: the same refusal shows try again
            controller.pause().stop().destroy();
            // Clears the toast from the verification step; otherwise the wait below would match
            // that old toast of the same text.
            ShadowToast.reset();
            launch();
            FragmentSplash splash = waitForScreen(FragmentSplash.class);
            toastIs(this, "خطای آزمایشی");
            View tryAgain = splash.getView().findViewById(R.id.txtTryAgain);
            assertEquals(View.VISIBLE, tryAgain.getVisibility());
            // Lifting the failure before try again lets the retry load the organization and reach
            // home.
            server.failWith(-1);
            assertTrue(tryAgain.performClick());
            waitForScreen(FragmentHome.class);

            // a refused refresh logs out
            server.failWith(200, "/user/refreshToken");
            controller.pause().stop().destroy();
            launch();
            waitForScreen(FragmentCheckPhone.class);
            assertEquals("", AppPreferences.get("refresh_token", "x"));
        } finally {
            server.failWith(-1);
        }
    }

    @Test
    public void isMobileTakesElevenAsciiDigitsStartingWith09() {
        // Eleven ASCII digits starting with 09 is the only accepted form; each false case breaks
        // one part: empty, ten digits, twelve, an 08 prefix, ten digits plus a space, a letter, a
        // +98 prefix, and Persian digits.
        assertTrue(HelperString.isMobile("09123456789"));
        assertFalse(HelperString.isMobile(""));
        assertFalse(HelperString.isMobile("0912345678"));
        assertFalse(HelperString.isMobile("091234567890"));
        assertFalse(HelperString.isMobile("08123456789"));
        assertFalse(HelperString.isMobile("9123456789 "));
        assertFalse(HelperString.isMobile("0912345678a"));
        assertFalse(HelperString.isMobile("+9891234567"));
        assertFalse(HelperString.isMobile("۰۹۱۲۳۴۵۶۷۸۹"));
    }

    @Test
    public void statusCodesMapToTheirMessages() throws Exception {
        launch();
        waitForScreen(FragmentCheckPhone.class);
        String unknown = G.resources.getString(R.string.rm_unknown_error);
        String wrongCode = G.resources.getString(R.string.verification_code_is_wrong);
        // Without any failure set, "123" gets the unknown-error text and a guessed code for a new
        // number gets the wrong-code text.
        assertEquals(unknown, errorOf(this, l -> WebModule.checkPhone("123", l)));
        assertEquals(wrongCode, errorOf(this, l -> WebModule.verification(newMobile(), "12345", l)));
        try {
            server.failWith(400);
            // Status 400 maps to the same wrong-code text; 403 and 429 each have their own fixed
            // message, 500 gives the server error and 0 gives no internet connection.
            assertEquals(wrongCode, errorOf(this, l -> WebModule.verification(newMobile(), "12345", l)));
            server.failWith(403);
            assertEquals("متاسفانه دسترسی استفاده از این امکان را ندارید", errorOf(this, WebModule::getPackages));
            server.failWith(429);
            assertEquals("متاسفانه تا مدتی امکان استفاده از سیستم برای شما وجود ندارد", errorOf(this, WebModule::getPackages));
            server.failWith(500);
            assertEquals(G.resources.getString(R.string.rm_server_error), errorOf(this, WebModule::getPackages));
            server.failWith(0);
            assertEquals(G.resources.getString(R.string.rm_no_internet_connection), errorOf(this, WebModule::getPackages));
        } finally {
            server.failWith(-1);
        }
    }

    @Test
    public void getValueFallsBackToItsDefault() throws Exception {
        JSONObject object = new JSONObject("{\"n\":5,\"s\":\"x\",\"nul\":null,\"b\":true,\"obj\":{},\"arr\":[1,\"two\",{}]}");
        // getValue returns the stored value only when it has the default's type; a missing key,
        // JSON null, a null object or a mismatch such as the string "x" for an int all give the
        // default.
        assertEquals(5, WebModule.getValue(object, "n", -1));
        assertEquals(-1, WebModule.getValue(object, "missing", -1));
        assertEquals(-1, WebModule.getValue(object, "nul", -1));
        assertEquals(-1, WebModule.getValue(object, "s", -1));
        assertEquals(-1, WebModule.getValue((JSONObject) null, "n", -1));
        assertEquals(7L, WebModule.getValue(object, "s", 7L));
        assertEquals(0.5, WebModule.getValue(object, "missing", 0.5), 0);
        assertEquals("d", WebModule.getValue(object, "nul", "d"));
        assertTrue(WebModule.getValue(object, "b", false));
        assertTrue(WebModule.getValue(object, "s", true));
        JSONArray fallback = new JSONArray();
        // org.json's JSONObject and JSONArray do not override equals, so these checks pass only
        // when the very default instance is returned.
        assertEquals(fallback, WebModule.getValue(object, "obj", fallback));
        JSONObject empty = new JSONObject();
        assertEquals(empty, WebModule.getValue(object, "arr", empty));

        JSONArray array = object.getJSONArray("arr");
        // Lookups by index follow the same rule: indexes 3 and -1 are out of range, and index 0
        // holds the number 1, so a JSONObject default comes back.
        assertEquals("two", WebModule.getValue(array, 1, "d"));
        assertEquals("d", WebModule.getValue(array, 3, "d"));
        assertEquals("d", WebModule.getValue(array, -1, "d"));
        assertEquals(empty, WebModule.getValue(array, 0, empty));
        // The {} inside the array is a different instance from empty, so its length is checked
        // instead of equality.
        assertEquals(0, WebModule.getValue(array, 2, empty).length());
        assertEquals(fallback, WebModule.getValue(array, 2, fallback));
    }
}

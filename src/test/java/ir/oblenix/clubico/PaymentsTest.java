/*
 * Exercises the payment screens: bank card listing and adding, online payment by QR scan or typed
 * store code, charge card, mobile charge, internet package, bill payment, and the HelperString
 * formatters. Each flow starts from home(registered), which signs in a new member and can complete
 * the profile on the server. Forms are filled with setText and pick, and their refusals are
 * checked by the latest toast. A completed purchase is shown by an ACTION_VIEW intent to the
 * server's /gateway/ URL and a return to home. Reflection is used to read a screen's
 * selectedOperator and to end the swipe-refresh spinner animation.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import ir.oblenix.clubico.fragment.FragmentAddBankCard;
import ir.oblenix.clubico.fragment.FragmentBankCards;
import ir.oblenix.clubico.fragment.FragmentBilling;
import ir.oblenix.clubico.fragment.FragmentChargeCard;
import ir.oblenix.clubico.fragment.FragmentChargeMobile;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentInternetPackage;
import ir.oblenix.clubico.fragment.FragmentOnlinePayment;
import ir.oblenix.clubico.fragment.FragmentPayment;
import ir.oblenix.clubico.fragment.FragmentScanQRCode;
import ir.oblenix.clubico.fragment.FragmentSetting;
import ir.oblenix.clubico.helper.HelperString;
import ir.oblenix.clubico.model.Operator;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Bank cards, online payment, charge card, charge mobile, internet package, billing. */
public class PaymentsTest extends AppTestBase {

    @Test
    public void bankCardsListAndAddCard() throws Exception {
        FragmentBankCards cards = openBankCards(home(true));
        View message = cards.getView().findViewById(R.id.layoutMessage);
        // A newly signed-in member has no cards yet, so the list shows its empty message.
        waitFor("empty message", () -> message.getVisibility() == View.VISIBLE);

        cards.getView().findViewById(R.id.frameAdd).performClick();
        View add = waitForScreen(FragmentAddBankCard.class).getView();
        TextView number = add.findViewById(R.id.edtCard);
        ImageView bank = add.findViewById(R.id.imgBank);
        // Six digits are enough for the bank logo to appear. It appears asynchronously, so the
        // test waits for a BitmapDrawable.
        number.setText("603799");
        waitFor("bank logo", () -> bank.getDrawable() instanceof BitmapDrawable);
        number.setText("6037991234567890");
        add.findViewById(R.id.txtOrganization).performClick();
        settle(300);
        ViewGroup rows = activity.getSupportFragmentManager().findFragmentByTag("dialogSelectClub").getView().findViewById(R.id.layoutItems);
        // The club selection dialog lists exactly one row, the member's organization.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        ((CompoundButton) add.findViewById(R.id.switchOrg)).setChecked(true);
        refusedSubmit(add);
        add.findViewById(R.id.frameSubmit).performClick();

        cards = waitForScreen(FragmentBankCards.class);
        RecyclerView list = cards.getView().findViewById(R.id.recyclerItem);
        waitFor("new card", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // The stored number is displayed in groups of four digits separated by two spaces.
        assertEquals("6037  9912  3456  7890", text(row, R.id.txtCardNumber));
        assertEquals("کارت سازمانی", text(row, R.id.txtType));

        // another card registered elsewhere shows after a pull to refresh
        addCard("5892101234567890", false);
        pullToRefresh(cards.getView().findViewById(R.id.swipeRefreshLayout));
        waitFor("refreshed list", () -> list.getChildCount() == 2);
        // Once the refresh has delivered the new list, the spinner must have stopped.
        assertFalse(((SwipeRefreshLayout) cards.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    @Test
    public void bankCardsShowARefusedOrFailedLoad() throws Exception {
        FragmentHome home = home(true);
        // A refused load puts the refusal text in the list's message view and hides progress as
        // GONE.
        server.failWith(200);
        try {
            View cards = openBankCards(home).getView();
            waitFor("refusal on the list", () -> "خطای آزمایشی".equals(text(cards, R.id.txtMessage)));
            assertEquals(View.GONE, cards.findViewById(R.id.progress).getVisibility());
            SwipeRefreshLayout swipe = cards.findViewById(R.id.swipeRefreshLayout);
            // Status 500 on refresh must stop the spinner and show the generic server error toast.
            server.failWith(500);
            pullToRefresh(swipe);
            waitFor("refresh stopped", () -> !swipe.isRefreshing());
            SignInTest.toastIs(this, activity.getString(R.string.rm_server_error));
        } finally {
            server.failWith(-1);
        }
    }

    @Test
    public void onlinePaymentScansAClubAndOpensThePayment() throws Exception {
        FragmentOnlinePayment online = openOnlinePayment(home(true));
        ViewPager pager = online.getView().findViewById(R.id.viewPager);
        // The pager opens on item 1, the scanner page. The payment page is item 0.
        assertEquals(1, pager.getCurrentItem());
        View scanner = page(online, FragmentScanQRCode.class);

        scanner.findViewById(R.id.imgScan).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera grant is delivered by calling onRequestPermissionsResult directly with
        // request code 121, after which the scanner activity is started.
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner returns store code 1002, which moves the pager to the payment page for that
        // store.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "1002"));
        waitFor("payment page", () -> pager.getCurrentItem() == 0);

        View payment = page(online, FragmentPayment.class);
        assertEquals("آرایشگاه گیسو", text(payment, R.id.txtName));
        setText(payment, R.id.edtPrice, "200000");
        payment.findViewById(R.id.frameSubmit).performClick();
        waitFor("confirm dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialogMessage") != null);
        settle(300);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialogMessage").getView();
        String title = text(dialog, R.id.txtTitle);
        // 200,000 rial with a 10,000 rial discount leaves 190,000 rial payable. Only the start and
        // end of the title are fixed.
        assertTrue(title, title.startsWith("خرید از فروشگاه آرایشگاه گیسو با ۱۰٬۰۰۰ ریال") && title.endsWith("قابل پرداخت: ۱۹۰٬۰۰۰ ریال"));
        dialog.findViewById(R.id.frameSubmit).performClick();
        assertPaymentPageOpened();
        waitForScreen(FragmentHome.class);
    }

    @Test
    public void onlinePaymentScansAfterTheScreenIsRebuilt() throws Exception {
        openOnlinePayment(home(true));
        // After recreate, activity is taken from the controller so that shadowOf and the
        // permission result reach the new instance. The screen is then looked up again rather than
        // reused.
        controller.recreate();
        activity = controller.get();
        FragmentOnlinePayment online = waitForScreen(FragmentOnlinePayment.class);
        page(online, FragmentScanQRCode.class).findViewById(R.id.imgScan).performClick();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "1002"));
        ViewPager pager = online.getView().findViewById(R.id.viewPager);
        waitFor("payment page", () -> pager.getCurrentItem() == 0);
        assertEquals("آرایشگاه گیسو", text(page(online, FragmentPayment.class), R.id.txtName));
    }

    @Test
    public void chargeCardPaysForAnInstalmentCard() throws Exception {
        FragmentHome home = home(false);
        // Adds an instalment card through the server. Charge card lists only such cards.
        addCard("6104331234567890", true);
        home.getView().findViewById(R.id.layoutItem2).performClick();
        View charge = form(FragmentChargeCard.class);
        TextView card = charge.findViewById(R.id.txtCard);
        pick(card, 0);
        // The picked card is shown as raw digits, without the grouping used in the card list.
        assertEquals("6104331234567890", card.getText().toString());
        setText(charge, R.id.edtPrice, "500000");
        refusedSubmit(charge);
        charge.findViewById(R.id.frameSubmit).performClick();
        waitForScreen(FragmentHome.class);
        assertPaymentPageOpened();
    }

    @Test
    public void chargeMobileBuysForTheOperatorOfTheNumber() throws Exception {
        FragmentHome home = home(false);
        home.getView().findViewById(R.id.layoutItem3).performClick();
        // Product 0 is bought for an MTN number, the operator that chooseOperator gives the 0935
        // prefix.
        buyFromChargeList(form(FragmentChargeMobile.class), "09351234567", 0);
    }

    @Test
    public void internetPackageBuysOnTheChargeMobileLayout() throws Exception {
        home(false);
        ActivityMain.openFragmentFromBottom(new FragmentInternetPackage(), true, "fragment_internet_package", null);
        // The internet package screen uses the same view ids as mobile charge, so the same steps
        // apply. Here it is product 3 for a RIGHTEL number.
        buyFromChargeList(form(FragmentInternetPackage.class), "09221234567", 3);
    }

    /** Number, product, gateway, buy: the payment page opens and the screen closes. */
    private void buyFromChargeList(View view, String mobile, int product) throws Exception {
        setText(view, R.id.edtMobile, mobile);
        pick(view.findViewById(R.id.txtProduct), product);
        // Choosing a product fills txtPrice.
        assertFalse(text(view, R.id.txtPrice).isEmpty());
        ((ViewGroup) view.findViewById(R.id.layoutBanks)).getChildAt(1).performClick();
        // The operator logo appears asynchronously after the number is typed, so the wait happens
        // before submitting.
        waitFor("operator logo", () -> ((ImageView) view.findViewById(R.id.imgOperator)).getDrawable() instanceof BitmapDrawable);
        refusedSubmit(view);
        view.findViewById(R.id.frameSubmit).performClick();
        waitForScreen(FragmentHome.class);
        assertPaymentPageOpened();
    }

    @Test
    public void billingPaysABill() throws Exception {
        FragmentHome home = home(false);
        home.getView().findViewById(R.id.layoutItem1).performClick();
        View billing = form(FragmentBilling.class);
        pick(billing.findViewById(R.id.txtProduct), 1);
        // Drop-down position 1 is the electricity bill.
        assertEquals("قبض برق", text(billing, R.id.txtProduct));
        setText(billing, R.id.edtBillId, "1234567890");
        setText(billing, R.id.edtPaymentId, "12300123");
        ((ViewGroup) billing.findViewById(R.id.layoutBanks)).getChildAt(0).performClick();
        refusedSubmit(billing);
        billing.findViewById(R.id.frameSubmit).performClick();
        waitForScreen(FragmentHome.class);
        assertPaymentPageOpened();
    }

    @Test
    public void formatsPricesAndCardNumbers() {
        // Prices become Persian digits with thousands separators. A trailing .0 is dropped, as in
        // 100000.0 becoming ۱۰۰٬۰۰۰.
        assertEquals("۱٬۵۰۰٬۰۰۰", HelperString.formatPrice("1500000"));
        assertEquals("۱۰۰٬۰۰۰", HelperString.formatPrice("100000.0"));
        // Text that is not a number, and the empty string, are returned unchanged.
        assertEquals("نامعلوم", HelperString.formatPrice("نامعلوم"));
        assertEquals("", HelperString.formatPrice(""));
        // Card numbers are split into groups of four joined by two spaces. A short last group is
        // kept, so 12345 gives 1234 and 5, and 20 digits give five groups.
        assertEquals("6037  9912  3456  7890", HelperString.formatBankCard("6037991234567890"));
        assertEquals("6037  9912  3456  7890  1234", HelperString.formatBankCard("60379912345678901234"));
        assertEquals("1234  5", HelperString.formatBankCard("12345"));
        assertEquals("", HelperString.formatBankCard(""));
    }

    @Test
    public void operatorFollowsThePrefixAndChargeFormsRefuseEmptyFields() throws Exception {
        // The same rules are checked on the mobile charge screen and on the internet package
        // screen.
        home(false).getView().findViewById(R.id.layoutItem3).performClick();
        chargeRules(FragmentChargeMobile.class);
        ActivityMain.openFragmentFromBottom(new FragmentInternetPackage(), true, "fragment_internet_package", null);
        chargeRules(FragmentInternetPackage.class);
    }

    @Test
    public void cardBillAndPaymentFormsRefuseEmptyOrWrongFields() throws Exception {
        openBankCards(home(true)).getView().findViewById(R.id.frameAdd).performClick();
        View add = waitForScreen(FragmentAddBankCard.class).getView();
        refuses(add.findViewById(R.id.frameSubmit), "لطفا شماره کارت بانکی خود را وارد کنید");
        setText(add, R.id.edtCard, "603799123");
        refuses(add.findViewById(R.id.frameSubmit), "شماره کارت صحیح نیست");
        setText(add, R.id.edtCard, "123456");
        // After the 9-digit refusal, the latest toast already has this text. The count of 3 makes
        // the wait pass only once the unknown-prefix toast has also appeared.
        waitFor("unknown bank toast", () -> "شماره کارت صحیح نیست".equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() == 3);
        // Three presses on back leave add card, then the card list, then settings, returning to
        // home.
        ActivityMain.backPressed();
        ActivityMain.backPressed();
        ActivityMain.backPressed();

        waitForScreen(FragmentHome.class).getView().findViewById(R.id.layoutItem1).performClick();
        View billing = form(FragmentBilling.class);
        View submit = billing.findViewById(R.id.frameSubmit);
        // Billing checks its fields in a fixed order: bill type, bill id, payment id, then
        // gateway. Each step fills only the field just refused.
        refuses(submit, "لطفا نوع قبض را انتخاب کنید");
        pick(billing.findViewById(R.id.txtProduct), 0);
        refuses(submit, "لطفا شناسه قبض خود وارد کنید");
        setText(billing, R.id.edtBillId, "1234567890");
        refuses(submit, "لطفا شناسه پرداخت خود وارد کنید");
        setText(billing, R.id.edtPaymentId, "12300123");
        refuses(submit, "لطفا درگاه بانکی را انتخاب کنید");
        billing.findViewById(R.id.imgBack).performClick();

        // a plain bank card is not offered for charging
        addCard("6219861234567890", false);
        waitForScreen(FragmentHome.class).getView().findViewById(R.id.layoutItem2).performClick();
        View charge = form(FragmentChargeCard.class);
        // With only a plain card registered, both the card field and submit refuse.
        refuses(charge.findViewById(R.id.txtCard), "هنوز کارت سازمانی ثبت نکرده اید");
        refuses(charge.findViewById(R.id.frameSubmit), "لطفا کارت سازمانی خود را انتخاب کنید");
        charge.findViewById(R.id.imgBack).performClick();

        FragmentOnlinePayment online = openOnlinePayment(waitForScreen(FragmentHome.class));
        View scanner = page(online, FragmentScanQRCode.class);
        scanner.findViewById(R.id.imgScan).performClick();
        // A denied camera permission shows a toast and keeps the scanner page open for typing a
        // code.
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("برای اسکن کد فروشگاه لطفا دسترسی به دوربین را فعال نمایید", ShadowToast.getTextOfLatestToast());
        refuses(scanner.findViewById(R.id.frameSend), "لطفا کد فروشگاه را وارد کنید");
        setText(scanner, R.id.edtCode, "9999");
        scanner.findViewById(R.id.frameSend).performClick();
        // The unknown code 9999 is refused through a server round trip, so the test waits for the
        // toast.
        waitFor("unknown code toast", () -> "کد وارد شده صحیح نیست!".equals(ShadowToast.getTextOfLatestToast()));
        setText(scanner, R.id.edtCode, "1004");
        scanner.findViewById(R.id.frameSend).performClick();
        ViewPager pager = online.getView().findViewById(R.id.viewPager);
        waitFor("payment page", () -> pager.getCurrentItem() == 0);
        View payment = page(online, FragmentPayment.class);
        assertEquals("رستوران آلاچیق", text(payment, R.id.txtName));
        // Store 1004 opens its payment page, which refuses to pay without an amount.
        refuses(payment.findViewById(R.id.frameSubmit), "لطفا مبلغ پرداختی را وارد نمایید");
    }

    private void chargeRules(Class<? extends Fragment> type) throws Exception {
        View view = form(type);
        // The screen is read from the container so that operator() can reflect on the fragment
        // itself.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
        View submit = view.findViewById(R.id.frameSubmit);
        refuses(submit, "لطفا شماره موبایل برای شارژ را وارد کنید");
        // Each pair holds a number and the operator oid expected for its prefix. 0940 gets none,
        // and the number is the assertion message.
        String[][] prefixes = {{"09121234567", "MCI"}, {"09901234567", "MCI"}, {"09351234567", "MTN"},
                {"09011234567", "MTN"}, {"09411234567", "MTN"}, {"09401234567", null}, {"09221234567", "RIGHTEL"}};
        for (String[] prefix : prefixes)
            assertEquals(prefix[0], prefix[1], operator(screen, prefix[0]));
        // Taliya is not in the charge list, so no operator is chosen
        assertEquals(null, operator(screen, "09321234567"));

        setText(view, R.id.edtMobile, "0912123");
        // A seven-digit number is refused as malformed before any product check.
        refuses(submit, "شماره موبایل صحبح نیست");
        setText(view, R.id.edtMobile, "09121234567");
        refuses(submit, "لطفا نوع شارژ را انتخاب کنید");
        pick(view.findViewById(R.id.txtProduct), 0);
        refuses(submit, "لطفا درگاه بانکی را انتخاب کنید");

        // the product stays for another number of the same operator, not for one of another
        setText(view, R.id.edtMobile, "09121234568");
        // Another MCI number keeps the chosen product and its price. An MTN number clears both, so
        // submit asks for the product again.
        assertFalse(text(view, R.id.txtPrice).isEmpty());
        setText(view, R.id.edtMobile, "09351234567");
        refuses(submit, "لطفا نوع شارژ را انتخاب کنید");
        assertEquals("", text(view, R.id.txtPrice));
        view.findViewById(R.id.imgBack).performClick();
        waitForScreen(FragmentHome.class);
    }

    /** Types the number and returns the oid of the operator the screen chose, or null. */
    private String operator(Fragment screen, String mobile) throws Exception {
        setText(screen.getView(), R.id.edtMobile, mobile);
        // getDeclaredField looks only at the concrete class, so each screen checked must declare
        // selectedOperator itself.
        Field field = screen.getClass().getDeclaredField("selectedOperator");
        field.setAccessible(true);
        Operator operator = (Operator) field.get(screen);
        return operator == null ? null : operator.getOid();
    }

    private static void setText(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private void refuses(View submit, String toast) {
        submit.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // settle runs the work posted by the click before the caller's next step.
        settle(100);
    }

    /** The form shown once its lists have loaded. */
    private View form(Class<? extends Fragment> type) throws Exception {
        View view = waitForScreen(type).getView();
        // The scroll view becomes visible only when the screen's lists have loaded.
        waitFor("lists of " + type.getSimpleName(), () -> view.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return view;
    }

    /** Opens the drop-down under the field and taps its row at this position. */
    private void pick(View field, int position) throws Exception {
        field.performClick();
        settle(300);
        // The drop-down is a popup window, so its list is taken from the application's latest
        // popup.
        ListView list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        waitFor("drop-down rows", () -> list.getChildCount() > position);
        // The wait above ensures the row at position exists. performItemClick then passes its
        // view, position and id the way a real tap on the row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        settle(100);
    }

    private FragmentOnlinePayment openOnlinePayment(FragmentHome home) throws Exception {
        home.getView().findViewById(R.id.layoutPayment).performClick();
        FragmentOnlinePayment online = waitForScreen(FragmentOnlinePayment.class);
        // Waits until both child pages exist, scanner and payment, so that page() can find either
        // one.
        waitFor("pages", () -> online.getChildFragmentManager().getFragments().size() == 2);
        return online;
    }

    /**
     * Searches the screen's child fragments by type. When none matches, it throws an
     * AssertionError naming the type.
     */
    private static View page(FragmentOnlinePayment online, Class<? extends Fragment> type) {
        for (Fragment page : online.getChildFragmentManager().getFragments())
            if (type.isInstance(page))
                return page.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The app opened an unpaid payment page of the stand-in's gateway. */
    private void assertPaymentPageOpened() {
        // getNextStartedActivity consumes the intent, so each call checks one newly started page.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().startsWith(server.baseUrl() + "/gateway/"));
    }

    /**
     * Drags the list down and lets go. Robolectric never calls View.onAnimationEnd, through which
     * SwipeRefreshLayout reports the refresh once its spinner settles, so this calls it.
     */
    private void pullToRefresh(ViewGroup layout) throws Exception {
        long time = android.os.SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Presses at y = 10, moves in 50-pixel steps from 50 to 800 (16 moves, each stamped y ms
        // after the press), and releases at 800 after 900 ms. The long drag goes past the distance
        // that starts a refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 800; y += 50)
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, x, 800, 0));
        settle(500);
        Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        onAnimationEnd.setAccessible(true);
        // Among the layout's children, only the one named CircleImageView is the spinner, so only
        // it receives the onAnimationEnd call.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView"))
                onAnimationEnd.invoke(layout.getChildAt(i));
    }

    private FragmentBankCards openBankCards(FragmentHome home) throws Exception {
        home.getView().findViewById(R.id.layoutSetting).performClick();
        RecyclerView items = waitForScreen(FragmentSetting.class).getView().findViewById(R.id.recyclerItem);
        // Settings has three rows, and the second (index 1) opens the bank card list.
        waitFor("setting rows", () -> items.getChildCount() == 3);
        items.getChildAt(1).findViewById(R.id.cardView).performClick();
        return waitForScreen(FragmentBankCards.class);
    }

    /** Adds a card of the member's organization through the server, as another device would. */
    private void addCard(String number, boolean instalment) throws Exception {
        // A one-element array lets the listener hand the reply back to the waitFor check. The
        // organization id comes from the selected_org value in preferences.
        JSONObject[] reply = {null};
        WebModule.addBankCard(number, preferences().getInt("selected_org", -1), instalment, listener(reply));
        waitFor("card " + number, () -> reply[0] != null);
    }

    private static OnResultListener listener(JSONObject[] reply) {
        return new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String url) {
                // Any reply whose result is not true, and any error reply, fails with an
                // AssertionError carrying its message.
                assertTrue(response.optBoolean("result"));
                reply[0] = response;
            }

            @Override
            public void onError(String message, String url) {
                throw new AssertionError(message);
            }
        };
    }

    /** Signs a new member in, skips the discount code and opens home, optionally registered. */
    private FragmentHome home(boolean registered) throws Exception {
        // An empty code makes the sign-in skip joining by code.
        FragmentHome home = signInToHome("");
        // Online payment is reached only after home(true). HomeTest shows that a member without a
        // completed profile is sent to the profile dialog instead.
        if (registered)
            register();
        return home;
    }

    /** Completes the member's profile on the server and stores the reply as the profile form does. */
    private void register() throws Exception {
        User user = new User();
        user.setFirstName("سارا");
        user.setLastName("رضایی");
        user.setNationalCode("0012345679");
        JSONObject[] reply = {null};
        WebModule.update(user, listener(reply));
        waitFor("profile update", () -> reply[0] != null);
        // Passing the server's reply to the activity updates the app's own copy of the member, not
        // only the server's.
        activity.getUserInfoResponse(reply[0]);
    }
}

package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.fragment.*;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.model.LoyaltyProgram;

import org.junit.Test;
import org.neshan.core.LngLat;
import org.neshan.layers.Layer;
import org.neshan.layers.VectorElementLayer;
import org.neshan.ui.MapView;
import org.neshan.vectorelements.Marker;
import org.neshan.vectorelements.VectorElement;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Discounted and instalment clubs, their map and their detail screens. */
public class ClubsTest extends AppTestBase {

    /** Opens a home menu item's screen and waits for its first rows. */
    private View open(int menuItem, Class<? extends Fragment> type, int rows) throws Exception {
        // Home must be the resumed screen; otherwise waitForScreen times out after 20 seconds.
        waitForScreen(FragmentHome.class).getView().findViewById(menuItem).performClick();
        View screen = waitForScreen(type).getView();
        // The screen is returned only after its first rows are in and the spinner is off.
        waitForRows(this, screen, rows);
        return screen;
    }

    /** Waits until the screen's recyclerItem holds this many rows and its spinner is gone. */
    static void waitForRows(AppTestBase test, View screen, int count) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerItem);
        // The adapter is null-checked because polling can start before one is attached. The count
        // must match exactly, so a list that overshoots, say 39 when 19 are expected, keeps
        // waiting until the timeout.
        test.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        // Lets the layout pass and posted work run, so row views exist when the caller asks for
        // them.
        test.settle(300);
    }

    /** Scrolls a row (-1: the last) into view and returns it; binding the last row asks for the next page. */
    static View row(AppTestBase test, View screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recyclerItem);
        // For example, with 19 rows, -1 becomes position 18.
        int at = position < 0 ? list.getAdapter().getItemCount() - 1 : position;
        list.scrollToPosition(at);
        test.settle(300);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so without
        // the scroll and settle above, the .itemView here would throw.
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    /** Pulls the screen's list down as a user does: the spinner shows, then the listener runs. */
    static SwipeRefreshLayout refresh(View screen) throws Exception {
        SwipeRefreshLayout refresh = screen.findViewById(R.id.swipeRefreshLayout);
        // The listener is read by reflection because SwipeRefreshLayout has no getter for it, and
        // setRefreshing(true) on its own does not call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so tests can wait for the screen's answer handling to
        // turn it off.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    /**
     * Unlike row, this does not scroll: the position must already be laid out.
     */
    private static View item(View screen, int list, int position) {
        return ((RecyclerView) screen.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void discountedClubsFilterByCategoryAndOpenTheDetail() throws Exception {
        signInToHome("");
        // 19 rows: the first page's 20 clubs, less one inactive club.
        View screen = open(R.id.layoutItem5, FragmentDiscountedClubs.class, 19);
        assertEquals("همه", text(item(screen, R.id.recyclerCategory, 0), R.id.txtCategory));
        // Category position 0 is "all"; position 2 is the clothes category.
        View clothes = item(screen, R.id.recyclerCategory, 2);
        assertEquals("پوشاک", text(clothes, R.id.txtCategory));
        clothes.findViewById(R.id.layoutRoot).performClick();
        // The clothes filter replaces the list with 12 rows.
        waitForRows(this, screen, 12);

        // Position 11 is the last of the 12 filtered rows.
        View club = row(this, screen, 11);
        assertEquals("گالری مانتو ترمه", text(club, R.id.txtName));
        // The discount is shown as the club's highest rate, with one decimal place.
        assertEquals("تا %20.0", text(club, R.id.txtDiscount));
        club.findViewById(R.id.cardClub).performClick();
        View detail = waitForScreen(FragmentClubDetail.class).getView();
        assertEquals("تجریش", text(detail, R.id.txtAddress));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.frameMap).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.cardMyShop).getVisibility());
        ViewGroup programs = detail.findViewById(R.id.layoutPrograms);
        assertEquals(2, programs.getChildCount());
        assertTrue(text(programs.getChildAt(1), R.id.txtDescription).startsWith(" %20 تخفیف و 1 امتیاز برای اعضای طرح طلایی"));

        detail.findViewById(R.id.txtNavigation).performClick();
        Intent intent;
        // Skips any started activity that is not ACTION_VIEW; if none matches,
        // getNextStartedActivity returns null and the getAction call ends the test.
        do intent = shadowOf(activity).getNextStartedActivity(); while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("geo:35.65479,51.36631", intent.getData().toString());
    }

    @Test
    public void discountedPagingLeavesInactiveClubsOutShowsTheHighestRateAndStopsOnAShortPage() throws Exception {
        signInToHome("");
        View screen = open(R.id.layoutItem5, FragmentDiscountedClubs.class, 19);
        // Page 1 holds clubs 47..28, club 30 inactive; club 47's rates are 5, 10 and 15.
        assertEquals("گالری لباس سپید", text(row(this, screen, 0), R.id.txtName));
        // The highest of the rates 5, 10 and 15 is shown: 15.0.
        assertEquals("تا %15.0", text(row(this, screen, 0), R.id.txtDiscount));
        assertEquals("پوشاک مردانه برتر", text(row(this, screen, 16), R.id.txtName));
        assertEquals("کافه نادری", text(row(this, screen, 17), R.id.txtName));
        // The last row asks for page 2.
        assertEquals("سالن زیبایی رز", text(row(this, screen, 18), R.id.txtName));
        // Binding row 18 requested page 2, which adds 20 rows: 19 + 20 = 39.
        waitForRows(this, screen, 39);
        // Page 3 is short (clubs 7..1, club 7 inactive), so it is the last.
        row(this, screen, -1);
        // Page 3 has 7 clubs, one of them inactive, so 6 rows are added: 39 + 6 = 45.
        waitForRows(this, screen, 45);
        assertEquals("گالری مانتو ترمه", text(row(this, screen, -1), R.id.txtName));
        settle(1000);
        // After a further second, no paging spinner is showing and the count stays at 45, so
        // nothing was added after the short page.
        assertEquals(View.GONE, screen.findViewById(R.id.progressPagingList).getVisibility());
        assertEquals(45, ((RecyclerView) screen.findViewById(R.id.recyclerItem)).getAdapter().getItemCount());
    }

    @Test
    public void searchWaitsASecondAndTheCityDialogChangesTheCityOfTheNextRequest() throws Exception {
        signInToHome("");
        View screen = open(R.id.layoutItem5, FragmentDiscountedClubs.class, 19);
        // The city shown before any choice is made.
        assertEquals("تهران", text(screen, R.id.txtCity));
        screen.findViewById(R.id.imgSearch).performClick();
        ((EditText) screen.findViewById(R.id.edtSearch)).setText("کافه");
        // 900 ms after typing, the search has not started yet.
        settle(900);
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
        // At 1100 ms the delay is past, and the search returns 4 cafés.
        settle(200);
        waitForRows(this, screen, 4);

        screen.findViewById(R.id.txtCity).performClick();
        settle(300);
        // Reads the rows of the city dialog, found by its fragment tag.
        ViewGroup cities = activity.getSupportFragmentManager().findFragmentByTag("dialogSelectCity").getView().findViewById(R.id.layoutItems);
        waitFor("cities", () -> cities.getChildCount() == 4);
        assertEquals("تهران", text(cities.getChildAt(0), R.id.txtName));
        // The tick marks the current city.
        assertEquals(View.VISIBLE, cities.getChildAt(0).findViewById(R.id.imgSelected).getVisibility());
        assertEquals("اصفهان", text(cities.getChildAt(1), R.id.txtName));
        cities.getChildAt(1).performClick();
        // No cafe in Isfahan: the empty list says so.
        waitForRows(this, screen, 0);
        // The chosen city's id, 2, is stored under selected_city.
        assertEquals(2, AppPreferences.get("selected_city", -1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMessage).getVisibility());
        assertEquals("باشگاهی یافت نشد", text(screen, R.id.txtMessage));

        screen.findViewById(R.id.imgClear).performClick();
        // Clearing the search waits the same one-second delay before reloading.
        settle(1100);
        waitForRows(this, screen, 3);
        // Clearing the search keeps the chosen city.
        assertEquals("اصفهان", text(screen, R.id.txtCity));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutMessage).getVisibility());
    }

    @Test
    public void mapShowsAMarkerPerClubAndATapOpensItsCardAndDetail() throws Exception {
        signInToHome("");
        View screen = open(R.id.layoutItem5, FragmentDiscountedClubs.class, 19);
        // frameView switches the screen to its map.
        screen.findViewById(R.id.frameView).performClick();
        MapView map = screen.findViewById(R.id.map);
        // One marker per row of the first page.
        waitFor("19 markers", () -> markers(map).size() == 19);
        // frameMore loads page 2; markers are added, so 19 becomes 39.
        screen.findViewById(R.id.frameMore).performClick();
        waitFor("39 markers", () -> markers(map).size() == 39);
        settle(500);
        // After settling, the count is still 39: no marker was added twice.
        assertEquals(39, markers(map).size());

        // Club 26, of page 2, lies alone near the map's first centre.
        for (Marker marker : markers(map))
            if (marker.getPos().getLatitude() == 35.70598)
                tap(map, marker.getPos());
        settle(300);
        // The tap opens the club's card as a dialog, found by this tag.
        View card = activity.getSupportFragmentManager().findFragmentByTag("dialogClubMarker").getView();
        assertEquals("اسکیت‌سرای یخی", text(card, R.id.txtName));
        assertEquals("سعادت‌آباد", text(card, R.id.txtAddress));
        card.findViewById(R.id.frameDetail).performClick();
        assertEquals("اسکیت‌سرای یخی", text(waitForScreen(FragmentClubDetail.class).getView(), R.id.txtName));
    }

    /**
     * Collects the elements of every vector element layer and casts each one to Marker, so any
     * other element would throw ClassCastException.
     */
    private static List<Marker> markers(MapView map) {
        List<Marker> all = new ArrayList<>();
        for (Layer layer : map.getLayers().getAll())
            if (layer instanceof VectorElementLayer)
                for (VectorElement element : ((VectorElementLayer) layer).getAll())
                    all.add((Marker) element);
        return all;
    }

    /** Taps the map where the stand-in draws a point: Web Mercator around the focal point. */
    private static void tap(MapView map, LngLat point) {
        // World width in pixels at a fixed zoom of 12. At xhdpi, density is 2: 256 × 2 × 4096 =
        // 2,097,152 px.
        double world = 256 * map.getResources().getDisplayMetrics().density * Math.pow(2, 12);
        LngLat focal = map.getFocalPointPosition();
        // Longitude maps linearly. For example, 0.01° east of the focal point lies 0.01 / 360 ×
        // 2,097,152 ≈ 58 px right of centre.
        float x = (float) (map.getWidth() / 2.0 + (point.getLongitude() - focal.getLongitude()) / 360.0 * world);
        // A point further north has a smaller mercatorY, so it lands above the centre.
        float y = (float) (map.getHeight() / 2.0 + (mercatorY(point.getLatitude()) - mercatorY(focal.getLatitude())) * world);
        // The point must be inside the view, or the tap would miss it.
        assertTrue(x > 0 && x < map.getWidth() && y > 0 && y < map.getHeight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap with no movement.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(latitude);
        // Gives 0 at the top of the world, 0.5 at the equator and 1 at the bottom. For latitude 0:
        // tan 0 + 1/cos 0 = 1, log 1 = 0, so the result is 0.5.
        return (1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2;
    }

    @Test
    public void installmentClubsFilterBySubCategoryAndOpenTheirDetail() throws Exception {
        signInToHome("");
        // Club 105 is inactive.
        View screen = open(R.id.layoutItem6, FragmentInstallmentClubs.class, 8);
        assertEquals("فروش اقساطی بدون ضامن", text(row(this, screen, 7), R.id.txtCount));
        View appliances = item(screen, R.id.recyclerCategory, 1);
        assertEquals("لوازم خانگی", text(appliances, R.id.txtCategory));
        appliances.findViewById(R.id.layoutRoot).performClick();
        // The sub-categories open in the latest popup window, not in the screen's own views.
        ListView subCategories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        settle(100);
        assertEquals(3, subCategories.getAdapter().getCount());
        // Choosing sub-category position 2 leaves one row.
        subCategories.performItemClick(null, 2, 2);
        waitForRows(this, screen, 1);
        // The chosen sub-category is shown in brackets on its category item.
        assertEquals("(لباسشویی)", text(item(screen, R.id.recyclerCategory, 1), R.id.txtSubcategory));

        View club = row(this, screen, 0);
        assertEquals("لوازم خانگی امید", text(club, R.id.txtName));
        club.findViewById(R.id.cardClub).performClick();
        View detail = waitForScreen(FragmentInClubDetail.class).getView();
        assertEquals("لوازم خانگی امید", text(detail, R.id.txtName));
        // Wage and profit are shown with a percent sign; the count is shown bare.
        assertEquals("2%", text(detail, R.id.txtWage));
        assertEquals("12%", text(detail, R.id.txtProfit));
        assertEquals("12", text(detail, R.id.txtCount));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cardDescription).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.cardSpecialDescription).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.cardMyShop).getVisibility());
    }

    @Test
    public void failedCategoriesAndClubsShowTheirMessage() throws Exception {
        signInToHome("");
        ProxySelector original = ProxySelector.getDefault();
        Proxy closed;
        // Port 0 lets the system choose a free loopback port. Once the socket closes at the end of
        // the try, connections to that address are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = new Proxy(Proxy.Type.HTTP, socket.getLocalSocketAddress());
        }
        // Category requests go to a closed port, as if the network were down.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only category list requests are redirected; all others keep the original proxy
                // choice.
                return uri.getPath().endsWith("category/listof") ? Collections.singletonList(closed) : original.select(uri);
            }

            // Failures to connect are left to the request's own error handling.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // A failed connection shows the no-internet message.
            assertMessage(R.id.layoutItem5, FragmentDiscountedClubs.class, R.string.rm_no_internet_connection);
            assertMessage(R.id.layoutItem6, FragmentInstallmentClubs.class, R.string.rm_no_internet_connection);
        } finally {
            // The default proxy selector is process-wide, so it is restored even if an assertion
            // fails.
            ProxySelector.setDefault(original);
        }
        // A city the server does not know: the first page of clubs fails.
        AppPreferences.set("selected_city", 99);
        // City 99 makes the first page of clubs fail, which shows the unknown-error message.
        assertMessage(R.id.layoutItem5, FragmentDiscountedClubs.class, R.string.rm_unknown_error);
        assertMessage(R.id.layoutItem6, FragmentInstallmentClubs.class, R.string.rm_unknown_error);
    }

    /**
     * The three tables are read by the same index: 0 is discounted clubs, 1 is instalment clubs.
     */
    private static final int[] MENU_ITEMS = {R.id.layoutItem5, R.id.layoutItem6};
    private static final int[] FIRST_PAGES = {19, 8};
    private static final List<Class<? extends Fragment>> SCREENS = List.of(FragmentDiscountedClubs.class, FragmentInstallmentClubs.class);

    @Test
    public void refreshRetriesFailedCategoriesAndEveryAnswerStopsItsSpinner() throws Exception {
        signInToHome("");
        for (int i = 0; i < 2; i++) {
            server.failWith(500);
            try {
                waitForScreen(FragmentHome.class).getView().findViewById(MENU_ITEMS[i]).performClick();
                View screen = waitForScreen(SCREENS.get(i)).getView();
                // With the first categories request failed, the screen shows its message.
                waitFor("the categories' message", () -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
                // The categories fail again.
                SwipeRefreshLayout refresh = refresh(screen);
                // A refresh whose categories fail again must still stop the spinner.
                waitFor("the spinner after failed categories", () -> !refresh.isRefreshing());
                // The categories load and then the first page.
                server.failWith(-1);
                // With the server answering again, the refresh loads the categories and then the
                // first page.
                refresh(screen);
                waitForRows(this, screen, FIRST_PAGES[i]);
                waitFor("the spinner after the first page", () -> !refresh.isRefreshing());
                // The clubs fail: the emptied list says why.
                server.failWith(500);
                // A refresh whose club request fails empties the list.
                refresh(screen);
                waitFor("the spinner after failed clubs", () -> !refresh.isRefreshing());
                assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutMessage).getVisibility());
                // A 500 answer is shown as the server-error message.
                assertEquals(G.resources.getString(R.string.rm_server_error), text(screen, R.id.txtMessage));
                // Back to home, so the next pass can open the other screen.
                screen.findViewById(R.id.imgBack).performClick();
            } finally {
                server.failWith(-1);
            }
        }
    }

    @Test
    public void aFalseResultShowsItsMessageAndStopsTheSpinners() throws Exception {
        signInToHome("");
        for (int i = 0; i < 2; i++) {
            View screen = open(MENU_ITEMS[i], SCREENS.get(i), FIRST_PAGES[i]);
            server.failWith(200);
            try {
                // "All" reloads the first page.
                item(screen, R.id.recyclerCategory, 0).findViewById(R.id.layoutRoot).performClick();
                // Choosing "all" with the refusal in place shows the message in place of the list.
                waitFor("the message", () -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
                assertEquals("خطای آزمایشی", text(screen, R.id.txtMessage));
                assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
                // A refresh that meets the same refusal must also stop the spinner.
                SwipeRefreshLayout refresh = refresh(screen);
                waitFor("the refresh spinner", () -> !refresh.isRefreshing());
            } finally {
                server.failWith(-1);
            }
            // Back to home, outside the finally block, after the server is answering again.
            screen.findViewById(R.id.imgBack).performClick();
        }
    }

    @Test
    public void aNewFilterDropsTheAnswerOfARequestStillInFlightAndARefreshEmptiesTheListAtOnce() throws Exception {
        signInToHome("");
        View screen = open(R.id.layoutItem5, FragmentDiscountedClubs.class, 19);
        // The server holds its answers: page 2 is asked for, then the clothes are chosen.
        synchronized (server) {
            // Binding the last row asks for page 2 while the server is held.
            row(this, screen, 18);
            item(screen, R.id.recyclerCategory, 2).findViewById(R.id.layoutRoot).performClick();
        }
        // Only the clothes answer fills the list.
        waitForRows(this, screen, 12);
        // Real time lets the network threads deliver the held page-2 answer, and the settle after
        // it runs that answer on the main looper.
        Thread.sleep(300);
        settle(300);
        // Still 12 rows: the late page 2 was not added to the filtered list.
        assertEquals(12, ((RecyclerView) screen.findViewById(R.id.recyclerItem)).getAdapter().getItemCount());
        screen.findViewById(R.id.imgBack).performClick();

        screen = open(R.id.layoutItem6, FragmentInstallmentClubs.class, 8);
        synchronized (server) {
            item(screen, R.id.recyclerCategory, 0).findViewById(R.id.layoutRoot).performClick();
            settle(100);
            // Choosing a category opens its sub-category popup while the "all" request is still
            // held.
            item(screen, R.id.recyclerCategory, 1).findViewById(R.id.layoutRoot).performClick();
            ListView subCategories = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
            settle(100);
            subCategories.performItemClick(null, 2, 2);
        }
        waitForRows(this, screen, 1);
        Thread.sleep(300);
        settle(300);
        RecyclerView list = screen.findViewById(R.id.recyclerItem);
        // One row: the late "all" answer did not replace the sub-category result.
        assertEquals(1, list.getAdapter().getItemCount());

        // The list a refresh empties can be scrolled before the answer comes.
        item(screen, R.id.recyclerCategory, 0).findViewById(R.id.layoutRoot).performClick();
        // Back to the unfiltered 8 rows before the refresh.
        waitForRows(this, screen, 8);
        refresh(screen);
        // Scrolling the emptied list before the answer arrives must not throw.
        list.scrollBy(0, 3000);
        waitForRows(this, screen, 8);
    }

    @Test
    public void markersOfAnAnswerThatComesAfterTheScreenClosedDoNotCrashTheApp() throws Exception {
        signInToHome("");
        View screen = open(R.id.layoutItem6, FragmentInstallmentClubs.class, 8);
        // Kept so the test can see when the fragment loses its context after closing.
        Fragment shown = waitForScreen(FragmentInstallmentClubs.class);
        screen.findViewById(R.id.frameView).performClick();
        MapView map = screen.findViewById(R.id.map);
        waitFor("8 markers", () -> markers(map).size() == 8);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions from any thread in place of the default handling.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            synchronized (server) {
                // The "all" request is sent, and the screen is closed before the server can answer
                // it.
                item(screen, R.id.recyclerCategory, 0).findViewById(R.id.layoutRoot).performClick();
                screen.findViewById(R.id.imgBack).performClick();
                // getContext becomes null once the fragment is detached.
                waitFor("the screen to close", () -> shown.getContext() == null);
            }
            // Waits for either the markers drawn from the late answer or a recorded crash.
            waitFor("markers or a crash", () -> !crashes.isEmpty() || markers(map).size() == 8);
            // The late answer must draw its markers without any crash.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Opens a screen from home, checks the message it shows, then goes back so the next call
     * starts from home.
     */
    private void assertMessage(int menuItem, Class<? extends Fragment> type, int message) throws Exception {
        waitForScreen(FragmentHome.class).getView().findViewById(menuItem).performClick();
        View screen = waitForScreen(type).getView();
        // The spinner is not checked here; only the message view's visibility is awaited.
        waitFor("message", () -> screen.findViewById(R.id.layoutMessage).getVisibility() == View.VISIBLE);
        assertEquals(G.resources.getString(message), text(screen, R.id.txtMessage));
        screen.findViewById(R.id.imgBack).performClick();
    }

    @Test
    public void clubDetailBuildsEachProgrammeTextFromItsParts() throws Exception {
        // No sign-in is done: the detail screen is opened directly on top of the phone screen.
        launch();
        // Waits for the first screen, so the activity is ready to open fragments.
        waitForScreen(FragmentCheckPhone.class);
        Club club = club(35.7, 51.4);
        // rate, points, type, begin date and time, end date and time, amounts A and B, counts A and B, description
        program(club, "20", "3", "اعضای طلایی", "1403/01/01", "08:00", "1403/12/29", "22:00", "", "", "", "", "فقط حضوری");
        // A zero discount rate leaves out the discount part, so the text starts with the points.
        program(club, "0", "5", "همه اعضا", "", "", "", "", "1000", "5000", "", "", "");
        // A zero point rate leaves out the points part.
        program(club, "10", "0", "اعضای نقره‌ای", "", "09:00", "1403/06/31", "", "", "9000", "3", "6", "");
        ViewGroup programs = openDetail(club).findViewById(R.id.layoutPrograms);
        // One row per programme, in the order they were added.
        assertEquals(3, programs.getChildCount());
        assertEquals(" %20 تخفیف و 3 امتیاز برای اعضای طلایی از تاریخ 1403/01/01 ساعت 08:00 تا تاریخ 1403/12/29 ساعت 22:00 (فقط حضوری)",
                text(programs.getChildAt(0), R.id.txtDescription));
        assertEquals("5 امتیاز برای همه اعضا برای خرید از 1000 ریال تا 5000 ریال", text(programs.getChildAt(1), R.id.txtDescription));
        // A time without its date and an upper amount without its lower one are left out.
        assertEquals(" %10 تخفیف برای اعضای نقره‌ای تا تاریخ 1403/06/31 برای 3 خرید تا 6 خرید", text(programs.getChildAt(2), R.id.txtDescription));

        // No programme: one row from the club's discount; no coordinates: no map.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // A club at 0, 0 counts as having no location.
        View plain = openDetail(club(0, 0));
        assertEquals(View.GONE, plain.findViewById(R.id.frameMap).getVisibility());
        ViewGroup single = plain.findViewById(R.id.layoutPrograms);
        assertEquals(1, single.getChildCount());
        // With no programmes, the single row is built from the club's discount, here 12.
        assertEquals("تا %12 تخفیف", text(single.getChildAt(0), R.id.txtDescription));
    }

    /**
     * Passes the club as a Serializable under "club" and opens the detail screen through
     * ActivityMain's static openFragment with its tag.
     */
    private View openDetail(Club club) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putSerializable("club", club);
        ActivityMain.openFragment(new FragmentClubDetail(), true, "fragment_club_detail", bundle);
        return waitForScreen(FragmentClubDetail.class).getView();
    }

    /**
     * The programme list starts empty so program() can add to it; the discount is fixed at 12.
     */
    private static Club club(double latitude, double longitude) {
        Club club = new Club();
        club.setLogo("");
        club.setLatitude(latitude);
        club.setLongitude(longitude);
        club.setDiscount("12");
        club.setLoyaltyPrograms(new ArrayList<>());
        return club;
    }

    /**
     * The parts are read by position in the order shown at the first call, so fewer than 12 values
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void program(Club club, String... parts) {
        LoyaltyProgram program = new LoyaltyProgram();
        program.setDiscountRate(parts[0]);
        program.setPointRate(parts[1]);
        program.setDiscountType(parts[2]);
        program.setDiscountBeginDate(parts[3]);
        program.setDiscountBeginTime(parts[4]);
        program.setDiscountEndDate(parts[5]);
        program.setDiscountEndTime(parts[6]);
        program.setTrnVolAmountA(parts[7]);
        program.setTrnVolAmountB(parts[8]);
        program.setTrnCountA(parts[9]);
        program.setTrnCountB(parts[10]);
        program.setDiscountDesc(parts[11]);
        club.getLoyaltyPrograms().add(program);
    }
}

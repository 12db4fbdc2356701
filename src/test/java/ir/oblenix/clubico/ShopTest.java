/*
 * Exercises the shop screen of club 1 and its shopping-bag dialog against the server. openShop
 * signs in, opens FragmentMyShop with a Club in its arguments and waits for the first 20 products.
 * The tests then drive rows, search, pull-to-refresh and the bag through the list helpers of
 * ClubsTest. The bag tests use product 25 at 250000 and product 22 at 95000 with stock 2, and
 * every total they assert is a sum of these. The payment test fetches the page the started intent
 * points at.
 */
package ir.oblenix.clubico;

import static ir.oblenix.clubico.ClubsTest.refresh;
import static ir.oblenix.clubico.ClubsTest.row;
import static ir.oblenix.clubico.ClubsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.fragment.FragmentMyShop;
import ir.oblenix.clubico.model.Club;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

/** A club's shop and its shopping bag. */
public class ShopTest extends AppTestBase {

    /** Opens the shop of club 1 the way the club details do. */
    private View openShop() throws Exception {
        signInToHome("");
        // Only id and name are set; the name reappears in the shop title.
        Club club = new Club();
        club.setId(1);
        club.setName("گالری مانتو ترمه");
        Bundle bundle = new Bundle();
        bundle.putSerializable("club", club);
        // The Club travels as a Serializable under the "club" key, opened the way the club details
        // open it.
        ActivityMain.openFragment(new FragmentMyShop(), true, "fragment_my_shop", bundle);
        View shop = waitForScreen(FragmentMyShop.class).getView();
        // 20 rows make the first page; the club has 25 products, so a second page of 5 follows.
        waitForRows(this, shop, 20);
        return shop;
    }

    @Test
    public void myShopPagesTheClubProductsFromTheServerSearchesAndRefreshes() throws Exception {
        View shop = openShop();
        assertEquals("فروشگاه گالری مانتو ترمه", text(shop, R.id.txtTitle));
        // Newest first: product 25, then 24; the 5 of page 2 are the last.
        assertEquals("کاپشن", text(row(this, shop, 0), R.id.txtName));
        // Prices show in Persian digits with a thousands separator: 250000 becomes ۲۵۰٬۰۰۰.
        assertEquals("۲۵۰٬۰۰۰", text(row(this, shop, 0), R.id.txtPrice));
        // Reaching for the last row (index -1) makes the shop load page 2, so the count then grows
        // from 20 to 25.
        row(this, shop, -1);
        waitForRows(this, shop, 25);
        assertEquals("کیف رو دوشی چرم", text(row(this, shop, -1), R.id.txtName));
        settle(1000);
        assertEquals(View.GONE, shop.findViewById(R.id.progressPagingList).getVisibility());
        // With all 25 loaded, the adapter count is exactly the number of products.
        assertEquals(25, ((RecyclerView) shop.findViewById(R.id.recyclerItem)).getAdapter().getItemCount());

        shop.findViewById(R.id.imgSearch).performClick();
        ((EditText) shop.findViewById(R.id.edtSearch)).setText("کفش");
        // The paging and search spinners are checked between the two waits; the answer then
        // replaces all 25 rows with the 2 products that match.
        settle(900);
        assertEquals(View.GONE, shop.findViewById(R.id.progress).getVisibility());
        settle(200);
        waitForRows(this, shop, 2);
        assertEquals("کفش مجلسی", text(row(this, shop, 0), R.id.txtName));

        SwipeRefreshLayout refresh = shop.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout has no public call that fires its listener, and setRefreshing does
        // not, so the registered one is read by reflection and called as a finger pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals(true, refresh.isRefreshing());
        waitFor("the refresh spinner to stop", () -> !refresh.isRefreshing());
        // Still 2 after the refresh: the reload keeps the search text rather than going back to
        // the full list.
        assertEquals(2, ((RecyclerView) shop.findViewById(R.id.recyclerItem)).getAdapter().getItemCount());
    }

    @Test
    public void aSearchDropsThePageInFlightAndAPullDuringItStopsWithIt() throws Exception {
        View shop = openShop();
        SwipeRefreshLayout refresh = shop.findViewById(R.id.swipeRefreshLayout);
        shop.findViewById(R.id.imgSearch).performClick();
        // The server holds its answers: page 2 is asked for, then the search, then the user pulls.
        synchronized (server) {
            row(this, shop, -1);
            ((EditText) shop.findViewById(R.id.edtSearch)).setText("کفش");
            // 1100 ms lets the typed search go out while the page-2 request still waits.
            settle(1100);
            refresh(shop);
        }
        // Only the search's 2 rows may remain: the page-2 answer must not be appended, and the
        // pull must end along with the search.
        waitForRows(this, shop, 2);
        waitFor("the refresh spinner to stop", () -> !refresh.isRefreshing());
        // Real time for any late answer to arrive, then a settle to run what it posted; the count
        // must still be 2.
        Thread.sleep(300);
        settle(300);
        assertEquals(2, ((RecyclerView) shop.findViewById(R.id.recyclerItem)).getAdapter().getItemCount());
    }

    @Test
    public void aChosenProductStaysChosenAfterARefresh() throws Exception {
        View shop = openShop();
        // Adding a product hides its add icon, the mark of a chosen row.
        row(this, shop, 0).findViewById(R.id.frameAdd).performClick();
        SwipeRefreshLayout refresh = refresh(shop);
        waitFor("the refresh spinner to stop", () -> !refresh.isRefreshing());
        waitForRows(this, shop, 20);
        View jacket = row(this, shop, 0);
        // The reloaded row still hides its add icon, so the choice survives the refresh.
        assertEquals(View.INVISIBLE, jacket.findViewById(R.id.imgAdd).getVisibility());
        jacket.findViewById(R.id.frameAdd).performClick();
        settle(1000);
        // A second tap on an already chosen product adds nothing: the bag still counts one
        // product.
        assertEquals("1", text(shop.findViewById(R.id.frameShoppingBag), R.id.txtCount));
    }

    @Test
    public void addedProductsFillTheBagWhoseCountsChangeTheTotal() throws Exception {
        View shop = openShop();
        View bagBar = shop.findViewById(R.id.frameShoppingBag);
        // Product 25 (250000, stock 10) and product 22 (95000, stock 2), added once each.
        row(this, shop, 0).findViewById(R.id.frameAdd).performClick();
        View scarf = row(this, shop, 3);
        assertEquals("روسری ابریشم", text(scarf, R.id.txtName));
        scarf.findViewById(R.id.frameAdd).performClick();
        // The second tap adds nothing; the count stays 1.
        scarf.findViewById(R.id.frameAdd).performClick();
        assertEquals(View.INVISIBLE, scarf.findViewById(R.id.imgAdd).getVisibility());
        assertEquals("1", text(scarf, R.id.txtCount));
        settle(1000);
        assertEquals("2", text(bagBar, R.id.txtCount));
        assertEquals(View.VISIBLE, bagBar.getVisibility());

        shop.findViewById(R.id.txtNext).performClick();
        settle(500);
        ViewGroup rows = activity.getSupportFragmentManager().findFragmentByTag("dialogShoppingBag").getView().findViewById(R.id.layoutProducts);
        ViewGroup column = (ViewGroup) rows.getParent();
        // The total's view sits two children below the product list in the same column, so it is
        // found by position from the list's parent.
        View total = column.getChildAt(column.indexOfChild(rows) + 2);
        assertEquals(2, rows.getChildCount());
        assertEquals("کاپشن", text(rows.getChildAt(0), R.id.txtProduct));
        // 250000 + 95000 = 345000, shown in Persian digits with the currency word.
        assertEquals("۳۴۵٬۰۰۰ تومان", text(total, R.id.txtPrice));

        View scarfRow = rows.getChildAt(1);
        scarfRow.findViewById(R.id.imgPlus).performClick();
        assertEquals("2", text(scarfRow, R.id.txtCount));
        // One more scarf: 250000 + 2 × 95000 = 440000.
        assertEquals("۴۴۰٬۰۰۰ تومان", text(total, R.id.txtPrice));
        scarfRow.findViewById(R.id.imgPlus).performClick();
        assertEquals("2", text(scarfRow, R.id.txtCount));
        // A third scarf would pass the stock of 2, so the count stays 2 and the toast names the
        // limit.
        assertEquals("حداکثر 2 کالا قابل انتخاب است", ShadowToast.getTextOfLatestToast());

        View jacketRow = rows.getChildAt(0);
        jacketRow.findViewById(R.id.imgMinus).performClick();
        // The jacket goes from 1 to 0 and leaves the bag: 2 × 95000 = 190000.
        assertEquals("۱۹۰٬۰۰۰ تومان", text(total, R.id.txtPrice));
        settle(600);
        // Once the removal settles, the dialog has one row and the bar one product. The shop list
        // follows: row 0 can be added again, and row 3 shows count 2.
        assertEquals(1, rows.getChildCount());
        assertEquals("1", text(bagBar, R.id.txtCount));
        assertEquals(View.VISIBLE, row(this, shop, 0).findViewById(R.id.imgAdd).getVisibility());
        assertEquals("2", text(row(this, shop, 3), R.id.txtCount));

        // Emptying the bag closes it and hides the bag bar.
        scarfRow.findViewById(R.id.imgMinus).performClick();
        // Two minus taps take the scarf from 2 to 0, leaving the bag empty and the total blank.
        scarfRow.findViewById(R.id.imgMinus).performClick();
        assertEquals("", text(total, R.id.txtPrice));
        settle(1500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialogShoppingBag"));
        assertEquals(View.INVISIBLE, bagBar.getVisibility());
    }

    @Test
    public void theBagPaysItsTotalToTheClubAndAFailedRequestCanBeRetried() throws Exception {
        View shop = openShop();
        row(this, shop, 0).findViewById(R.id.frameAdd).performClick();
        shop.findViewById(R.id.txtNext).performClick();
        settle(500);
        View bag = activity.getSupportFragmentManager().findFragmentByTag("dialogShoppingBag").getView();
        View pay = bag.findViewById(R.id.layoutPayment);
        try {
            // The finally calls failWith(-1) even when an assertion fails, so the failure setting
            // cannot spill into the retry below.
            server.failWith(500);
            pay.performClick();
            // The button is disabled while the request is out. It is enabled again, with its icon
            // back, once the error toast shows, which is what lets the user retry.
            assertFalse(pay.isEnabled());
            SignInTest.toastIs(this, G.resources.getString(R.string.rm_server_error));
            assertTrue(pay.isEnabled());
            assertEquals(View.VISIBLE, bag.findViewById(R.id.imgPayment).getVisibility());
        } finally {
            server.failWith(-1);
        }

        pay.performClick();
        // This time the progress shows while the request is out, and the bag closes once the
        // server answers.
        assertEquals(View.VISIBLE, bag.findViewById(R.id.progressPayment).getVisibility());
        waitFor("the bag to close", () -> activity.getSupportFragmentManager().findFragmentByTag("dialogShoppingBag") == null);
        // The payment page opens as an ACTION_VIEW intent, which the activity's shadow records
        // instead of starting.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Product 25 costs 250000; club 1 gives a plan without its own rate its highest, 20%.
        try (Scanner page = new Scanner(new URL(view.getDataString()).openStream(), "UTF-8")) {
            // \A matches only at the start of input, so next() returns the whole page as one
            // token.
            String html = page.useDelimiter("\\A").next();
            // 250000 less 20% is 250000 - 50000 = 200000, the amount the page must show beside the
            // club's name.
            assertTrue(html, html.contains("خرید از گالری مانتو ترمه") && html.contains("مبلغ: 200000 ریال"));
        }
    }
}

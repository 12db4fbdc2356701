/*
 * Checks the home screen and the web-view screen by signing in with the code FREE1403, clicking
 * views, and then inspecting what the activity's fragment manager holds. The news ticker, the
 * cover stack and the menu grid are checked against the organization data read from G.selectedOrg,
 * and against toasts and dialogs found by their tags. Where the app works asynchronously, the
 * tests poll with waitFor or waitForScreen instead of asserting at once. The web-view test also
 * drives the page-finished callback by hand so that the progress indicator can be checked.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.dialog.DialogAboutUs;
import ir.oblenix.clubico.dialog.DialogNewsDetail;
import ir.oblenix.clubico.dialog.DialogProfile;
import ir.oblenix.clubico.fragment.FragmentBilling;
import ir.oblenix.clubico.fragment.FragmentChargeCard;
import ir.oblenix.clubico.fragment.FragmentChargeMobile;
import ir.oblenix.clubico.fragment.FragmentDiscountedClubs;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentInstallmentClubs;
import ir.oblenix.clubico.fragment.FragmentSetting;
import ir.oblenix.clubico.fragment.FragmentWebView;
import ir.oblenix.clubico.model.News;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Home and the web view. */
public class HomeTest extends AppTestBase {

    /**
     * Returns whatever fragment is in the main container at this moment. The menu loop polls it to
     * learn when home has been replaced by the opened screen.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    @Test
    public void tickerShowsTheOrganizationsNewsAndTheCoversSwipeThemselves() throws Exception {
        FragmentHome home = signInToHome("FREE1403");
        List<News> news = G.selectedOrg.getNews();
        assertEquals(3, news.size());
        LinearLayout ticker = home.getView().findViewById(R.id.layoutNews);
        // Three news items give six children. The loop reads titles at even positions 0, 2 and 4,
        // so each title is followed by one other child.
        assertEquals(6, ticker.getChildCount());
        for (int i = 0; i < news.size(); i++) {
            TextView item = (TextView) ticker.getChildAt(2 * i);
            assertEquals(news.get(i).getTitle(), item.getText().toString());
            // Immediate news is drawn in red and the rest in color6B. The two assertions after the
            // loop prove this data reaches both branches, so the colour check cannot pass with
            // only one of them.
            int color = news.get(i).isImmediate() ? R.color.colorRed : R.color.color6B;
            assertEquals(G.resources.getColor(color), item.getCurrentTextColor());
        }
        assertTrue(news.get(0).isImmediate());
        assertFalse(news.get(1).isImmediate());

        // Child 2 is the second title (2 * 1), so the detail dialog must show news.get(1) and not
        // the first item.
        ticker.getChildAt(2).performClick();
        View dialog = dialogView("dialogNewsDetail");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialogNewsDetail") instanceof DialogNewsDetail);
        assertEquals(news.get(1).getTitle(), ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(news.get(1).getDescription(), ((TextView) dialog.findViewById(R.id.txtDescription)).getText().toString());
        // The dialog is closed so that the cover checks below run with home in front.
        dialog.findViewById(R.id.frameClose).performClick();

        // Three covers; the timer swipes the top one every 4 s and it goes to the end of the stack.
        RecyclerView stack = home.getView().findViewById(R.id.cardStackView);
        assertEquals(3, stack.getAdapter().getItemCount());
        String first = G.selectedOrg.getCovers().get(0).getImage();
        String second = G.selectedOrg.getCovers().get(1).getImage();
        // With covers A, B, C, one swipe gives B, C, A: the old second is now first and the old
        // first has moved to index 2. Three swipes bring A back to the front.
        waitFor("first swipe", () -> G.selectedOrg.getCovers().get(0).getImage().equals(second));
        assertEquals(first, G.selectedOrg.getCovers().get(2).getImage());
        waitFor("a full cycle", () -> G.selectedOrg.getCovers().get(0).getImage().equals(first));
        // The count is still 3 after a full cycle, so swiping reorders the covers rather than
        // removing any.
        assertEquals(3, stack.getAdapter().getItemCount());
    }

    @Test
    public void everyMenuItemOpensItsScreen() throws Exception {
        FragmentHome home = signInToHome("FREE1403");
        // items, screens and tags are parallel arrays, and index i of each belongs together.
        // layoutItem4 and layoutItem7 both open FragmentWebView under the same tag.
        int[] items = {R.id.layoutItem1, R.id.layoutItem2, R.id.layoutItem3, R.id.layoutItem4, R.id.layoutItem5,
                R.id.layoutItem6, R.id.layoutItem7, R.id.layoutSetting};
        Class<?>[] screens = {FragmentBilling.class, FragmentChargeCard.class, FragmentChargeMobile.class, FragmentWebView.class,
                FragmentDiscountedClubs.class, FragmentInstallmentClubs.class, FragmentWebView.class, FragmentSetting.class};
        String[] tags = {"fragment_billing", "fragment_charge_card", "fragment_charge_mobile", "fragment_web_view",
                "fragment_discounted_club", "fragment_installment_club", "fragment_web_view", "fragment_setting"};
        for (int i = 0; i < items.length; i++) {
            home.getView().findViewById(items[i]).performClick();
            // The loop first waits until home has left the container, then looks the screen up by
            // its tag. Passing tags[i] as the message names the item that failed.
            waitFor(tags[i], () -> !(shown() instanceof FragmentHome));
            assertTrue(tags[i], screens[i].isInstance(activity.getSupportFragmentManager().findFragmentByTag(tags[i])));
            ActivityMain.backPressed();
            // home is reassigned from the screen shown after back, so the next click goes to the
            // home view that is now displayed.
            home = waitForScreen(FragmentHome.class);
        }

        for (int item : new int[]{R.id.layoutItem8, R.id.layoutItem9}) {
            // The toast record is reset so that the assertion reads the toast from this click and
            // not from an earlier one.
            ShadowToast.reset();
            home.getView().findViewById(item).performClick();
            assertEquals("این ویژگی بزودی فعال خواهد شد", ShadowToast.getTextOfLatestToast());
            // Items 8 and 9 only show a toast and leave home in place.
            assertTrue(shown() instanceof FragmentHome);
        }

        home.getView().findViewById(R.id.layoutClubico).performClick();
        View about = dialogView("dialogAboutUs");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialogAboutUs") instanceof DialogAboutUs);
        assertEquals("نسخه 1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
        about.findViewById(R.id.frameClose).performClick();

        // A member who has not completed the profile is sent to it instead of online payment.
        home.getView().findViewById(R.id.layoutPayment).performClick();
        // No online payment fragment may be added. The member signed in here has not completed a
        // profile, so the profile dialog opens instead.
        assertEquals("لطفا ابتدا اطلاعات حساب خود را تکمیل کنید", ShadowToast.getTextOfLatestToast());
        dialogView("dialogProfile");
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialogProfile") instanceof DialogProfile);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_online_payment"));
    }

    @Test
    public void webViewShowsItsTitleAndLoadsItsLink() throws Exception {
        FragmentHome home = signInToHome("FREE1403");
        home.getView().findViewById(R.id.layoutItem4).performClick();
        FragmentWebView page = waitForScreen(FragmentWebView.class);
        TextView title = page.getView().findViewById(R.id.txtTitle);
        WebView webView = page.getView().findViewById(R.id.webView);
        // The URL is loaded after the fragment appears, so the test waits on the shadow's last
        // loaded URL rather than asserting at once.
        waitFor("the link", () -> "http://club-site.example".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals("کلابیکو", title.getText().toString());
        View progress = page.getView().findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The shadow WebView records the URL but loads nothing, so the test calls onPageFinished
        // on the registered client itself. The progress view then goes from VISIBLE to INVISIBLE,
        // not GONE.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://club-site.example");
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }
}

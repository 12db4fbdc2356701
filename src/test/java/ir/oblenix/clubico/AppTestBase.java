package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.fragment.FragmentCheckPhone;
import ir.oblenix.clubico.fragment.FragmentHome;
import ir.oblenix.clubico.fragment.FragmentVerification;
import ir.oblenix.clubico.fragment.FragmentWelcome;
import ir.oblenix.clubico.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the app in Robolectric against the backend stand-in: one server per sandbox, started
 * before the app's Url class reads its address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "fa-w360dp-h640dp-xhdpi")
public abstract class AppTestBase {

    /**
     * Static, so it starts when the class loads, before any test launches the app; all test
     * classes of a sandbox share this server and its state.
     */
    protected static final BackendServer server = BackendServer.start();
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;

    @Before
    public void resetProcessState() throws Exception {
        // G and AppPreferences keep statics across the tests of one sandbox: point them at this
        // test's application.
        Field preferences = AppPreferences.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, G.context.getSharedPreferences(G.PREFERENCES_NAME, Context.MODE_PRIVATE));
        // Otherwise a club chosen in an earlier test would carry into this one.
        G.selectedOrg = null;
    }

    @After
    public void releasePicasso() throws Exception {
        // G.onCreate sets Picasso's singleton, which may be set once per process.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Null when the test never called launch.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected ActivityMain launch() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper, its clock and the network threads run until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Real time, not the looper's clock: each pass moves the clock 100 ms, so 20 s of waiting
        // covers far more looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting for " + what);
            // Advancing the paused clock runs delayed posts such as debounces; the short sleep
            // gives network threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits until the screen with this tag is the one shown, and returns it. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
        waitFor(type.getSimpleName(), () -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            // A fragment still being added or torn down is not resumed or has no view, so only a
            // settled screen counts.
            return type.isInstance(shown) && shown.isResumed() && shown.getView() != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /** The view of the dialog shown under this tag (not one dismissed and still being removed). */
    protected View dialogView(String tag) throws InterruptedException {
        waitFor(tag, () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // A dismissed dialog can stay in the manager for a while, so only one that is showing
            // counts.
            return dialog instanceof DialogFragment && dialog.getView() != null
                    && ((DialogFragment) dialog).getDialog() != null && ((DialogFragment) dialog).getDialog().isShowing();
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Static, so it counts across all tests of the sandbox and no two tests sign in with the same
     * number.
     */
    private static int nextMobile = 1000;

    /** A number no test has signed in with; the stand-in is shared by the tests of a sandbox. */
    protected static String newMobile() {
        // The first call gives 09120001000, the next 09120001001.
        return "0912000" + (nextMobile++);
    }

    /** Signs a number in from the phone screen as a user does and returns the screen after verification. */
    protected Fragment signIn(String mobile) throws Exception {
        View phone = waitForScreen(FragmentCheckPhone.class).getView();
        ((EditText) phone.findViewById(R.id.edtNumber)).setText(mobile);
        phone.findViewById(R.id.frameSubmit).performClick();
        View verification = waitForScreen(FragmentVerification.class).getView();
        ((EditText) verification.findViewById(R.id.edtCode)).setText(server.lastCode(mobile));
        verification.findViewById(R.id.frameSubmit).performClick();
        waitFor("screen after verification", () -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
            // Which screen comes next depends on the member, so any settled screen other than
            // verification ends the wait.
            return !(shown instanceof FragmentVerification) && shown != null && shown.isResumed() && shown.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /**
     * Starts the app, signs a new member in, joins with the discount code (skips when it is
     * empty) and goes through welcome to home.
     */
    protected FragmentHome signInToHome(String discountCode) throws Exception {
        launch();
        View register = signIn(newMobile()).getView();
        if (discountCode.isEmpty()) {
            register.findViewById(R.id.frameSkip).performClick();
        } else {
            ((EditText) register.findViewById(R.id.edtCode)).setText(discountCode);
            register.findViewById(R.id.frameSubmit).performClick();
            // The message shown after the code is accepted must be closed before welcome appears.
            dialogView("dialogMessage").findViewById(R.id.frameSubmit).performClick();
        }
        // Both branches lead to the welcome screen.
        waitForScreen(FragmentWelcome.class).getView().findViewById(R.id.frameSubmit).performClick();
        return waitForScreen(FragmentHome.class);
    }

    /** Submits while the server refuses: the form shows the refusal and can be sent again. */
    protected void refusedSubmit(View form) throws Exception {
        View submit = form.findViewById(R.id.frameSubmit);
        // A 200 answer carrying a refusal, so the form goes down the error path of a successful
        // response.
        server.failWith(200);
        try {
            submit.performClick();
            // The button is enabled again only once the answer has been handled.
            waitFor("submit again", submit::isEnabled);
            assertEquals(View.INVISIBLE, form.findViewById(R.id.progressSubmit).getVisibility());
            assertEquals("خطای آزمایشی", ShadowToast.getTextOfLatestToast());
        } finally {
            // Inside finally, so a failed assertion does not leave the server refusing the later
            // tests of the sandbox.
            server.failWith(-1);
        }
    }

    protected void settle(long millis) {
        // Only the looper's clock moves; unlike waitFor, this gives other threads no time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static SharedPreferences preferences() {
        return G.context.getSharedPreferences(G.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Draws the activity's window into a PNG under target/. */
    protected File screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // The window must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File out = new File("target", name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}

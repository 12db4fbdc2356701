/*
 * Checks that a plain start shows the splash screen with its version label and then moves on by
 * itself to the phone-number screen.
 */
package ir.oblenix.clubico;

import static org.junit.Assert.assertEquals;

import ir.oblenix.clubico.fragment.FragmentCheckPhone;
import ir.oblenix.clubico.fragment.FragmentSplash;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void bootsThroughSplashToThePhoneScreen() throws Exception {
        launch();
        FragmentSplash splash = waitForScreen(FragmentSplash.class);
        assertEquals("نسخه 1.0", ((android.widget.TextView) splash.getView().findViewById(R.id.txtVersion)).getText().toString());
        waitForScreen(FragmentCheckPhone.class);
    }
}

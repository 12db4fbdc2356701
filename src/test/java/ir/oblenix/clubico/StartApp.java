package ir.oblenix.clubico;

import ir.oblenix.clubico.fragment.FragmentCheckPhone;

import org.junit.Test;

/**
 * The README's start command: starts the backend stand-in, launches ActivityMain, lets it run to
 * its first screen and saves what is shown as target/start.png. Not a test; run with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        // Waits for the phone screen so the screenshot shows it and not the splash.
        waitForScreen(FragmentCheckPhone.class);
        settle(1000);
        System.out.println("app started on " + server.baseUrl() + "; first screen saved to " + screenshot("start").getAbsolutePath());
    }
}

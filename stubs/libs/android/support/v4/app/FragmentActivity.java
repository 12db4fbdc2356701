/*
 * Stand-in for the support library's FragmentActivity (com.android.support:support-v4, which
 * zxing-android-embedded 3.6.0 depends on and no registry here serves). IntentIntegrator names it
 * only in forSupportFragment, which the app never calls, but the JVM's verifier loads it when it
 * links IntentIntegrator (ActivityMain.scan, FragmentScanQRCode.onActivityResult), so it must exist.
 */
package android.support.v4.app;

/**
 * Empty, unlike the support library's class, which adds getSupportFragmentManager and fragment
 * handling.
 */
public class FragmentActivity extends android.app.Activity {
}

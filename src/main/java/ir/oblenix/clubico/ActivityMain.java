package ir.oblenix.clubico;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.PermissionControl;
import ir.oblenix.clubico.fragment.FragmentCheckPhone;
import ir.oblenix.clubico.fragment.FragmentSplash;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.model.Plan;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only activity: it hosts every screen as a fragment in frameContainer, starting with the
 * splash, and hands activity and permission results on to the fragments.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Set in onCreate and replaced by each new activity instance. The static helpers below use it,
     * so they work only after onCreate has run.
     */
    public static FragmentManager fragmentManager;

    /**
     * onGet receives true when the stored member has at least one organization. onError receives
     * the server's message or the transport error.
     */
    public interface OnUserInfoGetListener {
        void onGet(boolean hasOrganization);

        void onError(String error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set here and again in onResume because PermissionControl and backPressed act on
        // G.currentActivity rather than on this instance.
        G.currentActivity = this;
        fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the screens that were shown, so adding the
        // splash again would put a second screen over them.
        if (savedInstanceState == null)
            openFragment(new FragmentSplash(), false, "fragment_splash", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;
    }

    /**
     * Shows the fragment in place of the current one. With addToBackStack false it becomes the
     * new root screen, so the back stack is emptied first.
     */
    public static void openFragment(Fragment fragment, boolean addToBackStack, String tag, Bundle args) {
        show(fragment, addToBackStack, tag, args, false);
    }

    /**
     * Like openFragment, but the screen slides up from the bottom.
     */
    public static void openFragmentFromBottom(Fragment fragment, boolean addToBackStack, String tag, Bundle args) {
        show(fragment, addToBackStack, tag, args, true);
    }

    private static void show(Fragment fragment, boolean addToBackStack, String tag, Bundle args, boolean fromBottom) {
        if (args != null)
            fragment.setArguments(args);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is immediate so the
        // replace below starts from an empty stack.
        if (!addToBackStack && fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fromBottom)
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        transaction.replace(R.id.frameContainer, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        // Screens are opened from network callbacks that can arrive after onSaveInstanceState,
        // where a plain commit would throw. The change may then be lost if the activity is
        // restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Goes back one screen, or closes the app on the root screen.
     */
    public static void backPressed() {
        // This is static, so it finishes G.currentActivity rather than an instance.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack();
        else if (G.currentActivity != null)
            G.currentActivity.finish();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void updateStatusBarColor(int colorRes) {
        // Window.setStatusBarColor exists from API 21; older devices keep the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    /**
     * Loads the signed-in member from the server, stores it, and answers whether the member
     * belongs to an organization.
     */
    public void getUserInfo(final OnUserInfoGetListener listener) {
        WebModule.getUserInfo(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // A false "result" means the server answered but refused, and its message is
                // passed on.
                if (WebModule.getValue(response, "result", false))
                    listener.onGet(getUserInfoResponse(response));
                else
                    listener.onError(WebModule.getMessage(response));
            }

            @Override
            public void onError(String message, String requestUrl) {
                listener.onError(message);
            }
        });
    }

    /**
     * Stores the member of a user reply as "user" and its package as "plan"; returns true when
     * the member has an organization.
     */
    public boolean getUserInfoResponse(JSONObject response) {
        // Only the first element of "data" is read. A missing or empty array gives an empty
        // object, so every field takes its default (id -1, blank strings).
        JSONObject data = WebModule.getValue(WebModule.getValue(response, "data", new JSONArray()), 0, new JSONObject());
        JSONObject member = WebModule.getValue(data, "member", new JSONObject());
        User user = new User();
        user.setId(WebModule.getValue(member, "id", -1));
        user.setFirstName(WebModule.getValue(member, "firstName", ""));
        user.setLastName(WebModule.getValue(member, "lastName", ""));
        user.setFirstNameEn(WebModule.getValue(member, "firstNameEn", ""));
        user.setLastNameEn(WebModule.getValue(member, "lastNameEn", ""));
        user.setFather(WebModule.getValue(member, "fatherName", ""));
        user.setNationalCode(WebModule.getValue(member, "nationalCode", ""));
        user.setAddress(WebModule.getValue(member, "address", ""));
        user.setBirthDate(WebModule.getValue(member, "birthdate", ""));
        user.setGender(WebModule.getValue(member, "gender", 0));
        user.setRegistered(WebModule.getValue(member, "isRegistered", false));

        JSONArray jsonOrganizations = WebModule.getValue(data, "organizations", new JSONArray());
        ArrayList<Organization> organizations = new ArrayList<>();
        for (int i = 0; i < jsonOrganizations.length(); i++) {
            JSONObject item = WebModule.getValue(jsonOrganizations, i, new JSONObject());
            Organization organization = new Organization();
            organization.setId(WebModule.getValue(item, "id", -1));
            organization.setParent(WebModule.getValue(item, "parent", -1));
            organization.setGroupName(WebModule.getValue(item, "name", ""));
            organization.setName(WebModule.getValue(item, "organization", ""));
            organization.setLogo(WebModule.getValue(item, "logo", ""));
            organizations.add(organization);
        }
        user.setOrganizations(organizations);
        AppPreferences.setUser("user", user);

        // Without a "package" object nothing is written, and a plan stored earlier stays as it
        // was.
        JSONObject jsonPlan = WebModule.getValue(data, "package", (JSONObject) null);
        if (jsonPlan != null) {
            Plan plan = new Plan();
            plan.setId(WebModule.getValue(jsonPlan, "id", -1));
            plan.setTitle(WebModule.getValue(jsonPlan, "title", ""));
            plan.setPrice(WebModule.getValue(jsonPlan, "price", 0L));
            plan.setColor(WebModule.getValue(jsonPlan, "color", "#000000"));
            plan.setIcon(WebModule.getValue(jsonPlan, "icon", ""));
            JSONArray jsonFeatures = WebModule.getValue(jsonPlan, "features", new JSONArray());
            ArrayList<String> features = new ArrayList<>();
            for (int i = 0; i < jsonFeatures.length(); i++)
                features.add(WebModule.getValue(jsonFeatures, i, ""));
            plan.setFeatures(features);
            AppPreferences.setPlan("plan", plan);
        }
        // This counts entries, so an entry whose fields all fell to defaults still counts as an
        // organization.
        return organizations.size() > 0;
    }

    /**
     * Drops the stored session and returns to the phone number screen.
     */
    public void logout() {
        // The stored values are blanked, not removed.
        AppPreferences.set("access_token", "");
        AppPreferences.set("refresh_token", "");
        AppPreferences.set("mobile_number", "");
        // Cleared so the next sign-in does not start on the previous session's organization.
        G.selectedOrg = null;
        // Passing false empties the back stack, so back cannot return to signed-in screens.
        openFragment(new FragmentCheckPhone(), false, "fragment_check_phone", null);
    }

    /**
     * Starts the app's flow again from the splash, which reloads the user and the organization.
     */
    public void refreshApp() {
        openFragment(new FragmentSplash(), false, "fragment_splash", null);
    }

    /**
     * Opens the QR scanner; its result comes back through onActivityResult.
     */
    public void scan() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        // Unlocked so the scanner follows the device's rotation.
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started itself carry its index in the upper bits and were delivered
        // by super; the activity's own requests (scanner, camera, location settings) go to the
        // screens shown.
        if (requestCode >> 16 != 0)
            return;
        // Every fragment in the manager gets every result, including shown dialogs, so each must
        // check requestCode itself.
        for (Fragment fragment : fragmentManager.getFragments())
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionControl looks up and calls the callback stored for this request code.
        PermissionControl.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

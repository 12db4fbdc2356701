/*
 * Runs the code-entry step of sign-in for the number saved under "mobile_number". Submitting the
 * code starts a chain: verification saves the returned tokens, then getUserInfo runs. That either
 * opens organization registration or goes to getOrganization, which fills G.selectedOrg and opens
 * the home screen. Submit and resend are both disabled while any request in the chain runs, and
 * each failure path re-enables them. A keyboard listener registered in init shifts the root layout
 * while the keyboard is shown and is removed in onDestroy.
 */
package ir.oblenix.clubico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.rw.keyboardlistener.KeyboardUtils;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.model.Cover;
import ir.oblenix.clubico.model.News;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentVerification extends FragmentBase {

    private UI ui;
    private KeyboardUtils.SoftKeyboardToggleListener keyboardListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_verification, container, false);

        // The UI holder is built from the inflated view before init, because init reads its
        // fields.
        ui = new UI(view);

        init();

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // The input block is hidden first and its animation is queued with post, so it starts
        // after the current pass on the UI thread rather than during inflation.
        ui.layoutInput.setVisibility(View.INVISIBLE);
        ui.layoutInput.post(new Runnable() {
            @Override
            public void run() {
                startXFadeEnterAnimation(300, ui.layoutInput, null, true);
            }
        });

        // The stored number goes into the message template; when none is stored, a fixed word is
        // used instead.
        ui.txtVerificationMessage.setText(G.resources.getString(R.string.verification_message, AppPreferences.get("mobile_number", "شما")));

        // The listener is kept in a field so onDestroy can unregister the same instance.
        KeyboardUtils.addKeyboardToggleListener(activity, keyboardListener = new KeyboardUtils.SoftKeyboardToggleListener() {
            @Override
            public void onToggleSoftKeyboard(boolean isVisible) {
                Logger.Log("IS VISIBLE : " + ui.layoutRoot.getHeight());

                // The root moves by the top layout's height only when the keyboard appears and the
                // root sits at Y == 0, so repeated events don't stack offsets. Any negative Y is
                // animated back to 0, for example when the keyboard hides.
                if (isVisible && ui.layoutRoot.getY() == 0)
                    startYAnimation(0, ui.layoutRoot, null, true, ui.layoutTop.getHeight());

                else if (ui.layoutRoot.getY() < 0)
                    startYAnimation(0, ui.layoutRoot, null, false, 0);
            }
        });
    }

    private void verification() {
        HelperScreen.hideSoftKeyboard(ui.edtCode);

        // Without a stored number there is nothing to verify, so the screen goes back and sends no
        // request.
        if (AppPreferences.get("mobile_number", "").isEmpty()) {
            handleBack();
            return;
        }

        // Busy state: the spinner replaces the label, and both buttons are disabled so neither a
        // second submit nor a resend can overlap this request.
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);
        ui.frameResend.setEnabled(false);

        String code = ui.edtCode.getText().toString();

        WebModule.verification(AppPreferences.get("mobile_number", ""), code, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                // A reply with "result" false is routed into onError with the server's message, so
                // both failure kinds restore the buttons the same way.
                if (WebModule.getValue(jsonObject, "result", false)) {
                    // "data" is expected to be an array whose first element holds the tokens.
                    // Missing parts fall back to empty defaults, which stores empty tokens rather
                    // than failing.
                    JSONObject data = WebModule.getValue(WebModule.getValue(jsonObject, "data", new JSONArray()), 0, new JSONObject());
                    AppPreferences.set("access_token", WebModule.getValue(data, "accessToken", ""));
                    AppPreferences.set("refresh_token", WebModule.getValue(data, "refreshToken", ""));

                    // The buttons stay disabled here; getUserInfo or getOrganization re-enables
                    // them when its own request ends.
                    getUserInfo();
                } else {
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ((ActivityMain) activity).showToast(error);

                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameResend.setEnabled(true);
            }
        });
    }

    /**
     * Sends a new code to the stored number. Like submit, both buttons stay disabled while the
     * request is in flight; any answer restores them, and an error also shows its toast.
     */
    private void resend() {
        ui.progressResend.setVisibility(View.VISIBLE);
        ui.txtResend.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);
        ui.frameResend.setEnabled(false);

        WebModule.checkPhone(AppPreferences.get("mobile_number", ""), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                showResend();
            }

            @Override
            public void onError(String error, String requestUrl) {
                ((ActivityMain) activity).showToast(error);
                showResend();
            }
        });
    }

    /**
     * This is the shared end state of resend, used by both the success and the error callback.
     */
    private void showResend() {
        ui.progressResend.setVisibility(View.INVISIBLE);
        ui.txtResend.setVisibility(View.VISIBLE);
        ui.frameSubmit.setEnabled(true);
        ui.frameResend.setEnabled(true);
    }

    /**
     * Asks ActivityMain for the user's data. The hasOrganization flag decides between loading the
     * stored "selected_org" (-1 when unset) and opening registration. On error, the submit
     * controls are restored.
     */
    private void getUserInfo() {
        ((ActivityMain) activity).getUserInfo(new ActivityMain.OnUserInfoGetListener() {
            @Override
            public void onGet(boolean hasOrganization) {
                if (hasOrganization)
                    getOrganization(AppPreferences.get("selected_org", -1));

                else
                    ActivityMain.openFragment(new FragmentRegisterOrganization(), false, "fragment_register_organization", null);
            }

            @Override
            public void onError(String error) {
                ((ActivityMain) activity).showToast(error);

                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameResend.setEnabled(true);
            }
        });
    }

    /**
     * Fetches one organization's details and replaces the global G.selectedOrg with a new object
     * built from the reply, then opens the home screen. The buttons are re-enabled before parsing,
     * and again on any error.
     */
    private void getOrganization(int selectedOrg) {
        WebModule.getOrganizationDetail(selectedOrg, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                if (WebModule.getValue(jsonObject, "result", false)) {

                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);
                    ui.frameResend.setEnabled(true);

                    // Same shape as the verification reply: the first element of the "data" array.
                    // Absent keys give empty objects or arrays, so parsing continues with default
                    // values.
                    JSONObject data = WebModule.getValue(WebModule.getValue(jsonObject, "data", new JSONArray()), 0, new JSONObject());

                    JSONObject organization = WebModule.getValue(data, "organization", new JSONObject());
                    G.selectedOrg = new Organization();
                    G.selectedOrg.setId(WebModule.getValue(organization, "id", -1));
                    G.selectedOrg.setParent(WebModule.getValue(organization, "parent", -1));
                    // The JSON "name" becomes the group name and "organization" becomes the
                    // display name.
                    G.selectedOrg.setGroupName(WebModule.getValue(organization, "name", ""));
                    G.selectedOrg.setName(WebModule.getValue(organization, "organization", ""));
                    G.selectedOrg.setLogo(WebModule.getValue(organization, "logo", ""));

                    JSONArray givenCovers = WebModule.getValue(data, "covers", new JSONArray());
                    ArrayList<Cover> covers = new ArrayList<>();
                    // A missing "covers" key yields an empty list, so the organization gets zero
                    // covers rather than null.
                    for (int i = 0; i < givenCovers.length(); i++) {
                        JSONObject item = WebModule.getValue(givenCovers, i, new JSONObject());

                        Cover cover = new Cover();
                        cover.setId(WebModule.getValue(item, "id", -1));
                        cover.setImage(WebModule.getValue(item, "image", ""));

                        covers.add(cover);
                    }
                    G.selectedOrg.setCovers(covers);

                    JSONArray givenNews = WebModule.getValue(data, "news", new JSONArray());
                    ArrayList<News> news = new ArrayList<>();
                    for (int i = 0; i < givenNews.length(); i++) {
                        JSONObject item = WebModule.getValue(givenNews, i, new JSONObject());

                        News oneNews = new News();
                        // "body" maps to the title and "content" to the description. Only an
                        // isImmediate value of exactly 1 counts as true; 0, 2 or a missing key
                        // give false.
                        oneNews.setTitle(WebModule.getValue(item, "body", ""));
                        oneNews.setDescription(WebModule.getValue(item, "content", ""));
                        oneNews.setImmediate(WebModule.getValue(item, "isImmediate", 0) == 1);

                        news.add(oneNews);
                    }
                    G.selectedOrg.setNews(news);

                    ActivityMain.openFragment(new FragmentHome(), false, "fragment_home", null);
                } else {
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);
                ui.frameResend.setEnabled(true);

                ((ActivityMain) activity).showToast(error);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to the phone-entry screen by opening it anew, not through
                // handleBack.
                ActivityMain.openFragment(new FragmentCheckPhone(), false, "fragment_check_phone", null);
            }
        });

        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs only when isValid passes; otherwise a toast is shown and
                // nothing is sent.
                if (isValid())
                    verification();
            }
        });

        ui.frameResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resend();
            }
        });
    }

    /**
     * Checks emptiness only: a one-character code passes and is left for the server to judge.
     */
    private boolean isValid() {
        if (ui.edtCode.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast(getString(R.string.error_message_enter_verification_code));
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // The keyboard listener is unregistered before super so the activity stops calling into
        // this fragment's views.
        KeyboardUtils.removeKeyboardToggleListener(keyboardListener);
        super.onDestroy();
    }

    public class UI extends UIHelper {
        public ImageView imgBack;
        public LinearLayout layoutTop;
        public LinearLayout layoutRoot;
        public LinearLayout layoutInput;
        public CustomTextView txtVerificationMessage;
        public CustomTextView txtSubmit;
        public CustomEditText edtCode;

        public FrameLayout frameSubmit;
        public FrameLayout frameResend;

        public SpinKitView progressSubmit;
        public SpinKitView progressResend;
        public CustomTextView txtResend;

        public UI(View view) {
            super(view);
        }
    }
}

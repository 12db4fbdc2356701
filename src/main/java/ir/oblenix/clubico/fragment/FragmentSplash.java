/*
 * Runs the startup screen: it fades in the logo and app version, checks connectivity, and then
 * routes the user according to saved credentials. With no stored access token it waits 500 ms and
 * opens phone entry or verification, depending on whether a mobile number is saved. With a token
 * it refreshes it, stores the new one, waits 500 ms, and loads the user. After that it either
 * opens organization registration or fetches the selected organization into the global
 * G.selectedOrg before opening the home screen. Network and lookup errors show a toast and the
 * try-again button, which reruns the whole sequence, while a failed token refresh logs out.
 */
package ir.oblenix.clubico.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.model.Cover;
import ir.oblenix.clubico.model.News;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.NetworkUtil;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSplash extends FragmentBase {

    /* Class Objects */
    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_splash, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    /**
     * Also called again by the try-again button, so every step here must be safe to repeat.
     */
    private void init() {
        // Hidden first so the fades below start from an invisible state.
        ui.imgLogo.setVisibility(View.INVISIBLE);
        ui.txtVersion.setVisibility(View.INVISIBLE);
        // Posting to the view defers the fades until after the current layout pass, when the views
        // are attached.
        ui.imgLogo.post(new Runnable() {
            @Override
            public void run() {
                startFadeAnimation(300, ui.imgLogo, null, true);
                startFadeAnimation(300, ui.txtVersion, null, true);
            }
        });
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBlue);

        // Looking up the app's own package should not fail; if it does, the error is only logged
        // and the label keeps its layout text.
        try {
            PackageInfo pInfo = G.context.getPackageManager().getPackageInfo(
                    G.context.getPackageName(), 0);
            String version = pInfo.versionName;
            ui.txtVersion.setText("نسخه " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        checkNetworkStartApp();
    }

    private void checkNetworkStartApp() {
        String status = NetworkUtil.getConnectivityStatusString(context);
        // Only the exact "NOT_CONNECT" status stops here; any other status string is treated as
        // connected.
        if (status.equals("NOT_CONNECT")) {
            ((ActivityMain) activity).showToast(G.resources.getString(R.string.rm_no_internet_connection));
            ui.txtTryAgain.setVisibility(View.VISIBLE);
        } else {
            // An empty token means no earlier login, so the app cannot try a refresh.
            String accessToken = AppPreferences.get("access_token", "");
            if (accessToken.isEmpty()){
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String number = AppPreferences.get("mobile_number", "");
                        // A saved number without a token means the phone was entered but never
                        // verified, so verification resumes instead of starting over.
                        if (number.isEmpty()){
                            ActivityMain.openFragment(new FragmentCheckPhone(), false, "fragment_check_phone", null);
                        }else {
                            ActivityMain.openFragment(new FragmentVerification(), false, "fragment_verification", null);
                        }
                    }
                }, 500);
            }else {
                WebModule.refreshToken(new OnResultListener() {
                    @Override
                    public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                        // A refused refresh is a failed one: onError logs out.
                        if (WebModule.getValue(response, "result", false)){
                            // Missing fields fall back to empty values, so a response without a
                            // token stores "" and the next launch takes the no-token path.
                            JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                            JSONObject object = WebModule.getValue(data, 0, new JSONObject());
                            String newAccessToken = WebModule.getValue(object, "accessToken", "");
                            AppPreferences.set("access_token", newAccessToken);
                            G.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ActivityMain) activity).getUserInfo(new ActivityMain.OnUserInfoGetListener() {
                                        @Override
                                        public void onGet(boolean result) {
                                            // A false result sends the user to organization
                                            // registration instead of loading one.
                                            if (result){
                                                // With no saved selection, -1 is passed through
                                                // unchanged as the id to fetch.
                                                int selectedOrg = AppPreferences.get("selected_org", -1);
                                                getOrganization(selectedOrg);
                                            }else {
                                                ActivityMain.openFragment(new FragmentRegisterOrganization(),
                                                        false, "fragment_register_organization", null);
                                            }
                                        }

                                        @Override
                                        public void onError(String error) {
                                            ((ActivityMain) activity).showToast(error);
                                            ui.txtTryAgain.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }, 500);
                        } else {
                            onError(WebModule.getMessage(response), requestUrl);
                        }
                    }

                    @Override
                    public void onError(String error, String requestUrl) {
                        ((ActivityMain) activity).logout();
                    }
                });
            }
        }
    }

    /**
     * Fetches one organization's details and replaces the global G.selectedOrg with them,
     * including covers and news, before opening the home screen.
     */
    private void getOrganization(int organizationId){
        WebModule.getOrganizationDetail(organizationId, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                // A false result goes to onError, which shows the message and the try-again button.
                if (WebModule.getValue(response, "result", false)){
                    JSONArray dataArray = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject object = WebModule.getValue(dataArray, 0, new JSONObject());
                    JSONObject jsonOrganization = WebModule.getValue(object, "organization", new JSONObject());
                    // A fresh object replaces any earlier selection, so no fields from a previous
                    // organization carry over.
                    G.selectedOrg = new Organization();
                    G.selectedOrg.setId(WebModule.getValue(jsonOrganization, "id", -1));
                    G.selectedOrg.setParent(WebModule.getValue(jsonOrganization, "parent", -1));
                    // The JSON "name" becomes the group name, while the "organization" field
                    // becomes the display name.
                    G.selectedOrg.setGroupName(WebModule.getValue(jsonOrganization, "name", ""));
                    G.selectedOrg.setName(WebModule.getValue(jsonOrganization, "organization", ""));
                    G.selectedOrg.setLogo(WebModule.getValue(jsonOrganization, "logo", ""));
                    JSONArray jsonCovers = WebModule.getValue(object, "covers", new JSONArray());
                    ArrayList<Cover> covers = new ArrayList<>();
                    // An entry that is not an object reads as an empty one, giving a cover with id
                    // -1 and an empty image.
                    for (int i = 0; i < jsonCovers.length(); i++){
                        Cover cover = new Cover();
                        JSONObject coverObject = WebModule.getValue(jsonCovers, i, new JSONObject());
                        cover.setId(WebModule.getValue(coverObject, "id", -1));
                        cover.setImage(WebModule.getValue(coverObject, "image", ""));
                        covers.add(cover);
                    }
                    G.selectedOrg.setCovers(covers);
                    JSONArray jsonNews = WebModule.getValue(object, "news", new JSONArray());
                    ArrayList<News> newsList = new ArrayList<>();
                    for (int i = 0; i< jsonNews.length(); i++){
                        News news = new News();
                        JSONObject newsObject = WebModule.getValue(jsonNews, i, new JSONObject());
                        // News text comes from "body" as the title and "content" as the
                        // description.
                        news.setTitle(WebModule.getValue(newsObject, "body", ""));
                        news.setDescription(WebModule.getValue(newsObject, "content", ""));
                        // Only the number 1 marks immediate news; 0, a missing field or any other
                        // value gives false.
                        news.setImmediate(WebModule.getValue(newsObject, "isImmediate", 0) == 1);
                        newsList.add(news);
                    }
                    G.selectedOrg.setNews(newsList);
                    // Navigation happens only after G.selectedOrg is fully filled.
                    ActivityMain.openFragment(new FragmentHome(), false, "fragment_home", null);
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ((ActivityMain) activity).showToast(error);
                ui.txtTryAgain.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.txtTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a 300 ms delay the button is hidden and init reruns, restarting the fade,
                // version label and network check from scratch.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ui.txtTryAgain.setVisibility(View.INVISIBLE);
                        init();
                    }
                }, 300);
            }
        });
    }

    ////////////////////////////////////////////// Class UI Item ///////////////////////////////////////////
    // Views are bound by UIHelper through the public field names
    public class UI extends UIHelper {
        public ImageView imgLogo;
        public CustomTextView txtVersion, txtTryAgain;

        public UI(View view) {
            super(view);
        }
    }
}

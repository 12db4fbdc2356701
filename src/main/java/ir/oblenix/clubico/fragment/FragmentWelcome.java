/*
 * Greets the user after sign-in, using the user and plan read from AppPreferences. In init, the
 * user's last organization becomes the current one and its id is written to "selected_org".
 * Without organizations, a local Organization named from a string resource is used. Submit fetches
 * that organization's details into G.selectedOrg and opens the home screen. The submit button is
 * disabled and shows a spinner while the request runs, and any error restores it and shows a
 * toast.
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

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.model.Cover;
import ir.oblenix.clubico.model.News;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.model.Plan;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentWelcome extends FragmentBase {

    private UI ui;

    private Organization organization;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_welcome, container, false);

        ui = new UI(view);

        init();

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // Both blocks are hidden before their posted entry animations run: the items fade in over
        // 300 ms and the button scales in over 600 ms.
        ui.layoutItems.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setVisibility(View.INVISIBLE);
        ui.layoutItems.post(new Runnable() {
            @Override
            public void run() {
                startXFadeEnterAnimation(300, ui.layoutItems, null, true);
                startScaleEnterAnimation(600, ui.frameSubmit, null, true);
            }
        });

        User user = AppPreferences.getUser("user");
        Plan plan = AppPreferences.getPlan("plan");

        // The fallback organization only gets a name. Its id stays whatever a new Organization
        // holds, and that id is later sent by submit.
        organization = new Organization();
        organization.setName(G.resources.getString(R.string.vakil_card));
        // The last list entry is chosen; with three organizations, index 2 is used and its id is
        // stored as "selected_org".
        if (user.getOrganizations().size() > 0) {
            organization = user.getOrganizations().get(user.getOrganizations().size() - 1);
            AppPreferences.set("selected_org", organization.getId());
        }

        ui.txtWelcome.setText(G.resources.getString(R.string.welcome_message, organization.getName()));

        // An empty first name leaves the greeting view unchanged. Otherwise a fixed suffix is
        // appended to the name.
        if (!user.getFirstName().isEmpty())
            ui.txtUser.setText(user.getFirstName() + " عزیز");

        // The plan's icon path is appended to the image base URL, with a transparent drawable used
        // as the placeholder.
        ImageHelper.loadImage(Url.BASE_URL_IMAGE + plan.getIcon(), ui.imgLogo, R.drawable.transparent);
    }

    @Override
    public void setOnClicks() {
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the organization chosen in init, not a stored preference.
                getOrganization(organization.getId());
            }
        });
    }

    /**
     * Unlike the verification screen, only the submit button is disabled here, because this screen
     * has no resend control.
     */
    private void getOrganization(int selectedOrg) {
        ui.progressSubmit.setVisibility(View.VISIBLE);
        ui.txtSubmit.setVisibility(View.INVISIBLE);
        ui.frameSubmit.setEnabled(false);

        WebModule.getOrganizationDetail(selectedOrg, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                if (WebModule.getValue(jsonObject, "result", false)) {

                    ui.progressSubmit.setVisibility(View.INVISIBLE);
                    ui.txtSubmit.setVisibility(View.VISIBLE);
                    ui.frameSubmit.setEnabled(true);

                    // The reply's "data" array is expected to hold the details in its first
                    // element; missing keys fall back to empty defaults.
                    JSONObject data = WebModule.getValue(WebModule.getValue(jsonObject, "data", new JSONArray()), 0, new JSONObject());

                    // Inside this callback, the local JSON organization shadows the fragment's
                    // field; the field itself is not changed here.
                    JSONObject organization = WebModule.getValue(data, "organization", new JSONObject());
                    G.selectedOrg = new Organization();
                    G.selectedOrg.setId(WebModule.getValue(organization, "id", -1));
                    G.selectedOrg.setParent(WebModule.getValue(organization, "parent", -1));
                    G.selectedOrg.setGroupName(WebModule.getValue(organization, "name", ""));
                    // The JSON "name" becomes the group name and "organization" becomes the
                    // display name, the same mapping as on the verification screen.
                    G.selectedOrg.setName(WebModule.getValue(organization, "organization", ""));
                    G.selectedOrg.setLogo(WebModule.getValue(organization, "logo", ""));

                    JSONArray givenCovers = WebModule.getValue(data, "covers", new JSONArray());
                    ArrayList<Cover> covers = new ArrayList<>();
                    // A missing "covers" array gives zero iterations and an empty list.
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
                        oneNews.setTitle(WebModule.getValue(item, "body", ""));
                        oneNews.setDescription(WebModule.getValue(item, "content", ""));
                        // Only an isImmediate value equal to 1 counts as true; any other or
                        // missing value gives false.
                        oneNews.setImmediate(WebModule.getValue(item, "isImmediate", 0) == 1);

                        news.add(oneNews);
                    }
                    G.selectedOrg.setNews(news);

                    ActivityMain.openFragment(new FragmentHome(), false, "fragment_home", null);
                } else {
                    // A reply with "result" false is passed to onError with the server's message,
                    // so it restores the button and shows a toast like a network failure.
                    onError(WebModule.getMessage(jsonObject), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ui.progressSubmit.setVisibility(View.INVISIBLE);
                ui.txtSubmit.setVisibility(View.VISIBLE);
                ui.frameSubmit.setEnabled(true);

                ((ActivityMain) activity).showToast(error);
            }
        });
    }

    public class UI extends UIHelper {
        public LinearLayout layoutItems;
        public ImageView imgLogo;
        public CustomTextView txtWelcome;
        public CustomTextView txtUser;
        public CustomTextView txtSubmit;

        public FrameLayout frameSubmit;

        public SpinKitView progressSubmit;

        public UI(View view) {
            super(view);
        }
    }
}

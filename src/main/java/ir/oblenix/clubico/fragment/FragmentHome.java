/*
 * Builds the home screen: on creation it hides the main panels, animates them in, and fills a news
 * ticker and a swipeable stack of cover cards from the organization held in G.selectedOrg. When
 * the organization id saved in preferences differs from G.selectedOrg, that organization is
 * fetched and parsed into a new G.selectedOrg first, and the same two setup steps then run. The
 * ticker and the cover stack both read their lists from G.selectedOrg. The cover adapter shares
 * the very list that the card listener reorders, so swiped covers rotate to the end. A
 * java.util.Timer swipes the top card every duration seconds, handing each swipe to the UI thread,
 * while the menu taps open other fragments through ActivityMain or show a toast.
 */
package ir.oblenix.clubico.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogAboutUs;
import ir.oblenix.clubico.dialog.DialogNewsDetail;
import ir.oblenix.clubico.model.Cover;
import ir.oblenix.clubico.model.News;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHome extends FragmentBase {

    private UI ui;
    /**
     * Set in init to the most recently initialised fragment; getInstance returns null until some
     * instance has run init.
     */
    private static FragmentHome instance;
    private CoverAdapter adapter;
    /**
     * Cover most recently moved to the end of the stack; setupCovers first sets it to the first
     * cover.
     */
    private Cover lastCover;
    private Timer timer;
    /**
     * Seconds between automatic card swipes; setSwitcher overwrites it, and setupCovers starts the
     * timer only while it is above zero.
     */
    private int duration = 4;

    public static FragmentHome getInstance() {
        return instance;
    }

    /**
     * The UI holder must exist before init runs, because init reads its views straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);

        ui = new UI(view);

        init();

        return view;
    }

    public void init() {
        instance = this;

        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // Every animated panel starts invisible, so nothing is drawn before its enter animation
        // begins.
        ui.layoutRow1.setVisibility(View.INVISIBLE);
        ui.layoutRow2.setVisibility(View.INVISIBLE);
        ui.layoutRow3.setVisibility(View.INVISIBLE);
        ui.layoutDividerV.setVisibility(View.INVISIBLE);
        ui.layoutDividerH.setVisibility(View.INVISIBLE);
        ui.frameNews.setVisibility(View.INVISIBLE);
        ui.constraintCover.setVisibility(View.INVISIBLE);
        ui.imgBottomLine.setVisibility(View.INVISIBLE);
        ui.layoutBottomMenu.setVisibility(View.INVISIBLE);
        ui.layoutPayment.setVisibility(View.INVISIBLE);
        // post runs the animations on a later turn of the UI loop, after the view is attached; the
        // first argument is a delay in milliseconds, so the three rows enter 0, 200 and 400 ms
        // apart.
        ui.imgBottomLine.post(new Runnable() {
            @Override
            public void run() {
                startXFadeEnterAnimation(0, ui.layoutRow1, null, true);
                startXFadeEnterAnimation(200, ui.layoutRow2, null, true);
                startXFadeEnterAnimation(400, ui.layoutRow3, null, true);
                startFadeAnimation(500, ui.layoutDividerV, null, true);
                startFadeAnimation(500, ui.layoutDividerH, null, true);
                startFadeAnimation(0, ui.frameNews, null, true);
                startXFadeEnterAnimation(0, ui.constraintCover, null, true);
                startYEnterAnimation(0, ui.imgBottomLine, null, false, 2);
                startYEnterAnimation(0, ui.layoutBottomMenu, null, false, 2);
                startScaleEnterAnimation(500, ui.layoutPayment, null, true);
            }
        });

        // The preference holds the chosen organization id, with -1 when none is stored. When it
        // matches the organization already in memory, the cached news and covers are reused;
        // otherwise they are fetched first.
        if (G.selectedOrg.getId() == AppPreferences.get("selected_org", -1)) {
            setupNews();
            setupCovers();
        } else {
            getOrganization(AppPreferences.get("selected_org", -1));
        }
    }

    /**
     * Fetches one organization by id and replaces G.selectedOrg with it; setupNews and setupCovers
     * run only after a response whose result flag is true.
     */
    private void getOrganization(int id) {

        WebModule.getOrganizationDetail(id, new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject result, String requestUrl) {
                if (WebModule.getValue(result, "result", false)) {

                    // Only the first element of the data array is read. Each getValue call
                    // supplies a default, so a missing array, object or key yields an empty
                    // object, -1 or an empty string rather than an exception.
                    JSONObject object = WebModule.getValue(WebModule.getValue(result, "data", new JSONArray()), 0, new JSONObject());
                    JSONObject organization = WebModule.getValue(object, "organization", new JSONObject());
                    G.selectedOrg = new Organization();
                    G.selectedOrg.setId(WebModule.getValue(organization, "id", -1));
                    G.selectedOrg.setParent(WebModule.getValue(organization, "parent", -1));
                    // The server's name field becomes the group name, and its organization field
                    // becomes the display name.
                    G.selectedOrg.setGroupName(WebModule.getValue(organization, "name", ""));
                    G.selectedOrg.setName(WebModule.getValue(organization, "organization", ""));
                    G.selectedOrg.setLogo(WebModule.getValue(organization, "logo", ""));

                    JSONArray organizationCovers = WebModule.getValue(object, "covers", new JSONArray());
                    ArrayList<Cover> covers = new ArrayList<>();
                    for (int i = 0; i < organizationCovers.length(); i++) {
                        JSONObject coverObject = WebModule.getValue(organizationCovers, i, new JSONObject());
                        Cover cover = new Cover();
                        cover.setId(WebModule.getValue(coverObject, "id", -1));
                        cover.setImage(WebModule.getValue(coverObject, "image", ""));
                        covers.add(cover);
                    }
                    G.selectedOrg.setCovers(covers);

                    JSONArray organizationNews = WebModule.getValue(object, "news", new JSONArray());
                    ArrayList<News> newsList = new ArrayList<>();
                    for (int i = 0; i < organizationNews.length(); i++) {
                        JSONObject newsObject = WebModule.getValue(organizationNews, i, new JSONObject());
                        News news = new News();
                        // The title comes from body and the description from content; isImmediate
                        // is read as an integer, and only the value 1 marks the item as immediate.
                        news.setTitle(WebModule.getValue(newsObject, "body", ""));
                        news.setDescription(WebModule.getValue(newsObject, "content", ""));
                        news.setImmediate(WebModule.getValue(newsObject, "isImmediate", 0) == 1);
                        newsList.add(news);
                    }
                    G.selectedOrg.setNews(newsList);

                    setupNews();
                    setupCovers();
                } else {
                    // A false result flag is routed to onError, so the server message appears as a
                    // toast and neither setup step runs.
                    onError(WebModule.getMessage(result), requestUrl);
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    /**
     * Rebuilds the ticker from scratch, and removeAllViews keeps a repeat call from duplicating
     * items. Each news item adds two children, its title and a separator, so n items give 2n
     * children.
     */
    private void setupNews() {
        ui.layoutNews.removeAllViews();
        // Total count of title characters, used below to choose how long the scroll animation
        // lasts.
        int size = 0;
        for (News news : G.selectedOrg.getNews()) {
            size += news.getTitle().length();
            CustomTextView txtNews = (CustomTextView) G.inflater.inflate(R.layout.layout_item_news, ui.layoutNews, false);
            // Immediate news uses colorRed and all other news uses color6B.
            txtNews.setTextColor(news.isImmediate() ? G.resources.getColor(R.color.colorRed) : G.resources.getColor(R.color.color6B));
            txtNews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogNewsDetail dialogNewsDetail = new DialogNewsDetail();
                    Bundle bundle = new Bundle();
                    // A tap opens a detail dialog that receives the whole News object as a
                    // serializable argument.
                    bundle.putSerializable("news", news);
                    dialogNewsDetail.setArguments(bundle);
                    dialogNewsDetail.show((((ActivityMain) activity).getSupportFragmentManager()), "dialogNewsDetail");
                }
            });
            txtNews.setText(news.getTitle());
            ui.layoutNews.addView(txtNews);

            CustomTextView txt = (CustomTextView) G.inflater.inflate(R.layout.layout_item_news, ui.layoutNews, false);
            txt.setText("  |  ");
            ui.layoutNews.addView(txt);
        }

        // Zero children means the organization has no news, so a single welcome line is shown
        // instead.
        if (ui.layoutNews.getChildCount() == 0) {
            CustomTextView txtNews = (CustomTextView) G.inflater.inflate(R.layout.layout_item_news, ui.layoutNews, false);
            txtNews.setText("به اپلیکیشن " + G.resources.getString(R.string.app_name) + " خوش آمدید!");

            ui.layoutNews.addView(txtNews);
        }

        // Block manual scrolling of the news ticker
        ui.scrollNews.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the user cannot drag the ticker.
                return true;
            }
        });

        // Only the last digit of the character total matters, and this local is separate from the
        // swipe-interval field. For example, 23 characters give 23 % 10 = 3, so 3 * 3000 + 1000 =
        // 10000 ms. The value ranges from 1000 ms (a total ending in 0, which includes having no
        // news) up to 28000 ms.
        final int duration = size % 10 * 3000 + 1000;
        // Started 500 ms after setup, the animator runs from the current scroll position to
        // scrollX 0 and restarts without end.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofInt(ui.scrollNews, "scrollX", 0);
                animator.setDuration(duration);
                animator.setRepeatMode(ObjectAnimator.RESTART);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.start();
            }
        }, 500);
    }

    /**
     * Builds the cover card stack from G.selectedOrg's cover list, which it both reads and changes
     * in place.
     */
    private void setupCovers() {
        ArrayList<Cover> covers = G.selectedOrg.getCovers();
        // With no covers, a single placeholder whose id is the transparent drawable resource is
        // added to the organization's own list, so the stack always has at least one card.
        if (covers.size() == 0) {
            Cover cover = new Cover();
            cover.setId(R.drawable.transparent);
            covers.add(cover);
        }

        lastCover = covers.get(0);
        // The adapter holds this same list object, so the reordering done by the listener below
        // changes what the adapter shows.
        adapter = new CoverAdapter(covers);
        CardStackLayoutManager manager = new CardStackLayoutManager(G.context, new CardStackListener() {
            @Override
            public void onCardDragging(Direction direction, float ratio) {
            }

            @Override
            public void onCardSwiped(Direction direction) {
            }

            @Override
            public void onCardRewound() {
            }

            @Override
            public void onCardCanceled() {
            }

            @Override
            public void onCardAppeared(View view, int position) {

            }

            @Override
            public void onCardDisappeared(View view, int position) {
                // Move the swiped cover to the end so the stack keeps cycling
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a 1000 ms delay, the swiped cover moves from its position to the
                        // end of the list. With [A, B, C] and position 0, the list becomes [B, C,
                        // A], and notifyDataSetChanged then rebinds the whole stack.
                        lastCover = covers.get(position);
                        covers.remove(position);
                        covers.add(lastCover);
                        adapter.notifyDataSetChanged();
                    }
                }, 1000);
            }
        });
        // The stack shows three cards stacked from the top, tilts them up to 45 degrees and
        // accepts drags in any direction, on both axes.
        ui.cardStackView.setLayoutManager(manager);
        ui.cardStackView.setAdapter(adapter);
        manager.setStackFrom(StackFrom.Top);
        manager.setVisibleCount(3);
        manager.setMaxDegree(45.0f);
        manager.setDirections(Direction.FREEDOM);
        manager.setCanScrollVertical(true);
        manager.setCanScrollHorizontal(true);

        // The timer starts only with a positive interval and at least two covers, so a lone card
        // is never auto-swiped.
        if (duration > 0 && covers.size() > 1) {
            setSwitcher(duration);
        }
    }

    /**
     * Each menu item opens its own fragment from the bottom through ActivityMain. Items 4 and 7
     * both open the web view fragment, each passing its own link and title in a Bundle.
     */
    @Override
    public void setOnClicks() {
        ui.layoutItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentBilling(), true, "fragment_billing", null);
            }
        });
        ui.layoutItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentChargeCard(), true, "fragment_charge_card", null);
            }
        });
        ui.layoutItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentChargeMobile(), true, "fragment_charge_mobile", null);
            }
        });
        ui.layoutItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("link", "http://club-site.example");
                bundle.putSerializable("title", "کلابیکو");
                ActivityMain.openFragmentFromBottom(new FragmentWebView(), true, "fragment_web_view", bundle);
            }
        });
        ui.layoutItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentDiscountedClubs(), true, "fragment_discounted_club", null);
            }
        });
        ui.layoutItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentInstallmentClubs(), true, "fragment_installment_club", null);
            }
        });
        ui.layoutItem7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("link", "http://kojamoja.com");
                bundle.putSerializable("title", "گردشگری");
                ActivityMain.openFragmentFromBottom(new FragmentWebView(), true, "fragment_web_view", bundle);
            }
        });
        // Items 8 and 9 share one listener that only shows a toast.
        ui.layoutItem8.setOnClickListener(onItemClickListener);
        ui.layoutItem9.setOnClickListener(onItemClickListener);
        ui.layoutPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The online payment screen opens only when isLogin() returns true.
                if (isLogin()) {
                    ActivityMain.openFragmentFromBottom(new FragmentOnlinePayment(), true, "fragment_online_payment", null);
                }
            }
        });
        ui.layoutClubico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogAboutUs dialogAboutUs = new DialogAboutUs();
                dialogAboutUs.show((((ActivityMain) activity).getSupportFragmentManager()), "dialogAboutUs");
            }
        });
        ui.layoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain.openFragmentFromBottom(new FragmentSetting(), true, "fragment_setting", null);
            }
        });
    }

    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ActivityMain) activity).showToast("این ویژگی بزودی فعال خواهد شد");
        }
    };

    /**
     * Replaces any running swipe timer with a new one whose first delay and period are both second
     * * 1000 ms, and stores the new interval in duration. For example, setSwitcher(4) swipes at 4
     * s, 8 s, 12 s and so on.
     */
    public void setSwitcher(int second) {
        cancelSwitcher();
        duration = second;
        timer = new Timer();
        timer.scheduleAtFixedRate(new RemindTask(), second * 1000, second * 1000);
    }

    /**
     * Does nothing when no timer has been created yet; otherwise it cancels the timer's scheduled
     * swipes.
     */
    public void cancelSwitcher() {
        if (timer != null) {
            timer.cancel();
        }
    }

    // Swipes the top cover card on each timer tick
    private class RemindTask extends TimerTask {
        /**
         * Runs on the Timer's background thread, so the swipe is posted to the UI thread through
         * the current activity.
         */
        @Override
        public void run() {
            G.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ui.cardStackView.swipe();
                }
            });
        }
    }

    /**
     * Binds each card to an image loaded from the image base URL joined with the cover's image
     * path, showing the transparent drawable as the placeholder.
     */
    public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.ViewHolder> {
        private ArrayList<Cover> data = new ArrayList<>();

        CoverAdapter(ArrayList<Cover> data) {
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = G.inflater.inflate(R.layout.layout_item_cover, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ImageHelper.loadImage(Url.BASE_URL_IMAGE + data.get(position).getImage(), holder.imgCover, R.drawable.transparent);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgCover;

            ViewHolder(View convertView) {
                super(convertView);
                imgCover = convertView.findViewById(R.id.imgCover);
            }
        }
    }

    public class UI extends UIHelper {

        public HorizontalScrollView scrollNews;
        public LinearLayout layoutRow1, layoutRow2, layoutRow3, layoutDividerV, layoutDividerH;
        public LinearLayout layoutItem1, layoutItem2, layoutItem3, layoutItem4, layoutItem5, layoutItem6, layoutItem7, layoutItem8, layoutItem9;
        public LinearLayout layoutClubico, layoutSetting, layoutNews, layoutPayment, layoutBottomMenu;
        public FrameLayout frameNews;
        public CardStackView cardStackView;
        public ConstraintLayout constraintCover;
        public ImageView imgBottomLine;

        public UI(View view) {
            super(view);
        }
    }
}

/*
 * Shows a paged, searchable list of installment clubs, filtered by category and subcategory, that
 * can switch to a map with one marker per club. After a short delay, init fetches the categories,
 * and their success loads the first page of clubs. Later pages are loaded when the last list row
 * is bound, or when the map's "more" button is pressed. The shared clubs list feeds both the list
 * adapter and the marker code. The page, isLoading, isLastPage and resets fields coordinate the
 * paging, and the selected filters and search text go into every request. The map, the location
 * clients and the permission checks are set up only the first time the map is shown.
 */
package ir.oblenix.clubico.fragment;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.PermissionControl;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.dialog.DialogClubMarker;
import ir.oblenix.clubico.dialog.DialogSelectCity;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.model.Category;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.Url;
import ir.oblenix.clubico.webservice.WebModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.neshan.core.LngLat;
import org.neshan.core.Variant;
import org.neshan.layers.Layer;
import org.neshan.layers.VectorElementEventListener;
import org.neshan.layers.VectorElementLayer;
import org.neshan.services.NeshanMapStyle;
import org.neshan.services.NeshanServices;
import org.neshan.styles.AnimationStyle;
import org.neshan.styles.AnimationStyleBuilder;
import org.neshan.styles.AnimationType;
import org.neshan.styles.MarkerStyle;
import org.neshan.styles.MarkerStyleCreator;
import org.neshan.ui.ElementClickData;
import org.neshan.ui.MapEventListener;
import org.neshan.ui.MapView;
import org.neshan.utils.BitmapUtils;
import org.neshan.vectorelements.Marker;

public class FragmentInstallmentClubs extends FragmentBase {

    /**
     * Set in onCreateView; every other method reaches the views through it, so none of them may
     * run before onCreateView.
     */
    private UI ui;
    /**
     * Holds only active clubs. The same instance is handed to ClubAdapter, so it is cleared and
     * filled in place and never reassigned; a new list would leave the adapter showing the old
     * one.
     */
    private ArrayList<Club> clubs = new ArrayList<>();
    /**
     * Filled by getCategories, with a synthetic entry of id -1 first. The refresh handler uses a
     * non-empty list as the sign that the categories have already loaded.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    /**
     * Subcategories of every category, each carrying its parent's id; a category's popup picks out
     * its own from this flat list.
     */
    private ArrayList<Category> subCategories = new ArrayList<>();
    private ClubAdapter adapter;
    private CategoryAdapter adapterCategory;
    /**
     * A value of -1 means no filter. It is sent as is with each club request.
     */
    private int selectedCategory = -1;
    private int selectedSubCategory = -1;
    /**
     * Shown in parentheses next to the selected category chip; empty when no subcategory is
     * chosen.
     */
    private String selectedSubCategoryName = "";
    /**
     * Set false while characters change and true once an edit is complete; the debounced search
     * runs only if it is still true.
     */
    private boolean isTypingEnd = true;
    /**
     * Counts text edits, so a delayed search check can tell whether a later edit has replaced it.
     */
    private int edits = 0;
    /**
     * True while the map is visible. Response handling and setDefault read it to decide whether to
     * redraw markers and whether to keep the list hidden.
     */
    private boolean isShowMap = false;
    /**
     * True until the map is first shown; the first switch to the map runs setupMap, and later
     * switches only redraw the markers.
     */
    private boolean isShowMapFirst = true;

    /**
     * Rows requested per page. A reply with fewer rows than this marks the last page.
     */
    private int pageSize = 20;
    /**
     * The 1-based page the next request asks for; it advances only after a successful answer.
     */
    private int page = 1;
    /**
     * True from the moment a request is sent until its answer, or its error, is handled. It blocks
     * duplicate paging and pull-to-refresh.
     */
    private boolean isLoading = false;
    /**
     * Set when a page comes back short, for example 13 rows against a page size of 20. It stops
     * further paging until setDefault clears it.
     */
    private boolean isLastPage = false;
    /**
     * Counts the resets of the list, so the answer to a request sent before the last reset (a page
     * of an older search, filter or city) is dropped instead of being added to the new list.
     */
    private int resets = 0;

    /**
     * Request code for the location settings dialog; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE = 123;
    private LocationRequest locationRequest;
    /**
     * Both intervals come to 1000 ms, since the fastest interval is the normal interval divided by
     * 1.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 1;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationCallback locationCallback;
    /**
     * The last location fix; it stays null until the first fix arrives, and every use of it is
     * guarded.
     */
    private Location userLocation;
    private String lastUpdateTime;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Created in initMap, so it is null until the map has been shown once; setDefault touches it
     * only when isShowMap is true.
     */
    private VectorElementLayer markerLayer;
    private Boolean mRequestingLocationUpdates;

    /**
     * Returns the inflated view at once. init is posted to run 500 ms later on G.handler, so the
     * adapters, the listeners and the first fetch do not exist until then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_installment_clubs , container , false);
        ui = new UI(view);

        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        return view;
    }

    /**
     * The adapters must be created before getCategories, because its callback notifies
     * adapterCategory and then calls getClubs, which notifies adapter.
     */
    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        setupRecycler();
        setupRecyclerCategory();
        getCategories();

        ui.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh is ignored while a request is in flight, so a second request
                // cannot append onto the list that the first one is rebuilding; that request's
                // answer stops the indicator.
                if (isLoading)
                    return;
                // setDefault has already reset the paging, so getClubs(false) reloads page 1
                // without switching to the full-screen spinner. If the first category fetch failed
                // and the list is empty, the categories are fetched again, and their success loads
                // the clubs.
                setDefault();
                adapter.notifyDataSetChanged();
                ui.swipeRefreshLayout.setRefreshing(true);

                if (categories.size() > 0)
                    getClubs(false);
                else
                    getCategories();
            }
        });

        ui.edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any change in progress marks the typing as unfinished.
                isTypingEnd = false;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isTypingEnd = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isTypingEnd = true;
                // Captures this edit's number. If another edit increments edits within the second,
                // this check finds a mismatch and does nothing.
                final int edit = ++edits;
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Debounce: each edit counts itself and schedules a check one second
                        // later. The search runs only if no further edit arrived before that
                        // check.
                        if (isTypingEnd && edit == edits) {
                            getClubs(true);
                            // Cleared after the search, so a leftover delayed check cannot start a
                            // second search for the same text.
                            isTypingEnd = false;
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Empties the list and goes back to page 1. Bumping resets makes any answer still in flight
     * stale. In map mode it also re-shows the "more" button and clears the markers. It does not
     * notify the adapter; its callers do that.
     */
    private void setDefault() {
        clubs.clear();
        resets++;
        isLastPage = false;
        page = 1;
        if (isShowMap) {
            ui.frameMore.setVisibility(View.VISIBLE);
            markerLayer.clear();
        }
    }

    /**
     * With isLoadFirst true, the list is reset and a full-screen spinner replaces it. With false,
     * the next page is appended to the current list. The resets value is captured when the request
     * is sent. For example, if page 3 is in flight while resets is 5 and the user picks a
     * category, resets becomes 6. The old answer then sees 5 != 6 and returns, and isLoading is
     * left to the newer request.
     */
    private void getClubs(final boolean isLoadFirst) {
        if (isLoadFirst) {
            setDefault();
            ui.progress.setVisibility(View.VISIBLE);
            ui.recyclerItem.setVisibility(View.GONE);
            ui.layoutMessage.setVisibility(View.GONE);
        }
        isLoading = true;
        final int reset = resets;

        // The request carries the page, the page size, both filter ids (-1 when unset) and the
        // trimmed search text.
        WebModule.getInstallmentClubs(page, pageSize, selectedCategory, selectedSubCategory, ui.edtSearch.getText().toString().trim(), new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (reset != resets)
                    return;
                isLoading = false;
                // The reply's data is an array whose first object holds the optional city and the
                // rows. A missing part falls back to an empty object or array, which yields no
                // rows.
                if (WebModule.getValue(response, "result", false)) {
                    JSONObject data = WebModule.getValue(WebModule.getValue(response, "data", new JSONArray()), 0, new JSONObject());

                    // When the server reports a city, its id is stored under selected_city and its
                    // title is shown in the header, which also makes the city picker visible.
                    if (data.has("city")) {
                        JSONObject city = WebModule.getValue(data, "city", new JSONObject());
                        AppPreferences.set("selected_city", WebModule.getValue(city, "id", -1));
                        ui.txtCity.setText(WebModule.getValue(city, "title", ""));
                        ui.txtCity.setVisibility(View.VISIBLE);
                    }

                    JSONArray clubList = WebModule.getValue(data, "rows", new JSONArray());
                    // The check counts raw rows, before inactive ones are dropped. A full page of
                    // 20 with 3 inactive clubs still counts as full, so another page is requested.
                    if (clubList.length() < pageSize) {
                        isLastPage = true;
                        ui.frameMore.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < clubList.length(); i++) {
                        JSONObject item = WebModule.getValue(clubList, i, new JSONObject());
                        Club club = new Club();
                        club.setId(WebModule.getValue(item, "id", -1));
                        club.setName(WebModule.getValue(item, "name", ""));
                        club.setArea(WebModule.getValue(item, "area", ""));
                        club.setBrief(WebModule.getValue(item, "brief", ""));
                        club.setDescription(WebModule.getValue(item, "description", ""));
                        club.setSpecialDescription(WebModule.getValue(item, "descriptionSpecial", ""));
                        club.setCategoryName(WebModule.getValue(item, "clubCategory", ""));
                        club.setLogo(WebModule.getValue(item, "logo", ""));
                        club.setDefaultLogo(WebModule.getValue(item, "defaultLogo", ""));
                        club.setLatitude(WebModule.getValue(item, "latitude", 0.0));
                        club.setLongitude(WebModule.getValue(item, "longitude", 0.0));
                        // Only an isActive value of 1 counts as active. Inactive rows are parsed
                        // but never added to the list.
                        club.setActive(WebModule.getValue(item, "isActive", 0) == 1);
                        club.setWage(WebModule.getValue(item, "inWage", 0));
                        club.setProfit(WebModule.getValue(item, "inProfit", 0));
                        club.setInstallmentCount(WebModule.getValue(item, "inCount", 0));
                        if (club.isActive())
                            clubs.add(club);
                    }
                    // The page advances even if every row on it was inactive, so the next request
                    // moves on to the following page.
                    page++;

                    // Both paging spinners are hidden and the "more" label is restored, whichever
                    // of them started this request.
                    ui.progressPagingList.setVisibility(View.GONE);
                    ui.progressPagingMap.setVisibility(View.INVISIBLE);
                    ui.txtMore.setVisibility(View.VISIBLE);

                    // The "not found" message depends on the whole accumulated list, not on this
                    // page alone.
                    if (clubs.size() == 0) {
                        ui.layoutMessage.setVisibility(View.VISIBLE);
                        ui.txtMessage.setText(G.resources.getString(R.string.club_not_found));
                    } else {
                        ui.layoutMessage.setVisibility(View.GONE);
                    }

                    // A first load swaps the spinner back to the list, but the list stays hidden
                    // while the map is showing. Every load stops the refresh indicator, which a
                    // pull during a first load, or a refresh that reloads the categories, leaves on.
                    if (isLoadFirst) {
                        ui.progress.setVisibility(View.GONE);
                        if (!isShowMap)
                            ui.recyclerItem.setVisibility(View.VISIBLE);
                    }
                    ui.swipeRefreshLayout.setRefreshing(false);

                    // In map view only the markers are redrawn, for the whole list, so the layer is
                    // cleared first. The list adapter is still notified so that it matches when
                    // the user switches back.
                    if (isShowMap) {
                        markerLayer.clear();
                        addMarkersOnMap();
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    // A reply whose result is false goes through the same error path with the
                    // server's message. The reset check there passes again because the value is
                    // unchanged.
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                // Clears isLoading so paging or a refresh can try again. page was not advanced, so
                // the retry asks for the same page.
                if (reset != resets)
                    return;
                isLoading = false;
                ui.progressPagingList.setVisibility(View.GONE);
                ui.progressPagingMap.setVisibility(View.INVISIBLE);
                ui.txtMore.setVisibility(View.VISIBLE);
                ui.swipeRefreshLayout.setRefreshing(false);

                // A failed refresh has emptied the list, so it shows its error as a first load does.
                if (isLoadFirst || clubs.size() == 0) {
                    ui.progress.setVisibility(View.GONE);
                    if (!isShowMap)
                        ui.recyclerItem.setVisibility(View.VISIBLE);
                    ui.layoutMessage.setVisibility(View.VISIBLE);
                    ui.txtMessage.setText(error);
                }
            }
        });
    }

    /**
     * Skips clubs whose latitude or longitude is 0, the parse default when a coordinate is
     * missing. LngLat takes longitude first.
     */
    private void addMarkersOnMap() {
        for (Club club : clubs) {
            if (club.getLongitude() != 0 && club.getLatitude() != 0)
                addMarker(new LngLat(club.getLongitude(), club.getLatitude()), club.getId(), club.getDefaultLogo());
        }
    }

    /**
     * Shows the spinner, then rebuilds both category lists from one reply and chains into
     * getClubs(true). On failure it shows the message over an empty, visible list.
     */
    private void getCategories() {
        ui.progress.setVisibility(View.VISIBLE);
        ui.recyclerItem.setVisibility(View.GONE);
        ui.layoutMessage.setVisibility(View.GONE);

        WebModule.getInCategories(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                if (WebModule.getValue(response, "result", false)) {
                    JSONArray list = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject data = WebModule.getValue(list, 0, new JSONObject());

                    // Cleared before refilling, so a repeated fetch after a failed refresh does
                    // not duplicate entries.
                    categories.clear();

                    // A synthetic entry with id -1 and no logo. The binder gives it the built-in
                    // icon, and a click on it clears both filters.
                    Category allCategory = new Category();
                    allCategory.setId(-1);
                    allCategory.setName("همه");
                    allCategory.setLogo("");
                    categories.add(allCategory);

                    JSONArray categoryList = WebModule.getValue(data, "clubCategories", new JSONArray());
                    for (int i = 0; i < categoryList.length(); i++) {
                        JSONObject item = WebModule.getValue(categoryList, i, new JSONObject());
                        Category category = new Category();
                        category.setId(WebModule.getValue(item, "id", -1));
                        category.setName(WebModule.getValue(item, "name", ""));
                        category.setLogo(WebModule.getValue(item, "logo", ""));
                        categories.add(category);
                    }

                    subCategories.clear();
                    JSONArray subcategoryList = WebModule.getValue(data, "clubSubCategories", new JSONArray());
                    for (int i = 0; i < subcategoryList.length(); i++) {
                        JSONObject item = WebModule.getValue(subcategoryList, i, new JSONObject());
                        Category subcategory = new Category();
                        subcategory.setId(WebModule.getValue(item, "id", -1));
                        // The parent category id comes from the clubCategory field and is used to
                        // group the subcategories in the popup.
                        subcategory.setParentId(WebModule.getValue(item, "clubCategory", -1));
                        subcategory.setName(WebModule.getValue(item, "name", ""));
                        subcategory.setLogo(WebModule.getValue(item, "logo", ""));
                        subCategories.add(subcategory);
                    }

                    adapterCategory.notifyDataSetChanged();
                    // Clubs are fetched only after the categories, so the first club request
                    // always follows a category fetch.
                    getClubs(true);
                } else {
                    onError(WebModule.getMessage(response), requestUrl);
                }
            }

            @Override
            public void onError(String error, String requestUrl) {
                ui.swipeRefreshLayout.setRefreshing(false);
                ui.progress.setVisibility(View.GONE);
                ui.recyclerItem.setVisibility(View.VISIBLE);
                ui.layoutMessage.setVisibility(View.VISIBLE);
                ui.txtMessage.setText(error);
            }
        });
    }

    /**
     * The adapter wraps the shared clubs list, so notifyDataSetChanged after any change to that
     * list is enough to redraw it.
     */
    private void setupRecycler() {
        adapter = new ClubAdapter(clubs);

        ui.recyclerItem.setHasFixedSize(true);
        ui.recyclerItem.setLayoutManager(new LinearLayoutManager(G.context));
        ui.recyclerItem.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds one card per club. Binding the last row is also the trigger for loading the next page.
     */
    public class ClubAdapter extends RecyclerView.Adapter<ClubAdapter.ViewHolder> {
        private ArrayList<Club> data;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView cardClub;
            public ImageView imgLogo, imgDefaultLogo;
            public CustomTextView txtName, txtAddress, txtCount;

            ViewHolder(View view) {
                super(view);
                cardClub = view.findViewById(R.id.cardClub);
                imgLogo = view.findViewById(R.id.imgLogo);
                imgDefaultLogo = view.findViewById(R.id.imgDefaultLogo);
                txtName = view.findViewById(R.id.txtName);
                txtAddress = view.findViewById(R.id.txtAddress);
                txtCount = view.findViewById(R.id.txtCount);
            }
        }

        ClubAdapter(ArrayList<Club> data) {
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = G.inflater.inflate(R.layout.layout_item_in_club, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Club club = data.get(position);

            // When a club has no logo, its default logo goes into a separate image view. The
            // unused view is made INVISIBLE rather than GONE, so the card keeps its layout.
            if (club.getLogo().isEmpty()) {
                holder.imgDefaultLogo.setVisibility(View.VISIBLE);
                holder.imgLogo.setVisibility(View.INVISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getDefaultLogo(), holder.imgDefaultLogo, R.drawable.transparent);
            } else {
                holder.imgDefaultLogo.setVisibility(View.INVISIBLE);
                holder.imgLogo.setVisibility(View.VISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getLogo(), holder.imgLogo, R.drawable.transparent);
            }

            holder.txtName.setText(club.getName());
            holder.txtAddress.setText(club.getArea());
            holder.txtCount.setText(club.getBrief());

            holder.cardClub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole club is passed as a Serializable argument to the detail fragment
                    // under the key "club".
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("club", club);
                    ActivityMain.openFragment(new FragmentInClubDetail(), true, "fragment_in_club_detail", bundle);
                }
            });

            // Binding the last row loads the next page when no request is in flight and more pages
            // remain. With 20 clubs, binding position 19 requests page 2, and isLoading stops
            // repeated binds from sending it twice.
            if (position == data.size() - 1 && !isLoading && !isLastPage) {
                ui.progressPagingList.setVisibility(View.VISIBLE);
                getClubs(false);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    private void setupRecyclerCategory() {
        adapterCategory = new CategoryAdapter(categories);

        ui.recyclerCategory.setHasFixedSize(true);
        // Horizontal with a reversed layout, so items are placed from right to left and the first
        // item, the "all" entry, sits at the right end.
        LinearLayoutManager manager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        manager.setReverseLayout(true);
        ui.recyclerCategory.setLayoutManager(manager);
        ui.recyclerCategory.setAdapter(adapterCategory);
        adapterCategory.notifyDataSetChanged();
    }

    /**
     * Binds the category chips and opens a subcategory popup for real categories. The highlight
     * colors are read once, when the adapter is created.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
        private ArrayList<Category> data;
        private int selectedColor = G.resources.getColor(R.color.color43);
        private int notSelectedColor = G.resources.getColor(R.color.colorB6);

        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout layoutRoot;
            public ImageView imgCategory;
            public CustomTextView txtCategory, txtSubcategory;
            public TextView txtDivider;

            ViewHolder(View view) {
                super(view);
                layoutRoot = view.findViewById(R.id.layoutRoot);
                imgCategory = view.findViewById(R.id.imgCategory);
                txtCategory = view.findViewById(R.id.txtCategory);
                txtSubcategory = view.findViewById(R.id.txtSubcategory);
                txtDivider = view.findViewById(R.id.txtDivider);
            }
        }

        CategoryAdapter(ArrayList<Category> data) {
            this.data = data;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = G.inflater.inflate(R.layout.layout_item_category, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Category category = data.get(position);
            if (category.getLogo().isEmpty()) {
                holder.imgCategory.setImageResource(R.drawable.ic_all_18dp);
            } else {
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + category.getLogo() , holder.imgCategory , R.drawable.transparent);
            }
            holder.txtSubcategory.setVisibility(View.VISIBLE);
            // The subcategory name appears only on the chip of the selected real category; the
            // "all" entry never shows one.
            if (selectedCategory == category.getId() && selectedCategory != -1)
                holder.txtSubcategory.setText("(" + selectedSubCategoryName + ")");
            else
                holder.txtSubcategory.setText("");
            holder.txtCategory.setText(category.getName());
            // The divider is hidden after the last chip only.
            holder.txtDivider.setVisibility(position == data.size() - 1 ? View.GONE : View.VISIBLE);
            // Highlighting compares ids, so the "all" entry is highlighted while selectedCategory
            // is -1.
            holder.txtCategory.setTextColor(category.getId() == selectedCategory ? selectedColor : notSelectedColor);
            holder.imgCategory.setColorFilter(category.getId() == selectedCategory ? selectedColor : notSelectedColor, PorterDuff.Mode.SRC_ATOP);

            holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "all" entry clears both filters and reloads from page 1 without opening
                    // a popup.
                    if (category.getId() == -1) {
                        selectedCategory = category.getId();
                        selectedSubCategory = -1;
                        selectedSubCategoryName = "";
                        notifyDataSetChanged();
                        getClubs(true);
                    } else {
                        // Collects the subcategories whose parent id equals this category's id. A
                        // map is made for every subcategory, but only matching ones are added.
                        final ArrayList<HashMap<String, Object>> subcategoryList = new ArrayList<>();
                        for (Category subcategory : subCategories) {
                            HashMap<String, Object> item = new HashMap<>();
                            if (subcategory.getParentId() == category.getId()) {
                                item.put("id", subcategory.getId());
                                item.put("text", subcategory.getName());
                                subcategoryList.add(item);
                            }
                        }

                        // An entry with id -1 is put first, so choosing it filters by the category
                        // alone.
                        HashMap<String, Object> firstItem = new HashMap<>();
                        firstItem.put("id", -1);
                        firstItem.put("text", "همه");
                        subcategoryList.add(0, firstItem);

                        SimpleAdapter subcategoryAdapter = new SimpleAdapter(G.context,
                                subcategoryList, R.layout.layout_item_popup_menu_window_white,
                                new String[]{"text"}, new int[]{R.id.txtTitle});

                        final View popupView = G.inflater.inflate(R.layout.layout_popup_menu_window_white, null);

                        // The popup is sized from the chip's width: three widths wide and four
                        // widths tall.
                        final PopupWindow menu = new PopupWindow(popupView, holder.layoutRoot.getWidth() * 3, holder.layoutRoot.getWidth() * 4);

                        ListView listView = popupView.findViewById(R.id.listView);
                        listView.setAdapter(subcategoryAdapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The category becomes selected only when a popup entry is picked.
                                // Dismissing the popup without a choice keeps the previous filter.
                                selectedCategory = category.getId();
                                selectedSubCategory = (Integer)subcategoryList.get(i).get("id");
                                selectedSubCategoryName = (String)subcategoryList.get(i).get("text");
                                notifyDataSetChanged();
                                getClubs(true);
                                menu.dismiss();
                            }
                        });

                        // A focusable, outside-touchable popup with a background drawable receives
                        // touches outside itself, which the interceptor below needs in order to
                        // dismiss it.
                        menu.setFocusable(true);
                        menu.setOutsideTouchable(true);
                        menu.setBackgroundDrawable(new BitmapDrawable());

                        menu.setTouchInterceptor(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Closes the popup on a press outside its bounds, or on an
                                // ACTION_OUTSIDE event, and consumes that touch; other touches
                                // pass through to the list.
                                int x = (int)event.getX();
                                int y = (int)event.getY();
                                if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= popupView.getWidth()) || (y < 0) || (y >= popupView.getHeight())))
                                {
                                    menu.dismiss();
                                    return true;
                                }
                                else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    menu.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        });
                        // Elevation is set only on API 21 and above, where PopupWindow supports
                        // it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            menu.setElevation(0.5f);
                        menu.showAsDropDown(holder.layoutRoot);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Runs once, on the first switch to the map. initMap must come first because it creates
     * markerLayer, which addMarkersOnMap fills; initLocation creates the clients that the
     * permission callback later uses.
     */
    private void setupMap() {
        initMap();
        initLocation();
        startReceivingLocationUpdates(false);
        addMarkersOnMap();
    }

    /**
     * Creates the location clients, the callback and a high-accuracy request at the 1000 ms
     * intervals, plus the settings request that startLocationUpdates checks. The callback stores
     * the fix and its time, then calls onLocationChange, which stops updates after the first fix,
     * so tracking is in effect one-shot.
     */
    private void initLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // location is received
                userLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                onLocationChange();
            }
        };

        mRequestingLocationUpdates = false;

        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Checks the device's location settings first. On success it requests updates on the calling
     * thread's looper, and it calls onLocationChange at once so that a fix already known recenters
     * the map straight away.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        settingsClient
                .checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        //noinspection MissingPermission
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        onLocationChange();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The status code decides the path. Only RESOLUTION_REQUIRED shows the
                        // system dialog, whose answer returns through onActivityResult with
                        // REQUEST_CODE. Other codes just fall through to onLocationChange.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // show settings dialog
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(activity, REQUEST_CODE);
                                } catch (IntentSender.SendIntentException sie) {
                                    // ignore
                                }
                                break;
                        }
                        onLocationChange();
                    }
                });
    }

    /**
     * Does nothing if the map was never shown, because the client is created only by setupMap. It
     * is called after each fix and from onDestroy.
     */
    public void stopLocationUpdates() {
        if (fusedLocationClient == null)
            return;
        fusedLocationClient
                .removeLocationUpdates(locationCallback)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // stopped
                    }
                });
    }

    /**
     * Asks for fine location through Dexter. A grant starts the settings check and the updates. A
     * permanent denial opens the app's settings screen. A rationale case continues the request
     * without showing an explanation.
     */
    public void startReceivingLocationUpdates(final boolean isFromUserAction) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        mRequestingLocationUpdates = true;
                        startLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        if (response.isPermanentlyDenied()) {
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A result code of 0 means the user cancelled the settings dialog, so location updates
            // are marked as not requested; -1 means the settings are fixed, so updates start.
            if (resultCode == Activity.RESULT_CANCELED) {
                mRequestingLocationUpdates = false;
            } else if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Opens the system app-details screen for this package in a new task, where the user can grant
     * the permission by hand.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "ir.oblenix.clubico", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Acts only once a fix exists. It recenters the map, then stops further updates.
     */
    private void onLocationChange() {
        if (userLocation != null) {
            focusOnUserLocation();
            stopLocationUpdates();
        }
    }

    /**
     * Animates the map to the user's position over 0.25 s at zoom level 12.
     */
    public void focusOnUserLocation() {
        if (userLocation != null) {
            LngLat userLatLng = new LngLat(userLocation.getLongitude(), userLocation.getLatitude());
            ui.map.setFocalPointPosition(userLatLng, 0.25f);
            ui.map.setZoom(12, 0.25f);
        }
    }

    /**
     * The marker layer is added first. The base map is then inserted at index 0 so it draws
     * beneath the markers. The view starts at a fixed center with no animation, then zooms to 12
     * over one second.
     */
    private void initMap() {
        markerLayer = NeshanServices.createVectorElementLayer();
        ui.map.getLayers().add(markerLayer);

        LngLat mapCenter = new LngLat(51.338, 35.699970);

        Layer layer = NeshanServices.createBaseMap(NeshanMapStyle.STANDARD_DAY, G.context.getCacheDir() + "/baseMap", 10);
        ui.map.getLayers().insert(0, layer);
        ui.map.setFocalPointPosition(mapCenter, 0);

        ui.map.setZoom(12, 1);

        ui.map.setMapEventListener(new MapEventListener() {
            @Override
            public void onMapStable() {
                super.onMapStable();
                LngLat center = ui.map.getFocalPointPosition();
            }
        });

        // Finds the club whose id matches the marker's "id" metadata; if several match, the last
        // one wins. The club is shown in DialogClubMarker, and the click is always consumed.
        markerLayer.setVectorElementEventListener(new VectorElementEventListener() {
            @Override
            public boolean onVectorElementClicked(ElementClickData elementClickData) {
                Marker marker = (Marker) elementClickData.getVectorElement();
                Variant metaDataElement = marker.getMetaDataElement("id");
                Club selectedClub = null;
                for (Club club : clubs) {
                    if (club.getId() == metaDataElement.getLong())
                        selectedClub = club;
                }
                if (selectedClub != null) {
                    DialogClubMarker dialogClubMarker = new DialogClubMarker();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("club", selectedClub);
                    dialogClubMarker.setArguments(bundle);
                    dialogClubMarker.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogClubMarker");
                }
                return true;
            }
        });
    }

    /**
     * Each marker is built on its own new thread. The logo is downloaded and drawn onto a copy of
     * the marker icon, scaled to half the icon's height, centered horizontally and set down by a
     * quarter of its scaled height. For example, a 100×120 icon and a 200×200 logo give a scale of
     * 0.3, a 60×60 logo and a shift of (20, 15).
     */
    private void addMarker(final LngLat markerPosition, final int id, final String logo) {
        Thread thread = new Thread(new Runnable() {
            public void run() {

                AnimationStyleBuilder animStBl = new AnimationStyleBuilder();
                animStBl.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
                animStBl.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
                animStBl.setPhaseInDuration(0.5f);
                animStBl.setPhaseOutDuration(0.5f);
                AnimationStyle animSt = animStBl.buildStyle();

                MarkerStyleCreator markStCr = new MarkerStyleCreator();
                try {
                    // draw the club logo on top of the standard marker icon
                    Bitmap markerIcon = BitmapFactory.decodeResource(G.resources, R.drawable.ic_marker);

                    long width = markerIcon.getWidth();
                    long height = markerIcon.getHeight();

                    Bitmap markerBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
                            | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    Canvas canvas = new Canvas(markerBitmap);
                    canvas.drawBitmap(markerIcon, 0, 0, paint);

                    String url = Url.BASE_URL_IMAGE + logo;
                    InputStream stream = new URL(url).openConnection().getInputStream();
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // A reply that is not an image gets the same marker as a failed download.
                    if (bmp == null)
                        throw new IOException("Not an image: " + url);

                    // The scale depends only on height, so wide logos keep their aspect ratio and
                    // may be wider than half the icon.
                    float scale = height * 0.5f / bmp.getHeight();

                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    RectF src = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
                    // mapRect replaces src with the scaled rectangle, so its width and height are
                    // the logo's size after scaling, used for the centering offsets.
                    matrix.mapRect(src);
                    matrix.postTranslate((width - src.width()) / 2, src.height() / 4);

                    canvas.drawBitmap(bmp, matrix, paint);

                    markStCr.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
                } catch (IOException e) {
                    // On a failed or non-image download, no bitmap is set, so the marker is built
                    // with the style creator's own default image.
                    System.out.println(e);
                }

                // Every marker gets size 30 and the fade and spring animation, with 0.5 s phase-in
                // and phase-out.
                markStCr.setSize(30f);
                markStCr.setAnimationStyle(animSt);
                MarkerStyle markSt = markStCr.buildStyle();

                Marker marker = new Marker(markerPosition, markSt);
                // The club id stored here is what the layer's click handler uses to find the club
                // again.
                marker.setMetaDataElement("id", new Variant(id));

                markerLayer.add(marker);
            }
        });
        thread.start();
    }

    /**
     * Wires every header, map and list control. The handlers read and change the same paging,
     * filter and map-mode fields that the requests use.
     */
    @Override
    public void setOnClicks() {
        ui.frameMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In map mode, the "more" button loads the next page when none is in flight and
                // more remain. Its label is hidden until the answer or error restores it.
                if (!isLoading && !isLastPage) {
                    ui.progressPagingMap.setVisibility(View.VISIBLE);
                    ui.txtMore.setVisibility(View.INVISIBLE);
                    getClubs(false);
                }
            }
        });

        ui.frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to the list hides the map controls. Switching to the map hides the
                // list, runs setupMap the first time (which draws the current markers), and later
                // clears and redraws the markers from clubs.
                if (isShowMap) {
                    ui.recyclerItem.setVisibility(View.VISIBLE);
                    ui.map.setVisibility(View.GONE);
                    ui.frameMore.setVisibility(View.GONE);
                    ui.frameMyLocation.setVisibility(View.GONE);
                    ui.imgView.setImageResource(R.drawable.ic_map_24dp);
                } else {
                    ui.recyclerItem.setVisibility(View.GONE);
                    ui.map.setVisibility(View.VISIBLE);
                    ui.frameMore.setVisibility(View.VISIBLE);
                    ui.frameMyLocation.setVisibility(View.VISIBLE);
                    ui.imgView.setImageResource(R.drawable.ic_list_24dp);
                    if (isShowMapFirst) {
                        setupMap();
                        isShowMapFirst = false;
                    } else {
                        markerLayer.clear();
                        addMarkersOnMap();
                    }
                }
                isShowMap = !isShowMap;
                // Pull-to-refresh works only in list mode.
                ui.swipeRefreshLayout.setEnabled(!isShowMap);
            }
        });

        ui.frameMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is visible only in map mode, which always runs setupMap first, so
                // the clients that startLocationUpdates needs already exist. When
                // PermissionControl.grantPermission returns true, the settings check runs
                // directly; otherwise the request goes through Dexter.
                int MY_PERMISSIONS_REQUEST = 415;
                if (PermissionControl.grantPermission(MY_PERMISSIONS_REQUEST, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    startLocationUpdates();
                } else {
                    startReceivingLocationUpdates(true);
                }
            }
        });

        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        ui.imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search bar fades in, and only once its animation ends does it take focus and
                // open the keyboard.
                startXFadeEnterAnimation(0, ui.layoutSearch, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        ui.edtSearch.requestFocus();
                        HelperScreen.showSoftKeyboard(ui.edtSearch);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }, true);
            }
        });

        ui.imgClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the TextWatcher, so the debounced search runs again one
                // second later with an empty query.
                ui.edtSearch.setText("");
                HelperScreen.hideSoftKeyboard(ui.edtSearch);
                startXFadeExitAnimation(0, ui.layoutSearch, null, true);
            }
        });

        ui.txtCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogSelectCity dialogSelectCity = new DialogSelectCity();
                dialogSelectCity.setOnSelectCity(new DialogSelectCity.OnSelectCity() {
                    @Override
                    public void onSelect(String cityName) {
                        // Picking a city reloads from page 1, and the city title shown in the
                        // header is replaced again by the one in the answer.
                        ui.txtCity.setText(cityName);
                        getClubs(true);
                    }
                });
                dialogSelectCity.show(((ActivityMain) activity).getSupportFragmentManager(), "dialogSelectCity");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the location callback so no further fixes arrive after destruction; this does
        // nothing if the map was never shown.
        stopLocationUpdates();
    }

    /**
     * Holds references to the fragment's views; the root view is passed to UIHelper on
     * construction.
     */
    public class UI extends UIHelper {
        public RecyclerView recyclerCategory, recyclerItem;
        public LinearLayout layoutMessage;
        public CustomTextView txtMessage, txtMore, txtCity;
        public MapView map;
        public CustomEditText edtSearch;
        public ImageView imgBack, imgSearch, imgClear, imgView;
        public SpinKitView progress, progressPagingList, progressPagingMap;
        public SwipeRefreshLayout swipeRefreshLayout;
        public FrameLayout frameMore, frameMyLocation, frameView;
        public LinearLayout layoutSearch;

        public UI(View view) {
            super(view);
        }
    }
}

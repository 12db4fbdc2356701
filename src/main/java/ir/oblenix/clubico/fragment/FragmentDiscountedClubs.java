/*
 * Shows a paged, searchable list of active clubs, filtered by category and city, and can show the
 * same clubs as logo markers on a map. Categories load first, and their success starts the first
 * club load. Refresh, search, a category tap, a city change, the end of the list and the more
 * button all end in getClubs, which appends one page to the shared clubs list. The list adapter
 * and the map markers both read that list. setDefault and the resets counter drop stale answers,
 * while isLoading and isLastPage gate further page requests. The map, location settings and
 * permission flow are set up the first time the map is opened, and location updates stop once one
 * fix has centred the map.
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
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ir.oblenix.clubico.helper.HelperNumber;
import ir.oblenix.clubico.helper.HelperScreen;
import ir.oblenix.clubico.model.Category;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.model.LoyaltyProgram;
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

/**
 * Declared UI controls are reached through ui. The paging, search and view-mode fields below are
 * shared by the request callbacks, both adapters and the click handlers, all on the main thread
 * except the marker threads started by addMarker.
 */
public class FragmentDiscountedClubs extends FragmentBase
{

    /**
     * Built from the inflated view in onCreateView; every method that touches a view reads it
     * through this object.
     */
    private UI ui;

    /**
     * isTypingEnd and edits together debounce the search box; see afterTextChanged.
     */
    private boolean isTypingEnd = true;
    private int edits = 0;
    /**
     * isShowMap is true while the map replaces the list. isShowMapFirst makes setupMap run only on
     * the first switch to the map.
     */
    private boolean isShowMap = false;
    private boolean isShowMapFirst = true;

    /**
     * The request size is also the last-page test: a page with fewer rows than this, for example
     * 13, sets isLastPage.
     */
    private int pageSize = 20;
    /**
     * Starts at 1, returns to 1 in setDefault, and advances only after a successful, current page.
     */
    private int page = 1;
    /**
     * Set while a club request is in flight; refresh, the more button and the last-row bind all
     * check it, so only one page request runs at a time.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * -1 is also the id of the first entry that getCategories builds, so that entry starts
     * highlighted. The value is sent unchanged with each club request.
     */
    private int selectedCategory = -1;
    /**
     * Counts the resets of the list, so the answer to a request sent before the last reset (a page
     * of an older search, category or city) is dropped instead of being added to the new list.
     */
    private int resets = 0;

    /**
     * ClubAdapter is given this same list object, so clearing or appending here changes what the
     * list shows once the adapter is notified. addMarkersOnMap and the marker click handler read
     * it too.
     */
    private ArrayList<Club> clubs = new ArrayList<>();
    private ClubAdapter adapter;

    private ArrayList<Category> categories = new ArrayList<>();
    private CategoryAdapter adapterCategory;

    /**
     * Null until setupMap runs. setDefault and the response handler use it only while isShowMap is
     * true, and that flag becomes true only after setupMap has run.
     */
    private VectorElementLayer markerLayer;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_discounted_clubs, container, false);
        ui = new UI(view);

        // Setup of the lists, listeners and first request is deferred 500 ms through the shared
        // handler; until init runs, adapter and adapterCategory are still null.
        G.handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                init();
            }
        }, 500);

        return view;
    }

    /**
     * Builds both lists, requests the categories, which in turn load the first club page, and
     * installs the refresh and search listeners.
     */
    private void init()
    {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // The adapters must exist before getCategories, because its answer notifies
        // adapterCategory and then calls getClubs, whose answer notifies adapter.
        setupRecycler();
        setupRecyclerCategory();
        getCategories();

        ui.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A refresh while a request is in flight is ignored, so two responses cannot
                // append to the same list; that request's answer stops the indicator.
                if(isLoading) return;

                // setDefault empties the shared list without notifying, so the adapter is told
                // here, and the old rows vanish before the new page arrives.
                setDefault();
                adapter.notifyDataSetChanged();

                ui.swipeRefreshLayout.setRefreshing(true);
                // With categories already loaded, only clubs are reloaded, with showLoading false,
                // so the swipe indicator is shown instead of the full-screen spinner. Otherwise
                // the category request is retried, and on success it loads the clubs itself.
                if(categories.size() > 0)
                    getClubs(false);
                else
                    getCategories();
            }
        });

        ui.edtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                // These flags and the edit count make the delayed check in afterTextChanged fire
                // only for the last edit: an earlier one-second timer sees a later edit's count.
                isTypingEnd = false;
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                isTypingEnd = false;
            }
            @Override
            public void afterTextChanged(Editable editable)
            {
                isTypingEnd = true;
                // Each edit takes the next number, and the timer below keeps its own copy for
                // later comparison.
                final int edit = ++edits;

                // Searching waits one second. Only the timer of the last edit, with isTypingEnd
                // still set, triggers a search, and it clears the flag.
                G.handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // For example, typing two letters 300 ms apart makes edits 1 and then 2.
                        // At 1000 ms the first timer compares 1 with 2 and does nothing; at 1300
                        // ms the second matches and searches.
                        if(isTypingEnd && edit == edits)
                        {
                            // showLoading true resets paging first, so every search starts again
                            // from page 1 with the current category.
                            getClubs(true);
                            isTypingEnd = false;
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Returns paging to page 1, empties the shared list and bumps resets so any answer still in
     * flight is ignored. It does not notify the adapter; callers do that or leave it to the
     * response. In map mode the more button is shown again, since a new query may have more pages,
     * and the old markers are removed.
     */
    private void setDefault()
    {
        clubs.clear();
        resets++;
        isLastPage = false;
        page = 1;
        if(isShowMap)
        {
            ui.frameMore.setVisibility(View.VISIBLE);
            markerLayer.clear();
        }
    }

    /**
     * Requests page number page, pageSize rows, for selectedCategory and the trimmed search text,
     * then appends that page's active clubs to clubs. showLoading true means a fresh query: reset,
     * full-screen spinner, list and message hidden. false means the next page or a refresh, which
     * keeps the current screen.
     */
    private void getClubs(final boolean showLoading)
    {
        if(showLoading)
        {
            setDefault();

            ui.progress.setVisibility(View.VISIBLE);
            ui.recyclerItem.setVisibility(View.GONE);
            ui.layoutMessage.setVisibility(View.GONE);
        }

        isLoading = true;
        // Captured now and compared in both callbacks with the counter's value when the answer
        // arrives.
        final int reset = resets;
        WebModule.getClubs(page, pageSize, selectedCategory, ui.edtSearch.getText().toString().trim(), new OnResultListener()
        {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl)
            {
                // Returning before clearing isLoading leaves the flag as the newer request set it,
                // since that request is still in flight.
                if(reset != resets)
                    return;
                isLoading = false;

                // A response whose result is false goes to onError with the server's message, so
                // both failure paths share the same screen handling.
                if(WebModule.getValue(jsonObject, "result", false))
                {
                    JSONArray clubPageArray = WebModule.getValue(jsonObject, "data", new JSONArray());
                    // Only the first element of data is read; it carries the optional city and the
                    // rows.
                    JSONObject clubPage = WebModule.getValue(clubPageArray, 0, new JSONObject());

                    // When the server reports a city, its id is stored as "selected_city" (-1 if
                    // missing) and its title is shown. This is the only place the city label is
                    // made visible.
                    if(clubPage.has("city"))
                    {
                        JSONObject city = WebModule.getValue(clubPage, "city", new JSONObject());
                        AppPreferences.set("selected_city", WebModule.getValue(city, "id", -1));
                        ui.txtCity.setText(WebModule.getValue(city, "title", ""));
                        ui.txtCity.setVisibility(View.VISIBLE);
                    }

                    JSONArray rows = WebModule.getValue(clubPage, "rows", new JSONArray());
                    // The count is taken before inactive clubs are dropped. A full page of 20 rows
                    // with 3 inactive ones adds 17 clubs and still allows another page.
                    if(rows.length() < pageSize)
                    {
                        isLastPage = true;
                        ui.frameMore.setVisibility(View.GONE);
                    }

                    for(int i=0; i<rows.length(); i++)
                    {
                        // Every field is read with a default, so a missing key gives -1, an empty
                        // string or 0.0 instead of an error.
                        JSONObject club = WebModule.getValue(rows, i, new JSONObject());

                        Club clubModel = new Club();
                        clubModel.setId(WebModule.getValue(club, "id", -1));
                        clubModel.setName(WebModule.getValue(club, "name", ""));
                        clubModel.setArea(WebModule.getValue(club, "area", ""));
                        clubModel.setCategoryName(WebModule.getValue(club, "clubCategory", ""));
                        clubModel.setLogo(WebModule.getValue(club, "logo", ""));
                        clubModel.setDefaultLogo(WebModule.getValue(club, "defaultLogo", ""));
                        clubModel.setLatitude(WebModule.getValue(club, "latitude", 0.0));
                        clubModel.setLongitude(WebModule.getValue(club, "longitude", 0.0));
                        // isActive arrives as a number; only 1 counts as active.
                        clubModel.setActive(WebModule.getValue(club, "isActive", 0) == 1);

                        JSONObject loyalty = WebModule.getValue(club, "loyalty", new JSONObject());
                        JSONArray programs = WebModule.getValue(loyalty, "records", new JSONArray());
                        ArrayList<LoyaltyProgram> loyaltyPrograms = new ArrayList<>();
                        // The shown discount is the highest discountRate among the club's
                        // programs, starting from 0. Rates "10", "25" and "5" give 25.0, stored as
                        // the text "25.0" because a double is appended to an empty string.
                        double discount = 0;
                        for(int j=0; j<programs.length(); j++)
                        {
                            JSONObject jProgram = WebModule.getValue(programs, j, new JSONObject());

                            LoyaltyProgram program = new LoyaltyProgram();
                            program.setId(WebModule.getValue(jProgram, "id", -1));
                            program.setPackageId(WebModule.getValue(jProgram, "packageId", -1));
                            program.setDiscountType(WebModule.getValue(jProgram, "discountType", ""));
                            program.setDiscountBeginDate(WebModule.getValue(jProgram, "discountBeginDate", ""));
                            program.setDiscountBeginTime(WebModule.getValue(jProgram, "discountBeginTime", ""));
                            program.setDiscountEndDate(WebModule.getValue(jProgram, "discountEndDate", ""));
                            program.setDiscountEndTime(WebModule.getValue(jProgram, "discountEndTime", ""));
                            program.setDiscountExpDate(WebModule.getValue(jProgram, "discountExpDate", ""));
                            program.setDiscountDesc(WebModule.getValue(jProgram, "discountDesc", ""));
                            program.setDiscountRate(WebModule.getValue(jProgram, "discountRate", "0"));
                            program.setPointRate(WebModule.getValue(jProgram, "pointRate", "0"));
                            program.setTrnCountA(WebModule.getValue(jProgram, "trnCountA", ""));
                            program.setTrnCountB(WebModule.getValue(jProgram, "trnCountB", ""));
                            program.setTrnVolAmountA(WebModule.getValue(jProgram, "trnVolAmountA", ""));
                            program.setTrnVolAmountB(WebModule.getValue(jProgram, "trnVolAmountB", ""));

                            loyaltyPrograms.add(program);

                            if(HelperNumber.getDouble(program.getDiscountRate()) > discount)
                                discount = HelperNumber.getDouble(program.getDiscountRate());
                        }
                        clubModel.setLoyaltyPrograms(loyaltyPrograms);

                        // A club with no programs uses its own discountPercent text as it arrives,
                        // which is empty when the key is missing.
                        if(loyaltyPrograms.size() > 0)
                            clubModel.setDiscount(discount+ "");
                        else
                            clubModel.setDiscount(WebModule.getValue(club, "discountPercent", ""));

                        // Inactive clubs are parsed but not added; they still counted toward the
                        // page-size test above.
                        if(clubModel.isActive())
                            clubs.add(clubModel);
                    }

                    // A failed or stale page never gets here, so the same page number is requested
                    // again on the next attempt.
                    page++;
                    ui.progressPagingList.setVisibility(View.GONE);
                    ui.progressPagingMap.setVisibility(View.INVISIBLE);
                    ui.txtMore.setVisibility(View.VISIBLE);

                    // The empty message depends on the whole accumulated list, not this page. A
                    // first page holding only inactive clubs shows it.
                    if(clubs.size() == 0)
                    {
                        ui.layoutMessage.setVisibility(View.VISIBLE);
                        ui.txtMessage.setText(G.resources.getString(R.string.club_not_found));
                    }
                    else
                        ui.layoutMessage.setVisibility(View.GONE);

                    // Every load stops the refresh indicator, which a pull during a first load, or a
                    // refresh that reloads the categories, leaves on.
                    if(showLoading)
                    {
                        ui.progress.setVisibility(View.GONE);
                        if(!isShowMap)
                            ui.recyclerItem.setVisibility(View.VISIBLE);
                    }
                    ui.swipeRefreshLayout.setRefreshing(false);

                    // Markers are added for the whole list, not just the new page, so the layer
                    // is cleared first and earlier clubs are not drawn twice.
                    if(isShowMap)
                    {
                        markerLayer.clear();
                        addMarkersOnMap();
                    }

                    // The whole data set is re-notified after each append.
                    adapter.notifyDataSetChanged();
                }
                else
                    onError(WebModule.getMessage(jsonObject), requestUrl);
            }

            @Override
            public void onError(String error, String requestUrl)
            {
                if(reset != resets)
                    return;
                // Failure also clears the paging indicators and isLoading, so the more button or
                // the next bind of the last row can retry the same page.
                isLoading = false;
                ui.progressPagingList.setVisibility(View.GONE);
                ui.progressPagingMap.setVisibility(View.INVISIBLE);
                ui.txtMore.setVisibility(View.VISIBLE);
                ui.swipeRefreshLayout.setRefreshing(false);

                // A failed refresh has emptied the list, so it shows its error as a first load does.
                if(showLoading || clubs.size() == 0)
                {
                    ui.progress.setVisibility(View.GONE);
                    if(!isShowMap)
                        ui.recyclerItem.setVisibility(View.VISIBLE);

                    ui.layoutMessage.setVisibility(View.VISIBLE);
                    ui.txtMessage.setText(error);
                }
            }
        });
    }

    /**
     * Starts one marker for each club whose longitude and latitude are both non-zero. Clubs
     * without coordinates were parsed as 0.0 and are skipped. Each marker is built on its own
     * thread, so markers may appear in any order.
     */
    private void addMarkersOnMap()
    {
        for(Club club : clubs)
            if(club.getLongitude() != 0 && club.getLatitude() != 0)
                addMarker(new LngLat(club.getLongitude(), club.getLatitude()), club.getId(), club.getDefaultLogo());
    }

    /**
     * Loads the categories and rebuilds the strip with an extra first entry. On success it starts
     * a fresh club load. On failure it shows the error in the message area, and no club request is
     * made until a refresh retries.
     */
    private void getCategories()
    {
        ui.progress.setVisibility(View.VISIBLE);
        ui.recyclerItem.setVisibility(View.GONE);
        ui.layoutMessage.setVisibility(View.GONE);

        WebModule.getCategories(new OnResultListener()
        {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl)
            {
                if(WebModule.getValue(jsonObject, "result", false))
                {
                    JSONArray infoArray = WebModule.getValue(jsonObject, "data", new JSONArray());
                    JSONObject info = WebModule.getValue(infoArray, 0, new JSONObject());

                    // Cleared first, so each successful answer rebuilds the list instead of
                    // appending to it.
                    categories.clear();
                    // The extra entry has id -1, equal to the initial selectedCategory, and an
                    // empty logo, so CategoryAdapter draws the built-in icon for it instead of
                    // loading an image.
                    Category allCategory = new Category();
                    allCategory.setId(-1);
                    allCategory.setName("همه");
                    allCategory.setLogo("");
                    categories.add(allCategory);

                    JSONArray categoryArray = WebModule.getValue(info, "clubCategories", new JSONArray());
                    for(int i=0; i<categoryArray.length(); i++)
                    {
                        JSONObject jCategory = WebModule.getValue(categoryArray, i, new JSONObject());

                        Category newCategory = new Category();
                        newCategory.setId(WebModule.getValue(jCategory, "id", -1));
                        newCategory.setName(WebModule.getValue(jCategory, "name", ""));
                        newCategory.setLogo(WebModule.getValue(jCategory, "logo", ""));

                        categories.add(newCategory);
                    }

                    adapterCategory.notifyDataSetChanged();
                    // Club loading waits for the categories; this is the first call to getClubs on
                    // a normal start.
                    getClubs(true);
                }
                else
                    onError(WebModule.getMessage(jsonObject), requestUrl);
            }

            @Override
            public void onError(String error, String requestUrl)
            {
                ui.swipeRefreshLayout.setRefreshing(false);
                ui.progress.setVisibility(View.GONE);
                ui.recyclerItem.setVisibility(View.VISIBLE);
                ui.layoutMessage.setVisibility(View.VISIBLE);
                ui.txtMessage.setText(error);
            }
        });
    }

    /**
     * The adapter gets the shared clubs list itself; later loads only notify it.
     */
    private void setupRecycler()
    {
        adapter = new ClubAdapter(clubs);
        ui.recyclerItem.setHasFixedSize(true);
        ui.recyclerItem.setLayoutManager(new LinearLayoutManager(G.context));
        ui.recyclerItem.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerCategory()
    {
        adapterCategory = new CategoryAdapter(categories);
        ui.recyclerCategory.setHasFixedSize(true);
        // The strip runs horizontally with reverseLayout set, so position 0, the extra entry, is
        // placed at the end where the default layout would put the last item.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setReverseLayout(true);
        ui.recyclerCategory.setLayoutManager(linearLayoutManager);
        ui.recyclerCategory.setAdapter(adapterCategory);
        adapterCategory.notifyDataSetChanged();
    }

    /**
     * Order matters here. initMap creates markerLayer before addMarkersOnMap uses it. addMarker
     * adds each marker from its own thread, so the new layer is not cleared after they are queued.
     */
    private void setupMap()
    {
        initMap();

        initLocation();
        // Asks for fine location through Dexter. On grant it checks the settings and requests
        // updates, and the first fix recentres the map.
        startReceivingLocationUpdates(false);

        addMarkersOnMap();
    }

    /**
     * These location objects stay null until initLocation runs on the first map display;
     * stopLocationUpdates checks fusedLocationClient for that case. userLocation keeps the last
     * fix received.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private Boolean mRequestingLocationUpdates;
    private Location userLocation;
    private String lastUpdateTime;
    private LocationCallback locationCallback;

    /**
     * Both intervals are one second at high accuracy, but onLocationChange removes the callback
     * after the first fix.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Used both to start the settings resolution dialog and to recognise its answer in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 123;

    /**
     * Creates the location and settings clients, the callback and the high-accuracy request. It
     * must run before startLocationUpdates or stopLocationUpdates can do anything. The callback
     * stores the fix and its local time text, then hands off to onLocationChange.
     */
    private void initLocation()
    {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);

        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                userLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());

                onLocationChange();
            }
        };
        // Set false here, true when permission is granted and false again when the settings dialog
        // is cancelled.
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
     * Checks the device location settings against the request. On success it registers the
     * callback; on failure it offers the system dialog when the problem can be resolved. Both
     * branches then call onLocationChange at once, which recentres and stops only if an earlier
     * fix exists.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>()
                {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse)
                    {
                        // Activity-scoped task listeners run on the main thread, so the callback
                        // is delivered on the main looper.
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        onLocationChange();
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        int statusCode = ((ApiException) e).getStatusCode();
                        // Only RESOLUTION_REQUIRED is handled. Other status codes, such as
                        // settings that cannot be changed, show no dialog and go straight to
                        // onLocationChange.
                        switch (statusCode)
                        {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try
                                {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // The user's answer returns through onActivityResult with
                                    // REQUEST_CODE: OK restarts the settings check, and cancel
                                    // leaves updates off.
                                    rae.startResolutionForResult(activity, REQUEST_CODE);
                                }
                                catch (IntentSender.SendIntentException ignored) { }
                        }

                        onLocationChange();
                    }
                });
    }

    /**
     * Removes the callback. It returns early when initLocation never ran, for example when the map
     * was never opened, so onDestroy can call it at any time.
     */
    public void stopLocationUpdates()
    {
        if(fusedLocationClient == null)
            return;

        fusedLocationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(activity, new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {

            }
        });
    }

    /**
     * Requests fine location through Dexter. A grant starts the settings check. A permanent denial
     * opens the app's system settings page, and an ordinary denial does nothing. When a rationale
     * would be shown, the request continues without one.
     */
    public void startReceivingLocationUpdates(final boolean userRequested)
    {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener()
                {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response)
                    {
                        mRequestingLocationUpdates = true;
                        startLocationUpdates();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response)
                    {
                        if (response.isPermanentlyDenied())
                            openSettings();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token)
                    {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results for REQUEST_CODE are handled; any other request code is ignored.
        if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED)
            mRequestingLocationUpdates = false;
        else if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK)
            startLocationUpdates();
    }

    /**
     * Opens the system app-details screen for the package named here, in a new task.
     */
    private void openSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "ir.oblenix.clubico", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Acts only once a fix exists: it recentres the map and removes the callback, so each start
     * leads to one recentre. It is also called right after updates are requested and after a
     * settings failure, where it reuses a fix already stored.
     */
    private void onLocationChange()
    {
        if(userLocation != null)
        {
            focusOnUserLocation();
            stopLocationUpdates();
        }
    }

    /**
     * Pans to the fix over 0.25 s and animates to zoom 12; it does nothing without a fix.
     */
    public void focusOnUserLocation()
    {
        if(userLocation != null)
        {
            ui.map.setFocalPointPosition(new LngLat(userLocation.getLongitude(), userLocation.getLatitude()), 0.25f);
            ui.map.setZoom(12, 0.25f);
        }
    }

    /**
     * The marker layer is added before the base map, which is then inserted at index 0, so the
     * base map is drawn beneath the markers. Its tiles are cached under "baseMap" in the app cache
     * directory. The view starts at a fixed point and zooms to 12 over one second.
     */
    private void initMap()
    {
        markerLayer = NeshanServices.createVectorElementLayer();
        ui.map.getLayers().add(markerLayer);

        LngLat center = new LngLat(51.338, 35.69997);
        Layer layer = NeshanServices.createBaseMap(NeshanMapStyle.STANDARD_DAY, G.context.getCacheDir()+"/baseMap", 10);
        ui.map.getLayers().insert(0, layer);
        ui.map.setFocalPointPosition(center, 0f);
        ui.map.setZoom(12, 1f);

        ui.map.setMapEventListener(new MapEventListener()
        {
            @Override
            public void onMapStable()
            {
                super.onMapStable();

                LngLat center = ui.map.getFocalPointPosition();
            }
        });

        markerLayer.setVectorElementEventListener(new VectorElementEventListener()
        {
            @Override
            public boolean onVectorElementClicked(ElementClickData elementClickData)
            {
                // Reads the "id" that addMarker stored on the marker and finds the club with that
                // id. With duplicate ids the last match in the list is used.
                Variant metaDataElement = ((Marker) elementClickData.getVectorElement()).getMetaDataElement("id");

                Club club = null;
                for(Club item : clubs)
                    if(item.getId() == metaDataElement.getLong())
                        club = item;

                // No dialog opens when no club matches, for example after a new search has reset
                // the list but before its markers are redrawn.
                if(club != null)
                {
                    DialogClubMarker dialog = new DialogClubMarker();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("club", club);
                    dialog.setArguments(bundle);
                    dialog.show(((ActivityMain)activity).getSupportFragmentManager(), "dialogClubMarker");
                }

                return true;
            }
        });
    }

    /**
     * Builds each marker on a new thread because it downloads the club's default logo, and Android
     * forbids network access on the main thread. The pin image is drawn first, then the logo is
     * scaled to half the pin's height, centred horizontally and drawn on top.
     */
    private void addMarker(final LngLat location, final int clubId, final String image)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AnimationStyleBuilder animStBl = new AnimationStyleBuilder();
                animStBl.setFadeAnimationType(AnimationType.ANIMATION_TYPE_SMOOTHSTEP);
                animStBl.setSizeAnimationType(AnimationType.ANIMATION_TYPE_SPRING);
                animStBl.setPhaseInDuration(0.5f);
                animStBl.setPhaseOutDuration(0.5f);
                AnimationStyle animSt = animStBl.buildStyle();

                MarkerStyleCreator markStCr = new MarkerStyleCreator();

                try
                {
                    // Draw the club logo, downloaded from the server, on top of the marker pin
                    Bitmap bitmap = BitmapFactory.decodeResource(G.resources, R.drawable.ic_marker);

                    long width = bitmap.getWidth();
                    long height = bitmap.getHeight();

                    Bitmap markerBitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);

                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(markerBitmap);

                    canvas.drawBitmap(bitmap, 0f, 0f, paint);

                    InputStream stream = new URL(Url.BASE_URL_IMAGE + image).openConnection().getInputStream();
                    Bitmap inputBM = BitmapFactory.decodeStream(stream);
                    stream.close();
                    // A reply that is not an image gets the same marker as a failed download.
                    if(inputBM == null)
                        throw new IOException("Not an image: " + image);

                    // For example, a 100x120 pin and a 200x200 logo give a scale of 120*0.5/200 =
                    // 0.3, so the logo becomes 60x60. It is then moved right by (100-60)/2 = 20
                    // and down by 60/4 = 15.
                    float scaleRatio = height * 0.5f / inputBM.getHeight();

                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleRatio, scaleRatio);

                    RectF rect = new RectF(0, 0, inputBM.getWidth(), inputBM.getHeight());
                    matrix.mapRect(rect);

                    matrix.postTranslate((width - rect.width()) / 2, rect.height() / 4);
                    canvas.drawBitmap(inputBM, matrix, paint);

                    markStCr.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
                }
                catch (final IOException e)
                {
                    // After a failed download, or a reply that is not an image, no bitmap is set
                    // on the style creator, so the marker falls back to the creator's default
                    // image. It is still added with the size and animation below.
                    System.out.println(e);
                }

                // Set after the try block, so size and animation apply whether or not the logo was
                // drawn.
                markStCr.setSize(30f);
                markStCr.setAnimationStyle(animSt);
                MarkerStyle markSt = markStCr.buildStyle();

                Marker marker = new Marker(location, markSt);
                // The click listener in initMap reads this id to find the club.
                marker.setMetaDataElement("id", new Variant(clubId));
                markerLayer.add(marker);
            }
        }).start();
    }

    /**
     * Wires the more, view-toggle, my-location, back, search, clear and city controls.
     */
    @Override
    public void setOnClicks()
    {
        ui.frameMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ignored while a page is loading or after the last page. Until the answer
                // arrives, the map spinner replaces the more text.
                if(isLoading || isLastPage)
                    return;

                ui.progressPagingMap.setVisibility(View.VISIBLE);
                ui.txtMore.setVisibility(View.INVISIBLE);

                getClubs(false);
            }
        });

        ui.frameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The branch follows the state before the toggle; isShowMap flips at the end.
                // Opening the map the first time runs setupMap. Later openings redraw the markers
                // from the current list, which may have changed while the list was showing.
                if(isShowMap)
                {
                    ui.recyclerItem.setVisibility(View.VISIBLE);
                    ui.map.setVisibility(View.GONE);
                    ui.frameMore.setVisibility(View.GONE);
                    ui.frameMyLocation.setVisibility(View.GONE);
                    ui.imgView.setImageResource(R.drawable.ic_map_24dp);
                }
                else
                {
                    ui.recyclerItem.setVisibility(View.GONE);
                    ui.map.setVisibility(View.VISIBLE);
                    ui.frameMore.setVisibility(View.VISIBLE);
                    ui.frameMyLocation.setVisibility(View.VISIBLE);
                    ui.imgView.setImageResource(R.drawable.ic_list_24dp);

                    if(isShowMapFirst)
                    {
                        setupMap();
                        isShowMapFirst = false;
                    }
                    else
                    {
                        markerLayer.clear();
                        addMarkersOnMap();
                    }
                }

                isShowMap = !isShowMap;
                // Pull-to-refresh works only in list mode; the map pages through the more button.
                ui.swipeRefreshLayout.setEnabled(!isShowMap);
            }
        });

        ui.frameMyLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the permission check passes, the settings check starts directly; otherwise
                // the Dexter permission flow runs first.
                if(PermissionControl.grantPermission(415, Manifest.permission.ACCESS_FINE_LOCATION))
                    startLocationUpdates();
                else
                    startReceivingLocationUpdates(true);
            }
        });

        ui.imgBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleBack();
            }
        });

        ui.imgSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Focus and the keyboard wait for the fade-in to finish, so the field is visible
                // when it takes focus.
                startXFadeEnterAnimation(0, ui.layoutSearch, new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation) { }
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        ui.edtSearch.requestFocus();
                        HelperScreen.showSoftKeyboard(ui.edtSearch);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                }, true);
            }
        });

        ui.imgClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing the text fires the search watcher, so about a second later a fresh,
                // unfiltered load runs.
                ui.edtSearch.setText("");
                HelperScreen.hideSoftKeyboard(ui.edtSearch);
                startXFadeExitAnimation(0, ui.layoutSearch, null, true);
            }
        });

        ui.txtCity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogSelectCity dialog = new DialogSelectCity();
                dialog.setOnSelectCity(new DialogSelectCity.OnSelectCity()
                {
                    @Override
                    public void onSelect(String city)
                    {
                        // The chosen name shows at once, until the response replaces it with the
                        // server's title.
                        ui.txtCity.setText(city);
                        // The dialog has stored the city as "selected_city", which this request
                        // carries; the response then shows the server's city name.
                        getClubs(true);
                    }
                });
                dialog.show(((ActivityMain)activity).getSupportFragmentManager(), "dialogSelectCity");
            }
        });
    }

    /**
     * Removes the location callback when the fragment is destroyed, so no later fix reaches its
     * map.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopLocationUpdates();
    }

    /**
     * Binds the shared categories list as a horizontal strip. Each item is highlighted when its id
     * equals selectedCategory, and a tap selects it, re-binds every item and starts a fresh club
     * load.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder>
    {

        /**
         * Both colours are read once when the adapter is created and reused for text and icon
         * tint.
         */
        private int selectedColor = G.resources.getColor(R.color.color43);
        private int notSelectedColor = G.resources.getColor(R.color.colorB6);

        private ArrayList<Category> data;

        CategoryAdapter(ArrayList<Category> data)
        {
            this.data = data;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            View view = G.inflater.inflate(R.layout.layout_item_category, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
        {
            final Category category = data.get(i);

            // An empty logo shows the built-in icon. The extra first entry always has one, and a
            // server category without a logo gets the same icon.
            if(category.getLogo().isEmpty())
                viewHolder.imgCategory.setImageResource(R.drawable.ic_all_18dp);
            else
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + category.getLogo(), viewHolder.imgCategory, R.drawable.transparent);

            viewHolder.txtCategory.setText(category.getName());
            // The divider is hidden only after the last item.
            viewHolder.txtDivider.setVisibility(i == data.size() - 1 ? View.GONE : View.VISIBLE);

            viewHolder.txtCategory.setTextColor(category.getId() == selectedCategory ? selectedColor : notSelectedColor);
            // SRC_ATOP tints every non-transparent pixel of the icon, downloaded logos included,
            // with the state colour.
            viewHolder.imgCategory.setColorFilter(category.getId() == selectedCategory ? selectedColor : notSelectedColor, PorterDuff.Mode.SRC_ATOP);

            viewHolder.layoutRoot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the category that is already selected still reloads from page 1.
                    selectedCategory = category.getId();
                    notifyDataSetChanged();
                    getClubs(true);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout layoutRoot;
            public ImageView imgCategory;
            public CustomTextView txtCategory;
            public TextView txtDivider;

            ViewHolder(View itemView)
            {
                super(itemView);

                layoutRoot = itemView.findViewById(R.id.layoutRoot);
                imgCategory = itemView.findViewById(R.id.imgCategory);
                txtCategory = itemView.findViewById(R.id.txtCategory);
                txtDivider = itemView.findViewById(R.id.txtDivider);
            }
        }
    }

    /**
     * Binds the shared clubs list as cards and also drives infinite scrolling: binding the last
     * row requests the next page.
     */
    public class ClubAdapter extends RecyclerView.Adapter<ClubAdapter.ViewHolder>
    {

        private ArrayList<Club> data;

        ClubAdapter(ArrayList<Club> data)
        {
            this.data = data;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
        {
            View view = G.inflater.inflate(R.layout.layout_item_club, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i)
        {
            final Club club = data.get(i);

            // A club without its own logo shows its default logo in a separate view. The unused
            // view is INVISIBLE rather than GONE, so both stay in the row layout.
            if(club.getLogo().isEmpty())
            {
                viewHolder.imgDefaultLogo.setVisibility(View.VISIBLE);
                viewHolder.imgLogo.setVisibility(View.INVISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getDefaultLogo(), viewHolder.imgDefaultLogo, R.drawable.transparent);
            }
            else
            {
                viewHolder.imgDefaultLogo.setVisibility(View.INVISIBLE);
                viewHolder.imgLogo.setVisibility(View.VISIBLE);
                ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getLogo(), viewHolder.imgLogo, R.drawable.transparent);
            }

            viewHolder.txtName.setText(club.getName());
            viewHolder.txtAddress.setText(club.getArea());
            // The value after the fixed prefix can be a computed maximum such as "25.0", the
            // server's discountPercent, or empty.
            viewHolder.txtDiscount.setText("تا %" + club.getDiscount());

            viewHolder.cardClub.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("club", club);
                    // The tapped Club is serialised into the bundle for the detail fragment.
                    ActivityMain.openFragment(new FragmentClubDetail(), true, "fragment_club_detail", bundle);
                }
            });

            // For example, with 20 clubs, binding position 19 starts page 2 if no request is
            // running and isLastPage is false. The isLoading guard keeps repeated binds of that
            // row from sending the request again.
            if(i == data.size() - 1 && !isLoading && !isLastPage)
            {
                ui.progressPagingList.setVisibility(View.VISIBLE);
                getClubs(false);
            }
        }

        @Override
        public int getItemCount()
        {
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public CardView cardClub;
            public ImageView imgLogo;
            public ImageView imgDefaultLogo;
            public CustomTextView txtName;
            public CustomTextView txtAddress;
            public CustomTextView txtDiscount;

            ViewHolder(View itemView)
            {
                super(itemView);

                cardClub = itemView.findViewById(R.id.cardClub);
                imgLogo = itemView.findViewById(R.id.imgLogo);
                imgDefaultLogo = itemView.findViewById(R.id.imgDefaultLogo);
                txtName = itemView.findViewById(R.id.txtName);
                txtAddress = itemView.findViewById(R.id.txtAddress);
                txtDiscount = itemView.findViewById(R.id.txtDiscount);
            }
        }
    }

    /**
     * Holds the layout's views under the names used throughout the fragment; the constructor only
     * passes the inflated view to UIHelper.
     */
    public class UI extends UIHelper
    {
        public FrameLayout frameMyLocation;
        public FrameLayout frameView;
        public ImageView imgView;
        public LinearLayout layoutSearch;
        public CustomEditText edtSearch;
        public ImageView imgSearch;
        public ImageView imgBack;
        public ImageView imgClear;
        public CustomTextView txtCity;
        public RecyclerView recyclerCategory;
        public SpinKitView progress;
        public MapView map;
        public RecyclerView recyclerItem;
        public LinearLayout layoutMessage;
        public CustomTextView txtMessage;
        public FrameLayout frameMore;
        public SpinKitView progressPagingList;
        public SpinKitView progressPagingMap;
        public CustomTextView txtMore;
        public SwipeRefreshLayout swipeRefreshLayout;

        public UI(View view)
        {
            super(view);
        }
    }
}

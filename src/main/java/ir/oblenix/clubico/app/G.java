/*
 * Application class that fills a set of static fields used across the app when the process starts.
 * onCreate runs initializeApp, which first sets the context and locale, then reads names, flags,
 * font files and directory names from ProjectConfigs. It then builds paths under external storage,
 * creates the directories, opens the database helper and installs a Picasso singleton whose memory
 * cache is kept in lruCache. Other classes read these statics directly, so they are valid only
 * after onCreate has run, and AppPreferences and Logger capture them when first loaded.
 */
package ir.oblenix.clubico.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.database.DataBaseHelper;
import ir.oblenix.clubico.helper.LocaleManager;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.model.SimpleModel;

import java.io.File;
import java.util.ArrayList;

public class G extends AppController {



    public static Typeface typeface, typeface_b, typeface_m, typeface_ul, typeface_l;
    public static String DEBUG_TAG;
    public static String DEFAULT_LOG_MESSAGE;
    public static boolean DEBUG;
    public static String[] ANALYTIC_IDS;
    public static String GCM_SENDER_ID;
    public static Context context;
    public static String PREFERENCES_NAME;
    public static String DIR_SDCARD, DIR_FINAL, DIR_VERSION, DIR_PICK_IMAGE, DIR_CAPTURE, DIR_DOWNLOAD;
    public static Handler handler;
    public static Resources resources;
    public static LayoutInflater inflater;
    public static String PACKAGE_NAME;
    private static ProjectConfigs projectConfigs;
    public static boolean firstEntry = true;
    public static Activity currentActivity;
    /**
     * Set by FragmentBase.onCreate to the most recently created fragment.
     */
    public static Fragment currentFragment;
    public static DataBaseHelper dataBaseHelper;
    public static LruCache lruCache;
    public static LocaleManager localeManager;
    public static ArrayList<SimpleModel> provinces = new ArrayList<>();
    public static ArrayList<SimpleModel> cities = new ArrayList<>();
    public static Organization selectedOrg;


    @Override
    public void onCreate() {
        super.onCreate();
        initializeApp();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale manager's locale to the application after each configuration
        // change.
        localeManager.setLocale(this);
        Logger.Log("onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    private void initializeApp() {
        // Must come first, because the locale manager, ProjectConfigs and AppPreferences all take
        // their context from here.
        context = getApplicationContext();
        localeManager = new LocaleManager(context);
        localeManager.setLocale(this);
        // Init constants

        DIR_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Keeps the ProjectConfigs instance in the field while reading the package name, so the
        // following lines can reuse it.
        PACKAGE_NAME = (projectConfigs = ProjectConfigs.getInstance(context)).getString(ProjectConfigs.AttrName.PACKAGE_NAME);

        DEBUG_TAG = projectConfigs.getString(ProjectConfigs.AttrName.DEBUG_TAG);
        DEFAULT_LOG_MESSAGE =
        projectConfigs.getString(ProjectConfigs.AttrName.DEFAULT_LOG_MESSAGE);
        DEBUG = projectConfigs.getBool(ProjectConfigs.AttrName.DEBUG);
        PREFERENCES_NAME = projectConfigs.getString(ProjectConfigs.AttrName.PREFERENCES_NAME);
        ANALYTIC_IDS =
        projectConfigs.getString(ProjectConfigs.AttrName.ANALYTIC_IDS).split("\\|");


        typeface = Typeface.createFromAsset(getAssets(), projectConfigs.getString(ProjectConfigs.AttrName.TYPEFACE));
        typeface_b = Typeface.createFromAsset(getAssets(), projectConfigs.getString(ProjectConfigs.AttrName.TYPEFACE_BOLD));
        typeface_l = Typeface.createFromAsset(getAssets(), projectConfigs.getString(ProjectConfigs.AttrName.TYPEFACE_LIGHT));
        typeface_m = Typeface.createFromAsset(getAssets(), projectConfigs.getString(ProjectConfigs.AttrName.TYPEFACE_MEDIUM));
        typeface_ul = Typeface.createFromAsset(getAssets(), projectConfigs.getString(ProjectConfigs.AttrName.TYPEFACE_ULTRA_LIGHT));
        GCM_SENDER_ID = projectConfigs.getString(ProjectConfigs.AttrName.GCM_SENDER_ID);
        // The working directories are nested under DIR_FINAL, which itself sits under the external
        // storage root.
        DIR_FINAL = DIR_SDCARD + "/" + projectConfigs.getString(ProjectConfigs.AttrName.FINAL_DIRECTORY);
        DIR_VERSION = DIR_FINAL + "/" + projectConfigs.getString(ProjectConfigs.AttrName.VERSION_DIRECTORY);

        DIR_PICK_IMAGE = DIR_FINAL + "/" + projectConfigs.getString(ProjectConfigs.AttrName.IMAGE_DIRECTORY);
        DIR_CAPTURE = DIR_FINAL + "/" + projectConfigs.getString(ProjectConfigs.AttrName.CAPTURE_DIRECTORY);
        DIR_DOWNLOAD = DIR_FINAL + "/" + projectConfigs.getString(ProjectConfigs.AttrName.DOWNLOAD_DIRECTORY);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread.
        handler = new Handler();
        inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        resources = context.getResources();

        new File(DIR_FINAL).mkdirs();
        new File(DIR_PICK_IMAGE).mkdirs();
        new File(DIR_CAPTURE).mkdirs();
        new File(DIR_DOWNLOAD).mkdirs();

        // The static copy step runs before the helper is built and opened. The helper then stays
        // open and is closed in onTerminate.
        DataBaseHelper.copyDataBase();
        dataBaseHelper = new DataBaseHelper(context);
        dataBaseHelper.open();

        Picasso.Builder builder = new Picasso.Builder(this);
        // The cache is kept in lruCache so that FragmentBase.freeMemory can clear it.
        builder.memoryCache(lruCache = new LruCache(this));
        // Integer.MAX_VALUE is passed as the downloader's maximum disk cache size in bytes.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        // Picasso lets the singleton be set only once, before any other use, and a second call
        // throws.
        Picasso.setSingletonInstance(builder.build());
        firstEntry = true;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        dataBaseHelper.close();
    }

    /**
     * 8 * 1024 gives 8192 bytes.
     */
    public static final int DOWNLOAD_BUFFER_SIZE = 8 * 1024;
    public static final int DEFAULT_IMAGE = R.drawable.transparent;

}

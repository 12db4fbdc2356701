/*
 * Launches external or system activities from one Activity: dialer, email, store pages, file
 * viewer, browser, maps, settings screens and plain-text sharing. An instance comes from
 * newInstance and can take an OnNotFoundActivity listener through the chained setter. Most
 * launchers catch only ActivityNotFoundException and report it to the listener, doing nothing more
 * when none is set. viewFileIntent instead shows a toast. Other exceptions propagate to the
 * caller.
 */
package ir.oblenix.clubico.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;

import java.io.File;
import java.util.List;

public class IntentManager {

    /**
     * Assigned only in newInstance; every launcher starts activities through it, so instances
     * should come from newInstance.
     */
    Activity activity;
    /**
     * Optional; while null, a missing handler is silently ignored.
     */
    OnNotFoundActivity onNotFoundActivity;

    /**
     * Returns this, so it can be chained: newInstance(a).setOnNotFoundActivity(l).callIntent(n).
     */
    public IntentManager setOnNotFoundActivity(OnNotFoundActivity onNotFoundActivity) {
        this.onNotFoundActivity = onNotFoundActivity;
        return this;
    }

    public static IntentManager newInstance(Activity activity){
        IntentManager intentManager = new IntentManager();
        intentManager.activity = activity;
        return intentManager;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    public void callIntent(String phoneNumber) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            activity.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the handlers to apps that accept mail addresses.
     */
    public void emailIntent(String emailAddress){
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + emailAddress));
            activity.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    public void marketIntent(String packageId){
        try {
            Uri uri = Uri.parse("market://details?id=" + packageId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * setPackage pins the intent to one store app. If that app is absent, startActivity throws
     * ActivityNotFoundException, which reaches the listener.
     */
    public void cafeBazaarIntent(String packageId) {
        try {
            Uri uri = Uri.parse("bazaar://details?id=" + packageId);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.setPackage("com.farsitel.bazaar");
            activity.startActivity(i);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * The MIME type is guessed from the path's extension; an unknown extension leaves the type
     * null. The file is exposed as a content URI through FileProvider with the authority
     * packageName + ".provider", which must match a provider declared in the manifest, or
     * getUriForFile throws.
     */
    public void viewFileIntent(String path) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = map.getMimeTypeFromExtension(ext);
        Logger.Log("mimeType: " + MimeTypeMap.getFileExtensionFromUrl(path));
        Logger.Log("mimeType: " + type);

        android.net.Uri uri;

        uri = FileProvider.getUriForFile(G.context, G.context.getPackageName()+".provider", new File(path));

        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Every activity that can open the URI gets read and write access by package, explicitly.
        List<ResolveInfo> resInfoList = G.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            G.context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // setFlags replaces the flags set earlier, including the read grant, so access rests on
        // the per-package grants above.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Unlike the other launchers, this one shows a fixed toast and does not use the
            // listener.
            Toast.makeText(G.context,
                    "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    public void urlIntent(String strUrl){
        try {
            if (!strUrl.startsWith("http://") && !strUrl.startsWith("https://"))
                strUrl = "http://" + strUrl;
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(strUrl));
            activity.startActivity(browserIntent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * The coordinates are joined with their default string form, e.g. 35.7 and 51.4 give
     * "google.navigation:q=35.7,51.4", and the intent is pinned to the Google Maps package.
     */
    public void googleNavigationIntent(double lat , double lon ){
        try {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            activity.startActivity(mapIntent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    public void navigationIntent(double lat , double lon ){
        try {
            // A geo: URI with no package set, so any installed map app may handle it.
            Uri gmmIntentUri = Uri.parse("geo:" + lat + "," + lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            activity.startActivity(mapIntent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * Opens the system Wi-Fi settings screen.
     */
    public void wifiSettingIntent(){
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    public void wirelessSettingIntent(){
        try {
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * Opens the system data roaming settings screen.
     */
    public void dataSettingIntent(){
        try {
            activity.startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity != null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * The text is sent as text/plain with ACTION_SEND, started directly without wrapping it in a
     * chooser.
     */
    public void shareIntent(String textContent){
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, textContent);
            sendIntent.setType("text/plain");
            activity.startActivity(sendIntent);
        }catch (ActivityNotFoundException e) {
            if (onNotFoundActivity!= null)
                onNotFoundActivity.onNotFound();
        }
    }

    /**
     * Called when no installed activity can handle a launched intent.
     */
    public interface OnNotFoundActivity{
        void onNotFound();
    }
}

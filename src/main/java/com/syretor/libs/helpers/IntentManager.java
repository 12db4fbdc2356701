/*
 * Starts dialer, mail, browser and package-installer activities, reporting a missing handler
 * through an optional OnNotFoundActivity callback instead of throwing. newInstance stores the
 * activity that email, showUrl and install start from, while call takes its own activity.
 * setOnNotFoundActivity returns this so it can be chained after newInstance.
 */
package com.syretor.libs.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentManager {

    /**
     * Optional; while null, an ActivityNotFoundException is swallowed silently.
     */
    OnNotFoundActivity onNotFoundActivity;
    Activity activity;

    public IntentManager setOnNotFoundActivity(OnNotFoundActivity onNotFoundActivity) {
        this.onNotFoundActivity = onNotFoundActivity;
        return this;
    }

    public static IntentManager newInstance(Activity activity) {
        IntentManager intentManager = new IntentManager();
        intentManager.activity = activity;
        return intentManager;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call; this method
     * starts from the activity argument, not the stored one.
     */
    public void call(Activity activity, String phone_number) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phone_number));
            activity.startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            if (onNotFoundActivity != null) onNotFoundActivity.onNotFound();
        }
    }

    public void email(String  address){
        try {
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
            mailIntent.setData(Uri.parse("mailto:" + address));
            activity.startActivity(mailIntent);
        } catch (ActivityNotFoundException e) {
            if (onNotFoundActivity != null) onNotFoundActivity.onNotFound();
        }
    }

    public void showUrl(String url) {
        try {
            String httpString = "http://";
            String httpsString = "https://";

            if (!url.startsWith(httpString) && !url.startsWith(httpsString)) url = httpString + url;

            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(url));
            activity.startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            if (onNotFoundActivity != null) onNotFoundActivity.onNotFound();
        }
    }

    public void install(String filePath) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        }
        catch (ActivityNotFoundException e){
            if(onNotFoundActivity != null) onNotFoundActivity.onNotFound();
        }
    }

    /**
     * Invoked when no installed activity can handle the intent.
     */
    public interface OnNotFoundActivity{
        void onNotFound();
    }
}

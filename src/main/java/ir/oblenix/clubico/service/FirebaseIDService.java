/*
 * Saves each refreshed Firebase instance-ID token in app preferences under "fcm_token" and uploads
 * it to the server as an "android" device token. onTokenRefresh stores the token first because
 * sendRegistrationToServer reads it back from preferences.
 */
package ir.oblenix.clubico.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONObject;

public class FirebaseIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FCMService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.Log("Refreshed token: " + refreshedToken);
        AppPreferences.set("fcm_token",refreshedToken);
        sendRegistrationToServer();
    }

    private void sendRegistrationToServer() {
        // The token is read back with an empty default, so a missing or empty value skips the
        // upload. Both result callbacks are empty, so a failed request is not retried here.
        if(!AppPreferences.get("fcm_token","").isEmpty()){
            WebModule.updateToken(AppPreferences.get("fcm_token",""), "android", new OnResultListener() {
                @Override
                public void onError(String message, String requestUrl) {

                }

                @Override
                public void onSuccessfullyResponse(JSONObject response, String requestUrl) {

                }
            });
        }
    }
}

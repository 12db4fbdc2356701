/*
 * Builds JSON request bodies for the app's web endpoints, sends them with Volley and reports each
 * outcome to an OnResultListener: either the parsed reply object with its URL, or a message string
 * with the URL. Every public request method passes its method, URL and body to
 * createJsonObjectRequest. That method adds a Bearer header from the stored access token, sets the
 * retry policy, turns HTTP status codes and Volley error types into messages, and queues the
 * request. A 401 on most URLs goes through refreshToken, which stores a new token and replays the
 * request once with the replayed flag set. State is shared through AppPreferences keys
 * ("access_token", "refresh_token", "selected_city", "user") and the G fields selectedOrg, handler
 * and currentActivity.
 */
package ir.oblenix.clubico.webservice;

import android.net.http.AndroidHttpClient;
import android.os.Build;

import androidx.collection.ArrayMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppController;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.model.User;
import ir.oblenix.clubico.utility.CustomHurlStack;
import ir.oblenix.clubico.utility.OkHttpHurlStack;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own. All inputs come from the arguments, AppPreferences and G, so the
 * static methods can be called in any order.
 */
public class WebModule {

    /**
     * The reply goes only to the listener; nothing here stores it. The Authorization header is
     * added only when an access token is already saved.
     */
    public static void getUserInfo(OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.USER_INFO, null, onResultListener);
    }

    public static void updateProfile(String firstName, String lastName, String nationalCode, String birthDate, OnResultListener onResultListener) {
    }

    /**
     * Like the other body-building methods, a JSONException from put is only printed. In that case
     * no request is queued and the listener gets no callback.
     */
    public static void updateToken(String firebaseToken, String type, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("token", firebaseToken);
            params.put("type", type);
            createJsonObjectRequest(Request.Method.POST, Url.UPDATE_TOKEN, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * GET with no body, so the request is sent with a null body.
     */
    public static void getCategories(OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.GET_CATEGORIES, null, onResultListener);
    }

    /**
     * Same shape as getCategories, against Url.GET_IN_CATEGORIES.
     */
    public static void getInCategories(OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.GET_IN_CATEGORIES, null, onResultListener);
    }

    public static void getBankCards(OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            // The member id is read from the user stored under "user" at the moment the body is
            // built. That user must already be saved when this runs.
            params.put("member", AppPreferences.getUser("user").getId());
            createJsonObjectRequest(Request.Method.POST, Url.GET_BANK_CARDS, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void checkBankCard(String bankCardNumber, OnResultListener onResultListener) {
        // A non-empty number is added as one more path segment, so "1234" gives CHECK_BANK_CARD +
        // "/1234". An empty string requests the bare URL.
        createJsonObjectRequest(Request.Method.GET, Url.CHECK_BANK_CARD + ((!bankCardNumber.isEmpty()) ? "/" + bankCardNumber : ""), null, onResultListener);
    }

    public static void getChargeList(OnResultListener onResultListener) {
        // Sends "{}" as the body rather than null, so the POST carries a JSON body even with no
        // fields.
        createJsonObjectRequest(Request.Method.POST, Url.CHARGE_LIST, new JSONObject(), onResultListener);
    }

    /**
     * Builds a paged, filtered club list. current and rowCount page the results, search is always
     * put, and -1 marks an unset category or city. For example, city 5 stored, clubCategory -1,
     * search "", current 1, rowCount 10 gives
     * {"city":5,"search":"","current":1,"rowCount":10,"sort":[{"id":"desc"}]}, plus "organization"
     * when an organization is selected.
     */
    public static void getClubs(final int current, final int rowCount, final int clubCategory, final String search, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            // The stored city is read twice, once to test it against the -1 "unset" default and
            // once to send it.
            if (AppPreferences.get("selected_city", -1) != -1) {
                params.put("city", AppPreferences.get("selected_city", -1));
            }
            params.put("search", search);
            if (clubCategory != -1) {
                params.put("clubCategory", clubCategory);
            }
            params.put("current", current);
            params.put("rowCount", rowCount);
            // Sends the parent of the selected organization, not its own id. The null check must
            // come first because getParent is called on G.selectedOrg.
            if (G.selectedOrg != null && G.selectedOrg.getParent() != -1) {
                params.put("organization", G.selectedOrg.getParent());
            }

            // The sort is a one-element array, [{"id":"desc"}], asking for the highest ids first.
            JSONArray jsonArray = new JSONArray();
            JSONObject sortEntry = new JSONObject();
            sortEntry.put("id", "desc");
            jsonArray.put(sortEntry);

            params.put("sort", jsonArray);
            createJsonObjectRequest(Request.Method.POST, Url.GET_CLUBS, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Same body as getClubs with an extra optional clubSubCategory filter, also skipped when it is
     * -1, sent to Url.GET_IN_CLUBS.
     */
    public static void getInstallmentClubs(final int current, final int rowCount, final int clubCategory, int clubSubCategory, final String search, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            if (AppPreferences.get("selected_city", -1) != -1) {
                params.put("city", AppPreferences.get("selected_city", -1));
            }
            params.put("search", search);
            if (clubCategory != -1) {
                params.put("clubCategory", clubCategory);
            }
            if (clubSubCategory != -1) {
                params.put("clubSubCategory", clubSubCategory);
            }
            params.put("current", current);
            params.put("rowCount", rowCount);
            if (G.selectedOrg != null && G.selectedOrg.getParent() != -1) {
                params.put("organization", G.selectedOrg.getParent());
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject sortEntry = new JSONObject();
            sortEntry.put("id", "desc");
            jsonArray.put(sortEntry);

            params.put("sort", jsonArray);
            createJsonObjectRequest(Request.Method.POST, Url.GET_IN_CLUBS, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Looks a club up by its code string rather than a numeric id.
     */
    public static void clubInfo(String clubCode, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", clubCode);
            createJsonObjectRequest(Request.Method.POST, Url.CLUB_INFO, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The amount goes as a string exactly as given; no number parsing or formatting happens here.
     */
    public static void paymentRequest(final int club, int organization, String amount, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("club", club);
            params.put("organization", organization);
            params.put("amount", amount);
            createJsonObjectRequest(Request.Method.POST, Url.PAYMENT_REQUEST, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Unlike getClubs, no city or organization filter is added. The club id is always sent, and
     * the same id-descending sort is used.
     */
    public static void getProducts(final int current, final int rowCount, final int club, final String search, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("search", search);
            params.put("club", club);
            params.put("current", current);
            params.put("rowCount", rowCount);

            JSONArray jsonArray = new JSONArray();
            JSONObject sortEntry = new JSONObject();
            sortEntry.put("id", "desc");
            jsonArray.put(sortEntry);

            params.put("sort", jsonArray);
            createJsonObjectRequest(Request.Method.POST, Url.GET_PRODUCTS, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void getCities(OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.CITIES, null, onResultListener);
    }

    /**
     * An id of -1 requests the bare URL; any other id becomes a path segment, so 7 gives
     * ORGANIZATION_DETAIL + "/7".
     */
    public static void getOrganizationDetail(int id, OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.ORGANIZATION_DETAIL + ((id != -1) ? "/" + id : ""), null, onResultListener);
    }

    /**
     * Copies the User fields into the server's key names. getFather goes out as "fatherName" and
     * getBirthDate as "birthdate" in lower case.
     */
    public static void update(User user, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("firstName", user.getFirstName());
            params.put("lastName", user.getLastName());
            params.put("firstNameEn", user.getFirstNameEn());
            params.put("lastNameEn", user.getLastNameEn());
            params.put("address", user.getAddress());
            params.put("fatherName", user.getFather());
            params.put("nationalCode", user.getNationalCode());
            params.put("birthdate", user.getBirthDate());
            params.put("gender", user.getGender());
            createJsonObjectRequest(Request.Method.POST, Url.UPDATE, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The card number and organization come from the caller, while the member id comes from the
     * user stored under "user".
     */
    public static void addBankCard(String bankCardNumber, int organization, boolean isInstallmentCard, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            User user = AppPreferences.getUser("user");
            params.put("bankCardNumber", bankCardNumber);
            params.put("member", user.getId());
            params.put("organization", organization);
            params.put("isInstallmentCard", isInstallmentCard);
            createJsonObjectRequest(Request.Method.POST, Url.ADD_BANK_CARD, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Posts the gateway id, product id and target phone number for one charge purchase.
     */
    public static void buyCharge(int bankGid, int productId, String phone, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            // The gateway id is sent under the key "bank".
            params.put("bank", bankGid);
            params.put("id", productId);
            params.put("phone", phone);
            createJsonObjectRequest(Request.Method.POST, Url.GET_CHARGE, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Uses the same "bank" and "id" keys as buyCharge, plus the bill and payment identifiers as
     * strings.
     */
    public static void bill(int bankGid, int productId, String billId, String payId, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("bank", bankGid);
            params.put("billId", billId);
            params.put("payId", payId);
            params.put("id", productId);
            createJsonObjectRequest(Request.Method.POST, Url.BILL, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * card is a numeric card id and amount is passed through as a string.
     */
    public static void chargeCard(int card, String amount, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("card", card);
            params.put("amount", amount);
            createJsonObjectRequest(Request.Method.POST, Url.PAYMENT_CHARGE_CARD, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void getPackages(OnResultListener onResultListener) {
        createJsonObjectRequest(Request.Method.GET, Url.GET_PACKAGES, null, onResultListener);
    }

    /**
     * Starts the login flow with the number under "mobileNumber"; verification later sends the
     * same key with the code.
     */
    public static void checkPhone(String phoneNumber, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNumber", phoneNumber);
            createJsonObjectRequest(Request.Method.POST, Url.CHECK_PHONE, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void checkDiscount(String discountCode, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", discountCode);
            createJsonObjectRequest(Request.Method.POST, Url.CHECK_DISCOUNT, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    public static void selectOrganization(String orgCode, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", orgCode);
            createJsonObjectRequest(Request.Method.POST, Url.SELECT_ORGANIZATION, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * The discount key is left out when the code is empty, so "" sends {"package":packageId} only.
     * A non-empty code is added under "discount".
     */
    public static void choosePackage(int packageId, final String discountCode, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("package", packageId);
            if (!discountCode.isEmpty()) {
                params.put("discount", discountCode);
            }
            createJsonObjectRequest(Request.Method.POST, Url.CHOOSE_PACKAGE, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * A 400 or 401 on this URL reaches the listener as the wrong-code message instead of starting
     * a token refresh.
     */
    public static void verification(String phoneNumber, String code, OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("mobileNumber", phoneNumber);
            params.put("verificationCode", code);
            createJsonObjectRequest(Request.Method.POST, Url.VERIFICATION, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sends the stored refresh token, or "" if none is saved. createJsonObjectRequest adds no
     * Authorization header for this URL, and a 401 here logs the user out through ActivityMain.
     */
    public static void refreshToken(OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("refreshToken", AppPreferences.get("refresh_token", ""));
            createJsonObjectRequest(Request.Method.POST, Url.REFRESH_TOKEN, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Sends the stored refresh token. A 401 reply calls ActivityMain.logout instead of reaching
     * this listener.
     */
    public static void logout(OnResultListener onResultListener) {
        try {
            JSONObject params = new JSONObject();
            params.put("refreshToken", AppPreferences.get("refresh_token", ""));
            createJsonObjectRequest(Request.Method.POST, Url.LOG_OUT, params, onResultListener);
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Refreshes the access token and then replays the request that failed with 401. The replay
     * goes back through createJsonObjectRequest, so it picks up the new Authorization header. The
     * caller's listener gets the replay's result, or the error of a refresh that fails or answers
     * false; a 401 on the replay reaches it as an error instead of starting another refresh.
     */
    public static void refreshToken(final int method, final String lastUrl, final JSONObject params, OnResultListener onResultListener) {
        // The anonymous listener captures method, lastUrl, params and the caller's listener, so
        // the replay can be rebuilt after the refresh reply arrives.
        refreshToken(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                // The new token is read as result, then data[0].accessToken. A missing field at
                // any level falls back to a default, so a malformed reply stores an empty access
                // token. When result is false, nothing is stored, the original request is not
                // replayed and the caller gets the reply's message as an error.
                boolean result = getValue(jsonObject, "result", false);
                if (result) {
                    JSONArray data = getValue(jsonObject, "data", new JSONArray());
                    JSONObject obj = getValue(data, 0, new JSONObject());
                    String accessToken = getValue(obj, "accessToken", "");

                    AppPreferences.set("access_token", accessToken);

                    // retry the original request once the new token is stored
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on G.handler 5000 ms after the token is saved. Until then the
                            // caller's listener has received nothing.
                            Logger.Log("NEW ACCESS TOKET received");
                            createJsonObjectRequest(method, lastUrl, params, onResultListener, true);
                        }
                    }, 5000);
                } else {
                    // This calls the anonymous listener's own onError below, so the caller sees
                    // lastUrl rather than the refresh URL.
                    onError(getMessage(jsonObject), requestUrl);
                }


            }

            @Override
            public void onError(String message, String requestUrl) {
                // requestUrl is ignored here so that errors report the URL the caller originally
                // asked for.
                if (onResultListener != null)
                    onResultListener.onError(message, lastUrl);
            }
        });
    }

    //{{{{{{{{{{{{{{{{{{{{{{{{{{{ Parameters Method }}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}
    public static int getValue(JSONObject jsonObject, String key, int defaultValue) {
        // Returns the default when the object is null, the key is absent or the value is JSON
        // null. getInt also turns a numeric string such as "12" into 12. A value it cannot
        // convert, such as "abc", is printed and replaced by the default.
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * The bound check returns the default for any index at or past the end; a two-element array at
     * index 2 gives the default. getString also turns a non-string element into its text.
     */
    public static String getValue(JSONArray jsonArray, int index, String defaultValue) {
        if (jsonArray == null || jsonArray.length() <= index)
            return defaultValue;
        try {
            return jsonArray.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns the nested array at the index. An element of another type raises JSONException,
     * which is printed, and the default is returned.
     */
    public static JSONArray getValue(JSONArray jsonArray, int index, JSONArray defaultValue) {
        if (jsonArray == null || jsonArray.length() <= index)
            return defaultValue;
        try {
            return jsonArray.getJSONArray(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * refreshToken uses this overload to read data[0]. An empty data array gives the default
     * object instead of an exception.
     */
    public static JSONObject getValue(JSONArray jsonArray, int index, JSONObject defaultValue) {
        if (jsonArray == null || jsonArray.length() <= index)
            return defaultValue;
        try {
            return jsonArray.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same rules as the int overload, read with getLong for values too large for an int.
     */
    public static long getValue(JSONObject jsonObject, String key, long defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same rules as the int overload, read with getDouble.
     */
    public static double getValue(JSONObject jsonObject, String key, double defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * getString turns a present non-string value into its text, so 42 comes back as "42" and not
     * as the default.
     */
    public static String getValue(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * The "message" of a reply whose result is false, or the unknown-error text when it has none.
     */
    public static String getMessage(JSONObject jsonObject) {
        // A present but empty "message" is returned as "". Only a missing or null message falls
        // back to the unknown-error resource.
        return getValue(jsonObject, "message", G.resources.getString(R.string.rm_unknown_error));
    }

    /**
     * getBoolean also accepts the strings "true" and "false"; other values fall back to the
     * default.
     */
    public static boolean getValue(JSONObject jsonObject, String key, boolean defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns the array under the key, or the default if the key is missing, null or holds
     * something that is not an array.
     */
    public static JSONArray getValue(JSONObject jsonObject, String key, JSONArray defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Returns the object under the key, or the default if the key is missing, null or holds
     * something that is not an object.
     */
    public static JSONObject getValue(JSONObject jsonObject, String key, JSONObject defaultValue) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key))
            return defaultValue;
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
    //}}}}}}}}}}}}}}}}}}}}}}}}}}}}}} End }}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}}

    //region Volley
    private static void createJsonObjectRequest(int method, final String url, JSONObject params, final OnResultListener onResultListener) {
        // Every public method enters here with replayed false, so their first 401 may start a
        // token refresh.
        createJsonObjectRequest(method, url, params, onResultListener, false);
    }

    /** replayed: this is the one replay after a token refresh, so its 401 is not refreshed again. */
    private static void createJsonObjectRequest(int method, final String url, JSONObject params, final OnResultListener onResultListener, final boolean replayed) {

        Logger.Log(url);
        if (params != null)
            Logger.Log("params : " + params);
        // One map is built per request, and getHeaders returns this same map on every retry. A
        // retry therefore keeps the token read here, while the post-refresh replay builds a new
        // map with the new token.
        final Map<String, String> headers = new ArrayMap<>();
        // Skips the header when no token is stored, and on the refresh URL, so the refresh call
        // carries only the refresh token in its body.
        if (!AppPreferences.get("access_token", "").isEmpty() && !url.contains(Url.REFRESH_TOKEN))
            headers.put("Authorization", "Bearer " + AppPreferences.get("access_token", ""));
        // Only the header names are logged, not the token value.
        Logger.Log("header : " + headers.keySet().toString());
        Logger.Log("method : " + method);

        // params becomes the JSON text body, or no body when null. Both callbacks below close over
        // url and onResultListener.
        Utf8JsonRequest jsonObjReq = new Utf8JsonRequest(method, url, params,
                response -> {
                    Logger.Log("response : " + response.toString());
                    if (onResultListener != null)
                        onResultListener.onSuccessfullyResponse(response, url);
                },
                error -> {
                    error.printStackTrace();
                    Logger.Log("error : " + error.toString());
                    Logger.Log("error : " + error.getMessage());

                    // The error body is decoded as UTF-8 only for the log. The listener gets a
                    // fixed message, not the server's text.
                    if (error.networkResponse != null) {
                        Logger.Log("error code: " + error.networkResponse.statusCode);
                        if (error.networkResponse.data != null) {
                            try {
                                String errorMessage = new String(error.networkResponse.data, "UTF-8");
                                Logger.Log("error message: " + errorMessage);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Status checks run in the order 400, 401, 403, 429. Only then are Volley
                    // error types checked, so a status reply such as 500 falls to the ServerError
                    // branch.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                        // On the verification URL a 400 means the code was rejected, so a specific
                        // message replaces the generic one.
                        if (url.contains(Url.VERIFICATION)) {
                            if (onResultListener != null)
                                onResultListener.onError(G.resources.getString(R.string.verification_code_is_wrong), url);
                        } else {
                            if (onResultListener != null)
                                onResultListener.onError(G.resources.getString(R.string.rm_unknown_error), url);
                        }
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        // Branch order matters. The verification, logout and refresh URLs are
                        // handled before the replayed flag, so a 401 on those never reaches the
                        // refresh flow.
                        if (url.contains(Url.VERIFICATION)) {
                            if (onResultListener != null)
                                onResultListener.onError(G.resources.getString(R.string.verification_code_is_wrong), url);
                        } else if (url.contains(Url.LOG_OUT)) {
                            if (G.currentActivity != null)
                                ((ActivityMain) G.currentActivity).logout();
                        } else if (url.contains(Url.REFRESH_TOKEN)) {
                            if (G.currentActivity != null)
                                ((ActivityMain) G.currentActivity).logout();
                        } else if (replayed) {
                            if (onResultListener != null)
                                onResultListener.onError(G.resources.getString(R.string.rm_unknown_error), url);
                        } else {
                            // Any other 401 starts the refresh flow, which replays this same
                            // method, url and params once a new token arrives. A 401 on the
                            // refresh call itself logs out instead, and one on the replay goes to
                            // the listener above, so refreshing cannot repeat through this branch.
                            refreshToken(method, url, params, onResultListener);
                        }
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                        // 403 maps to a fixed literal message instead of a string resource.
                        if (onResultListener != null)
                            onResultListener.onError("متاسفانه دسترسی استفاده از این امکان را ندارید", url);
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 429) {
                        // 429 likewise maps to a fixed literal message.
                        if (onResultListener != null)
                            onResultListener.onError("متاسفانه تا مدتی امکان استفاده از سیستم برای شما وجود ندارد", url);
                    } else if (error != null && (error instanceof NoConnectionError || error instanceof TimeoutError)) {
                        if (onResultListener != null)
                            onResultListener.onError(G.resources.getString(R.string.rm_no_internet_connection), url);
                    } else if (error != null && (error instanceof ServerError)) {
                        if (onResultListener != null)
                            onResultListener.onError(G.resources.getString(R.string.rm_server_error), url);
                    } else {
                        // Covers everything else, such as a ParseError when the reply body is not
                        // a JSON object.
                        if (onResultListener != null)
                            onResultListener.onError(G.resources.getString(R.string.rm_unknown_error), url);
                    }
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

        };

        // The policy uses a 10000 ms timeout, one retry and a backoff multiplier of 1.0, so the
        // retry waits 20000 ms. It is set before queuing, as a dispatcher may take the request at
        // once.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));

        // PATCH requests go through their own queue with a stack chosen by API level
        if (method == Request.Method.PATCH) {
            HttpStack httpStack;
            // Picks the stack by API level: above 19 uses CustomHurlStack, 9 through 19 uses
            // OkHttpHurlStack, and below 9 uses HttpClientStack. For example, API 21 takes the
            // first branch and API 16 the second.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                httpStack = new CustomHurlStack();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                httpStack = new OkHttpHurlStack();
            } else {
                httpStack = new HttpClientStack(AndroidHttpClient.newInstance("Android"));
            }
            // A new RequestQueue with its own dispatchers is created for each PATCH call, separate
            // from the AppController queue.
            RequestQueue queue = Volley.newRequestQueue(G.context, httpStack);
            queue.add(jsonObjReq);
        } else {
            // All other methods share the AppController queue under the tag "tag_json_obj".
            AppController.getInstance().addToRequestQueue(jsonObjReq, "tag_json_obj");
        }
    }

    /**
     * Array counterpart of Utf8JsonRequest. It sends the same text body but parses the reply as a
     * JSONArray.
     */
    public static class Utf8JsonArrayRequest extends JsonRequest<JSONArray> {
        public Utf8JsonArrayRequest(int method, String url, JSONObject requestBody,
                                    Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            // A null body is passed as null, so the request is sent without a body.
            super(method, url, (requestBody == null) ? null : requestBody.toString(), listener, errorListener);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            try {
                // The bytes are decoded as UTF-8 whatever charset the response headers name.
                String jsonString = new String(response.data, "UTF-8");
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException errorUte) {
                return Response.error(new ParseError(errorUte));
            } catch (JSONException errorJse) {
                return Response.error(new ParseError(errorJse));
            }
        }
    }

    /**
     * Object request that decodes replies as UTF-8 and sends every error to the listener given at
     * construction.
     */
    public static class Utf8JsonRequest extends JsonRequest<JSONObject> {

        /**
         * Kept here so deliverError below can call it directly.
         */
        private Response.ErrorListener errorListener;

        public Utf8JsonRequest(int method, String url, JSONObject requestBody, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
            super(method, url, (requestBody == null) ? null : requestBody.toString(), listener, errorListener);
            this.errorListener = errorListener;
        }

        /**
         * Forwards each delivered error to the stored listener; a null listener drops it.
         */
        @Override
        public void deliverError(VolleyError error) {
            if (errorListener != null)
                errorListener.onErrorResponse(error);
        }

        /**
         * Cache headers come from the response. An empty body, as in a 204 reply, fails new
         * JSONObject and becomes a ParseError, which the error handler reports as the
         * unknown-error message.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String jsonString = new String(response.data, "UTF-8");
                Logger.Log("PARSE: " + jsonString);
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException errorUte) {
                return Response.error(new ParseError(errorUte));
            } catch (JSONException errorJse) {
                return Response.error(new ParseError(errorJse));
            }
        }
    }
    //endregion
}

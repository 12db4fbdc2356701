package ir.oblenix.clubico.webservice;

import org.json.JSONObject;

/**
 * Callback for a request whose response is a JSON object; requestUrl identifies which request
 * answered.
 */
public interface OnResultListener {
    void onError(String message,String requestUrl);
    void onSuccessfullyResponse(JSONObject jsonObject,String requestUrl);
}

package ir.oblenix.clubico.webservice;

import org.json.JSONObject;

/**
 * Callback for a request whose response is a JSON object; requestCode identifies which request
 * answered.
 */
public interface OnResultListener {
    void onError(String requestCode,String message);
    void onSuccessfullyResponse(JSONObject jsonObject,String requestCode);
}

package ir.oblenix.clubico.webservice;

import org.json.JSONArray;

/**
 * Callback for a request whose response is a JSON array; requestCode tells callers sharing one
 * listener which request answered.
 */
public interface OnResultArrayListener {

    void onError(String requestCode, String message);

    void onSuccessfullyResponse(JSONArray jsonArray, String requestCode);
}

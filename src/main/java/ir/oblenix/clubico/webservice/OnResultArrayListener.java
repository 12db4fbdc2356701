package ir.oblenix.clubico.webservice;

import org.json.JSONArray;

/**
 * Callback for a request whose response is a JSON array; requestUrl tells callers sharing one
 * listener which request answered.
 */
public interface OnResultArrayListener {

    void onError(String message, String requestUrl);

    void onSuccessfullyResponse(JSONArray jsonArray, String requestUrl);
}

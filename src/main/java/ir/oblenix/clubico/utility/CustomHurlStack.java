package ir.oblenix.clubico.utility;

import com.android.volley.toolbox.HurlStack;

/**
 * Volley's HttpURLConnection stack, used by WebModule for PATCH requests on newer API levels.
 */
public class CustomHurlStack extends HurlStack {

    /**
     * Adds nothing to HurlStack; it only gives WebModule a separate type to choose.
     */
    public CustomHurlStack() {
        super();
    }
}

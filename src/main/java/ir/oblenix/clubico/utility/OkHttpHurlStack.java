package ir.oblenix.clubico.utility;

import com.android.volley.toolbox.HurlStack;

/**
 * Stack WebModule picks for PATCH requests on API 9-19. okhttp 2.7.5's core jar has no
 * OkUrlFactory (that lives in okhttp-urlconnection), so connections are opened by HurlStack.
 */
public class OkHttpHurlStack extends HurlStack {

    /**
     * Behaves exactly as HurlStack; no OkHttp class is used here.
     */
    public OkHttpHurlStack() {
        super();
    }
}

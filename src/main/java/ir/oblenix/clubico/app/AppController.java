package ir.oblenix.clubico.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Base Application: keeps the process-wide instance and one shared Volley request queue.
 */
public class AppController extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static AppController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * The queue is created on first use, with the application context so it outlives activities.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The Volley tag, by which queued requests can later be cancelled together.
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}

/*
 * Fetches the city list from the web service each time the view is created, and builds one
 * tappable row per city. A spinner is shown while the request runs and is hidden on success and on
 * error. The listener set with setOnSelectCity is optional and is told only the city's name; the
 * id goes to the preferences.
 */
package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.ybq.android.spinkit.SpinKitView;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.OnResultListener;
import ir.oblenix.clubico.webservice.WebModule;

/**
 * Lists the cities from the server. A tapped city is stored as "selected_city", which the club
 * lists send with their next request, and its name is reported to the listener before the dialog
 * closes.
 */
public class DialogSelectCity extends DialogBase {

    private UI ui;
    /**
     * May be null; a tap then only stores the city and closes.
     */
    private OnSelectCity onSelectCity;

    public void setOnSelectCity(OnSelectCity listener) {
        onSelectCity = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_select_city, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // Clears any rows left in the layout so each opening starts from an empty list before the
        // request adds rows.
        ui.layoutItems.removeAllViews();
        getCities();
    }

    @Override
    public void setOnClicks() {

    }

    private void getCities() {
        // Hidden again in both callbacks, so the spinner never outlives the request.
        ui.progress.setVisibility(View.VISIBLE);
        WebModule.getCities(new OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject jsonObject, String requestUrl) {
                ui.progress.setVisibility(View.GONE);
                // A response whose "result" is false or missing adds no rows and shows no message.
                if (WebModule.getValue(jsonObject, "result", false)) {
                    JSONArray data = WebModule.getValue(jsonObject, "data", new JSONArray());
                    for (int i = 0; i < data.length(); i++) {
                        // A malformed entry becomes an empty object, which gives the row id -1 and
                        // an empty title.
                        JSONObject city = WebModule.getValue(data, i, new JSONObject());
                        addCity(WebModule.getValue(city, "id", -1), WebModule.getValue(city, "title", ""));
                    }
                }
            }

            @Override
            public void onError(String message, String requestUrl) {
                // The failure message goes to the hosting ActivityMain as a toast; the list stays
                // empty.
                ui.progress.setVisibility(View.GONE);
                ((ActivityMain) activity).showToast(message);
            }
        });
    }

    /**
     * Adds one row; the city stored as "selected_city" is marked.
     */
    private void addCity(final int id, final String name) {
        addRow(ui.layoutItems, name, id == AppPreferences.get("selected_city", -1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved before the listener runs, so a listener that reads
                // "selected_city" already sees the new id.
                AppPreferences.set("selected_city", id);
                if (onSelectCity != null)
                    onSelectCity.onSelect(name);
                dismiss();
            }
        });
    }

    public class UI extends UIHelper {

        public LinearLayout layoutItems;
        public SpinKitView progress;

        public UI(View view) {
            super(view);
        }
    }

    public interface OnSelectCity {
        void onSelect(String city);
    }
}

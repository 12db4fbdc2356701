/*
 * Lets the user identify a club by typing its code or scanning a QR code, then looks the club up
 * on the server and hands the result to a registered listener. The scan button asks for camera
 * permission and, if it is granted, has the host activity start the scan. The scanned text arrives
 * in onActivityResult, is written into the code field, and triggers the same lookup as the send
 * button. getClubInfo builds a Club from the first data entry of the response and stores it in the
 * club field before deciding whether to pass it on.
 */
package ir.oblenix.clubico.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.Logger;
import ir.oblenix.clubico.app.PermissionControl;
import ir.oblenix.clubico.custom_view.CustomEditText;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.WebModule;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentScanQRCode extends FragmentBase {
    private UI ui;
    private OnResultListener onResultListener;
    /**
     * Holds the club from the latest lookup whose response had a true result; it is replaced even
     * when its id is not positive and the listener is not called.
     */
    Club club;

    /**
     * Called only from getClubInfo, and only with a club whose id is greater than zero.
     */
    public interface OnResultListener {
        void onResult(Club club);
    }

    /**
     * There is one listener slot, so a later call replaces the earlier listener, and null turns
     * result delivery off.
     */
    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_scan_qrcode, container, false);
        ui = new UI(view);
        init();
        return view;
    }

    /**
     * init and the other methods use these fields directly, so they must be non-null once this
     * constructor returns.
     */
    public class UI extends UIHelper {
        public LinearLayout layoutItems;
        public FrameLayout frameScan, frameSend;
        public ImageView imgScan, imgSend;
        public SpinKitView progressSend;
        public CustomEditText edtCode;

        public UI(View view) {
            super(view);
        }
    }

    private void init() {
        // Both views start hidden so the enter animations below reveal them rather than running on
        // views already on screen.
        ui.layoutItems.setVisibility(View.INVISIBLE);
        ui.frameScan.setVisibility(View.INVISIBLE);
        // post runs the animations on a later pass of the UI thread, after onCreateView has
        // returned the view.
        ui.layoutItems.post(new Runnable() {
            @Override
            public void run() {
                startXFadeEnterAnimation(300, ui.layoutItems, null, true);
                startScaleEnterAnimation(600, ui.frameScan, null, true);
            }
        });
    }

    private void getClubInfo() {
        // The send icon is hidden and the spinner shown while the request runs; both callbacks
        // undo this first, whatever the outcome.
        ui.imgSend.setEnabled(false);
        ui.imgSend.setVisibility(View.INVISIBLE);
        ui.progressSend.setVisibility(View.VISIBLE);
        // The code is read at the moment of the call, so after a scan it is the text written by
        // onActivityResult.
        WebModule.clubInfo(ui.edtCode.getText().toString(), new ir.oblenix.clubico.webservice.OnResultListener() {
            @Override
            public void onSuccessfullyResponse(JSONObject response, String requestUrl) {
                ui.imgSend.setEnabled(true);
                ui.imgSend.setVisibility(View.VISIBLE);
                ui.progressSend.setVisibility(View.INVISIBLE);

                // A false result only restores the button; no message is shown and the listener is
                // not called.
                if (WebModule.getValue(response, "result", false)) {
                    // Each getValue falls back to an empty array or object, so a missing data
                    // array yields an empty club object and an id of -1, which takes the toast
                    // branch below.
                    JSONArray data = WebModule.getValue(response, "data", new JSONArray());
                    JSONObject item = WebModule.getValue(data, 0, new JSONObject());
                    JSONObject jsonClub = WebModule.getValue(item, "club", new JSONObject());

                    club = new Club();
                    club.setId(WebModule.getValue(jsonClub, "id", -1));
                    club.setName(WebModule.getValue(jsonClub, "name", ""));
                    club.setArea(WebModule.getValue(jsonClub, "area", ""));
                    club.setCategoryName(WebModule.getValue(jsonClub, "clubCategory", ""));
                    club.setLogo(WebModule.getValue(jsonClub, "logo", ""));
                    club.setDefaultLogo(WebModule.getValue(jsonClub, "defaultLogo", ""));
                    club.setLatitude(WebModule.getValue(jsonClub, "latitude", 0.0));
                    club.setLongitude(WebModule.getValue(jsonClub, "longitude", 0.0));

                    // Example: "id": 15 goes to the listener, while a missing id (-1) or "id": 0
                    // shows the toast.
                    if (club.getId() > 0) {
                        if (onResultListener != null)
                            onResultListener.onResult(club);
                    } else {
                        ((ActivityMain) activity).showToast("\u06a9\u062f \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a!");
                    }
                }
            }

            @Override
            public void onError(String msg, String requestUrl) {
                ui.imgSend.setEnabled(true);
                ui.imgSend.setVisibility(View.VISIBLE);
                ui.progressSend.setVisibility(View.INVISIBLE);
                ((ActivityMain) activity).showToast(msg);
            }
        });
    }

    @Override
    public void setOnClicks() {
        ui.imgScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 121 is the request code passed through to the callbacks; neither callback reads
                // it.
                PermissionControl.requestPermission(121, Manifest.permission.CAMERA, new PermissionControl.OnRequestPermissionsCallback() {
                    @Override
                    public void onAllowed(int requestCode, String[] permission, int[] grantResult) {
                        ((ActivityMain) activity).scan();
                    }

                    @Override
                    public void onDenied(int requestCode, String[] permission, int[] grantResult) {
                        ((ActivityMain) activity).showToast("\u0628\u0631\u0627\u06cc \u0627\u0633\u06a9\u0646 \u06a9\u062f \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0644\u0637\u0641\u0627 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062f\u0648\u0631\u0628\u06cc\u0646 \u0631\u0627 \u0641\u0639\u0627\u0644 \u0646\u0645\u0627\u06cc\u06cc\u062f");
                    }
                });
            }
        });

        ui.frameSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValid()) {
                    getClubInfo();
                }
            }
        });
    }

    private boolean isValid() {
        // Only an empty string fails; a code made of spaces passes and is sent as typed.
        if (ui.edtCode.getText().toString().isEmpty()) {
            ((ActivityMain) activity).showToast("\u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.Log("qr code result");
        // ZXing returns null when the request code is not its own scan request, so other results
        // fall through to the base class.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {
            // Contents are null when the scan ends without a code, such as when the user backs
            // out, and then the field and the server are left untouched.
            if (result.getContents() != null) {
                ui.edtCode.setText(result.getContents());
                getClubInfo();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

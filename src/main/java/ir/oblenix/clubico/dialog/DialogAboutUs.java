/*
 * onCreateView inflates the layout, binds its views through UI, then fills them and wires the
 * close button, so the views exist before initialize and setOnClicks touch them. The name comes
 * from string resources, and the version comes from the package manager, reached through the
 * activity that DialogBase stores in onAttach.
 */
package ir.oblenix.clubico.dialog;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * About card: the app name, the installed version and a line about the app.
 */
public class DialogAboutUs extends DialogBase {

    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_about_us, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        ui.txtAppName.setText(G.resources.getString(R.string.app_name));
        try {
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            // The version name is shown after a fixed label and a space.
            ui.txtVersion.setText("نسخه " + version);
        } catch (PackageManager.NameNotFoundException e) {
            // Cannot happen for the app's own package; the version line then stays empty.
            e.printStackTrace();
        }
    }

    @Override
    public void setOnClicks() {
        ui.frameClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only dismisses the dialog; nothing is reported to the caller.
                dismiss();
            }
        });
    }

    public class UI extends UIHelper {

        public CustomTextView txtAppName, txtVersion;
        public FrameLayout frameClose;

        public UI(View view) {
            super(view);
        }
    }
}

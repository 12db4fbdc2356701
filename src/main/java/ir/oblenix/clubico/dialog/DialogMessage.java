package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * Confirmation dialog with a message and two buttons. The texts come from the "title", "submit"
 * and "cancel" arguments and the button text colours from the "submitColor" and "cancelColor"
 * colour resource ids. Both buttons only report to the listener: the caller decides when to
 * dismiss, and may first show the loading state while its request runs.
 */
public class DialogMessage extends DialogBase {

    private UI ui;
    /**
     * Not kept in the arguments. A dialog recreated by the system has no listener until the caller
     * sets it again, and its buttons then do nothing.
     */
    private OnResultListener onResultListener;

    public void setOnResultListener(OnResultListener listener) {
        onResultListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_message, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // Without arguments the layout's own texts stay.
        if (getArguments() != null) {
            // Values must be Strings; a missing key gives null and an empty text.
            ui.txtTitle.setText((String) getArguments().getSerializable("title"));
            ui.txtSubmit.setText((String) getArguments().getSerializable("submit"));
            ui.txtCancel.setText((String) getArguments().getSerializable("cancel"));
            // Without a colour argument the button keeps the colour of the layout.
            if (getArguments().containsKey("submitColor"))
                ui.txtSubmit.setTextColor(G.resources.getColor((Integer) getArguments().getSerializable("submitColor")));
            if (getArguments().containsKey("cancelColor"))
                ui.txtCancel.setTextColor(G.resources.getColor((Integer) getArguments().getSerializable("cancelColor")));
        }
    }

    @Override
    public void setOnClicks() {
        ui.frameSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click does nothing and the dialog stays open.
                if (onResultListener != null)
                    onResultListener.onResult(true);
            }
        });
        ui.frameCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onResultListener != null)
                    onResultListener.onResult(false);
            }
        });
    }

    /**
     * Shows the spinner in place of the submit text. Both buttons are disabled while loading so
     * the request cannot be sent twice or raced by cancel.
     */
    public void setLoading(boolean loading) {
        // INVISIBLE rather than GONE keeps the button's size, so it does not jump while loading.
        ui.progressSubmit.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        ui.txtSubmit.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        ui.frameSubmit.setEnabled(!loading);
        ui.frameCancel.setEnabled(!loading);
    }

    public class UI extends UIHelper {

        public CustomTextView txtTitle, txtSubmit, txtCancel;
        public FrameLayout frameSubmit, frameCancel;
        public SpinKitView progressSubmit;

        public UI(View view) {
            super(view);
        }
    }

    public interface OnResultListener {
        /**
         * true for submit, false for cancel.
         */
        void onResult(boolean result);
    }
}

package ir.oblenix.clubico.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;

/**
 * Base class for the app's centred dialogs. It keeps the host activity given on attach, removes
 * the window title and background so each layout draws its own rounded card, and stretches the
 * window to the screen width (the layouts keep a margin around the card).
 */
public abstract class DialogBase extends DialogFragment {

    protected Activity activity;
    protected View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the content is set, so it is done here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent so that only the layout's own card, with its corners, is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown as an embedded view instead of a dialog.
        if (dialog != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds a row of layout_item_dialog_row to items with the name, marked in red with a tick when
     * selected, and returns it for the caller's click listener.
     */
    protected View addRow(ViewGroup items, String name, boolean selected) {
        // Inflated against items for its layout params but not attached; addView below attaches
        // it.
        View rowView = G.inflater.inflate(R.layout.layout_item_dialog_row, items, false);
        TextView txtName = rowView.findViewById(R.id.txtName);
        txtName.setText(name);
        if (selected) {
            // Unselected rows keep the layout's colour and hidden tick.
            txtName.setTextColor(G.resources.getColor(R.color.colorRed));
            rowView.findViewById(R.id.imgSelected).setVisibility(View.VISIBLE);
        }
        items.addView(rowView);
        return rowView;
    }

    /**
     * Wires the click listeners. Subclasses call it from onCreateView once their views exist.
     */
    public abstract void setOnClicks();
}

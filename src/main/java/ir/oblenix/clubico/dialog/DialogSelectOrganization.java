/*
 * Builds one row per organization of the user stored in AppPreferences, and marks the row whose id
 * equals selectedOrg. A tap passes that Organization to the optional listener and closes the
 * dialog. The selection is set from outside with setSelectedOrg before the view is created, since
 * rows are built once in initialize.
 */
package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.AppPreferences;
import ir.oblenix.clubico.model.Organization;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * Lists the stored user's organizations, marks the one whose id was given with setSelectedOrg,
 * and reports a tapped one to the listener before closing.
 */
public class DialogSelectOrganization extends DialogBase {

    private UI ui;
    /**
     * -1 marks none.
     */
    private int selectedOrg = -1;
    /**
     * May be null; a tap then only closes the dialog.
     */
    private OnShopSelectedListener onShopSelectedListener;

    public void setSelectedOrg(int selectedOrg) {
        this.selectedOrg = selectedOrg;
    }

    public void setOnShopSelectedListener(OnShopSelectedListener listener) {
        onShopSelectedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_select_organization, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        setupOrganizations();
    }

    @Override
    public void setOnClicks() {

    }

    private void setupOrganizations() {
        // Clears the layout first so the rows are not added a second time on top of existing ones.
        ui.layoutItems.removeAllViews();
        // A user with no organizations gives an empty dialog with nothing to tap.
        for (final Organization organization : AppPreferences.getUser("user").getOrganizations()) {
            addRow(ui.layoutItems, organization.getName(), organization.getId() == selectedOrg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onShopSelectedListener != null)
                        onShopSelectedListener.onSelected(organization);
                    dismiss();
                }
            });
        }
    }

    public class UI extends UIHelper {

        public LinearLayout layoutItems;

        public UI(View view) {
            super(view);
        }
    }

    public interface OnShopSelectedListener {
        void onSelected(Organization org);
    }
}

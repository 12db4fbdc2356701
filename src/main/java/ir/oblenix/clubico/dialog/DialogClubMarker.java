package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.fragment.FragmentClubDetail;
import ir.oblenix.clubico.fragment.FragmentInClubDetail;
import ir.oblenix.clubico.fragment.FragmentInstallmentClubs;
import ir.oblenix.clubico.model.Club;
import ir.oblenix.clubico.utility.ImageHelper;
import ir.oblenix.clubico.utility.UIHelper;
import ir.oblenix.clubico.webservice.Url;

/**
 * Card for a club tapped on the map: logo, name and area, and a button that opens the club's
 * detail screen the way the list rows do.
 */
public class DialogClubMarker extends DialogBase {

    private UI ui;
    private Club club;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_club_marker, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // The "club" argument is required; there is no null check.
        club = (Club) getArguments().getSerializable("club");
        // The club's own logo, or the default logo when it has none, as in the lists.
        if (club.getLogo().isEmpty())
            ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getDefaultLogo(), ui.imgLogo, R.drawable.transparent);
        else
            ImageHelper.loadImage(Url.BASE_URL_IMAGE + club.getLogo(), ui.imgLogo, R.drawable.transparent);
        ui.txtName.setText(club.getName());
        ui.txtAddress.setText(club.getArea());
    }

    @Override
    public void setOnClicks() {
        ui.frameDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both club maps show this dialog with only the club, so the screen under it tells
                // which detail screen to open: instalment clubs have their own.
                Fragment screen = getParentFragmentManager().findFragmentById(R.id.frameContainer);
                Bundle bundle = new Bundle();
                bundle.putSerializable("club", club);
                // Dismissed first so the dialog does not stay over the detail screen.
                dismiss();
                // Any other screen, or none, opens the ordinary club detail.
                if (screen instanceof FragmentInstallmentClubs)
                    ActivityMain.openFragment(new FragmentInClubDetail(), true, "fragment_in_club_detail", bundle);
                else
                    ActivityMain.openFragment(new FragmentClubDetail(), true, "fragment_club_detail", bundle);
            }
        });
    }

    public class UI extends UIHelper {

        public ImageView imgLogo;
        public CustomTextView txtName, txtAddress;
        public FrameLayout frameDetail;

        public UI(View view) {
            super(view);
        }
    }
}

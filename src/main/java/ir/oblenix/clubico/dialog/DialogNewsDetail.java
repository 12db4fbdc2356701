/*
 * onCreateView inflates the layout, binds the views through UI, fills them from the News passed in
 * the arguments, and makes the close button dismiss the dialog.
 */
package ir.oblenix.clubico.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.oblenix.clubico.R;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.model.News;
import ir.oblenix.clubico.utility.UIHelper;

/**
 * Shows one news item from the "news" argument: its title and its full text.
 */
public class DialogNewsDetail extends DialogBase {

    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_news_detail, container, false);
        initialize();
        setOnClicks();
        return view;
    }

    private void initialize() {
        ui = new UI(view);
        // Callers must set arguments holding a News under "news": with no arguments getArguments()
        // is null and this throws, and a value of another type fails the cast.
        News news = (News) getArguments().getSerializable("news");
        ui.txtTitle.setText(news.getTitle());
        ui.txtDescription.setText(news.getDescription());
    }

    @Override
    public void setOnClicks() {
        ui.frameClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only dismisses the dialog; nothing is returned to whoever showed it.
                dismiss();
            }
        });
    }

    public class UI extends UIHelper {

        public CustomTextView txtTitle, txtDescription;
        public FrameLayout frameClose;

        public UI(View view) {
            super(view);
        }
    }
}

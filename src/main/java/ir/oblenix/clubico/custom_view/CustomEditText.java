/*
 * Every constructor calls super and then init, so the typeface is set however the view is built,
 * from code or from XML.
 */
package ir.oblenix.clubico.custom_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import ir.oblenix.clubico.app.G;

/**
 * AppCompatEditText drawn with the app's default typeface (G.typeface), once G has loaded it.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The typeface is checked only once, so a view built while G.typeface is null keeps the
        // theme font.
        if (G.typeface != null)
            setTypeface(G.typeface);
    }
}

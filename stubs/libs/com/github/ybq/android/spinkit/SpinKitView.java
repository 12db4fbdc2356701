// A small stand-in for SpinKit (com.github.ybq:Android-SpinKit), written from this app's calls:
// the app only shows and hides it and hands it on as a ProgressBar.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * An indeterminate ProgressBar in place of the animated SpinKit spinner.
 */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Ignores the SpinKit_Style and SpinKit_Color attributes that the library reads.
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}

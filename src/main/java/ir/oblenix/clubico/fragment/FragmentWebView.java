/*
 * Shows a web page whose address and title arrive as the "link" and "title" arguments. Setup runs
 * 500 ms after the view is created, through G.handler. WebViewClass loads every followed link in
 * the same view and shows the spinner for each navigation. It hides the spinner when a page
 * finishes and cancels loads with certificate errors. On a load error it replaces the page with an
 * inline message holding the error code and description.
 */
package ir.oblenix.clubico.fragment;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.SpinKitView;

import ir.oblenix.clubico.ActivityMain;
import ir.oblenix.clubico.FragmentBase;
import ir.oblenix.clubico.R;
import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.custom_view.CustomTextView;
import ir.oblenix.clubico.utility.UIHelper;

public class FragmentWebView extends FragmentBase {

    private UI ui;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_view, container, false);

        ui = new UI(view);

        // init is posted with a 500 ms delay on G.handler, so arguments, settings and the spinner
        // are applied only after that wait.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        }, 500);

        return view;
    }

    private void init() {
        ((ActivityMain) activity).updateStatusBarColor(R.color.colorBG);

        // The spinner is hidden only by onPageFinished, so without a "link" argument it stays
        // visible.
        ui.progress.setVisibility(View.VISIBLE);

        if (getArguments() != null) {
            if (getArguments().containsKey("link")) {
                // Both arguments are read through getSerializable and cast to String.
                String link = (String) getArguments().getSerializable("link");

                ui.webView.getSettings().setJavaScriptEnabled(true);
                ui.webView.getSettings().setLoadWithOverviewMode(true);
                ui.webView.getSettings().setUseWideViewPort(true);

                ui.webView.getSettings().setBuiltInZoomControls(true);
                ui.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

                // The spinner is handed to the client, which toggles it for every page loaded in
                // this view.
                ui.webView.setWebViewClient(new WebViewClass(ui.webView, ui.progress));
                ui.webView.loadUrl(link);
            }

            if (getArguments().containsKey("title")) {
                String title = (String) getArguments().getSerializable("title");

                ui.txtTitle.setText(title);
            }
        }
    }

    @Override
    public void setOnClicks() {
        ui.imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
    }

    public class UI extends UIHelper {
        public ImageView imgBack;
        public WebView webView;
        public CustomTextView txtTitle;

        public SpinKitView progress;

        public UI(View view) {
            super(view);
        }
    }

    class WebViewClass extends WebViewClient {
        final WebView wv;
        final ProgressBar loadProgress;

        WebViewClass(WebView wv, ProgressBar loadProgress) {
            this.wv = wv;
            this.loadProgress = loadProgress;
        }

        /**
         * Returning true after loading the URL itself keeps each followed link inside this WebView
         * and shows the spinner for it.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            loadProgress.setVisibility(View.VISIBLE);
            webView.loadUrl(url);

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages with invalid certificates
            if (handler != null) {
                handler.cancel();
            } else {
                // With no handler there is nothing to cancel, so the default WebViewClient
                // handling is used.
                super.onReceivedSslError(view, null, error);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            wv.setVisibility(View.VISIBLE);
            loadProgress.setVisibility(View.INVISIBLE);

            // The cache, including disk files, is cleared after every finished page.
            view.clearCache(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // On a load error, the view's content is replaced with a centered message built from
            // errorCode and description.
            wv.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><center>خطا در دریافت اطلاعات " + errorCode + " " + description + ".</center>", "text/html", "UTF-8");
        }
    }
}

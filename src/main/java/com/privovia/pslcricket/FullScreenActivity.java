/*
 * Shows one page in a full-screen WebView, with a centred spinner until the first load finishes.
 * The page comes from the "fullscr_identifier" extra of the launching intent. Links followed
 * inside the page load back into the same WebView instead of another app. The back key walks the
 * WebView history before the activity closes.
 */
package com.privovia.pslcricket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class FullScreenActivity extends Activity {

    private WebView videoWebview;
    private ProgressBar progressBarLoading;

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView; the activity finishes as
        // usual only when that history is empty.
        if (videoWebview.canGoBack()) {
            videoWebview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundleData) {
        super.onCreate(bundleData);
        setContentView(R.layout.fullscreen_layout);

        RelativeLayout relativeLayout = findViewById(R.id.full_scr_rel_layout);
        // The spinner is built in code and laid over the layout, 100 by 100 pixels, centred in the
        // parent RelativeLayout.
        progressBarLoading = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);

        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressBarLoading, relativeParams);
        progressBarLoading.setVisibility(View.VISIBLE);

        videoWebview = findViewById(R.id.full_scr);
        // Both shouldOverrideUrlLoading overloads load the target URL into this same view and
        // return true, so navigation stays here on older and newer API levels alike.
        videoWebview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String reqUrl) {
                view.loadUrl(reqUrl);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String reqUrl) {
                // Hides the spinner after a page finishes; nothing shows it again for later
                // navigations.
                progressBarLoading.setVisibility(View.GONE);
            }
        });
        videoWebview.getSettings().setJavaScriptEnabled(true);
        // MainList stores the tapped row's URL under this key before starting the activity.
        videoWebview.loadUrl(getIntent().getExtras().getString("fullscr_identifier"));
    }

}

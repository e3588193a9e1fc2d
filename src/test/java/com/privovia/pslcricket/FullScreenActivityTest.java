/*
 * Builds FullScreenActivity with a URL in its "fullscr_identifier" extra and checks, through
 * Robolectric's ShadowWebView, what its WebView loads, how its WebViewClient handles followed
 * links and finished pages, and how the back key chooses between WebView history and finishing the
 * activity.
 */
package com.privovia.pslcricket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

    /**
     * setup() runs the lifecycle through resume, so the first URL load has already been requested
     * when this returns.
     */
    private FullScreenActivity open(String url) {
        Intent intent = new Intent().putExtra("fullscr_identifier", url);
        return Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheGivenUrlAndKeepsFollowedLinksInside() {
        FullScreenActivity activity = open("https://sportsapp.example/Page1.html");
        WebView webView = activity.findViewById(R.id.full_scr);
        ShadowWebView shadowWebView = shadowOf(webView);
        View spinner = AppHost.spinner(activity.findViewById(R.id.full_scr_rel_layout));
        assertEquals("https://sportsapp.example/Page1.html", shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        WebViewClient client = shadowWebView.getWebViewClient();
        // Returning true means the client took the link itself, and the next assertion shows it
        // loaded the link in this same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://sportsapp.example/Page2.html"));
        assertEquals("https://sportsapp.example/Page2.html", shadowWebView.getLastLoadedUrl());
        // The shadow never finishes a page on its own, so the finish callback is fired by hand to
        // check that it hides the spinner.
        client.onPageFinished(webView, "https://sportsapp.example/Page2.html");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void backStepsThroughWebViewHistoryFirst() {
        FullScreenActivity activity = open("https://sportsapp.example/Page1.html");
        ShadowWebView shadowWebView = shadowOf((WebView) activity.findViewById(R.id.full_scr));
        // A fresh shadow reports no history, so the test sets it; back must then step back one
        // page and keep the activity open.
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesTheActivityWithoutHistory() {
        FullScreenActivity activity = open("https://sportsapp.example/Page1.html");
        activity.onBackPressed();
        assertEquals(0, shadowOf((WebView) activity.findViewById(R.id.full_scr)).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}

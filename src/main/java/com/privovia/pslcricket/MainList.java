/*
 * Shows a list of titled links and opens the tapped one, either in FullScreenActivity or through
 * the system for URLs containing "opendefaultapp". Before a fixed activation time the list is
 * built locally. After it, the country code is fetched, then a JSON feed supplies the list, ad
 * unit IDs and ad flags. A tap shows a loaded Google or Facebook interstitial when one is ready
 * and opens the link when it closes; otherwise the link opens at once. The fields urlsArray,
 * curSelObject, showAdClickFlag and lastPrimaryAdShown are shared between list clicks, ad
 * callbacks and onResume.
 */
package com.privovia.pslcricket;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainList extends ListActivity implements InterstitialAdListener {

    /**
     * Link URL per list row, indexed like the adapter and filled by generateUserInterface.
     */
    private String[] urlsArray;
    /**
     * Optional per-row text from the feed key "usre_agnt"; null for rows without that key.
     */
    private String[] userAgentsArray;
    /**
     * Position of the last tapped row, read later by moveToNextAct, possibly after an ad closes.
     */
    private int curSelObject;
    private ProgressBar progressBarMainLoading;
    private com.google.android.gms.ads.InterstitialAd googleAdObject;
    private InterstitialAd facebookMainAdObject;
    private String primAdUnitID = null, audienAdUnitID = null;
    /**
     * showAdClickFlag is set when a link opens and lets the next loadSecAdObject call rebuild the
     * Facebook interstitial. lastPrimaryAdShown records that the Google ad was the last one
     * closed, so the next tap prefers the Facebook ad.
     */
    private boolean showAdClickFlag = false, lastPrimaryAdShown = false;
    private InterstitialAd facebookSplashInt;
    /**
     * The two fb_show_ad flags from the feed choose how the Facebook ad is used. myIsoCode holds
     * the looked-up country, or "NA" once the feed arrives without one.
     */
    private String showFBIntAdAtBack, showFBIntAdAtPreload, myIsoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlist_layout);

        //Get Layout and setup progress bar.
        RelativeLayout relativeLayout = findViewById(R.id.mainlist_relative_layout);
        progressBarMainLoading = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);

        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(progressBarMainLoading, relativeParams);

        try {
            // Before the parsed activation time the list comes from generateFastJsonData, with no
            // network calls or ads. From then on it comes from getISOCodesValue followed by
            // loadMainListItems. A parse exception is swallowed and no list is built.
            Date appActiveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-06-29 10:05:55");
            if (new Date().compareTo(appActiveDate) < 0) {
                //App will generate data quickly.
                generateFastJsonData();
            } else {
                //App will load data from server.
                progressBarMainLoading.setVisibility(View.VISIBLE);
                getISOCodesValue();
            }
        } catch (Exception exObject) {
        }
    }

    /**
     * Looks up the device's country through an IP lookup service. It continues to
     * loadMainListItems on both success and error, so the list still loads and only myIsoCode
     * differs.
     */
    private void getISOCodesValue() {
        final String codeFinder = "https://ipinfo.io/json/";
        RequestQueue isoCodeQue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonIsoObject = new JsonObjectRequest(Request.Method.GET, codeFinder, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "country" key leaves myIsoCode null, which the feed
                            // handler later replaces with "NA".
                            myIsoCode = response.getString("country");
                        } catch (Exception ex) {
                        }
                        loadMainListItems();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volError) {
                loadMainListItems();
            }
        });
        // The first timeout is 35987 ms, with Volley's default retry count and backoff multiplier.
        jsonIsoObject.setRetryPolicy(new DefaultRetryPolicy(35987, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        isoCodeQue.add(jsonIsoObject);
    }

    /**
     * Builds the same JSON shape the feed uses, {"sports_live": [{item_title, item_pturl}, ...]},
     * so generateUserInterface handles both sources alike.
     */
    private void generateFastJsonData() {
        JSONArray mainListJsonArr = new JSONArray();
        String[] jsonTitles = {"World Cup News", "World Cup Schedule", "Cricket Live Score", "Teams Ranking",
                "Pak Cricket Schedule", "ARY Sports Schedule", "Ten Sports Schedule", "PTV Sports Schedule", "PTV World Schedule",
                "Chennai Sports Schedule", "Delhi Tv Schedule", "Punjab Cricket Schedule", "Kolkata Cricket Schedule",
                "Mumbai Sports Schedule", "Privacy Policy"};
        try {
            // The bound 15 matches the title count. Index 14 (Privacy Policy) gets the policy page
            // and every other index i gets Page<i>.html, e.g. i = 3 gives Page3.html.
            for (int i = 0; i < 15; i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("item_title", jsonTitles[i]);
                String noor_pturl = (i == 14) ? ("https://sportsapp.example/sportsapp/priv_policy.html?fullscr=2") :
                        ("https://sportsapp.example/sportsapp/Page" + i + ".html?fullscr=2");
                jsonObject.put("item_pturl", noor_pturl);
                mainListJsonArr.put(jsonObject);
            }
            generateUserInterface(new JSONObject().put("sports_live", mainListJsonArr), "sports_live");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the array named jsonName and fills three parallel arrays, so position k in the list,
     * urlsArray and userAgentsArray all refer to the same entry. A missing title or URL key throws
     * and is swallowed, leaving the spinner visible and no adapter set.
     */
    private void generateUserInterface(JSONObject adapterJson, String jsonName) {
        try {
            JSONArray mainListJsonArr = adapterJson.getJSONArray(jsonName);
            String[] namesArr = new String[mainListJsonArr.length()];
            urlsArray = new String[mainListJsonArr.length()];
            userAgentsArray = new String[mainListJsonArr.length()];
            for (int k = 0; k < mainListJsonArr.length(); k++) {
                namesArr[k] = mainListJsonArr.getJSONObject(k).getString("item_title");
                urlsArray[k] = mainListJsonArr.getJSONObject(k).getString("item_pturl");
                if (mainListJsonArr.getJSONObject(k).has("usre_agnt")) {
                    userAgentsArray[k] = mainListJsonArr.getJSONObject(k).getString("usre_agnt");
                }
            }
            ArrayAdapter<String> mainArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, namesArr);
            setListAdapter(mainArrayAdapter);

            //Remove progress bar from window.
            progressBarMainLoading.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * Fetches the feed, stores the ad unit IDs and flags, and picks which list to show from the
     * country code. It then shows a splash interstitial if one is configured and starts the
     * interstitial loads. A missing key read here, or a network failure, hides the spinner and
     * shows a "Loading Error!" toast.
     */
    private void loadMainListItems() {
        final String noorSportsJson = "https://sportsfeed.example/sportsapp/sports.txt";
        RequestQueue noorSportsReqQ = Volley.newRequestQueue(this);
        JsonObjectRequest noorJsonReqObject = new JsonObjectRequest(Request.Method.GET, noorSportsJson, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            //"NA" marks that no country code was received.
                            if (isNullOrEmpty(myIsoCode)) {
                                myIsoCode = "NA";
                            }

                            primAdUnitID = response.getString("livepri_ad");
                            audienAdUnitID = response.getString("livesec_ad");
                            showFBIntAdAtBack = response.getString("fb_show_ad_atback");
                            showFBIntAdAtPreload = response.getString("fb_show_ad_preload");
                            // A preload ID takes precedence over the back ID as the Facebook unit;
                            // with both empty, livesec_ad stays in use. Example: preload "" and
                            // back "X" gives audienAdUnitID "X".
                            if (!isNullOrEmpty(showFBIntAdAtPreload)) {
                                audienAdUnitID = showFBIntAdAtPreload;
                            } else if (!isNullOrEmpty(showFBIntAdAtBack)) {
                                audienAdUnitID = showFBIntAdAtBack;
                            }

                            boolean isLiveFlag = false;
                            String allIsoCodes = response.getString("iso_list_vals");

                            //If iso_list_vals contains iso_list_vals value then the live list is loaded for every country.
                            if (allIsoCodes.contains("iso_list_vals")) {
                                isLiveFlag = true;
                            } else {
                                // Otherwise the value is a comma-separated list matched
                                // case-insensitively against myIsoCode. E.g. "PK,AE" with country
                                // "pk" selects sports_live, while "NA" selects sports_schd unless
                                // it is listed.
                                String[] myVals = allIsoCodes.split(",");
                                for (String oneCode : myVals) {
                                    if (oneCode.equalsIgnoreCase(myIsoCode)) {
                                        isLiveFlag = true;
                                    }
                                }
                            }

                            if (isLiveFlag) {
                                generateUserInterface(response, "sports_live");
                            } else {
                                generateUserInterface(response, "sports_schd");
                            }
                            // The splash ad is requested before the list interstitials and shows
                            // itself as soon as it loads.
                            showFacebookSplashInt(response.getString("fb_show_ad_splash"));
                            loadPriAdObject();
                            // On this first load facebookMainAdObject is still null and
                            // showAdClickFlag false, so this call only clears the flag. The
                            // Facebook interstitial is first requested after a link has been
                            // opened and the activity resumes.
                            loadSecAdObject();
                        } catch (Exception ex) {
                            progressBarMainLoading.setVisibility(View.GONE); //Remove progress bar from window.
                            Toast.makeText(MainList.this, "Loading Error!", Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volError) {
                progressBarMainLoading.setVisibility(View.GONE);
                Toast.makeText(MainList.this, "Loading Error!", Toast.LENGTH_LONG).show();
            }
        });
        noorSportsReqQ.add(noorJsonReqObject);
    }

    /**
     * Stores the row, then either shows a loaded interstitial, whose close callback opens the
     * link, or opens the link directly and starts a Google reload. Without a preload flag only the
     * Google ad is used here. With one, the Facebook ad is preferred after a Google ad was last
     * closed and the Google ad otherwise, so the two alternate.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int i, long l) {
        curSelObject = i;
        if (isNullOrEmpty(showFBIntAdAtPreload)) {
            if (googleAdObject != null && googleAdObject.isLoaded()) {
                googleAdObject.show();
            } else {
                loadPriAdObject();
                moveToNextAct();
            }
        } else {
            if (lastPrimaryAdShown) {
                if (facebookMainAdObject != null && facebookMainAdObject.isAdLoaded()) {
                    facebookMainAdObject.show();
                } else if (googleAdObject != null && googleAdObject.isLoaded()) {
                    googleAdObject.show();
                } else {
                    loadPriAdObject();
                    moveToNextAct();
                }
            } else {
                if (googleAdObject != null && googleAdObject.isLoaded()) {
                    googleAdObject.show();
                } else if (facebookMainAdObject != null && facebookMainAdObject.isAdLoaded()) {
                    facebookMainAdObject.show();
                } else {
                    loadPriAdObject();
                    moveToNextAct();
                }
            }
        }
    }

    /**
     * Reads curSelObject, so it must run after a tap has set it. Setting showAdClickFlag lets the
     * onResume that follows the return rebuild the Facebook interstitial.
     */
    private void moveToNextAct() {
        if (urlsArray[curSelObject].contains("opendefaultapp")) {
            // URLs containing "opendefaultapp" go out as ACTION_VIEW so the system picks a
            // handler; any other URL opens in FullScreenActivity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlsArray[curSelObject])));
            showAdClickFlag = true;
        } else {
            Intent intent = new Intent(getBaseContext(), FullScreenActivity.class);
            intent.putExtra("fullscr_identifier", urlsArray[curSelObject]);
            startActivity(intent);
            showAdClickFlag = true;
        }
    }

    /**
     * Builds a fresh Google interstitial unless one is still loading or no primary ID has arrived,
     * so repeated calls while a request is pending do nothing. A loaded but unshown ad is replaced
     * by the next call.
     */
    private void loadPriAdObject() {
        if (!(googleAdObject != null && googleAdObject.isLoading()) && !isNullOrEmpty(primAdUnitID)) {
            googleAdObject = new com.google.android.gms.ads.InterstitialAd(this);
            googleAdObject.setAdUnitId(primAdUnitID);
            googleAdObject.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Code to be executed when an ad request fails.
                    super.onAdFailedToLoad(i);
                    Log.d("loadPriAdObject_Error", "Add Loading Error = " + i);
                }

                // Closing the Google ad is the path that opens the tapped link. It also requests
                // the next ad and marks Google as shown last.
                @Override
                public void onAdClosed() {
                    // Code to be executed when the interstitial ad is closed.
                    lastPrimaryAdShown = true;
                    loadPriAdObject();
                    moveToNextAct();
                }
            });
            googleAdObject.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * In back mode an already loaded Facebook ad is shown here, which is why onResume calls this.
     * Otherwise the ad is rebuilt only after a link was opened, destroying the old instance first.
     * The flag is cleared on every call, so one opened link allows one rebuild.
     */
    private void loadSecAdObject() {
        if (!isNullOrEmpty(showFBIntAdAtBack) && facebookMainAdObject != null && facebookMainAdObject.isAdLoaded()) {
            facebookMainAdObject.show();
        } else if (!isNullOrEmpty(audienAdUnitID) && showAdClickFlag) {
            if (facebookMainAdObject != null) {
                facebookMainAdObject.destroy();
            }
            facebookMainAdObject = new InterstitialAd(this, audienAdUnitID);
            facebookMainAdObject.setAdListener(this);
            facebookMainAdObject.loadAd();
        }
        showAdClickFlag = false;
    }

    /**
     * Whitespace-only strings count as empty, e.g. "  " returns true.
     */
    public static boolean isNullOrEmpty(String data) {
        return ((data == null) || (data.trim().length() == 0));
    }

    /**
     * Loads a separate Facebook interstitial for the splash ID. Its listener shows the ad on load
     * and only logs errors, so it plays no part in opening links.
     */
    private void showFacebookSplashInt(String splashAdID) {
        if (!isNullOrEmpty(splashAdID)) {
            facebookSplashInt = new InterstitialAd(this, splashAdID);
            facebookSplashInt.setAdListener(new InterstitialAdListener() {

                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.d("showFacebookSplashInt", adError.getErrorCode() + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Shown straight from the load callback, so it appears whenever the request
                    // completes.
                    facebookSplashInt.show();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });
            facebookSplashInt.loadAd();
        }
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    /**
     * Rebuilds through loadSecAdObject and clears lastPrimaryAdShown, so the next tap prefers the
     * Google ad. In preload mode the ad was shown from a tap, so dismissing it opens that link. In
     * the other modes it was shown on resume or on load, and nothing opens.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        loadSecAdObject();
        lastPrimaryAdShown = false;
        if (!isNullOrEmpty(showFBIntAdAtPreload)) {
            moveToNextAct();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        Log.d("MainLoadingList", adError.getErrorCode() + adError.getErrorMessage());
    }

    /**
     * With neither Facebook flag set, the interstitial is shown as soon as it loads rather than on
     * a tap or resume.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (isNullOrEmpty(showFBIntAdAtPreload) && isNullOrEmpty(showFBIntAdAtBack)) {
            facebookMainAdObject.show();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * Runs on every return, including from FullScreenActivity or an interstitial. This gives back
     * mode its chance to show the Facebook ad and rebuilds the ad after a link was opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSecAdObject();
    }

    /**
     * Resolves the current row's URL in the background. A URL with three or more comma parts is
     * read as page, CSS selector and index: the page is fetched with Jsoup and the href of the
     * matching element at that index becomes the URL. E.g. "page,a.live,2" takes the third match.
     * A row's user agent text is prefixed with the "sports_usr_agt" marker.
     */
    private class LiveSportsToken extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarMainLoading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String sportsUrlPt = "invalid_url";
            try {
                if (urlsArray[curSelObject].split(",").length > 2) {
                    String[] splitsArray = urlsArray[curSelObject].split(",");
                    // The page fetch times out after 32234 ms.
                    Document firstDoc = Jsoup.connect(splitsArray[0]).timeout(32234).get();
                    sportsUrlPt = firstDoc.select(splitsArray[1]).get(Integer.parseInt(splitsArray[2])).attr("href");
                } else {
                    sportsUrlPt = urlsArray[curSelObject];
                }
                if (sportsUrlPt != null) {
                    sportsUrlPt = sportsUrlPt.trim();
                }
                if (!MainList.isNullOrEmpty(userAgentsArray[curSelObject])) {
                    sportsUrlPt = userAgentsArray[curSelObject] + "sports_usr_agt" + sportsUrlPt;
                }
            } catch (Exception ex) {
            }
            return sportsUrlPt;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressBarMainLoading.setVisibility(View.GONE);
            } catch (Exception ex) {
            } finally {
                // The result itself is not used here; the spinner is hidden and the rebuild flag
                // is set even if hiding fails.
                showAdClickFlag = true;
            }
        }
    }

}

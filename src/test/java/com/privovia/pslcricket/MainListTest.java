/*
 * Runs MainList against StubServer. Each test edits a copy of the sample feed as a JSONObject.
 * launch then writes that feed and a one-line country table into a per-test temporary folder,
 * which the server reads again on every request, and starts the app through AppHost. Assertions
 * read the adapter rows, the spinner, toasts, intents started by row taps, and the load and show
 * lines that the ad classes log. Ads fill and close by posting to the main looper, so tests call
 * idle to run those callbacks before checking what opened.
 */
package com.privovia.pslcricket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StubServer;

/** MainList against the stand-in server, serving stubs/' sample feed as each test alters it. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * Rows for a caller whose country is in iso_list_vals; other callers get the schedule and
     * privacy rows.
     */
    private static final List<String> LIVE = Arrays.asList("Live Match", "Live Radio", "Scores App");
    private static final String LIVE_URL = "https://sportsapp.example/sportsapp/live.html?fullscr=2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt by startServer before each test, so no test's edits to the feed or the country table
     * reach the next one.
     */
    private Path countryTable;
    private JSONObject feed;
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        countryTable = folder.newFile().toPath();
        feed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/feed/sportsapp/sports.txt")), UTF_8));
        // The server serves the temporary folder, not stubs/feed, so the feed exists only once
        // launch writes it; before that, the feed request gets a 404.
        server = StubServer.start(folder.getRoot().toPath(), countryTable);
    }

    @After
    public void stopServer() {
        // Stops without delay so the next test's server can bind the same fixed address and port.
        server.stop(0);
    }

    /** Serves the feed (none while it is null) to a caller in the given country (none if null) and starts the app. */
    private ActivityController<MainList> launch(String country) throws Exception {
        // An empty table makes the lookup answer with no "country" key. A code is written as
        // given, and the "pk" test shows that lower case still matches "PK".
        Files.write(countryTable, (country == null ? "" : "127.0.0.1 " + country).getBytes(UTF_8));
        if (feed != null) {
            Path feedFile = folder.getRoot().toPath().resolve("sportsapp/sports.txt");
            Files.createDirectories(feedFile.getParent());
            Files.write(feedFile, feed.toString().getBytes(UTF_8));
        }
        return AppHost.launch();
    }

    private static List<String> rows(MainList activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            rows.add((String) activity.getListAdapter().getItem(i));
        }
        return rows;
    }

    private static int spinnerVisibility(MainList activity) {
        return AppHost.spinner(activity.findViewById(R.id.mainlist_relative_layout)).getVisibility();
    }

    private static void tap(MainList activity, int row) {
        // Passes the row index as both position and id, with no row view.
        activity.getListView().performItemClick(null, row, row);
    }

    private static Intent opened(MainList activity) {
        // Robolectric removes each started intent as it returns it, so a later call gives the next
        // intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> adLog(String sdkTag) {
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag(sdkTag).forEach(entry -> calls.add(entry.msg));
        return calls;
    }

    private static void idle() {
        // Runs only what is already queued on the main looper, such as an ad's fill or close
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listedCountryGetsTheLiveList() throws Exception {
        feed.put("iso_list_vals", "PK,AE");
        MainList activity = launch("pk").get();
        assertEquals(LIVE, rows(activity));
        assertEquals(View.GONE, spinnerVisibility(activity));
    }

    @Test
    public void otherCountriesGetTheScheduleAndCodesAreNotTrimmed() throws Exception {
        // " AE" keeps its leading space, so it does not match "AE" and the caller falls back to
        // the schedule rows.
        feed.put("iso_list_vals", "PK, AE");
        assertEquals(Arrays.asList("Match Schedule", "Privacy Policy"), rows(launch("AE").get()));
    }

    @Test
    public void isoListNamingItselfGivesEveryCountryTheLiveList() throws Exception {
        feed.put("iso_list_vals", "iso_list_vals");
        assertEquals(LIVE, rows(launch("FR").get()));
    }

    @Test
    public void lookupWithoutCountryStillLoadsTheFeedAsNA() throws Exception {
        // With no country in the lookup answer the caller counts as NA, so listing NA yields the
        // live rows.
        feed.put("iso_list_vals", "PK,NA");
        assertEquals(LIVE, rows(launch(null).get()));
    }

    @Test
    public void missingFeedOrKeyEndsInLoadingError() throws Exception {
        JSONObject lackingKey = feed;
        feed = null;
        MainList activity = launch("PK").get();
        assertEquals("Loading Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinnerVisibility(activity));

        // Clears the first toast so that the next assertion can pass only on a new one.
        ShadowToast.reset();
        // Dropping only livepri_ad is enough to fail the load, and the adapter stays null.
        lackingKey.remove("livepri_ad");
        feed = lackingKey;
        activity = launch("PK").get();
        assertEquals("Loading Error!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinnerVisibility(activity));
        assertNull(activity.getListAdapter());
    }

    @Test
    public void tapWithNoAdLoadedOpensTheRowAtOnce() throws Exception {
        // With livepri_ad empty, a tap opens its row at once, without idling the looper.
        feed.put("livepri_ad", "");
        MainList activity = launch("PK").get();
        tap(activity, 0);
        Intent intent = opened(activity);
        assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LIVE_URL, intent.getStringExtra("fullscr_identifier"));

        // Row 2 opens its URL through a VIEW intent instead of FullScreenActivity.
        tap(activity, 2);
        intent = opened(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://sportsapp.example/sportsapp/scores.html?opendefaultapp=1", intent.getDataString());
    }

    @Test
    public void tapShowsTheGoogleAdThenAlternatesWithAudienceNetwork() throws Exception {
        feed.put("fb_show_ad_preload", "audience-preload");
        ActivityController<MainList> controller = launch("PK");
        MainList activity = controller.get();
        tap(activity, 0);
        // The tap shows the Google ad instead of opening the row, which opens only once idle runs
        // the posted close; the third log line is a fresh load after that close.
        assertEquals(Arrays.asList("load google-interstitial-main", "show google-interstitial-main"), adLog("GoogleAds"));
        assertNull(opened(activity));
        idle();
        assertEquals(LIVE_URL, opened(activity).getStringExtra("fullscr_identifier"));
        assertEquals(3, adLog("GoogleAds").size());

        // The return after an opened row lets the ad named by fb_show_ad_preload load, so the next
        // tap shows it and the Google count stays at three.
        controller.pause().resume();
        idle();
        tap(activity, 1);
        assertEquals(Arrays.asList("load audience-preload", "show audience-preload"), adLog("AudienceNetwork"));
        assertNull(opened(activity));
        idle();
        assertEquals("https://sportsapp.example/sportsapp/radio.html", opened(activity).getStringExtra("fullscr_identifier"));
        assertEquals(3, adLog("GoogleAds").size());
    }

    @Test
    public void audienceAdIsRequestedOnReturnAndShowsOnceLoaded() throws Exception {
        feed.put("livepri_ad", "");
        ActivityController<MainList> controller = launch("PK");
        controller.pause().resume();
        // A return before any row has opened requests no Audience Network ad.
        assertEquals(0, adLog("AudienceNetwork").size());
        tap(controller.get(), 0);
        // After a row has opened, the return loads the main Audience Network ad, and it shows once
        // it fills, with no tap.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("load audience-interstitial-main", "show audience-interstitial-main"), adLog("AudienceNetwork"));
    }

    @Test
    public void audienceAdWithBackKeyWaitsForALaterResume() throws Exception {
        feed.put("livepri_ad", "").put("fb_show_ad_atback", "audience-back");
        ActivityController<MainList> controller = launch("PK");
        tap(controller.get(), 0);
        assertNotNull(opened(controller.get()));
        // With fb_show_ad_atback set, the first return only loads that ad; the next return shows
        // it, and no row opens with it.
        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("load audience-back"), adLog("AudienceNetwork"));

        controller.pause().resume();
        idle();
        assertEquals(Arrays.asList("load audience-back", "show audience-back"), adLog("AudienceNetwork"));
        assertNull(opened(controller.get()));
    }

    @Test
    public void splashAdShowsAsSoonAsItLoads() throws Exception {
        feed.put("livepri_ad", "").put("fb_show_ad_splash", "audience-splash");
        // The splash ad loads at launch and shows as soon as its fill callback runs, with no tap
        // or return.
        launch("PK");
        idle();
        assertEquals(Arrays.asList("load audience-splash", "show audience-splash"), adLog("AudienceNetwork"));
    }
}

/*
 * Drives AdsManager end to end on Robolectric against an in-process config server. Each test
 * starts the server with chosen banner and full id lists, points api_url at it, and then waits for
 * listener calls, which are recorded as strings. System properties named fan.error.<id> choose
 * which placements fail to load and with what message. Afterwards the tests check the lists the
 * server still holds and the messages it received. Replies from the background request thread
 * reach the listener only while the test idles the main looper, which await does in a polling
 * loop.
 */
package com.ads.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.common.core.util.PreferenceHelper;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs, through AdsManager as an app uses it, against the config server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test sees the ad network not yet started
public class AdsManagerTest {
    /**
     * The Robolectric application, whose preferences hold api_url and the saved ad config.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * All listener calls in arrival order; some tests compare its exact contents, such as the
     * three entries in the interstitial show test.
     */
    private final List<String> heard = new ArrayList<>();
    /** Hears each call as its arguments joined by spaces, e.g. "ADS_LOADED 2_banner". */
    private final AdsCallbacks.AdsListener listener = (AdsCallbacks.AdsListener) Proxy.newProxyInstance(
            AdsCallbacks.AdsListener.class.getClassLoader(), new Class<?>[]{AdsCallbacks.AdsListener.class},
            (proxy, method, args) -> {
                // Every AdsListener method takes at least one argument and only Strings, so args
                // is never null and the copy into String[] cannot fail; the method name is
                // dropped, so the first argument must tell the calls apart.
                heard.add(String.join(" ", Arrays.copyOf(args, args.length, String[].class)));
                // Every listener method returns void, so null is the only return needed.
                return null;
            });
    private ConfigServer server;

    /** Starts the server with this app's lists and points the library at it. */
    private AdsManager serve(String banner, String full) throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort; the lists are
        // inserted as raw JSON array text, and the push values pid and pauth are checked after a
        // load.
        server = new ConfigServer(0, "{\"" + context.getPackageName() + "\": {\"banner\": " + banner
                + ", \"full\": " + full + ", \"push_id\": \"pid\", \"push_auth\": \"pauth\"}}");
        server.start();
        // api_url is read each time a request executes, so it must be saved before the first load
        // call.
        PreferenceHelper.saveString("api_url", "http://localhost:" + server.getPort() + "/", context);
        return new AdsManager(context);
    }

    /** Runs the main thread, for five seconds at most, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds returns at
        // once; a timeout returns quietly and leaves the assertion to the caller.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // The sleep gives the single request thread time to finish its HTTP call; idle then
            // runs the posted deliver and any callbacks it starts.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitHeard(String expected) throws InterruptedException {
        await(() -> heard.contains(expected));
        // The failure message lists everything heard, which shows which outcome came instead.
        assertTrue(heard + " lacks " + expected, heard.contains(expected));
    }

    private boolean serverListIsEmpty(String name) {
        // getApp returns compact JSON text, so an emptied list appears as "banner":[] with no
        // spaces.
        return server.getApp(context.getPackageName()).contains("\"" + name + "\":[]");
    }

    @After
    public void stopServer() {
        // server is still null when a test failed before serve ran.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void a_initializeStartsTheAdNetwork() throws Exception {
        AdsManager manager = serve("[\"1_banner\"]", "[]");
        manager.loadBanner(new FrameLayout(context), listener);
        // Before initialize, the load is expected to end as an Other error, with the network's
        // message as the middle argument.
        awaitHeard("Other The ad network is not initialized 1_banner");
        AdsManager.initialize(context);
        // The same manager is used again, so the earlier failure must not stop later loads.
        manager.loadBanner(new FrameLayout(context), listener);
        awaitHeard("ADS_LOADED 1_banner");
    }

    @Test
    public void bannerIsAddedAndLoadedWithTheServersConfig() throws Exception {
        AdsManager.initialize(context);
        // Here initialize runs first, and the manager is taken from getInstance rather than from
        // the value serve returns.
        serve("[\"2_banner\"]", "[\"2_full\"]");
        FrameLayout container = new FrameLayout(context);
        AdsManager.getInstance(context).loadBanner(container, listener);
        awaitHeard("ADS_LOADED 2_banner");
        // One child shows that the banner view was added to the container.
        assertEquals(1, container.getChildCount());
        // The full id and the push values come from the config saved by the id 0 request, so one
        // banner load stores the whole config.
        assertEquals("2_full", AdsConfig.getFullAdId(context));
        assertEquals("pid", AdsConfig.getPushId(context));
        assertEquals("pauth", AdsConfig.getPushAuth(context));
    }

    @Test
    public void interstitialIsFetched() throws Exception {
        AdsManager.initialize(context);
        serve("[]", "[\"3_full\"]").fetchInterstitial(listener);
        awaitHeard("ADS_LOADED 3_full");
    }

    @Test
    public void interstitialIsShownClosedAndLoadedAgain() throws Exception {
        AdsManager.initialize(context);
        AdsManager manager = serve("[]", "[\"4_full\"]");
        manager.fetchInterstitial(listener);
        awaitHeard("ADS_LOADED 4_full");
        manager.showInterstitial();
        // The list is checked right after the call without waiting, so showing must report
        // synchronously, and the exact match rules out any other call, such as onAdClosed.
        assertEquals(Arrays.asList("ADS_LOADED 4_full", "ADS_SHOW_SUCCESS 4_full"), heard);
        manager.loadInterstitialAd();
        // Also read without waiting, so the reload is expected to finish at once and add the third
        // entry.
        assertEquals("ADS_LOADED 4_full", heard.get(2));
    }

    @Test
    public void badBannerIdsAreReportedRemovedAndReplacedUntilNoneIsLeft() throws Exception {
        AdsManager.initialize(context);
        // Each property makes that id fail with the given message; nothing here clears them, which
        // is why every test uses its own number prefix for its ids.
        System.setProperty("fan.error.5_blocked", "Placement is blocked");
        System.setProperty("fan.error.5_disabled", "Placement is disabled");
        System.setProperty("fan.error.5_format", "The display format in the ad request does not match");
        System.setProperty("fan.error.5_invalid", "Invalid placement_id");
        // 5noUnderscore has no error property, yet it is expected as invalid, so the id's format
        // alone must reject it.
        serve("[\"5noUnderscore\", \"5_blocked\", \"5_disabled\", \"5_format\", \"5_invalid\"]", "[]")
                .loadBanner(new FrameLayout(context), listener);
        // Expected once no id is left, so after each failure the manager must move on to the next
        // id.
        awaitHeard("ID_ADS_EMPTY");
        // The blocked and disabled messages are expected as ADS_BLOCK_ID; the format mismatch and
        // the invalid placement are expected as ID_ADS_INVALID.
        assertTrue(heard.containsAll(Arrays.asList("ID_ADS_INVALID 5noUnderscore", "ADS_BLOCK_ID 5_blocked",
                "ADS_BLOCK_ID 5_disabled", "ID_ADS_INVALID 5_format", "ID_ADS_INVALID 5_invalid")));
        // The local banner list ends empty as well, so the getter returns "".
        assertEquals("", AdsConfig.getBannerAdId(context));
        // One report for each bad id plus a final one for the empty list, matched exactly as
        // written.
        List<String> reports = Arrays.asList("5noUnderscore Không đúng định dạng", "Block ID: 5_blocked",
                "Block ID: 5_disabled", "ID sai: 5_format", "ID sai: 5_invalid", "Chưa có Id Banner");
        // The server may trail the listener while requests are still queued on the worker thread,
        // so the test waits again.
        await(() -> serverListIsEmpty("banner") && server.getMessages().containsAll(reports));
        assertTrue(serverListIsEmpty("banner"));
        assertTrue(server.getMessages().containsAll(reports));
    }

    @Test
    public void badInterstitialIdsAreReportedRemovedAndReplacedUntilNoneIsLeft() throws Exception {
        AdsManager.initialize(context);
        System.setProperty("fan.error.6_blocked", "Placement is blocked");
        serve("[]", "[\"6noUnderscore\", \"6_blocked\"]").fetchInterstitial(listener);
        awaitHeard("ID_ADS_EMPTY");
        assertTrue(heard.containsAll(Arrays.asList("ID_ADS_INVALID 6noUnderscore", "ADS_BLOCK_ID 6_blocked")));
        await(() -> serverListIsEmpty("full") && server.getMessages().contains("Chưa có Id Full"));
        assertTrue(serverListIsEmpty("full"));
        assertTrue(server.getMessages().contains("Chưa có Id Full"));
    }

    @Test
    public void otherLoadErrorsAreToldApart() throws Exception {
        AdsManager.initialize(context);
        AdsManager manager = serve("[\"7_banner\"]", "[]");
        // Each pair is an error text and the outcome expected for it: no fill and too frequent
        // loads get their own codes, and anything else becomes Other with the message.
        String[][] cases = {{"No fill", "ADS_NO_FILL 7_banner"},
                {"Ad was loaded too frequently", "ADS_FREQUENTLY 7_banner"},
                {"Internal error", "Other Internal error 7_banner"}};
        for (String[] errorAndHeard : cases) {
            // Overwriting the property changes how the next load of the same id fails.
            System.setProperty("fan.error.7_banner", errorAndHeard[0]);
            manager.loadBanner(new FrameLayout(context), listener);
            awaitHeard(errorAndHeard[1]);
        }
        // Unlike the blocked and invalid cases, none of these errors removes the id.
        assertEquals("7_banner", AdsConfig.getBannerAdId(context));
    }

    @Test
    public void blockedAppIsReportedAndDroppedByTheServer() throws Exception {
        AdsManager.initialize(context);
        System.setProperty("fan.error.8_banner", "Application has been blocked");
        AdsManager manager = serve("[\"8_banner\"]", "[]");
        manager.loadBanner(new FrameLayout(context), listener);
        awaitHeard("ADS_BLOCK_APP");
        // Request id 3 makes the server drop the package, so getApp becomes null.
        await(() -> server.getApp(context.getPackageName()) == null);
        assertEquals(null, server.getApp(context.getPackageName()));
        assertTrue(server.getMessages().contains("Block APP"));
        manager.loadBanner(new FrameLayout(context), listener);
        // The server now answers 404 for the unknown package, and the next load is expected to
        // report that as a connect error.
        awaitHeard("CONNECT_ERROR_SERVER");
    }

    @Test
    public void unreachableServerIsAConnectError() throws Exception {
        AdsManager manager = serve("[\"9_banner\"]", "[]");
        // Stopped before any load, so every request fails to connect and no config is saved, which
        // leaves the banner id "".
        server.stop();
        manager.loadBanner(new FrameLayout(context), listener);
        awaitHeard("CONNECT_ERROR_SERVER");
        assertEquals("", AdsConfig.getBannerAdId(context));
    }

    @Test
    public void adsConfigRemovesAnIdFromEveryListAndKeepsTheChange() throws Exception {
        // With no saved config, the push getters return these placeholder defaults and the banner
        // getter returns "".
        assertEquals("YOUR_PUSH_APP_ID", AdsConfig.getPushId(context));
        assertEquals("YOUR_PUSH_AUTH_KEY", AdsConfig.getPushAuth(context));
        assertEquals("", AdsConfig.getBannerAdId(context));
        // x_1 is placed in all three lists, so its removal can be checked in each one.
        AdsConfig.saveAdsConfig(context, "{\"banner\": [\"x_1\"], \"full\": [\"x_1\", \"x_2\"], \"video\": [\"x_1\"]}");
        assertEquals("x_1", AdsConfig.getBannerAdId(context));
        // The id is expected to leave every list, not only banner, so full moves on to x_2 and
        // video becomes empty.
        AdsConfig.removeAdId(context, "x_1");
        assertEquals("", AdsConfig.getBannerAdId(context));
        assertEquals("x_2", AdsConfig.getFullAdId(context));
        // Read back from the raw KEY_ADS preference, to show the removal was written to storage
        // and not only held in memory.
        JSONObject stored = new JSONObject(PreferenceHelper.getString("KEY_ADS", context));
        assertEquals("[]", stored.getJSONArray("video").toString());
    }
}

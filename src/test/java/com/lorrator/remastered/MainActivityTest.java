/*
 * Checks MainActivity job by job on Robolectric: the first-run server prompt, restoring on later
 * starts, link routing, social login by custom tab and then deeplink or poll, load errors, back,
 * renderer deaths, update downloads, display mode, safe area, keyboard and WebView setup. Each
 * test seeds the "pockie" shared preferences, builds the activity through start and drains the
 * main looper. It then calls the WebViewClient, DownloadListener or dialog buttons the activity
 * installed and reads the results back through Robolectric shadows. web and errorPage rely on one
 * layout: the WebView is child 0 of the content's first child, and any page over it is the last
 * child. The poll test runs GameServer on a free local port so the activity's HTTP calls get real
 * answers.
 */
package com.lorrator.remastered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.webkit.ProfileStore;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * No trailing slash and no port: expected URLs are built by plain concatenation, as in SERVER
     * + "/play", and this host is the one links must match to stay inside.
     */
    private static final String SERVER = "https://game.example.org";

    /**
     * Replaced by every start, so it always holds the activity of the latest start or recreate.
     */
    private ActivityController<MainActivity> controller;

    // --- Job 1: first run

    @Test
    public void firstRunAsksUntilAServerIsGivenThenStoresItNormalizedAndLoadsPlay() {
        // A null server leaves server_url unset, so the activity has no server and must ask.
        start(null);
        AlertDialog first = dialog();
        assertEquals("Game server", shadowOf(first).getTitle().toString());
        assertFalse(shadowOf(first).isCancelable());

        // An answer of only spaces is refused: a new dialog replaces the first and still cannot be
        // cancelled, so the app cannot be used without a server.
        connect(first, "   ");
        AlertDialog again = dialog();
        assertNotSame(first, again);
        assertFalse(shadowOf(again).isCancelable());

        // "game.example.org//" is stored as SERVER: https is added and the trailing slashes are
        // dropped, and /play is then loaded from that.
        connect(again, "game.example.org//");
        assertEquals(SERVER, prefs().getString("server_url", null));
        assertEquals(SERVER + "/play", url());
    }

    // --- Job 2: later starts

    @Test
    public void laterStartLoadsStoredPlayAndARecreatedActivityRestoresInstead() {
        start(SERVER);
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(SERVER + "/play", url());

        // The pushed fragment URL becomes the last loaded one; expecting it after recreate shows
        // the new activity restored that state rather than loading /play again.
        shadowOf(web()).pushEntryToHistory(SERVER + "/play#room");
        controller.recreate();
        idle();
        assertEquals(SERVER + "/play#room", url());
    }

    // --- Job 3: links

    @Test
    public void linksOnOurHostStayAndOthersGoOut() {
        start(SERVER);
        // false means the WebView loads the link itself, so no intent may be started.
        assertFalse(tap(SERVER + "/shop"));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Another host, our host on another port, and a non-http scheme each count as foreign:
        // each is taken over (true) and sent out as ACTION_VIEW with the exact URL.
        for (String foreign : new String[] {"https://other.example.org/", SERVER + ":8443/play", "mailto:a@example.org"}) {
            assertTrue(tap(foreign));
            Intent out = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(foreign, out.getDataString());
        }
    }

    // --- Job 4: social login start

    @Test
    public void socialLoginOpensACustomTabWithTheChallengeOfTheStoredVerifier() throws Exception {
        start(SERVER);
        assertTrue(tap(SERVER + "/api/auth/oauth/google"));
        Intent tab = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The session extra marks the VIEW intent as a Custom Tabs launch.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        String verifier = prefs().getString("login_verifier", null);
        // The challenge is recomputed from the stored verifier; both the tab URL's app parameter
        // and the stored challenge must equal it.
        String challenge = challengeOf(verifier);
        assertEquals(challenge, tab.getData().getQueryParameter("app"));
        assertEquals(challenge, prefs().getString("login_challenge", null));
        assertTrue(prefs().getLong("login_started", 0) > 0);

        // A login link that already carries app= is left to the WebView instead of opening a
        // second tab.
        assertFalse(tap(SERVER + "/api/auth/oauth/discord?app=" + challenge));
    }

    // --- Job 5: social login finish by deeplink

    @Test
    public void deeplinkFinishesTheLoginOnceAndOtherwiseNamesAReason() {
        // Seeds a login as if a tab had been opened earlier; commit writes it synchronously,
        // before the activity reads it.
        prefs().edit().putString("login_verifier", "V1").putString("login_challenge", "C1")
                .putLong("login_started", 1).commit();
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("lorrator://auth?code=K"));
        start(SERVER, back);
        // The deeplink's code and the stored verifier are joined into app-finish, and the verifier
        // is cleared so it serves one finish.
        assertEquals(SERVER + "/api/auth/oauth/app-finish?code=K&verifier=V1", url());
        assertNull(prefs().getString("login_verifier", null));
        controller.recreate();
        // The recreated activity loads nothing, so the launching deeplink is not acted on twice.
        assertNull(url());

        // With the verifier spent, the same code gives app-finish with social=expired and no
        // verifier.
        assertEquals("expired", finishBy("lorrator://auth?code=K"));
        assertEquals("access_denied", finishBy("lorrator://auth?social=access_denied"));
        // "access_denied" is passed through as given, but "Access-Denied" is not and turns into
        // expired.
        assertEquals("expired", finishBy("lorrator://auth?social=Access-Denied"));
    }

    // --- Job 6: social login finish by poll, against the server stand-in

    @Test
    public void pollFinishesTheLoginOnceTheServerSaysReady() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer game = GameServer.start(0);
        try {
            String server = "http://127.0.0.1:" + game.getAddress().getPort();
            start(server);
            tap(server + "/api/auth/oauth/google");
            Intent tab = shadowOf(controller.get()).getNextStartedActivity();
            String verifier = prefs().getString("login_verifier", null);

            // The browser has not signed in yet, so the poll started by this resume must leave
            // /play loaded and the verifier stored.
            resumeAndWait();
            assertEquals(server + "/play", url());
            assertEquals(verifier, prefs().getString("login_verifier", null));

            // Stands in for the browser: fetching the tab URL marks the challenge signed in on
            // GameServer. Redirects are not followed, because the lorrator: Location is for the
            // app and is only checked.
            HttpURLConnection browser = (HttpURLConnection) new URL(tab.getDataString()).openConnection();
            browser.setInstanceFollowRedirects(false);
            assertTrue(browser.getHeaderField("Location").startsWith("lorrator://auth?code="));

            resumeAndWait();
            // Now the poll sees the login ready and finishes it with the verifier alone, since no
            // deeplink code arrived.
            assertEquals(server + "/api/auth/oauth/app-finish?verifier=" + verifier, url());
            // Loading /play by hand and resuming again must not bring app-finish back, so the
            // login finishes once.
            web().loadUrl(server + "/play");
            resumeAndWait();
            assertEquals(server + "/play", url());
        } finally {
            game.stop(0);
        }
    }

    @Test
    public void aLoginOlderThanTenMinutesIsDropped() {
        start(SERVER);
        tap(SERVER + "/api/auth/oauth/google");
        long started = prefs().getLong("login_started", 0);
        // Moves the start back ten minutes and one millisecond, one past the limit, so the next
        // resume must clear the verifier and leave /play loaded.
        prefs().edit().putLong("login_started", started - 10 * 60 * 1000 - 1).commit();
        resumeAndWait();
        assertNull(prefs().getString("login_verifier", null));
        assertEquals(SERVER + "/play", url());
    }

    // --- Job 7: load errors

    @Test
    public void mainFrameErrorsCoverTheWebViewWithRetryAndChangeServer() {
        start(SERVER);
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // A failed image request that is not for the main frame must not raise an error page.
        client.onReceivedError(web(), request(SERVER + "/logo.png", false), error("net::ERR_FAILED"));
        assertNull(errorPage());
        // The same goes for the older callback when the failing URL is not the page: -2 here is
        // only a code to pass.
        client.onReceivedError(web(), -2, "net::ERR_FAILED", "https://cdn.example.org/x.js");
        assertNull(errorPage());

        // A main-frame failure covers the WebView with a page naming the server and the error
        // description.
        client.onReceivedError(web(), request(SERVER + "/play", true), error("net::ERR_NAME_NOT_RESOLVED"));
        String texts = Launch.texts(errorPage());
        assertTrue(texts, texts.contains("No connection"));
        assertTrue(texts, texts.contains(SERVER) && texts.contains("net::ERR_NAME_NOT_RESOLVED"));

        // Loading about:blank first means url() shows /play only if Retry really reloaded it.
        web().loadUrl("about:blank");
        Launch.find(errorPage(), TextView.class, "Retry").performClick();
        assertNull(errorPage());
        assertEquals(SERVER + "/play", url());

        // The older error callback raises the page too when its URL is the loaded page.
        client.onReceivedError(web(), -2, "net::ERR_TIMED_OUT", SERVER + "/play");
        Launch.find(errorPage(), TextView.class, "Change server").performClick();
        // Opened from the error page, the server dialog can be cancelled, unlike on first run.
        assertTrue(shadowOf(dialog()).isCancelable());
        assertEquals("Game server", shadowOf(dialog()).getTitle().toString());
    }

    // --- Job 8: back

    @Test
    public void backWalksHistoryThenAsksBeforeLeaving() {
        start(SERVER);
        // With history to go back to, back steps the WebView back and shows no dialog.
        shadowOf(web()).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // Under an error page, back no longer steps history (the count stays 1) and asks before
        // leaving.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(SERVER + "/play", true), error("down"));
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        AlertDialog exit = dialog();
        assertEquals("Leave the game?", shadowOf(exit).getTitle().toString());
        assertEquals("Cancel", exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Change server", exit.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The positive button leaves: the activity must be finishing after the looper drains.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
    }

    // --- Job 9: renderer crashes

    @Test
    public void rendererDeathsGetAFreshWebViewUntilTheFourthInAMinute() {
        start(SERVER);
        // Each of three deaths must be handled (true), swap in a new WebView, destroy and detach
        // the dead one, and load /play in the new one.
        for (int death = 1; death <= 3; death++) {
            WebView dead = web();
            assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash()));
            assertNotSame(dead, web());
            assertTrue(shadowOf(dead).wasDestroyCalled());
            assertNull(dead.getParent());
            assertEquals(SERVER + "/play", url());

            WebView fresh = web();
            // A second report from the already replaced WebView is still handled but must not
            // replace the fresh one.
            assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash()));
            assertSame(fresh, web());
        }
        // After six reports, three of them repeats from replaced WebViews, there is still no error
        // page, so repeats do not count as deaths.
        assertNull(errorPage());
        WebView dead = web();
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, crash());
        // The fourth death of a live WebView, all within the test's short run, shows the stopping
        // page instead of a new WebView.
        assertTrue(Launch.texts(errorPage()).contains("The game keeps stopping"));
    }

    // --- Job 10: update downloads

    @Test
    public void ourApkIsDownloadedAndOtherDownloadsGoOut() {
        start(SERVER);
        DownloadManager manager = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // A .APK name in upper case on our host counts as the update, so the extension match
        // ignores case; the file keeps its name under Download.
        shadowOf(web()).getDownloadListener().onDownloadStart(SERVER + "/files/Game.APK", "", "", "", 1);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("LorraTor", shadowOf(request).getTitle().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/Game.APK"));
        assertEquals("Downloading the update…", ShadowToast.getTextOfLatestToast());

        // The same name on another host, or another file type on our host, opens outside, and the
        // request count stays at 1.
        for (String other : new String[] {"https://mirror.example.org/Game.apk", SERVER + "/files/manual.pdf"}) {
            shadowOf(web()).getDownloadListener().onDownloadStart(other, "", "", "", 1);
            assertEquals(other, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        }
        assertEquals(1, downloads.getRequestCount());
    }

    // --- Job 11: screen

    @Test
    public void screenIsFullscreenKeptOnAndAsksForSixtyHertzAtItsOwnSize() {
        Display display = ShadowDisplay.getDefaultDisplay();
        int w = display.getMode().getPhysicalWidth();
        int h = display.getMode().getPhysicalHeight();
        // Modes: 11 is double size at 60 Hz, 12, 13 and 14 are native size at 120, 90 and 60 Hz.
        // 14 must win, so size must match before 60 Hz counts.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(11, w * 2, h * 2, 60f), new Display.Mode(12, w, h, 120f),
                new Display.Mode(13, w, h, 90f), new Display.Mode(14, w, h, 60f));
        start(SERVER);
        WindowManager.LayoutParams attrs = controller.get().getWindow().getAttributes();
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(flags, attrs.flags & flags);
        assertEquals(14, attrs.preferredDisplayModeId);

        // With no native-size 60 Hz mode, 120 Hz (22) is chosen over 48 Hz (21).
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(),
                new Display.Mode(21, w, h, 48f), new Display.Mode(22, w, h, 120f));
        start(SERVER);
        assertEquals(22, controller.get().getWindow().getAttributes().preferredDisplayModeId);
    }

    // --- Job 12: safe area

    @Test
    public void cutoutReachesThePageOnInsetsAndAfterEachLoad() {
        start(SERVER);
        // A cutout of 80 px at the top and 40 px at the bottom. The expected fractions fit a
        // height of 470 px: 80 / 470 = 0.17021 and 40 / 470 = 0.08511, and 0 on the left gives
        // 0.00000.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 40), null, null, null, null);
        ((View) web().getParent()).dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        assertSafeArea();

        // Evaluating "0" overwrites the last script, so the next check sees only what
        // onPageFinished sent.
        web().evaluateJavascript("0", null);
        shadowOf(web()).getWebViewClient().onPageFinished(web(), SERVER + "/play");
        assertSafeArea();
    }

    private void assertSafeArea() {
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        assertNotNull(js);
        assertTrue(js, js.contains("'--native-safe-top','calc(0.17021 * 100vh)'"));
        assertTrue(js, js.contains("'--native-safe-bottom','calc(0.08511 * 100vh)'"));
        assertTrue(js, js.contains("'--native-safe-left','calc(0.00000 * 100vw)'"));
    }

    // --- Job 13: keyboard

    @Test
    public void anOpenKeyboardCutsTheWebViewToTheVisibleFrame() {
        start(SERVER);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // A height of 200, below the 470 that the second check treats as full, pins the WebView to
        // 200 px; back at 470 it fills its parent again.
        display.setHeight(200);
        layout();
        assertEquals(200, web().getLayoutParams().height);

        display.setHeight(470);
        layout();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, web().getLayoutParams().height);
    }

    // --- Job 14: WebView setup

    @Test
    public void webViewIsSetUpAndFollowsTheActivity() {
        start(SERVER);
        assertTrue(web().getSettings().getUserAgentString().endsWith(" LorraTorApp/1.0.7"));
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertFalse(web().getSettings().getAllowFileAccess());
        // 536870912 bytes is 512 × 1024 × 1024, the cache quota the activity sets on the Default
        // profile.
        assertEquals(536870912L, ProfileStore.getInstance().getProfile("Default").getHttpCache().getQuotaBytes());

        controller.pause();
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web()).wasOnResumeCalled());
    }

    // --- helpers

    private void start(String server) {
        start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void start(String server, Intent intent) {
        // commit writes synchronously, so onCreate sees the server.
        if (server != null) prefs().edit().putString("server_url", server).commit();
        // setup runs create, start, postCreate, resume and visible, then idle runs what they
        // posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pockie", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void layout() {
        web().getRootView().requestLayout();
        idle();
    }

    private WebView web() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String url() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private View errorPage() {
        View top = Launch.cover(controller.get());
        // null when the WebView itself is on top.
        return top == web() ? null : top;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test if the latest dialog is already dismissed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void connect(AlertDialog dialog, String answer) {
        Launch.find(shadowOf(dialog).getView(), EditText.class, null).setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private boolean tap(String link) {
        // Always a main-frame request; true means the activity took the link away from the
        // WebView.
        return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), request(link, true));
    }

    private String finishBy(String deeplink) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)));
        idle();
        // Uri.parse throws if nothing was loaded. The URL without its query must be app-finish and
        // must carry no verifier, and the social reason is returned.
        Uri loaded = Uri.parse(url());
        assertEquals(SERVER + "/api/auth/oauth/app-finish", loaded.buildUpon().clearQuery().build().toString());
        assertNull(loaded.getQueryParameter("verifier"));
        return loaded.getQueryParameter("social");
    }

    /** Resumes the activity and waits for the login poll that the resume may start. */
    private void resumeAndWait() {
        // Threads alive before the resume are skipped; any thread the resume starts, such as the
        // login poll, is joined for up to 10 s, then idle runs what it posted to the main looper.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        controller.pause().resume();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (before.contains(thread)) continue;
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static String challengeOf(String verifier) throws Exception {
        // The S256 challenge: SHA-256 of the ASCII verifier, base64url without padding or line
        // breaks, as GameServer computes it in finish.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII"));
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            // No headers are given; the tests only use the URL and the main-frame flag.
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error(final String description) {
        return new WebResourceError() {
            // Every error uses code -2, and the tests only vary the description.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }

    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            // Always a crash, never a kill, at priority 0.
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
    }
}

/*
 * Hosts a browser game in one full-screen activity. It takes the server URL from saved preferences
 * or the build default, or asks the player, then builds a locked-down WebView and loads that
 * server's /play page. Links stay inside only when they point at the same host and port; other
 * links, and downloads that are not this server's apk files, go to other apps. Social login runs
 * in a Custom Tab with a random verifier whose SHA-256 challenge is sent out, and it finishes
 * either through the return deeplink or by polling the server on resume. Window insets, keyboard
 * height and renderer crashes all feed back into the WebView: cutout sizes become CSS variables,
 * the view shrinks above the keyboard, and a dead renderer is replaced unless it dies four times
 * in a minute. Shared state is the server string, the current web instance and the three login
 * keys in the private preferences.
 */
package com.lorrator.remastered;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Full-screen WebView shell for the game served at the chosen server's /play
 * page.
 */
public class MainActivity extends Activity {
    /**
     * Name of the private SharedPreferences file that holds the server URL and any pending login;
     * every prefs() call opens this same file.
     */
    private static final String PREFS = "pockie";
    private static final String KEY_SERVER = "server_url";
    // Social login leaves the app for a Custom Tab and comes back through this
    // deeplink.
    private static final String RETURN_SCHEME = "lorrator";
    /**
     * Together with RETURN_SCHEME, finishSocialLogin accepts only intents whose data URI has the
     * scheme lorrator and the host auth.
     */
    private static final String RETURN_HOST = "auth";
    /**
     * Keys for the pending social login: startSocialLogin writes all three, forgetLogin removes
     * all three, and checkOpenLogin treats a missing verifier or challenge as no login pending.
     */
    private static final String KEY_LOGIN_VERIFIER = "login_verifier";
    private static final String KEY_LOGIN_CHALLENGE = "login_challenge";
    private static final String KEY_LOGIN_STARTED = "login_started";
    // Appended to the WebView's user agent.
    private static final String USER_AGENT_TOKEN = "LorraTorApp/" + BuildInfo.VERSION_NAME;
    // How long a started social login stays pending.
    private static final long LOGIN_WAIT_MS = 10 * 60 * 1000;
    /**
     * 512 MiB is requested for the WebView HTTP cache; the int product 536,870,912 fits in int
     * range before it widens to long.
     */
    private static final long HTTP_CACHE_BYTES = 512 * 1024 * 1024;
    /**
     * One opaque colour is used for the window, root, WebView and error page, so no other colour
     * shows between layers; it is also passed as the Custom Tab toolbar colour.
     */
    private static final int BACKGROUND = 0xFF0C0E0F;
    /**
     * Safe insets of the display cutout in pixels, ordered left, top, right, bottom; readCutout
     * fills the array and pushSafeArea divides it by the root's size.
     */
    private final int[] cutout = new int[4];

    /**
     * Holds the WebView at index 0, with the error page on top of it when one is showing.
     */
    private FrameLayout root;
    private WebView web;
    private View errorView;
    private String server;
    // Timestamps of the last few renderer deaths, older first.
    private final long[] rendererDeaths = new long[4];

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Must run before setContentView, because requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // Fullscreen, and keep the screen on while playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(new ColorDrawable(BACKGROUND));
        drawUnderCutout(window);
        askSixtyHertz(window);

        root = new FrameLayout(this);
        root.setBackgroundColor(BACKGROUND);
        setContentView(root);
        // The three calls below all hook into root, so root has to exist first.
        hideSystemBars();
        watchInsets();
        keepFieldAboveKeyboard();

        // Keep WebView's debugging door closed.
        WebView.setWebContentsDebuggingEnabled(false);

        // The WebView is created before the server is known, so finishSocialLogin, restoreState
        // and the server dialog can all rely on web being set.
        createWebView();

        server = savedServer();
        if (server == null) {
            // No URL baked into this build and none chosen yet: ask once.
            askServer(false);
        } else if (!finishSocialLogin(getIntent())) {
            if (saved != null) web.restoreState(saved);
            else openGame();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        // Also called after a renderer crash: the old view is detached and destroyed first, so
        // root never holds two WebViews.
        if (web != null) {
            root.removeView(web);
            web.destroy();
        }
        web = new WebView(this);
        web.setBackgroundColor(BACKGROUND);
        web.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage let the game run; file and content access are off, and mixed
        // content is blocked so an https page can't pull http resources.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Audio and video may start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A wide viewport, fixed 100% text zoom and no zoom controls keep the page's own layout at
        // the device width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The token is appended after one space to the default user agent, so the server can tell
        // requests from the app apart from plain browser requests.
        settings.setUserAgentString(settings.getUserAgentString() + " " + USER_AGENT_TOKEN);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Only first-party cookies are accepted; onPause flushes them to storage.
        cookies.setAcceptThirdPartyCookies(web, false);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new GameClient());
        web.setDownloadListener(new UpdateDownloads());
        // Index 0 keeps the WebView below any error page that is already showing.
        root.addView(web, 0);
        // Runs for each new WebView; the quota applies to the shared Default profile.
        raiseHttpCache();
    }

    /**
     * Raises the WebView HTTP cache quota through androidx.webkit, looked up by
     * reflection, when the required features are supported.
     */
    private static void raiseHttpCache() {
        // Every lookup goes through reflection, so the app still runs when androidx.webkit is
        // absent; any missing class, field or method lands in the catch.
        try {
            Class<?> feature = Class.forName("androidx.webkit.WebViewFeature");
            Method supported = feature.getMethod("isFeatureSupported", String.class);
            // Both features must report true; the first unsupported one returns without touching
            // the cache.
            for (String featureName : new String[] {"MULTI_PROFILE", "HTTP_CACHE_MANAGER"}) {
                Object constant = feature.getField(featureName).get(null);
                if (!Boolean.TRUE.equals(supported.invoke(null, constant))) return;
            }
            Object store = Class.forName("androidx.webkit.ProfileStore")
                    .getMethod("getInstance")
                    .invoke(null);
            Object profile = Class.forName("androidx.webkit.ProfileStore")
                    .getMethod("getProfile", String.class)
                    .invoke(store, "Default");
            if (profile == null) return;
            Object cache = Class.forName("androidx.webkit.Profile")
                    .getMethod("getHttpCache")
                    .invoke(profile);
            Class.forName("androidx.webkit.HttpCache")
                    .getMethod("setQuotaBytes", long.class)
                    .invoke(cache, HTTP_CACHE_BYTES);
        } catch (Throwable unavailable) {
            // Not available: keep the platform cache.
        }
    }

    /**
     * Asks the display for the mode closest to 60 Hz (and not below 59 Hz) at
     * its current resolution.
     */
    private void askSixtyHertz(Window window) {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode[] modes = display.getSupportedModes();
            // With fewer than two modes there is nothing to choose, and the window keeps its
            // default.
            if (modes == null || modes.length < 2) return;
            Display.Mode best = null;
            for (Display.Mode mode : modes) {
                // Modes with a different physical resolution are skipped, so the switch never
                // changes resolution.
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                // Only modes at 59 Hz or above qualify.
                if (mode.getRefreshRate() < 59.0f) continue;
                // Example: for modes at 59.94, 60 and 120 Hz the distances are 0.06, 0 and 60, so
                // the 60 Hz mode wins; on a tie the earlier mode is kept because the comparison is
                // strict.
                if (best == null || Math.abs(mode.getRefreshRate() - 60.0f) < Math.abs(best.getRefreshRate() - 60.0f)) {
                    best = mode;
                }
            }
            WindowManager.LayoutParams attrs = window.getAttributes();
            if (best != null) attrs.preferredDisplayModeId = best.getModeId();
            // The refresh-rate hint is set even when no mode qualified.
            attrs.preferredRefreshRate = 60.0f;
            window.setAttributes(attrs);
        } catch (RuntimeException ignored) {
            // Display modes unavailable: keep the default.
        }
    }

    /** Everything from here on runs on /play of the currently chosen server. */
    private void openGame() {
        hideError();
        web.loadUrl(server + "/play");
    }

    /** Sends a link out of the app when it doesn't point at our server. */
    private boolean openOutside(Uri uri) {
        // Returning true stops the WebView from loading the URL; returning false lets it load
        // inside the game.
        Uri ours = Uri.parse(server);
        String scheme = uri.getScheme();
        if (!("http".equals(scheme) || "https".equals(scheme))
                || uri.getHost() == null
                || !uri.getHost().equalsIgnoreCase(ours.getHost())
                || uri.getPort() != ours.getPort()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException none) {
                // Nothing can open it; silently drop the tap.
            }
            return true;
        }
        // A start link that already carries app= is left for the WebView to load.
        if (isSocialLoginStart(uri)) {
            startSocialLogin(uri);
            return true;
        }
        return false;
    }

    /**
     * Matches /api/auth/oauth/google or /api/auth/oauth/discord with an optional trailing slash,
     * and only when app= is absent; /api/auth/oauth/google/ matches, but /api/auth/oauth/google/cb
     * does not.
     */
    private static boolean isSocialLoginStart(Uri uri) {
        String path = uri.getPath();
        return path != null
                && path.matches("^/api/auth/oauth/(google|discord)/?$")
                && uri.getQueryParameter("app") == null;
    }

    /**
     * Starts OAuth in a Custom Tab with a verifier/challenge pair. Only the
     * challenge leaves the app, as the app= query parameter; the verifier is
     * kept to finish the login when the app is opened again.
     */
    private void startSocialLogin(Uri start) {
        // 32 random bytes encode to a 43-character unpadded base64url verifier.
        byte[] entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        String verifier = base64Url(entropy);
        String challenge;
        try {
            // The challenge is the base64url form of the SHA-256 of the verifier's ASCII bytes: 32
            // digest bytes, again 43 characters.
            challenge = base64Url(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes("US-ASCII")));
        } catch (Exception unavailable) {
            // Without SHA-256 nothing is stored and no tab opens, so the tap does nothing.
            return;
        }
        // A new login overwrites any earlier pending one, so only the newest verifier can
        // complete.
        prefs().edit()
                .putString(KEY_LOGIN_VERIFIER, verifier)
                .putString(KEY_LOGIN_CHALLENGE, challenge)
                .putLong(KEY_LOGIN_STARTED, System.currentTimeMillis())
                .apply();
        // The original query is kept and app=<challenge> is added; isSocialLoginStart rejects this
        // form, so it is not diverted again if it reaches the WebView.
        Uri authorizeUri = start.buildUpon()
                .appendQueryParameter("app", challenge)
                .build();
        Intent tab = new Intent(Intent.ACTION_VIEW, authorizeUri);
        // A null session binder under the Custom Tabs session key asks the browser to open the
        // intent as a Custom Tab; a browser that ignores the extra opens the URL normally.
        Bundle noSession = new Bundle();
        noSession.putBinder("android.support.customtabs.extra.SESSION", null);
        tab.putExtras(noSession);
        tab.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", BACKGROUND);
        tab.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        tab.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2);
        // With no browser the stored login stays pending until it expires or a newer login
        // replaces it.
        try { startActivity(tab); }
        catch (ActivityNotFoundException noBrowser) { }
    }

    /**
     * URL_SAFE uses - and _ instead of + and /, NO_WRAP drops line breaks and NO_PADDING drops
     * trailing =, so the result fits unescaped in a query parameter.
     */
    private static String base64Url(byte[] value) {
        return Base64.encodeToString(value,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * All three keys are removed in one edit, so later reads see either a whole pending login or
     * none.
     */
    private void forgetLogin() {
        prefs().edit()
                .remove(KEY_LOGIN_VERIFIER)
                .remove(KEY_LOGIN_CHALLENGE)
                .remove(KEY_LOGIN_STARTED)
                .apply();
    }

    /**
     * Runs on every resume, and reaches the network only when a login started within the last ten
     * minutes is still pending.
     */
    private void checkOpenLogin() {
        String verifier = prefs().getString(KEY_LOGIN_VERIFIER, null);
        String challenge = prefs().getString(KEY_LOGIN_CHALLENGE, null);
        // A missing timestamp reads as 0, which always counts as expired in the check below.
        long started = prefs().getLong(KEY_LOGIN_STARTED, 0);
        if (verifier == null || challenge == null || server == null) return;
        // Example: a login started at t is discarded when checked at t + 600,001 ms; at t +
        // 600,000 it still polls.
        if (System.currentTimeMillis() - started > LOGIN_WAIT_MS) {
            forgetLogin();
            return;
        }
        // Ask the server whether the browser side of the login has finished.
        final String readyUrl = Uri.parse(server + "/api/auth/oauth/app-ready")
                .buildUpon()
                .appendQueryParameter("challenge", challenge)
                .build()
                .toString();
        // The blocking HTTP request runs on a new thread; only the final load goes back to the UI
        // thread through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                boolean done = false;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(readyUrl).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setUseCaches(false);
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        byte[] buf = new byte[256];
                        int n = in.read(buf);
                        in.close();
                        // Only the first read, up to 256 bytes, is inspected, and spaces are
                        // stripped, so both {"ready": true} and {"ready":true} count as done.
                        done = n > 0 && new String(buf, 0, n, "UTF-8")
                                .replace(" ", "").contains("\"ready\":true");
                    }
                } catch (Exception ignored) {
                    // Treated as not ready yet.
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (!done) return;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Rechecks on the UI thread: the activity may have been destroyed (web is
                        // null), or the deeplink may have finished or replaced the login while the
                        // request ran, so the stored verifier no longer matches.
                        if (web == null || !verifier.equals(prefs().getString(KEY_LOGIN_VERIFIER, null))) return;
                        // The keys are cleared before loading, so a second resume won't start a
                        // duplicate finish.
                        forgetLogin();
                        hideError();
                        web.loadUrl(Uri.parse(server + "/api/auth/oauth/app-finish")
                                .buildUpon()
                                .appendQueryParameter("verifier", verifier)
                                .build()
                                .toString());
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; finishSocialLogin then clears the intent's data, so
        // the same deeplink is not handled twice.
        setIntent(intent);
        finishSocialLogin(intent);
    }

    /**
     * Completes OAuth in the WebView when the app was opened through the
     * return deeplink.
     */
    private boolean finishSocialLogin(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null
                || !RETURN_SCHEME.equals(uri.getScheme())
                || !RETURN_HOST.equals(uri.getHost())
                || server == null || web == null) return false;
        // Once its data is cleared, this intent no longer looks like a login return if it is
        // checked again later.
        intent.setData(null);

        String actualVerifier = prefs().getString(KEY_LOGIN_VERIFIER, null);
        // The pending login is dropped whatever the outcome, so each started login can be finished
        // through the deeplink at most once.
        forgetLogin();
        String code = uri.getQueryParameter("code");
        String reason = uri.getQueryParameter("social");
        Uri.Builder finish = Uri.parse(server + "/api/auth/oauth/app-finish").buildUpon();
        if (code != null && actualVerifier != null) {
            finish.appendQueryParameter("code", code)
                    .appendQueryParameter("verifier", actualVerifier);
        } else {
            // No verifier or grant means the transaction is gone. Route through
            // the normal WebView page rather than inventing a native reason.
            if (reason == null || !reason.matches("^[a-z_]{1,32}$")) reason = "expired";
            finish.appendQueryParameter("social", reason);
        }
        hideError();
        web.loadUrl(finish.build().toString());
        return true;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * An empty saved value falls back to the build's default_server_url; a blank default means no
     * server yet, and null is returned.
     */
    private String savedServer() {
        String saved = prefs().getString(KEY_SERVER, null);
        if (saved == null || saved.isEmpty()) {
            saved = getString(R.string.default_server_url);
        }
        if (saved == null || saved.trim().isEmpty()) return null;
        return normalize(saved);
    }

    /** A build with a default server URL doesn't let the player change it. */
    private boolean serverLocked() {
        return !getString(R.string.default_server_url).trim().isEmpty();
    }

    /** One canonical form, so the same server never reads as two. */
    static String normalize(String url) {
        url = url.trim();
        if (!url.matches("(?i)^https?://.*")) url = "https://" + url;
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Asks for the server URL. Shown on first run, from the error page, and
     * from the exit dialog. Cancelling only makes sense when there is already
     * a server to go back to.
     */
    private void askServer(final boolean cancelable) {
        final EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        field.setHint("https://server.example");
        // Prefills the current server, so Change server edits it rather than starting blank.
        if (server != null) field.setText(server);

        // dp(20) converts 20 density-independent pixels to pixels, for example 60 px at density
        // 3.0.
        final int pad = dp(20);
        FrameLayout holder = new FrameLayout(this);
        holder.setPadding(pad, dp(8), pad, 0);
        holder.addView(field);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.server_title)
                .setMessage(R.string.server_message)
                .setView(holder)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String url = field.getText().toString();
                        if (url.trim().isEmpty()) {
                            // Empty input: ask again.
                            askServer(cancelable);
                            return;
                        }
                        server = normalize(url);
                        // Saved before loading, so the choice survives restarts.
                        prefs().edit().putString(KEY_SERVER, server).apply();
                        openGame();
                    }
                });
        // A null listener just dismisses the dialog and leaves server unchanged.
        if (cancelable) dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    /** Covers the web view with a message and the way out. */
    private void showError(String detail) {
        // The message resource gets the server URL and the WebView's error description as its two
        // format arguments.
        showError(R.string.error_title,
                getString(R.string.error_message, server, detail));
    }

    private void showError(int title, String message) {
        // Any earlier page is removed first, so errorView always refers to the only overlay.
        hideError();

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(BACKGROUND);
        // Swallow stray touches so they do not reach the hidden page behind.
        page.setClickable(true);

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextColor(0xFFFFD84A);
        heading.setTextSize(20);
        heading.setGravity(Gravity.CENTER);
        page.addView(heading);

        TextView text = new TextView(this);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.CENTER);
        text.setPadding(dp(24), dp(12), dp(24), dp(16));
        page.addView(text);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(new View.OnClickListener() {
            // openGame removes this page through hideError and then reloads /play.
            public void onClick(View v) { openGame(); }
        });
        row.addView(retry);
        // Locked builds offer no server choice.
        if (!serverLocked()) {
            Button change = new Button(this);
            change.setText(R.string.change_server);
            change.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { askServer(true); }
            });
            row.addView(change);
        }
        page.addView(row);

        errorView = page;
        // Added last, so the page sits above the WebView at index 0.
        root.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void hideError() {
        if (errorView != null) {
            root.removeView(errorView);
            errorView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history only while the game is visible; with the error page
        // up it goes straight to the exit dialog.
        if (errorView == null && web.canGoBack()) {
            web.goBack();
            return;
        }
        // Nothing to go back to: confirm before leaving.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (!serverLocked()) {
            dialog.setNeutralButton(R.string.change_server,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            askServer(true);
                        }
                    });
        }
        dialog.show();
    }

    /**
     * Draws under the display cutout on API 28 and up. The field is set by
     * reflection.
     */
    private static void drawUnderCutout(Window window) {
        // Checked before reflection, so older platforms return at once.
        if (Build.VERSION.SDK_INT < 28) return;
        try {
            WindowManager.LayoutParams params = window.getAttributes();
            WindowManager.LayoutParams.class
                    .getField("layoutInDisplayCutoutMode")
                    .setInt(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(params);
        } catch (ReflectiveOperationException ignored) {
            // Not available: keep the default.
        }
    }

    /** Immersive sticky fullscreen. */
    private void hideSystemBars() {
        // Reapplied on focus gain, on resume and when the keyboard closes, since other windows can
        // clear these flags.
        root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Passes the display cutout to the page whenever the insets change. */
    private void watchInsets() {
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                readCutout(insets);
                pushSafeArea();
                // Insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    private void readCutout(WindowInsets insets) {
        // Zeroed first, so an old platform, a missing cutout and a failed lookup all report no
        // insets.
        cutout[0] = cutout[1] = cutout[2] = cutout[3] = 0;
        if (Build.VERSION.SDK_INT < 28) return;
        // getDisplayCutout exists from API 28; it is looked up by reflection.
        try {
            Object dc = WindowInsets.class.getMethod("getDisplayCutout").invoke(insets);
            if (dc == null) return;
            Class<?> type = dc.getClass();
            String[] getters = {"getSafeInsetLeft", "getSafeInsetTop",
                    "getSafeInsetRight", "getSafeInsetBottom"};
            for (int i = 0; i < getters.length; i++) {
                // Index i follows the order of the getters, so the array ends up as left, top,
                // right, bottom in pixels.
                cutout[i] = (Integer) type.getMethod(getters[i]).invoke(dc);
            }
        } catch (ReflectiveOperationException ignored) {
            // Old platform or vendor shape we do not know: report none.
        }
    }

    /**
     * Reports the cutout to the page as four CSS custom properties, each a
     * fraction of the viewport width or height. The value is built entirely
     * from numbers, so nothing foreign reaches the page.
     */
    private void pushSafeArea() {
        if (web == null) return;
        int w = root.getWidth();
        int h = root.getHeight();
        // Before the first layout the root has no size; skipping avoids dividing by zero, and the
        // next insets change or page load pushes the values again.
        if (w == 0 || h == 0) return;
        // Example: a 90 px left cutout on a 2400 px wide root gives 0.03750, so --native-safe-left
        // becomes calc(0.03750 * 100vw); Locale.US keeps the decimal separator a dot.
        String css = String.format(Locale.US,
                "(function(s){"
                        + "s.setProperty('--native-safe-left','calc(%1$.5f * 100vw)');"
                        + "s.setProperty('--native-safe-top','calc(%2$.5f * 100vh)');"
                        + "s.setProperty('--native-safe-right','calc(%3$.5f * 100vw)');"
                        + "s.setProperty('--native-safe-bottom','calc(%4$.5f * 100vh)');"
                        + "})(document.documentElement.style)",
                cutout[0] / (float) w, cutout[1] / (float) h,
                cutout[2] / (float) w, cutout[3] / (float) h);
        // Called on every insets change and every page finish, so each newly loaded page also gets
        // the values.
        web.evaluateJavascript(css, null);
    }

    /**
     * Shrinks the WebView to the visible frame while the keyboard is up, so
     * the focused field stays above it, and restores it afterwards.
     */
    private void keepFieldAboveKeyboard() {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last height applied; it starts at -1, which equals MATCH_PARENT, so a first layout
            // without a keyboard changes nothing.
            private int last = -1;

            @Override
            public void onGlobalLayout() {
                if (web == null) return;
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // Height of the strip below the visible frame, measured against the window's root
                // view.
                int keyboard = root.getRootView().getHeight() - visible.bottom;
                // A covered strip taller than a fifth of the screen counts as
                // the keyboard.
                int height = keyboard > root.getRootView().getHeight() / 5
                        ? visible.bottom : ViewGroup.LayoutParams.MATCH_PARENT;
                // Returning early on an unchanged height avoids a layout loop, since setting
                // layout params triggers another global layout.
                if (height == last) return;
                last = height;

                ViewGroup.LayoutParams params = web.getLayoutParams();
                params.height = height;
                web.setLayoutParams(params);
                if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    hideSystemBars();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) web.onPause();
        // Flushes cookies to storage, so a login session survives the process being killed while
        // paused.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        hideSystemBars();
        // Polls for a social login finished in the Custom Tab, which covers returns that don't
        // come through the deeplink.
        checkOpenLogin();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate to keep the WebView's back and forward list across
        // recreation.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            // The view is detached before it is destroyed, and web is set to null so later
            // callbacks, such as the login poll and pushSafeArea, find no view.
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Keeps navigation on the server, recovers from renderer crashes and shows
     * load errors.
     */
    private final class GameClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads defer to openOutside, so older and newer WebViews route links the
            // same way.
            return openOutside(request.getUrl());
        }

        @SuppressWarnings("deprecation") // called by older WebViews
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openOutside(Uri.parse(url));
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Ignore WebViews that were already replaced.
            if (view != web) return true;

            long now = System.currentTimeMillis();
            // Shifts the history left and puts now at the end, so [0,0,t1,t2] becomes
            // [0,t1,t2,now]; the oldest slot is non-zero only once four deaths are recorded.
            System.arraycopy(rendererDeaths, 1, rendererDeaths, 0, rendererDeaths.length - 1);
            rendererDeaths[rendererDeaths.length - 1] = now;
            // A WebView whose renderer died can't be used again, so a new one replaces it before
            // anything loads.
            createWebView();

            // Four renderer deaths within a minute: stop reloading.
            boolean deathLoop = rendererDeaths[0] != 0
                    && now - rendererDeaths[0] < 60 * 1000;
            if (deathLoop) {
                // Clearing the history gives Retry a fresh allowance of four deaths.
                Arrays.fill(rendererDeaths, 0);
                showError(R.string.crash_title, getString(R.string.crash_message));
            } else {
                openGame();
            }
            // Returning true tells the system the crash was handled, so the app process is not
            // killed along with the renderer.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page gets the current safe-area values, since a navigation discards
            // styles set on the earlier document.
            pushSafeArea();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Sub resource failures are not worth a full-screen fallback.
            if (request.isForMainFrame()) showError(String.valueOf(error.getDescription()));
        }

        @SuppressWarnings("deprecation") // called by older WebViews
        @Override
        public void onReceivedError(WebView view, int code, String description, String url) {
            // Older WebViews give no main-frame flag, so only failures whose URL starts with the
            // server string show the error page.
            if (url != null && url.startsWith(server)) showError(description);
        }
    }

    /**
     * Downloads .apk files from our own server through DownloadManager and
     * hands every other download to another app.
     */
    private final class UpdateDownloads implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            Uri uri = Uri.parse(url);
            Uri ours = Uri.parse(server);
            String path = uri.getPath() == null ? "" : uri.getPath();
            // Only the host is compared, not the port or scheme, and the path may end in .apk in
            // any letter case, as in /files/Game.APK.
            boolean ourApk = uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(ours.getHost())
                    && path.toLowerCase(Locale.US).endsWith(".apk");

            if (ourApk) {
                try {
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(uri)
                            .setMimeType("application/vnd.android.package-archive")
                            .setTitle(getString(R.string.app_name))
                            .setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // On API 29 and up the file goes to the public Downloads folder under the
                    // URL's last path segment; below that DownloadManager picks its default
                    // location.
                    if (Build.VERSION.SDK_INT >= 29) {
                        request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                path.substring(path.lastIndexOf('/') + 1));
                    }
                    manager.enqueue(request);
                    Toast.makeText(MainActivity.this, R.string.update_downloading,
                            Toast.LENGTH_LONG).show();
                    // Returning here keeps the same download from also going to another app.
                    return;
                } catch (RuntimeException failed) {
                    // Fall through to the generic handling below.
                }
            }
            // Also reached when building or enqueuing the DownloadManager request throws a
            // RuntimeException.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException none) {
                // Nothing it can do about it.
            }
        }
    }
}

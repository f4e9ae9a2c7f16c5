// Stand-in for androidx.webkit, which no registry here serves: only the members that
// MainActivity.raiseHttpCache looks up. Both features are reported supported.
package androidx.webkit;

public final class WebViewFeature {
    public static final String MULTI_PROFILE = "MULTI_PROFILE";
    public static final String HTTP_CACHE_MANAGER = "HTTP_CACHE_MANAGER";

    private WebViewFeature() {
    }

    /**
     * The answer here is fixed: the two names give true and any other false, while androidx.webkit
     * asks the installed WebView.
     */
    public static boolean isFeatureSupported(String feature) {
        return MULTI_PROFILE.equals(feature) || HTTP_CACHE_MANAGER.equals(feature);
    }
}

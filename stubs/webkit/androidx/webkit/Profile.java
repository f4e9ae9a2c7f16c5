// Stand-in for an androidx.webkit profile: it owns one HTTP cache.
package androidx.webkit;

public final class Profile {
    private final HttpCache httpCache = new HttpCache();

    Profile() {
    }

    public HttpCache getHttpCache() {
        return httpCache;
    }
}

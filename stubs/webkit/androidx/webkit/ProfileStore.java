// Stand-in for androidx.webkit's profile store: it holds only the WebView's "Default" profile.
package androidx.webkit;

public final class ProfileStore {
    private static final ProfileStore INSTANCE = new ProfileStore();
    private final Profile defaultProfile = new Profile();

    private ProfileStore() {
    }

    public static ProfileStore getInstance() {
        return INSTANCE;
    }

    public Profile getProfile(String name) {
        return "Default".equals(name) ? defaultProfile : null;
    }
}

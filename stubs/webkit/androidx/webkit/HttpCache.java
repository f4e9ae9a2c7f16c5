// Stand-in for a profile's HTTP cache in androidx.webkit: it keeps the quota it is given.
package androidx.webkit;

public final class HttpCache {
    private long quotaBytes;

    HttpCache() {
    }

    public void setQuotaBytes(long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }

    public long getQuotaBytes() {
        return quotaBytes;
    }
}

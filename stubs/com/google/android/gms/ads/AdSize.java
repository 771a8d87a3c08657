/* Stand-in for Google Play services, which is not on these machines: only the members this app calls. */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}

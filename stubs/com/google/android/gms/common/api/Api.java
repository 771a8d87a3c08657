/* Stand-in for Google Play services, which is not on these machines: only the members this app calls. */
package com.google.android.gms.common.api;

/** Names a service a client is built for; the stand-in needs nothing more of it. */
public final class Api {
}

/* Stand-in for Google Play services, which is not on these machines: only the members this app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
}

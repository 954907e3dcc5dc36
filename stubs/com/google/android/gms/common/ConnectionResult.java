// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served): the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}

// Stand-in for Play services' ConnectionResult (Play services is not rebuilt here): the result code
// that the availability check answers.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

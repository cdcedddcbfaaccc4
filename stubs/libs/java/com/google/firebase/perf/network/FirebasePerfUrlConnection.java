// Stand-in for Firebase Performance's FirebasePerfUrlConnection: measures nothing and hands the connection back unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}

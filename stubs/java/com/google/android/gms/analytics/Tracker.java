// Stand-in for Google Analytics' Tracker: sending a hit is a no-op.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> hit) {
    }
}

/*
 * Callback through which a listener receives finished HTTPDataEvent results.
 */
package com.jalrerix.roamer.api.http;

public interface HTTPDataReceiver {
    void onDataReceived(HTTPDataEvent event);
}

/*
 * Holds the base API address, retry limits, and a chain of APIEntry endpoints, each built from the
 * previous one's url.
 */
package com.jalrerix.roamer.api;

public class APIConfig {
    public static final String SERVER_URL = "https://api.service.example";

    public static final String API_URL = SERVER_URL + "/api2";
    public static final int REQUEST_REPEAT_MAX_COUNT = 15;
    public static final int REQUEST_REPEAT_DELAY = 2000;

    public static APIEntry CALL = new APIEntry(APIConfig.API_URL + "/call/");
    /**
     * Declaration order matters because each entry reads the url above it: HISTORY_CALLS becomes
     * API_URL + /call/history, and HISTORY_CLEAR appends /clear to that.
     */
    public static APIEntry HISTORY_CALLS = new APIEntry(APIConfig.CALL.url + "history");
    public static APIEntry HISTORY_CLEAR = new APIEntry(APIConfig.HISTORY_CALLS.url + "/clear");
}

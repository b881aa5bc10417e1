/*
 * Holds the key names for the "park_controller_preferences" store: manual parking settings,
 * forwarding support, and the forwarding in-progress and enabled flags, shared as constants so
 * readers and writers agree.
 */
package com.jalrerix.roamer.activities.parking;

public class ParkingPreferences {
    public static final String NAME = "park_controller_preferences";

    public static final String PARKING_MANUAL = "parking_manual";
    public static final String PARKING_AUTOMATIC_TIME = "parking_automatic_time";
    public static final String FORWARD_SUPPORTED_STATUS = "forward_supported_status";

    public static final String FORWARD_IN_PROGRESS = "forward_in_progress";
    public static final String UN_FORWARD_IN_PROGRESS = "un_forward_in_progress";
    public static final String FORWARD_ENABLED = "forward_enabled";
}

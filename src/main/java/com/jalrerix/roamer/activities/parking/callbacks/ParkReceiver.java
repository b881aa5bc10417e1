/*
 * Callbacks for a park request and its forward and forward-check stages, each reporting start,
 * success or an int error code.
 */
package com.jalrerix.roamer.activities.parking.callbacks;

public interface ParkReceiver {
    void onRequestParkSuccess(boolean manual);

    void onRequestParkFail(int errorCode);

    void onRequestPark();

    void onForwardStart();

    void onForwardSuccess();

    void onForwardFail(int errorCode);

    void onForwardCheckStart();

    void onForwardCheckSuccess();

    void onForwardCheckFail(int errorCode);
}

/*
 * Callbacks reporting start, success or an int error code for the un-forward check and un-forward
 * stages.
 */
package com.jalrerix.roamer.activities.parking.callbacks;

public interface UnParkReceiver {

    void onUnForwardCheckStart();

    void onUnForwardCheckSuccess();

    void onUnForwardCheckFail(int errorCode);

    void onUnForwardStart();

    void onUnForwardSuccess();

    void onUnForwardFail(int errorCode);
}

/*
 * Broadcast receiver that joins the parts of an incoming SMS into one body and passes it, with the
 * sender's number, to the callback given at construction.
 */
package com.jalrerix.roamer.activities.validation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands the body of a received SMS (its parts joined) and its sender to the callback.
 */
public class SMSReceiver extends BroadcastReceiver {

    public interface SMSCallback {
        void onReceived(String message, String number);
    }

    private SMSCallback mCallback;

    public SMSReceiver(SMSCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            // A broadcast with no message parts is dropped without calling back.
            return;
        }

        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            // Parts are appended in order: "ab" and "cd" give "abcd".
            body.append(message.getMessageBody());
        }

        // The sender is taken from the first part.
        mCallback.onReceived(body.toString(), messages[0].getOriginatingAddress());
    }
}
